/*
 * Event with one status string; a null argument leaves it as the empty string.
 */
package com.view.asim.event;

public class PresenceEvent {

    public String mStatus = "";

    public PresenceEvent(String status) {
        if (status != null) {
            this.mStatus = status;
        }
    }
}
