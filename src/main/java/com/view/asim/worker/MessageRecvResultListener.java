/*
 * Callback that receives a ChatMessage once receiving has produced a result.
 */
package com.view.asim.worker;

import com.view.asim.model.ChatMessage;

public interface MessageRecvResultListener {
	void onRecvResult(ChatMessage m);
}
