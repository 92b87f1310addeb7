/*
 * Event carrying a session ID string, set at construction.
 */
package com.view.asim.event;

public class PreloadSessionFinishEvent {
    public String sessionId;

    public PreloadSessionFinishEvent(String sessionId) {
        this.sessionId = sessionId;
    }

}
