/*
 * Builds one control message that reports a burned message by its unique id, and sends it to the
 * peer. The constructor fixes the destination address. It opens a Chat only if the XMPP connection
 * is connected and authenticated at that moment. execute sends through that Chat. If there is no
 * Chat, or sending throws, it addresses the message itself and hands it to the offline queue of
 * MessageReliabilityWorker.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.DateUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * 单聊和临时会话的阅后即焚回执：告诉发送方（及自己的其它设备）该消息已焚毁。
 * 没有可用连接时交给 MessageReliabilityWorker 在上线后重发。
 */
public class MessageDestroyReceiptsHandler implements BaseHandler {
	private static final String TAG = "MessageDestroyReceiptsHandler";

	private final ChatMessage mMsg;
	private final String mTo;
	private final Chat mChat;

	public MessageDestroyReceiptsHandler(ChatMessage msg) {
		mMsg = msg;
		// Same customer-service rewrite as the other single-chat receipts.
		if (msg.getWith().contains("10000000000")) {
			// When the peer contains that digit string, the address becomes "customerservice."
			// followed by everything after the peer's first 13 characters.
			mTo = "customerservice." + msg.getWith().substring(13, msg.getWith().length());
		} else {
			mTo = msg.getWith();
		}
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		// The connection is checked only once, here. If it drops before execute, the send throws
		// and the inner catch queues the receipt.
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
			mChat = connection.getChatManager().createChat(mTo, null);
		} else {
			mChat = null;
		}
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		try {
			Message message = new Message();
			// The id is the burned message's own unique id; no chat type property, so the peer
			// takes it as a single-chat receipt.
			message.setProperty("message.prop.id", mMsg.getUniqueId());
			message.setProperty("message.prop.type", "message.prop.type.ctrl");
			message.setProperty("message.prop.time", DateUtil.getCurDateStr());
			message.setProperty("message.prop.timestamp", "" + DateUtil.getRightTime());
			message.setProperty("message.prop.with", mTo);
			message.setProperty("message.prop.ctrl.msgtype", "destroy_receipts");
			String srcHD = mMsg.getFromHD();
			// An empty string goes out when the burned message has no source device.
			message.setProperty("message.prop.with_divice", srcHD == null ? "" : srcHD);
			message.setBody(mMsg.getUniqueId());

			if (mChat == null) {
				// The queued message gets an explicit recipient and chat type because it does not
				// go through a Chat.
				message.setTo(mTo);
				message.setType(Message.Type.chat);
				MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
			} else {
				try {
					mChat.sendMessage(message);
				} catch (Exception ex) {
					Log.w(TAG, "send burn receipt failed, queue for resend, at unique id:" + mMsg.getUniqueId());
					message.setTo(mTo);
					message.setType(Message.Type.chat);
					MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
				}
			}
		} catch (Exception e) {
			// A failure while building the message is logged, and the receipt is dropped rather
			// than queued.
			Log.w(TAG, "send burn receipt excp, at unique id:" + mMsg.getUniqueId());
			e.printStackTrace();
		}
	}
}
