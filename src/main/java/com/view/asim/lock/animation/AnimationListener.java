/*
 * Callback interface that receives the finished Animation when that animation ends.
 */
package com.view.asim.lock.animation;

public interface  AnimationListener {
    public void onAnimationEnd(Animation mAnimation);
}
