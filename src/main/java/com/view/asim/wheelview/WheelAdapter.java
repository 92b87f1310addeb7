package com.view.asim.wheelview;

/**
 * Items are plain strings, unlike WheelViewAdapter, which supplies views.
 */
public interface WheelAdapter {
    /**
     * Gets items count
     * @return the count of wheel items
     */
     int getItemsCount();
    /**
     *
     * @param index item index
     * @return the item or null
     */
     String getItem(int index);

     int getMaximumLength();
}
