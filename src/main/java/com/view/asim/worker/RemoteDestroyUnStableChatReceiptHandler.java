/*
 * Sends the control message remote_destroy_unstablechat_receip back to a given address. It carries
 * userJid as the with property and the unstable chat owner as the body.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.utils.DateUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

public class RemoteDestroyUnStableChatReceiptHandler implements BaseHandler {

	private final String userJid;
	private final String unstableChatOwner;

	private final static String TAG = "RemoteDestroyMessageHandler";
	private final Chat mChat;

	public RemoteDestroyUnStableChatReceiptHandler(String userJid,String unstableChatOwner,String to) {
		this.userJid = userJid;
		this.unstableChatOwner = unstableChatOwner;
		// to is used only to open the chat here and is not kept, so the connection must exist at
		// construction.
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
					"remote_destroy_unstablechat_receip");
			message.setBody(unstableChatOwner);
			// A single send with no retry.
			mChat.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
