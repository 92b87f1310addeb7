/*
 * Sends a control message telling a peer which of its messages were destroyed. The peer is taken
 * from the first entry of the given list. The constructor picks the recipient: version 0 uses the
 * peer JID as it is, and any other version rewrites it to the remotedestroy subdomain. A chat is
 * opened only when an XMPP connection exists. execute() drops the peer entry, then picks the
 * message type and body from version, fromHD and destroyStatue. If no chat was opened, the message
 * is addressed to mTo and handed to MessageReliabilityWorker as an offline message.
 */
package com.view.asim.worker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.dbg.Log;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.utils.DateUtil;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;

public class SendBulkDestroyReceiptHandler implements BaseHandler {
    /**
     * Holds the peer JID first, then message IDs. execute() mutates this list, removing one
     * element on each call.
     */
    private ArrayList<String> mDestroiedMsgIdList;
    private int destroyStatue;
    private String fromHD = "";
    private String firstInList="";
    private final String packetID;
    private final String mWith;
    private final String mType;
    private final Chat mChat;
    private String mTo;
    private int version;
    private final String TAG = getClass().getName();

    public SendBulkDestroyReceiptHandler(ArrayList<String> destroiedMsgIdList, String type, int destroystatue, int version,String fromHD ,String firstInList,String packetID) {
        this.mDestroiedMsgIdList = destroiedMsgIdList;
        this.mType = type;
        this.version = version;
        this.fromHD = fromHD;
        this.destroyStatue = destroystatue;
        this.firstInList = firstInList;
        this.packetID = packetID;
        if (destroiedMsgIdList != null) {
            // A non-null list must hold at least the peer JID; an empty list makes get(0) throw.
            mWith = destroiedMsgIdList.get(0);
        } else {
            mWith = "";
        }
        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if(version == 0){
            mTo = mWith;
            if (connection != null) {
                mChat = connection.getChatManager().createChat(mWith, null);
            } else {
                mChat = null;
            }
        }else if (destroiedMsgIdList == null) {
            mChat = null;
        }else{
            String[] newSendMsgStrings = mWith.split("@");
            String newSendMsg = newSendMsgStrings[0] + "@remotedestroy." + newSendMsgStrings[1];
            mTo = newSendMsg;
            if (connection != null) {
                mChat = connection.getChatManager().createChat(newSendMsg, null);
            } else {
                mChat = null;
            }
        }
    }

