/*
 * Asks the server component at "gremotedestroy." plus the configured XMPP service name to destroy
 * one group message. It sends a chat-type control message of type "remote_destroy" through the
 * group's MultiUserChat, which the constructor looks up. The body is JSON that names the room and
 * the message id. Any exception is printed and dropped: there is no callback, retry or offline
 * queueing.
 */
package com.view.asim.worker;

import com.alibaba.fastjson.JSONObject;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Server;
import com.view.asim.utils.DateUtil;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class GroupRemoteDestroyMessageHandler implements BaseHandler {
	private final ChatMessage mSendMsg;
	private final MultiUserChat mMuc;

	private static final String TAG = "GroupRemoteDestroyMessageHandler";

	public GroupRemoteDestroyMessageHandler(ChatMessage msg) {
		mSendMsg = msg;
		// The group is looked up through its simple name, which is derived from the message's with
		// value.
		mMuc = GroupManager
				.getInstance()
				.getGroupbySimplename(
						GroupManager.getInstance().getSimpleNameByGroupname(
								msg.getWith())).getMuc();
	}

	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");
		Log.d(TAG, "send remote destory ,destoried msg id:"
				+ mSendMsg.getUniqueId());

		String time = DateUtil.getCurDateStr();
		try {
			Message message = new Message();

			message.setProperty("message.prop.id", mSendMsg.getUniqueId());
			message.setProperty("message.prop.type",
					"message.prop.type.ctrl");
			message.setProperty("message.prop.time", time);
			message.setProperty("message.prop.with", mSendMsg.getWith());
			message.setProperty("message.prop.ctrl.msgtype", "remote_destroy");

			message.setType(Message.Type.chat);
			Server srv = AppConfigManager.getInstance().getServer();
			String gremotedestroys = "gremotedestroy.";
			// With no configured server, the address stays the bare "gremotedestroy." prefix.
			if (srv != null) {
				gremotedestroys += srv.getXmppServiceName();
			}
			message.setTo(gremotedestroys);
			message.setFrom(XmppConnectionManager.getInstance().getConnection()
					.getUser());

			String groupName = mSendMsg.getWith().split("@")[0];
			JSONObject jobj = new JSONObject();
			jobj.put("mucroom", groupName);
			jobj.put("messageid", mSendMsg.getUniqueId());
			message.setBody(jobj.toString());

			mMuc.sendMessage(message);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
