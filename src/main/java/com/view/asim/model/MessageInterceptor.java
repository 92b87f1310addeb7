/*
 * Hands each intercepted packet to the shared MessageReliabilityWorker according to its kind.
 * Messages and presences go to their own worker methods, and any other packet type passes through
 * untouched.
 */
package com.view.asim.model;

import com.view.asim.worker.MessageReliabilityWorker;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class MessageInterceptor implements PacketInterceptor {

    private MessageReliabilityWorker mRecvRecpWorker;

    /**
     * The worker is fetched once at construction and reused for every packet.
     */
    public MessageInterceptor() {
        this.mRecvRecpWorker = MessageReliabilityWorker.getInstance();
    }

    @Override
    public void interceptPacket(Packet packet) {
        if (packet instanceof Message){
            this.mRecvRecpWorker.addMessageforReliability((Message)packet);
        } else if (packet instanceof Presence){
            this.mRecvRecpWorker.addPresenceforReliability((Presence) packet);
        }
    }
}
