package com.view.asim.polites;

/**
 * Moves are deltas since the previous event, not absolute positions.
 */
public interface MoveAnimationListener {
 
    /**
     * Called when the move animation executes
     * 
     * @param moveX The amount of x that the animation moved since last event
     * @param moveY The amount of y that the animation moved since last event
     */
    public void onMove(float moveX, float moveY);
    
}
