/*
 * Event pairing a chat message with an int position, both public and set at construction.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

public class RefreshImageAfterImageLoad {

    public ChatMessage message;
    public int position;

    public RefreshImageAfterImageLoad(ChatMessage msg, int pos) {
        message = msg;
        position = pos;
    }
}
