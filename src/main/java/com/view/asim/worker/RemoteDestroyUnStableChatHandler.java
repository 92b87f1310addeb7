/*
 * Sends one control message of type remote_destroy_unstablechat to a given address. The message
 * carries userJid as its with property and the unstable chat owner as its body, through a chat
 * opened when the handler is built.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.utils.DateUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

public class RemoteDestroyUnStableChatHandler implements BaseHandler {

	private final String userJid;
	private final String unstableChatOwner;
	private final String to;

	private final static String TAG = "RemoteDestroyUnStableChatHandler";
	private final Chat mChat;

	public RemoteDestroyUnStableChatHandler(String userJid,String unstableChatOwner,String to) {
		this.userJid = userJid;
		this.unstableChatOwner = unstableChatOwner;
		this.to = to;
		// The chat is opened at construction, so a connection must already exist.
		mChat = XmppConnectionManager.getInstance().getConnection().getChatManager().createChat(to,null);
	}


	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");

        String time = DateUtil.getCurDateStr();

		try {
			Message message = new Message();
			message.setProperty("message.prop.type",
					"message.prop.type.ctrl");
			message.setProperty("message.prop.time", time);
			message.setProperty("message.prop.with", userJid);
			message.setProperty("message.prop.ctrl.msgtype",
					"remote_destroy_unstablechat");
			// The body carries only the owner value, and the current time goes in the time
			// property.
			message.setBody(unstableChatOwner);
			mChat.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
