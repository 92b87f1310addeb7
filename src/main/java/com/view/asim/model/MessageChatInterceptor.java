package com.view.asim.model;

import com.view.asim.worker.MessageReliabilityWorker;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class MessageChatInterceptor implements PacketInterceptor {

    private MessageReliabilityWorker mRecvRecpWorker;

    public MessageChatInterceptor() {
        this.mRecvRecpWorker = MessageReliabilityWorker.getInstance();
    }

    @Override
    public void interceptPacket(Packet packet) {
        // Matches only a packet extension with the receipt namespace. The type
        // is changed before queuing so the worker gets the changed message.
        if(packet.getExtension("http://akey.im/protocol/xmpp/extend/server-receipts") != null){            
            Message message=(Message)packet;
            message.setType(Message.Type.normal);
        }
        // Every packet handed here must be a Message. Any other type throws ClassCastException.
        this.mRecvRecpWorker.addMessageforReliability((Message)packet);
    }

}
