/*
 * Sends one "muc_read_receipts" control message to the group message status service, listing the
 * unique ids of group messages that were read. The stored message for the first id supplies the
 * room name, the receipt's own id, the with address and the sending device. A send failure or a
 * null connection queues the message, retyped as chat, with MessageReliabilityWorker. A null or
 * empty list, or an empty converted id array, sends nothing.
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

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * 群聊消息已读回执
 */

public class GroupMessageReadReceiptsHandler implements BaseHandler{
    private static final String TAG = "GroupMessageReadReceiptsHandler";
    /**
     * Only the first id's stored message decides the room, so every id in the list is reported
     * under that room.
     */
    private ArrayList<String> messages;
    private XMPPConnection connection;

    public GroupMessageReadReceiptsHandler(ArrayList<String> messages) {
        this.messages = messages;
        connection = XmppConnectionManager.getInstance().getConnection();
    }

    @Override
    public void execute() {

        Log.d(TAG, "Handler execute");
        String time = DateUtil.getCurDateStr();
        if (messages != null && messages.size() > 0) {
            // The first id alone determines the room, the receipt id and the addressing; the
            // remaining ids only go into messageidlist.
            ChatMessage tarMsg = MessageManager.getInstance().getOneMessageByUniqueId(messages.get(0));

            String groupName = tarMsg.getWith().split("@")[0];
            JSONObject jobj = new JSONObject();
            jobj.put("mucroom", groupName);

            // 将消息数据格式转成JSONArray
            JSONArray idArray = StringUtil.arrayListToJsonArray(messages);

            // If conversion yields null or an empty array, the method returns before any message
            // is built.
            if (idArray != null && idArray.size() > 0) {
                jobj.put("messageidlist", idArray);//消息id列表
            } else {
                Log.w(TAG, "invalid messages");
                return;
            }
            try {
                Message message = new Message("mucmessagestatus."
                        + AppConfigManager.getInstance().getServer().getXmppServiceName());
                //SET body ID TYPE TIME WITH
                String uid = StringUtil.genMessageUniqueId(tarMsg);
                message.setProperty("message.prop.type", "message.prop.type.ctrl");
                message.setPacketID(uid);
                message.setProperty("message.prop.time", time);
                message.setProperty("message.prop.id", uid);
                message.setProperty("message.prop.with", tarMsg.getFrom());
                message.setProperty("message.prop.type.chat", "group");
                message.setProperty("message.prop.ctrl.msgtype", "muc_read_receipts");
                if (tarMsg.getFromHD() != null) {
                    message.setProperty("message.prop.with_divice", tarMsg.getFromHD());
                }
                //SET MESSAGE BODY
                message.setBody(jobj.toString());
                // A null connection and a send exception both lead to the resend queue rather than
                // dropping the receipt, and both set chat type first.
                if (connection != null) {
                    try {
                        connection.sendPacket(message);
                    } catch (Exception sendExcp) {
                        Log.w(TAG, "msg:" + messages.toString() + "'s read receipt send failed, queued for resend.");
                        message.setType(Message.Type.chat);
                        MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
                    }
                } else {
                    Log.w(TAG, "connection is null,msg:" + messages.toString() + "'s read receipt send failed.");
                    message.setType(Message.Type.chat);
                    MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG,
                        "send group chat message read receipt excp, at unique id:" + messages.toString());
                e.printStackTrace();
            }

        } else {
            Log.w(TAG, "messages is invalid,");
            return;
        }
    }
}
