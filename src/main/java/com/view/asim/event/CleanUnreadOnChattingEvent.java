/*
 * Event holding a session ID, taken from the with argument.
 */
package com.view.asim.event;

public class CleanUnreadOnChattingEvent {
    public String sessionId;

    public CleanUnreadOnChattingEvent(String with) {
        sessionId = with;
    }
}
