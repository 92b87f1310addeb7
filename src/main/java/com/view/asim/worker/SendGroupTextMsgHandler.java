package com.view.asim.worker;

import android.text.TextUtils;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Builds one group chat packet from a ChatMessage, sends it to the room through its
 * MultiUserChat and reports "inprogress" (before it is sent) or "error" to the listener; the room's
 * echo marks it as sent.
 */
public class SendGroupTextMsgHandler extends SendMsg implements BaseHandler {
	private static final String TAG = "SendGroupTextMsgHandler";

	private final ChatMessage mSendMsg;
	private final MessageSentResultListener mListener;
	private final MultiUserChat mMuc;

	public SendGroupTextMsgHandler(ChatMessage msg, boolean wait, MessageSentResultListener listener,
			Connection con, String groupName) {
		super(wait);
		mSendMsg = msg;
		mListener = listener;
		// The room is found by its simple name. If no group matches, mMuc stays null and execute
		// only reports an error.
		Group group = GroupManager.getInstance().getGroupbySimplename(
				GroupManager.getInstance().getSimpleNameByGroupname(groupName));
		if (group != null) {
			mMuc = group.getMuc();
		} else {
			Log.w(TAG, "group doesn't exist:" + groupName);
			mMuc = null;
		}
	}

	@Override
	public void execute() {
		Log.i(TAG, "Handler execute:" + mSendMsg.getWith());
		if (mMuc == null) {
			mSendMsg.setStatus("error");
			mListener.onSentResult(mSendMsg);
			return;
		}
		checkConnect();

		Message message = new Message();
		boolean built = false;
		try {
			message.setProperty("message.prop.id", mSendMsg.getUniqueId());
			message.setProperty("message.prop.time", mSendMsg.getTime());
			message.setProperty("message.prop.timestamp", mSendMsg.getTimestamp());
			message.setProperty("message.prop.with", mSendMsg.getWith());
			message.setProperty("message.prop.destroy", mSendMsg.getDestroy());
			message.setProperty("message.prop.attention", mSendMsg.getmAttention());
			message.setProperty("message.prop.chattype", "group");
			if (mSendMsg.getmBeAtJidsList() != null) {
				message.setProperty("message.prop.at", mSendMsg.getmBeAtJidsList().toString());
			}

			String refUid = null, refSrc = null, refBody = null, refMsgType = null;
			if (mSendMsg.getAttachment() != null) {
				refUid = mSendMsg.getAttachment().getRefUid();
				refSrc = mSendMsg.getAttachment().getRefSrc();
				refBody = mSendMsg.getAttachment().getRefBody();
				refMsgType = mSendMsg.getAttachment().getRefMsgType();
			}

			// Group messages are encrypted with my own key; members decrypt with the sender's.
			if (!"plain".equals(mSendMsg.getSecurity())) {
				message.setProperty("message.prop.security", mSendMsg.getSecurity());
				String akeyType = mSendMsg.getAKeyType();
				if (akeyType == null) {
					akeyType = AKeyManager.getInstance().getWorkingAKey().getType();
				}
				message.setProperty("message.prop.akey", akeyType);
				message.setBody(AKeyManager.getInstance().encryptData(
						ContacterManager.getInstance().getUserMe(), mSendMsg.getContent()));
				if (!TextUtils.isEmpty(refBody)) {
					refBody = AKeyManager.getInstance().encryptData(
							ContacterManager.getInstance().getUserMe(), refBody);
				}
			} else {
				message.setProperty("message.prop.security", "plain");
				message.setBody(mSendMsg.getContent());
			}

			// The quote is attached only when its id, source and body are all non-empty.
			if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {
				message.setProperty("message.prop.ref_uid", refUid);
				message.setProperty("message.prop.ref_src", refSrc);
				message.setProperty("message.prop.ref_body", refBody);
				message.setProperty("message.prop.ref_original_msg_type", refMsgType);
			}

			// The resource after "/" in the full JID is sent as the source device.
			String sessionDevice = XmppConnectionManager.getInstance().getConnection().getUser();
			if (sessionDevice != null && sessionDevice.contains("/")) {
				message.setProperty("message.prop.source_device", sessionDevice.split("/")[1]);
			}

			message.setProperty("message.prop.im.msgtype", mSendMsg.getType());
			if ("card".equals(mSendMsg.getType())) {
				message.setProperty("message.prop.type", "message.prop.type.ctrl");
				message.setProperty("message.prop.ctrl.msgtype", mSendMsg.getType());
			} else {
				message.setProperty("message.prop.type", "message.prop.type.chat");
			}
			message.setPacketID(mSendMsg.getUniqueId());
			message.setType(Message.Type.groupchat);
			message.setTo(mSendMsg.getWith());
			built = true;
			// "inprogress" is told before the packet goes: the room's echo that marks it sent may come back first.
			mSendMsg.setStatus("inprogress");
			mListener.onSentResult(mSendMsg);
			mMuc.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "send group message failure id is:" + mSendMsg.getUniqueId());
			if (built) MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
			mSendMsg.setStatus("error");
			mListener.onSentResult(mSendMsg);
			return;
		}
	}
}
