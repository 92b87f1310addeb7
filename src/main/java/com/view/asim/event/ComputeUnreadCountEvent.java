/*
 * Event carrying a single with string, set at construction.
 */
package com.view.asim.event;

public class ComputeUnreadCountEvent {

    public String mWith;

    public ComputeUnreadCountEvent(String with) {
        mWith = with;
    }
}