    @Override
    public void execute() {
        Log.d(TAG, "Handler execute");
        Message message = null;
        if (mDestroiedMsgIdList == null) {
            Log.i(TAG, "be destroied id list is null so return directly.list is null");
            return;
        }
        //remove the first element, the peer jid
        mDestroiedMsgIdList.remove(0);
        String time = DateUtil.getCurDateStr();
        JSONObject jObject = new JSONObject();
        JSONArray jArray = new JSONArray();
        if(mDestroiedMsgIdList.size()!=0){
            try {
                message = new Message();
                message.setProperty("message.prop.type", "message.prop.type.ctrl");
                message.setProperty("message.prop.time", time);
                message.setProperty("message.prop.with", mWith);
                // For a list [peer, "m1", "m2"], version 0 gives the body
                // {"destroy_msgs_id_list_key":["m1","m2"]}, with no received or to property.
                if(version == 0){
                    message.setProperty("message.prop.ctrl.msgtype", "bulk_remote_destroy_receipts");
                    jArray.clear();
                    jObject.clear();
                    jArray.addAll(mDestroiedMsgIdList);
                    //the list key is the  destroy_msgs_id_list_key
                    jObject.put("destroy_msgs_id_list_key", jArray);
                    message.setBody(jObject.toString());
                }else{
                    // For other versions, an empty fromHD with destroyStatue 0 sends the ID list
                    // and echoes packetID as message.prop.received. Any other destroyStatue sends
                    // not_really_bulk_destroy_receipts with firstInList as the body instead of the
                    // list. A non-empty fromHD adds it as message.prop.to and sends the list.
                    if(fromHD.equals("")){
                        if(destroyStatue == 0){
                            message.setProperty("message.prop.ctrl.msgtype", "bulk_remote_destroy_receipts");
                            message.setProperty("message.prop.received",packetID );
                            Log.i(TAG,"##destroy");
                            jArray.clear();
                            jObject.clear();
                            jArray.addAll(mDestroiedMsgIdList);
                            jObject.put("destroy_msgs_id_list_key", jArray);
                            message.setBody(jObject.toString());
                        }else{
                            message.setProperty("message.prop.ctrl.msgtype","not_really_bulk_destroy_receipts" );
                            message.setProperty("message.prop.received", packetID);
                            message.setBody(firstInList);
                            Log.i(TAG,"##not destroy");
                        }
                    }else {
                        message.setProperty("message.prop.ctrl.msgtype", "bulk_remote_destroy_receipts");
                        message.setProperty("message.prop.to", fromHD);
                        jArray.clear();
                        jObject.clear();
                        jArray.addAll(mDestroiedMsgIdList);
                        //the list key is the  destroy_msgs_id_list_key
                        jObject.put("destroy_msgs_id_list_key", jArray);
                        Log.i(TAG, "bulk destroy single session receipt with:" + mWith + ",message list:" + jObject.toJSONString());
                        message.setBody(jObject.toString());
                    }
                }
                // With no chat, the message is queued for later sending, as in the empty-list
                // branch.
                if (mChat == null) {
                    Log.d(TAG, "message read recepits mchat is null so return directly.");
                    message.setTo(mTo);
                    message.setType(Message.Type.chat);
                    MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
                } else {
                    mChat.sendMessage(message);
                    Log.i(TAG, "send bulk destroy receipt message::");
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof XMPPException) {
                    XMPPException xmppException = (XMPPException) e;
                    XMPPError error = xmppException.getXMPPError();
                    int errorCode = 0;
                    if (error != null) {
                        errorCode = error.getCode();
                    }
                    Log.d(TAG, "bulk destroy single message with:" + mWith + ",error code:" + errorCode);
                }
            }
        }else {
            try {
                message = new Message();
                message.setProperty("message.prop.type", "message.prop.type.ctrl");
                message.setProperty("message.prop.time", time);
                message.setProperty("message.prop.with", mWith);

                if(version == 0){
                    message.setProperty("message.prop.ctrl.msgtype", "bulk_remote_destroy_receipts");
                    jArray.clear();
                    jObject.clear();
                    jArray.addAll(mDestroiedMsgIdList);
                     //the list key is the  destroy_msgs_id_list_key
                    jObject.put("destroy_msgs_id_list_key", jArray);
                    Log.i(TAG, "bulk destroy single session receipt with:" + mWith + ",message list:" + jObject.toJSONString());
                    message.setBody(jObject.toString());
                }else{
                    if(fromHD.equals("")){
                        message.setProperty("message.prop.ctrl.msgtype","not_really_bulk_destroy_receipts" );
                        message.setProperty("message.prop.received", packetID);
                        message.setBody(firstInList);
                        Log.i(TAG,"##not destroy");
                    }else {
                        message.setProperty("message.prop.to", fromHD);
                        message.setProperty("message.prop.ctrl.msgtype", "bulk_remote_destroy_receipts");
                        jArray.clear();
                        jObject.clear();
                        jArray.addAll(mDestroiedMsgIdList);
                        //the list key is the  destroy_msgs_id_list_key
                        jObject.put("destroy_msgs_id_list_key", jArray);
                        Log.i(TAG, "jid bulk destroy single session receipt with:" + mWith + ",message list:" + jObject.toJSONString());
                        message.setBody(jObject.toString());
                    }
                }
                // Uses the same fallback as the non-empty branch: the message gets mTo and chat
                // type, then is queued rather than sent.
                if (mChat == null) {
                    Log.d(TAG, "message read recepits mchat is null so return directly.");
                    message.setTo(mTo);
                    message.setType(Message.Type.chat);
                    MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
                } else {
                    mChat.sendMessage(message);
                    Log.i(TAG, "send bulk destroy receipt message::" + message.getPacketID());
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof XMPPException) {
                    XMPPException xmppException = (XMPPException) e;
                    XMPPError error = xmppException.getXMPPError();
                    int errorCode = 0;
                    if (error != null) {
                        errorCode = error.getCode();
                    }
                    Log.i(TAG, "bulk destroy single message with:" + mWith + ",error code:" + errorCode);
                }
            }
        }
    }
}
