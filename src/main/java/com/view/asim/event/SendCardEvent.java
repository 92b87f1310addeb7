/*
 * Carries a message to send and whether sending should wait for a reconnect.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

public class SendCardEvent {
    public ChatMessage mMsg;
    public boolean isWaitForReconnet;

    public SendCardEvent(ChatMessage msg, boolean wait) {
        mMsg = msg;
        isWaitForReconnet = wait;
    }
}
