/*
 * Sends one outgoing chat message over XMPP and reports its status through the listener. The
 * constructor opens a Smack Chat to the peer, but only while the connection manager reports the
 * connection effective. execute() then builds a Message whose properties depend on the chat type
 * ("single" or "unstable"). It encrypts the body, and any quoted reference body, through
 * AKeyManager when the message and the peer allow it. It adds device and type properties and sends
 * the packet. The listener receives the same ChatMessage marked "error" when no chat exists or any
 * step throws, and "inprogress" after sendMessage returns.
 */
package com.view.asim.worker;

import android.text.TextUtils;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.CustomerService;
import com.view.asim.model.User;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;

public class SendTextMsgHandler extends SendMsg implements BaseHandler {

	private static final String TAG = "SendTextMsgHandler";
	
	/**
	 * The outgoing message; execute reads its fields and writes its status before every listener
	 * callback.
	 */
	private final ChatMessage mSendMsg;
    private final MessageSentResultListener mListener;

    /**
     * Null when the connection was not effective at construction time; execute then fails the
     * message at once without building a packet.
     */
    private final Chat mChat;
    
    
    public SendTextMsgHandler(final ChatMessage chatMessage,boolean isoff,final MessageSentResultListener listener){
    	super(isoff);
    	this.mSendMsg = chatMessage;
    	this.mListener = listener;
    	
	if (XmppConnectionManager.getInstance().isEffective()) {
			
			String sendto = "";
			// A peer address containing 10000000000 is rewritten to "customerservice." plus the
			// address from index 13 onward, so a 20-character address keeps its last 7 characters.
			// execute applies the same rewrite to the with property, so the chat target and the
			// property agree.
			if (mSendMsg.getWith().contains("10000000000")) {
				sendto = "customerservice."
						+ chatMessage.getWith().substring(13,
								chatMessage.getWith().length());

			} else {
				sendto = mSendMsg.getWith();
			}
			mChat = XmppConnectionManager.getInstance().getConnection().getChatManager().createChat(sendto, null);
		} else {
			mChat = null;
		}
    }
    
    
	@Override
	public void execute() {
		Log.i(TAG, "Handler execute:" + mSendMsg.getWith());
				

		if (mChat == null) {
			mSendMsg.setStatus("error");
			mListener.onSentResult(mSendMsg);
			return;
		}
		checkConnect();

		// Created outside the try so the catch block can hand the packet, possibly only partly
		// built, to MessageReliabilityWorker.
		Message message = new Message();
		try {
			boolean enableEncr = false;
			// encrypt unless the message is marked as plain text
			enableEncr = (mSendMsg.getSecurity().equals("plain")) ? false : true;

			// The reference (quoted message) fields are filled only for single chats that carry an
			// attachment, so unstable-chat messages never get reference properties.
			String ref_uid = null, ref_encr_ref_src = null;
			String ref_encr_body = null;
			String refReferenceMSgType = null;
			if ("single".equals(mSendMsg.getChatType())) {
				// set more message properties
				message.setProperty("message.prop.id", mSendMsg.getUniqueId());
				message.setProperty("message.prop.time", mSendMsg.getTime());
				message.setProperty("message.prop.timestamp", mSendMsg.getTimestamp());
				if (mSendMsg.getWith().contains("10000000000")) {
					String with = "customerservice." + mSendMsg.getWith().substring(13, mSendMsg.getWith().length());
					Log.d(TAG, " width service :" + with);
					message.setProperty("message.prop.with", with);

				} else {
					message.setProperty("message.prop.with", mSendMsg.getWith());
				}

				message.setProperty("message.prop.destroy", mSendMsg.getDestroy());
				message.setProperty("message.prop.chattype", "single");

				if (mSendMsg.getAttachment() != null) {
					ref_uid = mSendMsg.getAttachment().getRefUid();
					ref_encr_ref_src = mSendMsg.getAttachment().getRefSrc();
					ref_encr_body = mSendMsg.getAttachment().getRefBody();
					refReferenceMSgType = mSendMsg.getAttachment().getRefMsgType();
				}

			} else if ("unstable".equals(mSendMsg.getChatType())) {
				// set more message properties
				message.setProperty("message.prop.id", mSendMsg.getUniqueId());
				message.setProperty("message.prop.time", mSendMsg.getTime());
				message.setProperty("message.prop.timestamp", mSendMsg.getTimestamp());
				message.setProperty("message.prop.with", mSendMsg.getWith());
				message.setProperty("message.prop.destroy", mSendMsg.getDestroy());
				message.setProperty("message.prop.chattype", "unstable");
				message.setProperty("message.prop.unstablechatowner", mSendMsg.getUnStableChatOwner());
				// The session id is taken from NewUnStableChatManager's active chat at send time,
				// not from the ChatMessage.
				message.setProperty("message.prop.unstable.sessionid", NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
			}

			if (enableEncr == true) {

				// The key owner is the local user when the peer JID is the user's own; otherwise
				// it is the matching contact, and AKeyManager encrypts for that user.
				User u = null;
				if (ContacterManager.getInstance().isUserMebyJID(mSendMsg.getWith())) {
					u = ContacterManager.getInstance().getUserMe();
				} else {
					u = ContacterManager.getInstance().getUserIncontacters(mSendMsg.getWith());
				}

				message.setProperty("message.prop.security", mSendMsg.getSecurity());

				String userAppVer = u.getAppVer();
				// Encryption happens only when the peer has an app version and is not a customer
				// service JID. Otherwise the body goes out plain, and the security property set
				// just above is overwritten with "plain".
				if ((userAppVer != null) && (CustomerService.isCustomerServiceJid(mSendMsg.getWith()) == false)) {
					message.setProperty("message.prop.akey", AKeyManager.getInstance().getWorkingAKey().getType());

					String encr_body = AKeyManager.getInstance().encryptData(u, mSendMsg.getContent());
					message.setBody(encr_body);

					// The quoted body is encrypted with the same user only when it is non-empty,
					// so inside this branch the reference uses the same mode as the main body.
					if (!TextUtils.isEmpty(ref_encr_body))
						ref_encr_body = AKeyManager.getInstance().encryptData(u, ref_encr_body);
				} else {
					Log.i(TAG, "send encr message to old app ver " + userAppVer + " user");
					
					message.setProperty("message.prop.security", "plain");

					message.setBody(mSendMsg.getContent());
				}

			} else {
				// plain text
				message.setProperty("message.prop.security", "plain");

				message.setBody(mSendMsg.getContent());

			}

			// Reference properties are attached only when uid, source and body are all non-empty;
			// the original message type is not checked and may be null.
			if (!TextUtils.isEmpty(ref_uid) && !TextUtils.isEmpty(ref_encr_ref_src) && !TextUtils.isEmpty(ref_encr_body)) {
				message.setProperty("message.prop.ref_uid", ref_uid);
				message.setProperty("message.prop.ref_src", ref_encr_ref_src);
				message.setProperty("message.prop.ref_body", ref_encr_body);
				message.setProperty("message.prop.ref_original_msg_type", refReferenceMSgType);
			}

			String sessionDevice = XmppConnectionManager.getInstance().getConnection().getUser();
			// The source device is the resource part of the connection's full JID, so "a@b/phone"
			// gives "phone". A JID without "/" adds no source_device property.
			if ((sessionDevice != null) && (sessionDevice.contains("/"))) {
				message.setProperty("message.prop.source_device", XmppConnectionManager.getInstance().getConnection().getUser().split("/")[1]);
			}
			// set different message types
			message.setProperty("message.prop.im.msgtype", mSendMsg.getType());
			// Card messages are marked as control packets and repeat their type in ctrl.msgtype;
			// every other type is marked as chat.
			if ("card".equals(mSendMsg.getType())) {
				message.setProperty("message.prop.type", "message.prop.type.ctrl");
				message.setProperty("message.prop.ctrl.msgtype", mSendMsg.getType());
			} else {
				message.setProperty("message.prop.type", "message.prop.type.chat");
			}
			// The packet id is the message's unique id, the same value sent as message.prop.id.
			message.setPacketID(mSendMsg.getUniqueId());
			mChat.sendMessage(message);
			Log.d(TAG, "end mSendMsg the getTime is " + mSendMsg.getTime());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "send message failure id is:" + mSendMsg.getUniqueId());
            // On any exception the packet is passed to MessageReliabilityWorker's offline list
            // before the listener hears "error".
            MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
			mSendMsg.setStatus("error");
			mListener.onSentResult(mSendMsg);
			return;
		}
		// A completed sendMessage is reported as "inprogress", not as a final delivery state.
		mSendMsg.setStatus("inprogress");
		mListener.onSentResult(mSendMsg);
	
	}

}
