/*
 * Event wrapping one ChatMessage in a public field set by the constructor.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

public class DelReplyViewWhenRemoteDestroy
{
    /**
     * 需要删除的消息
     */
    public ChatMessage msg;

    public DelReplyViewWhenRemoteDestroy(ChatMessage m)
    {
        msg = m;
    }
}
