/*
 * Marker event with no data; its type alone is the signal.
 */
package com.view.asim.event;

public class OtherSideUnavailableEvent {

    public OtherSideUnavailableEvent() {
    }
}
