/*
 * Parses a raw group screenshot control message, lets MessageManager pull group chat messages if
 * needed, and passes the result to the listener. A null parse result drops the message without
 * calling the listener. Unlike the group file and text handlers, this one does not update the
 * unread count.
 */
package com.view.asim.worker;

import android.content.Context;

import com.view.asim.dbg.Log;
import com.view.asim.manager.MessageManager;
import com.view.asim.model.ChatMessage;

import org.jivesoftware.smack.packet.Message;

public class RecvGroupCtrlMsgHandler implements BaseHandler {
	private static final String TAG = RecvGroupCtrlMsgHandler.class.getSimpleName();
	
	private final Message mRawMsg;
	private final MessageRecvResultListener mListener;
	private final Context context;

	public RecvGroupCtrlMsgHandler(Message msg, Context cntx, MessageRecvResultListener listener) {			
		mRawMsg = msg;
		mListener = listener;
		context = cntx;
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		ChatMessage newMessage = MessageManager.parseGroupScreenShotMessage(mRawMsg);
		if (newMessage == null){
			Log.w(TAG, "parse group screen shot messag failed");
			return;
		}
		
		MessageManager.pullChatMessageIfNecessary(newMessage, "group");
		mListener.onRecvResult(newMessage);
	}

}
