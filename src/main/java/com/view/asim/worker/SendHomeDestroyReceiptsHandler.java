/*
 * Sends one room_remote_destroy_receipts packet straight over the connection to the JID built from
 * src. The body carries the room name, and when an id is present it is echoed in both the id and
 * received properties.
 */
package com.view.asim.worker;

import com.alibaba.fastjson.JSONObject;
import com.view.asim.dbg.Log;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.StringUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * 群会话远程销毁（room_remote_destroy）的回执：本地隐藏该成员在群里的消息后，
 * 告诉发起销毁的成员 src（用户名）已完成。正文为 {"mucroom":群名}，id 为所回执命令的 packet id。
 * 发送失败时交给 MessageReliabilityWorker 重发。
 */
public class SendHomeDestroyReceiptsHandler implements BaseHandler {
	private final String TAG = this.getClass().getName();

	private final String mMucroom;
	private final String mSrc;
	private final String mId;

	public SendHomeDestroyReceiptsHandler(String mucroom, String src, String id) {
		mMucroom = mucroom;
		mSrc = src;
		mId = id;
	}

	@Override
	public void execute() {
		Log.i(TAG, "send room destroy receipt, mucroom:" + mMucroom + ", src:" + mSrc);
		// A missing room or source returns before any packet is built, so nothing is queued for
		// retry.
		if (mMucroom == null || mSrc == null) {
			return;
		}
		Message message = new Message(StringUtil.getJidByName(mSrc), Message.Type.chat);
		try {
			message.setProperty("message.prop.type", "message.prop.type.ctrl");
			message.setProperty("message.prop.time", DateUtil.getCurDateStr());
			message.setProperty("message.prop.timestamp", "" + DateUtil.getRightTime());
			message.setProperty("message.prop.with", mMucroom);
			message.setProperty("message.prop.ctrl.msgtype", "room_remote_destroy_receipts");
			// With a null id, neither property is set and the receipt carries only the room.
			if (mId != null) {
				message.setProperty("message.prop.id", mId);
				message.setProperty("message.prop.received", mId);
			}
			JSONObject jObject = new JSONObject();
			jObject.put("mucroom", mMucroom);
			message.setBody(jObject.toString());
			XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
			// A null connection throws here and is caught like any send failure, so the receipt is
			// queued for retry.
			connection.sendPacket(message);
		} catch (Exception e) {
			e.printStackTrace();
			MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
		}
	}
}
