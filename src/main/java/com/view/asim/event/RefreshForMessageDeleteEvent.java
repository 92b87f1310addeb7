/*
 * Event wrapping one ChatMessage in a public field, set by the constructor.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

public class RefreshForMessageDeleteEvent {
    public ChatMessage message;

    public RefreshForMessageDeleteEvent(ChatMessage msg){
        message = msg;
    }
}
