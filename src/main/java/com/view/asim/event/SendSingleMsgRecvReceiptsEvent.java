/*
 * Has no constructor, so msgList stays null until a caller assigns it.
 */
package com.view.asim.event;

import com.view.asim.model.ChatMessage;

import java.util.List;

/**
 * 发送单聊消息接受回执，未连接状态广播发送离线消息接受回执
 */
public class SendSingleMsgRecvReceiptsEvent {

    public List<ChatMessage> msgList;
}
