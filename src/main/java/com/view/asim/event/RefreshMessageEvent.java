/*
 * Event wrapping a message with add, delete and to-bottom flags. The three-argument constructor
 * leaves needDelete false. The two-argument constructor sets needDelete and forces needAdd and
 * needToBottom to false.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

public class RefreshMessageEvent {

    public boolean needDelete;


    public ChatMessage mMsg;


    public boolean needAdd = false;

    public boolean needToBottom = false;


    public RefreshMessageEvent(ChatMessage msg , boolean add , boolean needToBottom) {
        mMsg = msg;
        needAdd = add ;

        this.needToBottom = needToBottom ;
    }

    public RefreshMessageEvent(ChatMessage msg , boolean delete) {
        mMsg = msg;
        needAdd = false ;
        this.needDelete = delete;
        needToBottom = false ;

    }
}
