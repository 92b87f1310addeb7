/*
 * Parses a raw group file message, adds it to the session's unread count, pulls group chat
 * messages if needed and reports it to the listener, in that order. If parsing returns null, the
 * handler stops before any of these steps. Unlike the single-chat file handler, it does not check
 * the chat type before updating the unread count.
 */
package com.view.asim.worker;

import android.content.Context;

import com.view.asim.dbg.Log;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.User;

import org.jivesoftware.smack.packet.Message;

public class RecvGroupFileMsgHandler implements BaseHandler {
	private static final String TAG = RecvGroupFileMsgHandler.class.getSimpleName();
	
	private final Message mRawMsg;
	private final Context mCntx;
	
	private User mUser = null;
	final private int mRetryTimeThreshold = 3;
	private int mCurrrentTryTime = 0;
	
	private final MessageRecvResultListener mListener;

	public RecvGroupFileMsgHandler(Context cntx, Message msg, MessageRecvResultListener listener) {			
		mRawMsg = msg;
		mListener = listener;
		mCntx = cntx;
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		ChatMessage newMessage = MessageManager.parseGroupChatMessage(mRawMsg, true);
		if (newMessage == null){
			Log.w(TAG, "parse message failed");
			return;
		}
		SessionManager.getInstance().updateSessionUnreadCountbyDefault(newMessage);
		MessageManager.pullChatMessageIfNecessary(newMessage, "group");
		mListener.onRecvResult(newMessage);
	}

}
