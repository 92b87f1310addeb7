package com.view.asim.polites;

/**
 * Frame-driven animation, stepped with the time elapsed since the previous update.
 */
public interface Animation {

    /**
     * @param imageView GestureImageView that is being updated
     * @param timeDelta Time in milliseconds since last update
     * 
     * @return True if animation is still running, False when completed
     */
    public boolean update(GestureImageView imageView, long timeDelta);

}
