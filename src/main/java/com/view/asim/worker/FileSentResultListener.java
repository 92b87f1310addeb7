/*
 * Callbacks for sending a file message: the updated message when done, plus progress in sizes.
 */
package com.view.asim.worker;

import com.view.asim.model.ChatMessage;

/**
 * 发送文件消息的回调
 */
public interface FileSentResultListener {
	/**
	 * 发送消息的回调
	 * @param recvMsg  更新的文件消息
	 */
	void onSentResult(ChatMessage recvMsg);

	void onSentProgress(long maxSize, long processSize);
	
}
