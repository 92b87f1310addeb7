/*
 * Callback receiving a chat message once its send result is known.
 */
package com.view.asim.worker;

import com.view.asim.model.ChatMessage;

/**
 * 消息发送结果
 */
public interface MessageSentResultListener {
	public void onSentResult(ChatMessage trackMessage);
}
