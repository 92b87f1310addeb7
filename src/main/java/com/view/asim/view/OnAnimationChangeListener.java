/*
 * Callback with a single method, onAnimationEnd, for when an animation finishes.
 */
package com.view.asim.view;

public  interface OnAnimationChangeListener {
    public void onAnimationEnd();
    }
