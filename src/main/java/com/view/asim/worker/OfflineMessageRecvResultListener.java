/*
 * Callback delivering a batch of received offline XMPP messages.
 */
package com.view.asim.worker;

import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * 离线消息接收结果
 */
public interface OfflineMessageRecvResultListener {
	public void onRecvResult(List<Message> messages);
}
