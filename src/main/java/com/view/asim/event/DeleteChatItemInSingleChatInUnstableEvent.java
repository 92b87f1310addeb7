/*
 * Event wrapping the single chat message to remove, held by reference in a public field.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

/**
 * 网络抖动删除单聊的在途消息
 */
public class DeleteChatItemInSingleChatInUnstableEvent {
    public ChatMessage message;
    public DeleteChatItemInSingleChatInUnstableEvent(ChatMessage message){
        this.message = message;
    }
}
