package com.view.asim.polites;

public class FlingAnimation implements Animation {

    private float factor = 0.95f;
    
    private float threshold = 10;

    private float velocityX;

    private float velocityY;

    private FlingAnimationListener listener;

    @Override
    public boolean update(GestureImageView view, long timeDelta) {

        // Velocities are in pixels per second, so 16 ms gives timeFactor 0.016 and 1000 px/s moves
        // 16 px.
        float timeFactor = timeDelta / 1000f;

        float moveX = velocityX * timeFactor;
        float moveY = velocityY * timeFactor;

        // Decay applies once per update, not per second, so the frame rate sets how fast a fling
        // slows. The move above used the speed before this decay, so 1000 becomes 950 for the next
        // update.
        velocityX *= factor;
        velocityY *= factor;

        // View is still moving if both velocities remain over a threshold
        boolean moving = Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold;

        // Both axes must stay above the threshold, so a fling with zero speed on one axis ends
        // after its first update.
        if (listener != null) {
            listener.onMove(moveX, moveY);
            // The last step's move is still delivered before onComplete.
            if (!moving) {
                listener.onComplete();
            }
        }

        return moving;
    }

    /**
     * Sets the velocity for the x axis
     * 
     * @param velocityX horizontal velocity in pixels per second
     */
    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    /**
     * Sets the velocity for the y axis
     * 
     * @param velocityY vertical velocity in pixels per second
     */
    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    /**
     * Sets the factor by which the velocity is multiplied on every update
     * 
     * @param factor The factor that velocity is reduced by on every update e.g 0.75 
     */
    public void setFactor(float factor) {
        this.factor = factor;
    }

    /**
     * Allows you to listen for move events as a result of the fling, and be 
     * informed when the fling ends due to the speed dropping below the threshold. 
     * 
     * @param listener Listener to inform of move and complete events
     */
    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }

}
