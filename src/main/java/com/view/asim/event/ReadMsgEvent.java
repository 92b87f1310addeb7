/*
 * Event wrapping one ChatMessage, held by reference in a public field.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

public class ReadMsgEvent {
    public ChatMessage mMsg;

    public ReadMsgEvent(ChatMessage msg) {
        mMsg = msg;
    }
}
