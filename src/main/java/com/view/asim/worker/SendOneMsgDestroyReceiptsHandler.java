/*
 * Sends a control message that answers a remote-destroy request for one message. It goes through a
 * chat opened when the handler is constructed. If there was no authenticated connection at that
 * point, or if the send throws, the message is handed to MessageReliabilityWorker's offline queue
 * instead. The address and the chat are both fixed in the constructor, so execute works with the
 * connection state as it was at construction, not as it is when the handler runs.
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
 * 单条消息远程删除的回执，发给请求删除的一方。msg 的 with 为对方 JID，fromHD 为对方设备，
 * unique id 为被删除的消息。destroyStatue 为 0 表示已删除（remote_destroy_receipts），
 * 其它值表示本地并没有删除（not_really_remote_destroy_receipts）。
 * version 为 0 时直接发给对方，否则发往对方的 remotedestroy 地址并带上所回执命令的 packetID。
 */
public class SendOneMsgDestroyReceiptsHandler implements BaseHandler {
	private static final String TAG = "SendOneMsgDestroyReceiptsHandler";

	private final ChatMessage mMsg;
	private final int mDestroyStatue;
	private final int mVersion;
	private final String mPacketID;
	private final String mTo;
	private final Chat mChat;

	public SendOneMsgDestroyReceiptsHandler(ChatMessage msg, int destroyStatue, int version, String packetID) {
		mMsg = msg;
		mDestroyStatue = destroyStatue;
		mVersion = version;
		mPacketID = packetID;
		if (version == 0) {
			mTo = msg.getWith();
		} else {
			String[] parts = msg.getWith().split("@");
			mTo = parts[0] + "@remotedestroy." + parts[1];
		}
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		// The chat is created only when the connection is both connected and authenticated.
		// Otherwise mChat stays null and execute takes the offline-queue path.
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
			mChat = connection.getChatManager().createChat(mTo, null);
		} else {
			mChat = null;
		}
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute, statue:" + mDestroyStatue + ", id:" + mMsg.getUniqueId());
		try {
			Message message = new Message();
			message.setProperty("message.prop.id", mMsg.getUniqueId());
			message.setProperty("message.prop.type", "message.prop.type.ctrl");
			message.setProperty("message.prop.time", DateUtil.getCurDateStr());
			message.setProperty("message.prop.timestamp", "" + DateUtil.getRightTime());
			message.setProperty("message.prop.with", mMsg.getWith());
			if (mDestroyStatue == 0) {
				message.setProperty("message.prop.ctrl.msgtype", "remote_destroy_receipts");
			} else {
				message.setProperty("message.prop.ctrl.msgtype", "not_really_remote_destroy_receipts");
			}
			String srcHD = mMsg.getFromHD();
			message.setProperty("message.prop.with_divice", srcHD == null ? "" : srcHD);
			// Only a receipt sent to the remotedestroy address refers back to the command's packet
			// ID. A version 0 receipt carries no such property.
			if (mVersion != 0) {
				message.setProperty("message.prop.received", mPacketID);
			}
			message.setBody(mMsg.getUniqueId());

			if (mChat == null) {
				// No chat has addressed this message, so the recipient and the chat type are set
				// by hand before it is queued, in the same way as the failure path below.
				message.setTo(mTo);
				message.setType(Message.Type.chat);
				MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
			} else {
				try {
					mChat.sendMessage(message);
				} catch (Exception ex) {
					Log.w(TAG, "send remote destroy receipt failed, queue for resend, at unique id:" + mMsg.getUniqueId());
					message.setTo(mTo);
					message.setType(Message.Type.chat);
					MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
				}
			}
		} catch (Exception e) {
			// If building the message fails, the error is only logged, and the receipt is neither
			// sent nor queued.
			Log.w(TAG, "send remote destroy receipt excp, at unique id:" + mMsg.getUniqueId());
			e.printStackTrace();
		}
	}
}
