package com.view.asim.polites;

/**
 * Receives per-update deltas from a fling; onComplete follows the final onMove once the speed
 * drops below the threshold.
 */
public interface FlingAnimationListener {

    /**
     * Called whenever that fling animation moves something
     * 
     * @param moveX
     *            The amount of x that the animation moved since last event
     * @param moveY
     *            The amount of y that the animation moved since last event
     */
    public void onMove(float moveX, float moveY);

    /**
     * Called when the animation comes to a stop
     */
    public void onComplete();

}
