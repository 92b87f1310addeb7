/*
 * Parses a raw single-chat file message and passes it to the listener after updating the unread
 * count and pulling "single" chat messages if needed. Messages of the unstable chat type skip the
 * unread-count update. If parsing returns null, the message is dropped and the listener is not
 * notified.
 */
package com.view.asim.worker;

import android.content.Context;

import com.view.asim.dbg.Log;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;

import org.jivesoftware.smack.packet.Message;

public class RecvFileMsgHandler implements BaseHandler {
	private static final String TAG = RecvFileMsgHandler.class.getSimpleName();
	
	private final Message mRawMsg;
	private final MessageRecvResultListener mListener;

	public RecvFileMsgHandler(Context cntx, Message msg, MessageRecvResultListener listener) {			
		mRawMsg = msg;
		mListener = listener;
	}

	@Override
	public void execute() {
		ChatMessage newMessage = MessageManager.parseSingleChatMessage(mRawMsg, true);
		if (newMessage == null){
			Log.w(TAG, "parse message failed");
			return;
		}
    	if(!"unstable".equals(newMessage.getChatType()))
    		SessionManager.getInstance().updateSessionUnreadCountbyDefault(newMessage);//正常消息加入未读消息列表
		
		MessageManager.pullChatMessageIfNecessary(newMessage, "single");
		mListener.onRecvResult(newMessage);
	}

}
