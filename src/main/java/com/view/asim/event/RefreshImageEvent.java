/*
 * Event carrying an int count that is set at construction and then read-only.
 */
package com.view.asim.event;

public class RefreshImageEvent {


    private int count;

    public RefreshImageEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

}
