/*
 * Sends a "muc_destroy_receipts" control message to the server's group message status service,
 * reporting that one group message was burned. The body is JSON naming the room and a one-element
 * list with the message's unique id. If building or sending throws, the message is retyped as chat
 * and queued with MessageReliabilityWorker for resend.
 */
package com.view.asim.worker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.StringUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class GroupMessageBurnReceiptsHandler implements BaseHandler{
    private ChatMessage mMsg;
    private static final String TAG = "GroupMessageBurnReceiptsHandler";
    private XMPPConnection connection;

    public  GroupMessageBurnReceiptsHandler(ChatMessage msg) {
        mMsg = msg;
        connection = XmppConnectionManager.getInstance().getConnection();
    }
    @Override
    public void execute() {

        Log.d(TAG,"Handler execute");

        String time = DateUtil.getCurDateStr();
        Message message = new Message("mucmessagestatus."
                + AppConfigManager.getInstance().getServer().getXmppServiceName());

        try {
            // The same generated id serves as both the packet id and the id property, so the
            // receipt can be matched either way.
            String uid = StringUtil.genMessageUniqueId(mMsg);
            //SET body ID TYPE TIME WITH
            message.setPacketID(uid);
            message.setProperty("message.prop.id", uid);
            message.setProperty("message.prop.type", "message.prop.type.ctrl");
            message.setProperty("message.prop.time", time);
            message.setProperty("message.prop.with", mMsg.getFrom());
            message.setProperty("message.prop.type.chat", "group");
            message.setProperty("message.prop.ctrl.msgtype", "muc_destroy_receipts");
            // The stored copy of the message, looked up by unique id, supplies the sending device.
            // If that lookup returns null, the exception lands in the catch below and the receipt
            // is queued for resend.
            ChatMessage tarMsg = MessageManager.getInstance().getOneMessageByUniqueId(mMsg.getUniqueId());
            if (tarMsg.getFromHD() != null) {
                message.setProperty("message.prop.with_divice", MessageManager.getInstance().getOneMessageByUniqueId(mMsg.getUniqueId()).getFromHD());
            }
            JSONObject jobj = new JSONObject();

            String groupName = mMsg.getWith().split("@")[0];
            jobj.put("mucroom", groupName);

            JSONArray idArray = new JSONArray();
            idArray.add(mMsg.getUniqueId());
            jobj.put("messageidlist", idArray);

            //SET MESSAGE BODY
            message.setBody(jobj.toString());
            connection.sendPacket(message);
        } catch (Exception e) {

            Log.w(TAG,
                "send group chat message read receipt excp, at unique id:" + mMsg.getUniqueId());
            //当发送消息出错时，重传机制将重传该回执
            message.setType(Message.Type.chat);
            MessageReliabilityWorker.getInstance().addOFFLineMessage(
                message);
            e.printStackTrace();
        }
    }
}
