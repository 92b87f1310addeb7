/*
 * Event wrapping a single ChatMessage, held by reference in a public field.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

public class BurnMsgEvent
{
    public ChatMessage mMsg = null;

    public BurnMsgEvent(ChatMessage msg)
    {
        mMsg = msg;
    }
}
