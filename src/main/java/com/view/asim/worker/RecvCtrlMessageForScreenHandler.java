/*
 * Turns a raw single-chat screenshot control message into a ChatMessage, lets MessageManager pull
 * single-chat messages if needed, and then passes the result to the listener. If parsing returns
 * null, the message is dropped and the listener is never called.
 */
package com.view.asim.worker;

import android.content.Context;

import com.view.asim.dbg.Log;
import com.view.asim.manager.MessageManager;
import com.view.asim.model.ChatMessage;

import org.jivesoftware.smack.packet.Message;

public class RecvCtrlMessageForScreenHandler implements BaseHandler {
	private static final String TAG = RecvCtrlMessageForScreenHandler.class.getSimpleName();
	
	private final Message mRawMsg;
	private final MessageRecvResultListener mListener;
	private final Context context;

	public RecvCtrlMessageForScreenHandler(Message msg, Context cntx, MessageRecvResultListener listener) {			
		mRawMsg = msg;
		context = cntx;
		mListener = listener;
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		ChatMessage newMessage = MessageManager.parseSingleScreenShotMessage(mRawMsg);
		if (newMessage == null){
			Log.w(TAG, "message is null");
			return;
		}
		
		MessageManager.pullChatMessageIfNecessary(newMessage, "single");
		mListener.onRecvResult(newMessage);
	}

}
