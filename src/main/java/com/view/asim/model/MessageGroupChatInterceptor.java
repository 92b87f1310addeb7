/*
 * Passes every outgoing packet it sees to the shared MessageReliabilityWorker. Each packet is cast
 * to Message, so this interceptor must be registered only where Message packets reach it.
 */
package com.view.asim.model;

import com.view.asim.worker.MessageReliabilityWorker;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class MessageGroupChatInterceptor implements PacketInterceptor {

    private MessageReliabilityWorker mRecvRecpWorker;

    public MessageGroupChatInterceptor() {
        this.mRecvRecpWorker = MessageReliabilityWorker.getInstance();
    }

    @Override
    public void interceptPacket(Packet packet) {
        this.mRecvRecpWorker.addMessageforReliability((Message)packet);
    }

}
