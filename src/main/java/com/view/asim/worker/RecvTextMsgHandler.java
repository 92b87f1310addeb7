/*
 * Turns one raw incoming XMPP packet into a ChatMessage and delivers it. Parsing comes first, then
 * the unread count, then a possible pull of further messages. The listener is called last, and
 * only for a message that parsed.
 */
package com.view.asim.worker;

import android.content.Context;

import com.view.asim.dbg.Log;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;

import org.jivesoftware.smack.packet.Message;

/**
 * Parses an incoming single-chat text or card message, updates the unread count and passes it to
 * the listener, which stores it.
 */
public class RecvTextMsgHandler implements BaseHandler {
	private static final String TAG = RecvTextMsgHandler.class.getSimpleName();

	private final Message mRawMsg;
	private final MessageRecvResultListener mListener;

	public RecvTextMsgHandler(Context cntx, Message msg, MessageRecvResultListener listener) {
		mRawMsg = msg;
		mListener = listener;
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		ChatMessage newMessage = MessageManager.parseSingleChatMessage(mRawMsg, true);
		// 解析或解密失败的消息丢弃，不更新会话也不回调
		if (newMessage == null) {
			Log.w(TAG, "parse message failed");
			return;
		}
		// 临时会话的消息不计入未读
		if (!"unstable".equals(newMessage.getChatType()))
			SessionManager.getInstance().updateSessionUnreadCountbyDefault(newMessage);

		MessageManager.pullChatMessageIfNecessary(newMessage, "single");
		// Reached only with a non-null parsed message, so this handler never gives the listener
		// null.
		mListener.onRecvResult(newMessage);
	}

}
