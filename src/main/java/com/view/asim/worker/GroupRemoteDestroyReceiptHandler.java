/*
 * Sends a receipt for a remote destroy of a group message to the "gremotedestroy." component over
 * the connection taken at construction. The body is the same room and message-id JSON that the
 * destroy request uses. A status of 0 selects "muc_remote_destroy_receipts", and any other value
 * selects "muc_not_really_remote_destroy_receipts". If building or sending throws, the message is
 * logged and handed to MessageReliabilityWorker's offline queue.
 */
package com.view.asim.worker;

import com.alibaba.fastjson.JSONObject;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Server;
import com.view.asim.utils.DateUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class GroupRemoteDestroyReceiptHandler implements BaseHandler {
	private final ChatMessage mSendMsg;
	private XMPPConnection connection;

	private static final String TAG = "GroupRemoteDestroyReceiptHandler";

	private int destroyStatue;

	public GroupRemoteDestroyReceiptHandler(ChatMessage msg, int statue) {
		mSendMsg = msg;
		connection = XmppConnectionManager.getInstance().getConnection();
		this.destroyStatue = statue;
	}

	@Override
	public void execute() {
		// Created outside the try so that the catch block can log and queue whatever fields were
		// already set.
		Message message = new Message();
		try {
			String time = DateUtil.getCurDateStr();
			Server srv = AppConfigManager.getInstance().getServer();
			String gremotedestroys = "gremotedestroy.";
			if (srv != null) {
				gremotedestroys += srv.getXmppServiceName();
			}
			message.setTo(gremotedestroys);
			// The sender comes from a fresh connection lookup, while the send below uses the
			// connection cached in the constructor.
			message.setFrom(XmppConnectionManager.getInstance().getConnection()
					.getUser());
			message.setType(Message.Type.chat);

			String groupName = mSendMsg.getWith().split("@")[0];
			JSONObject jobj = new JSONObject();
			jobj.put("mucroom", groupName);
			jobj.put("messageid", mSendMsg.getUniqueId());

			message.setBody(jobj.toString());

			message.setProperty("message.prop.id", mSendMsg.getUniqueId());
			message.setProperty("message.prop.type", "message.prop.type.ctrl");
			message.setProperty("message.prop.time", time);
			message.setProperty("message.prop.with", mSendMsg.getWith());
			// For example, statue 0 marks the message as destroyed. Values such as 1 or -1 produce
			// the "not really" receipt.
			if (destroyStatue == 0) {
				message.setProperty("message.prop.ctrl.msgtype",
						"muc_remote_destroy_receipts");
			} else {
				message.setProperty("message.prop.ctrl.msgtype",
						"muc_not_really_remote_destroy_receipts");
			}

			// A null cached connection throws here. The catch block then queues the message for
			// later delivery.
			connection.sendPacket(message);

			Log.i(TAG, "destroy receipts send");

		} catch (Exception e) {
			Log.w(TAG, "send group remote destroy receipt excp at unique id:"
					+ message.toXML());
			e.printStackTrace();
			MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
		}
	}
}
