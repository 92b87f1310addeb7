/*
 * Callback for reporting an image view's position, scale and touch coordinates.
 */
package com.view.asim.polites;

public interface GestureImageViewListener {

    public void onPosition(float x, float y);

    public void onScale(float scale);

    public void onTouch(float x, float y);
   
}
