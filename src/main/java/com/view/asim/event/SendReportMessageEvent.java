/*
 * Bundles a reported message with its group and an Android Context.
 */
package com.view.asim.event;

import android.content.Context;

import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;

/**
 * 消息举报的消息体
 */
public class SendReportMessageEvent {

    public ChatMessage message;
    public Group group;
    /**
     * Holding a Context here keeps it reachable for as long as this event object is referenced.
     */
    public Context mContext;

    public SendReportMessageEvent(Context context, ChatMessage message, Group group) {
        this.group = group;
        this.message = message;
        this.mContext = context;
    }
}
