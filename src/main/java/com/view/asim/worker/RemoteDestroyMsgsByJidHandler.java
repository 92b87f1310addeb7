/*
 * Asks a contact's device to destroy the chat history it holds with this user. The constructor
 * opens a chat to a derived JID, and execute sends one control message of type jid_remote_destroy
 * with the current time and timestamp, the contact's JID and this user's own JID as the body.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.User;
import com.view.asim.utils.DateUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;

public class RemoteDestroyMsgsByJidHandler implements BaseHandler {

    private final String mUserJid;
	private String mMyJid=null;

	private final String TAG;
	private final Chat mChat;

	public RemoteDestroyMsgsByJidHandler(String UserJid) {
		TAG = this.getClass().getName();
		this.mUserJid = UserJid;
		String[] splitUserJid = mUserJid.split("@");
		String remotdestroyUserJid = splitUserJid[0] + "@remotedestroy." + splitUserJid[1];
		// The chat is created at construction, so a connection must already exist then.
		mChat = XmppConnectionManager.getInstance().getConnection().getChatManager().createChat(remotdestroyUserJid, null);
	}


	@Override
	public void execute() {
		Log.d(TAG, "Handler execute");

        String time = DateUtil.getCurDateStr();
        // Sent as a decimal string in the timestamp property, alongside the formatted time.
        long timeStamap = DateUtil.getRightTime();

		User user = ContacterManager.getInstance().getUserMe();
		mMyJid = user.getJID();

		try {
			Message message = new Message();
			message.setProperty("message.prop.type",
					"message.prop.type.ctrl");
			message.setProperty("message.prop.time", time);
			message.setProperty("message.prop.timestamp", "" + timeStamap);
			message.setProperty("message.prop.with", mUserJid);
			message.setProperty("message.prop.ctrl.msgtype",
					"jid_remote_destroy");
			// The body is the sender's own JID taken from the contact store.
			message.setBody(mMyJid);
			mChat.sendMessage(message);
			Log.i(TAG,"send jid remote destroy");
		} catch (Exception e) {
			e.printStackTrace();
			// A failed send is only logged, with error code 0 when the exception carries no XMPP
			// error, and nothing is retried.
			int errorCode = 0;
			if (e instanceof XMPPException) {
				XMPPException xe = (XMPPException) e;
				XMPPError error = xe.getXMPPError();
				if (error != null) {
					errorCode = error.getCode();
				}
				Log.d(TAG, "bulk destroy group message jid:" + mUserJid
						+ ",error code:" + errorCode);
			}
		}
	}
}
