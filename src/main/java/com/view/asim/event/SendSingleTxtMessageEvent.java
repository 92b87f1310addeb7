/*
 * Carries a single one-to-one text message in mMsg.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

public class SendSingleTxtMessageEvent{
    public ChatMessage mMsg;

    public SendSingleTxtMessageEvent(ChatMessage msg){
        mMsg = msg;
    }
}
