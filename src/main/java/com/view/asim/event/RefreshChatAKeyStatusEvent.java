/*
 * Marker event with no fields; its type is the whole signal.
 */
package com.view.asim.event;

public class RefreshChatAKeyStatusEvent {
    public RefreshChatAKeyStatusEvent() {
    }
}
