/*
 * Event bundling a session ID with a list of sequence numbers and a list of messages. Both lists
 * are stored by reference, and the constructor does not compare their sizes.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

import java.util.List;

public class DelSingleChatMsgEvent {
    public String sessionId;
    public List<Long> seqNos;
    public List<ChatMessage> msgs;

    public DelSingleChatMsgEvent(String sendWith, List<Long> ids, List<ChatMessage> dellist) {
        sessionId = sendWith;
        seqNos = ids;
        msgs = dellist;
    }
}
