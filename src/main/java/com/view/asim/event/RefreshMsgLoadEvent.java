/*
 * Carries a chat message, its chat partner and a type string; the constructor takes type before
 * partner, unlike the field order.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

/**
 * 改变消息拉取状态
 */
public class RefreshMsgLoadEvent {
    public String with;
    public String type;
    public ChatMessage target;
    public RefreshMsgLoadEvent(String type,String with, ChatMessage msg){
        this.with = with;
        this.target = msg;
        this.type = type;
    }
}
