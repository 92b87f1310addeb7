/*
 * Builds one remote_destroy control packet for a message that was already sent, then either sends
 * it or queues it. Whether a live, authenticated chat exists is decided once, at construction.
 * execute then sends through that chat or hands the packet to MessageReliabilityWorker. The
 * address and the chat type are set by hand only on the queued path, because Smack's Chat fills
 * them in when it sends.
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
 * 单聊和临时会话的远程删除：请求对方删除一条已发出的消息。
 * 命令发往对方的 remotedestroy 地址（user@remotedestroy.domain），正文为消息的 unique id；
 * 对方删除后回 remote_destroy_receipts。没有可用连接时交给 MessageReliabilityWorker 重发。
 */
public class RemoteDestroyMessageHandler implements BaseHandler {
	private static final String TAG = "RemoteDestroyMessageHandler";

	private final ChatMessage mSendMsg;
	private final String mTo;
	private final Chat mChat;

	public RemoteDestroyMessageHandler(ChatMessage msg) {
		mSendMsg = msg;
		String[] parts = msg.getWith().split("@");
		mTo = parts[0] + "@remotedestroy." + parts[1];
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		// The connection is checked only here. A handler built while offline still queues its
		// packet even if the connection comes back before execute runs.
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
			mChat = connection.getChatManager().createChat(mTo, null);
		} else {
			mChat = null;
		}
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		Log.d(TAG, "send remote destory ,destoried msg id:" + mSendMsg.getUniqueId());
		try {
			Message message = new Message();
			message.setProperty("message.prop.id", mSendMsg.getUniqueId());
			message.setProperty("message.prop.type", "message.prop.type.ctrl");
			message.setProperty("message.prop.time", DateUtil.getCurDateStr());
			message.setProperty("message.prop.timestamp", "" + DateUtil.getRightTime());
			message.setProperty("message.prop.with", mSendMsg.getWith());
			message.setProperty("message.prop.chattype", mSendMsg.getChatType());
			message.setProperty("message.prop.ctrl.msgtype", "remote_destroy");
			message.setBody(mSendMsg.getUniqueId());

			if (mChat == null) {
				message.setTo(mTo);
				message.setType(Message.Type.chat);
				MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
			} else {
				try {
					mChat.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					message.setTo(mTo);
					message.setType(Message.Type.chat);
					MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
