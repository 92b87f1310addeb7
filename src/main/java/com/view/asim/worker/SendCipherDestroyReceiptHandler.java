/*
 * Sends a ciphertext_destroy_receipts control message to the ciphertextdestroy subdomain of the
 * configured XMPP service, with the message ID as its body. One generated ID serves as both the
 * packet ID and message.prop.id. The connection is read once, when the handler is built. If
 * anything in execute() throws, the message is queued with MessageReliabilityWorker instead of
 * sent.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.StringUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class SendCipherDestroyReceiptHandler implements BaseHandler {
    private String msgID;
    private XMPPConnection connection;

    public SendCipherDestroyReceiptHandler( String id) {
        this.msgID = id;
        this.connection = XmppConnectionManager.getInstance().getConnection();
    }
    private final String TAG = getClass().getName();
    @Override
    public void execute(){
        Log.i(TAG,"send Cipher destroy receipt");
        Message message = new Message("ciphertextdestroy."
                + AppConfigManager.getInstance().getServer().getXmppServiceName());
        try {
            String time = DateUtil.getCurDateStr();
            message.setBody(msgID);
            message.setProperty("message.prop.type", "message.prop.type.ctrl");
            message.setProperty("message.prop.time", time);
            message.setProperty("message.prop.ctrl.msgtype", "ciphertext_destroy_receipts");
            String uniqueId = StringUtil.genCtrlMessageUniqueId(message);
            message.setPacketID(uniqueId);
            message.setProperty("message.prop.id", uniqueId);
            connection.sendPacket(message);
        } catch (Exception e) {
            // The try covers every step from the body onward. An earlier failure, or a null
            // connection, therefore queues the message possibly without its properties or ID.
            MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
            e.printStackTrace();
        }
    }
}
