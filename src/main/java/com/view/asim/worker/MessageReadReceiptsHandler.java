/*
 * Sends one "read_receipts" control message for each message id in the list, all to a single peer.
 * The constructor rewrites certain addresses. It opens a Chat only when the connection exists, is
 * connected and is authenticated. Otherwise mChat stays null and every receipt is queued offline.
 * Exceptions are caught per id, so one bad id does not stop the rest.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.DateUtil;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class MessageReadReceiptsHandler implements BaseHandler {
	private String to;
	private ArrayList<String> messages;
	private final Chat mChat;
	private XMPPConnection connection;

	private static final String TAG = "MessageReadReceiptsHandler";

	public MessageReadReceiptsHandler(String to, ArrayList<String> messages) {
		this.messages = messages;
		// Addresses containing that digit string are redirected to "customerservice." followed by
		// everything from index 13 onward.
		if (to.contains("10000000000")) {
			this.to = "customerservice."
					+ to.substring(13, to.length());
		} else {
			this.to = to;
		}

		connection = XmppConnectionManager.getInstance().getConnection();
		if (null == connection || !connection.isConnected()
				|| !connection.isAuthenticated()) {
			mChat = null;
			return;
		}
		mChat = connection.getChatManager().createChat(this.to, null);
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");

		// Taken once, so every receipt in the batch has the same date string. The timestamp
		// property is read for each message.
		String time = DateUtil.getCurDateStr();
		for (String msgId : messages) {
			try {
				Message message = new Message();

				message.setProperty("message.prop.id", msgId);
				message.setProperty("message.prop.type",
						"message.prop.type.ctrl");
				message.setProperty("message.prop.time", time);
				message.setProperty("message.prop.with", to);
				message.setProperty("message.prop.timestamp",
						DateUtil.getRightTime());
				message.setProperty("message.prop.ctrl.msgtype",
						"read_receipts");

				// The sender device comes from the locally stored message. If that message is not
				// found, the fixed "unknow-device" is used.
				ChatMessage chatMessage = MessageManager.getInstance()
						.getOneMessageByUniqueId(msgId);
				if (chatMessage != null) {
					message.setProperty("message.prop.with_divice",
							chatMessage.getFromHD());
				} else {
					message.setProperty("message.prop.with_divice",
							"unknow-device");
				}
				message.setBody(msgId);

				// Chat.sendMessage fills in the recipient and chat type itself, so they are set by
				// hand only on the queued paths.
				if (null == mChat) {
					message.setTo(to);
					message.setType(Message.Type.chat);
					MessageReliabilityWorker.getInstance().addOFFLineMessage(
							message);
					continue;
				}

				try {
					mChat.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					message.setTo(to);
					message.setType(Message.Type.chat);
					MessageReliabilityWorker.getInstance().addOFFLineMessage(
							message);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
