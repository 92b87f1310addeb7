/*
 * Parses a raw group text message, raises the session's unread count, pulls group chat messages if
 * needed, and then hands the message to the listener. A null parse result is logged and dropped,
 * so the listener never sees that message.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;

import org.jivesoftware.smack.packet.Message;

public class RecvGroupTextMsgHandler implements BaseHandler {
	private static final String TAG = RecvGroupTextMsgHandler.class.getSimpleName();
	
	private final Message mRawMsg;
	private final MessageRecvResultListener mListener;


	public RecvGroupTextMsgHandler(Message msg, MessageRecvResultListener listener) {			
		mRawMsg = msg;
		mListener = listener;
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		ChatMessage newMessage = MessageManager.parseGroupChatMessage(mRawMsg, true);
		if (newMessage == null){
			Log.w(TAG, " get null message ,ignore you may lose this msg");
			return;
		}

		SessionManager.getInstance().updateSessionUnreadCountbyDefault(newMessage);
		MessageManager.pullChatMessageIfNecessary(newMessage, "group");
		mListener.onRecvResult(newMessage);
	}

}
