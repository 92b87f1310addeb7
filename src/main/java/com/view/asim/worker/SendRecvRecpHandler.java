/*
 * Sends a delivery receipt for one message id to the server's receipts service, addressed as
 * "serverreceipts." followed by the configured XMPP service name. The constructor creates the chat
 * to that address once. execute builds a Message carrying a SendSuccessReceiptRequest extension
 * and sends it on the current connection, or queues it with MessageReliabilityWorker when the chat
 * is null.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Server;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.SendSuccessReceiptRequest;

/**
 * Creates an org.jivesoftware.smackx.receipts.SendSuccessReceiptRequest for
 * the given message id and sends it to the server's receipts service.
 */
public class SendRecvRecpHandler implements BaseHandler{
	private final String TAG = this.getClass().getName();
	private final Chat mChat;
	private final String id;

	public SendRecvRecpHandler(String id)
	{

		this.id = id;
		String serverreceipts = "serverreceipts.";
		Server srv = AppConfigManager.getInstance().getServer();
		// Without a configured server the address stays the bare prefix "serverreceipts.".
		if (srv != null)
		{
			serverreceipts += srv.getXmppServiceName();
		}
		mChat = XmppConnectionManager.getInstance().getConnection().getChatManager().createChat(serverreceipts, null);
	}

	@Override
	public void execute() {
		Message message = new Message();
		SendSuccessReceiptRequest ssrr = new SendSuccessReceiptRequest();
		ssrr.setId(id);
		message.addExtension(ssrr);
		message.setTo(mChat.getParticipant());
		Log.i(TAG, "send recv recp already:" + message.getPacketID() + ",or id:" + id);
		try {
			if (mChat == null) {
				MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
			} else {
				XmppConnectionManager.getInstance().getConnection().sendPacket(message);
			}
		} catch (Exception e) {
			Log.w(TAG, "some err happened");
			e.printStackTrace();
		}
	}
}
