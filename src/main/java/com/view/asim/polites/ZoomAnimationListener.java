package com.view.asim.polites;

/**
 * scaleFactor is the view's new scale, not a multiplier on the previous one; onComplete ends the
 * sequence.
 */
public interface ZoomAnimationListener {
    
    /**
     * Called when the animation zooms something
     * 
     * @param scaleFactor The new scale factor of the view
     * @param focusX The focus point around which the scale should take place
     * @param focusY The focus point around which the scale should take place
     */
    public void onZoom(float scaleFactor, float focusX, float focusY);
    
    /**
     * Called when the animation completes    
     */
    public void onComplete();
    
}
