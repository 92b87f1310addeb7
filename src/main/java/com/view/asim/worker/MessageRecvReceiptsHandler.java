/*
 * Sends a single "recv_receipts" control message that acknowledges one received ChatMessage. Its
 * unique id is used as the body. Address rewriting matches the read receipts. This constructor
 * creates a Chat when the connection exists and is connected, without checking authentication. If
 * there is no Chat or the send throws, the message goes to MessageReliabilityWorker's offline
 * queue.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.DateUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

public class MessageRecvReceiptsHandler implements BaseHandler {
	private final ChatMessage mSendMsg;
	private final Chat mChat;

	private static final String TAG = "MessageRecvReceiptsHandler";

	public MessageRecvReceiptsHandler(ChatMessage msg) {
		mSendMsg = msg;
		String with;
		if (mSendMsg.getWith().contains("10000000000")) {
			with = "customerservice."
					+ msg.getWith().substring(13,
							msg.getWith().length());
		} else {
			with = mSendMsg.getWith();
		}
		// Without a live connection no chat is created, so execute queues the receipt instead.
		if (XmppConnectionManager.getInstance().getConnection() != null
				&& XmppConnectionManager.getInstance().getConnection().isConnected()) {
			mChat = XmppConnectionManager.getInstance().getConnection()
					.getChatManager().createChat(with, null);
		} else {
			mChat = null;
		}
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");

		String time = DateUtil.getCurDateStr();
		try {
			Message message = new Message();
			message.setProperty("message.prop.id", mSendMsg.getUniqueId());
			message.setProperty("message.prop.type", "message.prop.type.ctrl");
			message.setProperty("message.prop.time", time);
			message.setProperty("message.prop.timestamp",
					DateUtil.getRightTime());
			String with;
			// Repeats the constructor's rewrite so that the with property names the same peer the
			// Chat was opened for.
			if (mSendMsg.getWith().contains("10000000000")) {
				with = "customerservice."
						+ mSendMsg.getWith().substring(13,
								mSendMsg.getWith().length());
			} else {
				with = mSendMsg.getWith();
			}
			message.setProperty("message.prop.with", with);

			message.setProperty("message.prop.ctrl.msgtype", "recv_receipts");

			String srcHD = mSendMsg.getFromHD();
			// A missing device becomes an empty string here, while read receipts use
			// "unknow-device".
			if (null == srcHD) {
				srcHD = "";
			}
			message.setProperty("message.prop.with_divice", srcHD);
			
			// The "unstable" chat type is added only when the message is unstable and the privacy
			// receive-and-read switch is off. If the switch is on, or the type is anything else,
			// the property is omitted.
			if ("unstable".equals(mSendMsg.getChatType())
					&& !AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
				message.setProperty("message.prop.chattype", "unstable");
			}

			message.setBody(mSendMsg.getUniqueId());

			if (null == mChat) {
				// The queued copy is addressed to the original with value, not to the rewritten
				// address.
				message.setTo(mSendMsg.getWith());
				message.setType(Message.Type.chat);
				MessageReliabilityWorker.getInstance().addOFFLineMessage(
						message);

			} else {
				try {
					mChat.sendMessage(message);
				} catch (Exception sendError) {
					sendError.printStackTrace();
					message.setTo(mSendMsg.getWith());
					message.setType(Message.Type.chat);
					MessageReliabilityWorker.getInstance().addOFFLineMessage(
							message);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
