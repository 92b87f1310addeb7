/*
 * Carries a single group text message in mMsg.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

public class SendGroupTxtMessageEvent {
    public ChatMessage mMsg;
    public SendGroupTxtMessageEvent(ChatMessage msg) {
        mMsg = msg;
    }
}
