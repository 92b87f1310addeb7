/*
 * Carries one ChatMessage whose stored state is to be updated.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

/**
 * 更新消息msgload状态，receiptAck状态
 */
public class UpdateMessageEvent {
    public ChatMessage mMsg;
    public UpdateMessageEvent(ChatMessage msg) {
        mMsg = msg;
    }
}
