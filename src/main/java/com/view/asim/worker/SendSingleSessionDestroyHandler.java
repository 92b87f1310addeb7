/*
 * Asks the peer to remotely destroy the messages of a one-to-one session by sending
 * bulk_remote_destroy control messages to the peer's "remotedestroy" component address. execute
 * runs two paged passes over MessageManager with 50 ids per page. The first pass fetches ids
 * grouped by target and sends one message per group, putting the group key in message.prop.to; the
 * second fetches ids by send status and sends them with an empty target. Each body is a JSON
 * object whose destroy_msgs_id_list_key holds the id array. Send failures set mSendFailed, which
 * drives the failure toast.
 */
package com.view.asim.worker;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;

public class SendSingleSessionDestroyHandler implements BaseHandler {
    /**
     * Page size for both queries; a page that holds exactly this many ids makes the loop fetch the
     * next page.
     */
    private final int mQueryPageSize = 50;
    private final String TAG = this.getClass().getName();

    private final String mWith;
    private final Chat mChat;
    /**
     * Set by messageSend on any exception and read by toastShow; execute clears it before each
     * pass.
     */
    private boolean mSendFailed = false;


    public SendSingleSessionDestroyHandler(String with) {
        mWith = with;
        String[] parts = with.split("@");
        String newSendMsg = parts[0] + "@remotedestroy." + parts[1];
        mChat = XmppConnectionManager.getInstance().getConnection()
                .getChatManager().createChat(newSendMsg, null);
    }

    @Override
    public void execute() {
        Log.d(TAG, "Handler execute");
        Log.i(TAG, "send single session destroy::");
        // One time string is shared by every message sent during this execute call.
        String time = DateUtil.getCurDateStr();
        String myName = ContacterManager.getInstance().getUserMe().getJID();
        int currentPage = 1;
        ArrayList<String> destoryMsgList = new ArrayList<String>();
        Map<String, List<String>> destroyMsgListbyHD = new HashMap<String, List<String>>();
        JSONObject jObject = new JSONObject();
        JSONArray jArray = new JSONArray();
        Message message;
        boolean noExcp = true;
        mSendFailed = false;
        boolean isFirstQuery = true;
        //query pages of message ids grouped by recipient and send destroy messages for them
        while (isFirstQuery || largestIdList(destroyMsgListbyHD) == mQueryPageSize) {
            // The first page is always fetched, and later pages only while the largest group on
            // the last page was full: groups of 50 and 12 continue, groups of 49 and 12 stop.
            isFirstQuery = false;
            destroyMsgListbyHD.clear();
            // The map is cleared and refilled for each page because sendmessages reads it in
            // place.
            destroyMsgListbyHD.putAll(MessageManager.getInstance().getMessageIdandHDListByName(mWith, myName, currentPage,
                    mQueryPageSize, "single"));

            sendmessages(destroyMsgListbyHD, destoryMsgList, time, myName, jObject, jArray, noExcp,currentPage);
            currentPage++;
        }

        // The second pass restarts paging and failure tracking, so its toast reflects only its own
        // sends.
        currentPage = 1;
        noExcp = true;
        mSendFailed = false;
        isFirstQuery = true;
        //query pages of message ids by send status and send destroy messages for them
        while (isFirstQuery || destoryMsgList.size() == mQueryPageSize) {
            // Here the stop rule is the page size itself: a page of fewer than 50 ids, including
            // an empty one, ends the pass.
            isFirstQuery = false;
            destoryMsgList.clear();
            destoryMsgList.addAll(MessageManager.getInstance().getMessageIdandHDListByNameWhenStatueSend(mWith,
                    myName, currentPage, mQueryPageSize, "single"));

            if(destoryMsgList.size() != 0)
            {
                message = propertySet(time);
                // An empty target marks ids from the status-based query, which carry no grouping
                // by recipient.
                message.setProperty("message.prop.to", "");
                jArray.clear();
                jObject.clear();
                jArray.addAll(destoryMsgList);
                jObject.put("destroy_msgs_id_list_key", jArray);
                messageSend(message, jObject, myName, destoryMsgList, noExcp);
                Log.i(TAG, "old version send" + message);
            }

            // Runs even for an empty page, so the outcome of the pass is still checked on its last
            // page.
            toastShow(destoryMsgList, noExcp);
            currentPage++;
        }
    }

    //message property set
    private Message propertySet(String time) {
        // Every destroy message shares these properties; callers add message.prop.to, the body and
        // the sender.
        Message message = new Message();
        message.setProperty("message.prop.type", "message.prop.type.ctrl");
        message.setProperty("message.prop.time", time);
        message.setProperty("message.prop.with", mWith);
        message.setProperty("message.prop.ctrl.msgtype", "bulk_remote_destroy");
        return message;
    }

    //message send
    private void messageSend(Message message, JSONObject jObject, String myName, ArrayList<String> destoryMsgList, boolean noExcp) {

        // When no chat exists, the message is addressed straight to the peer as a chat message and
        // queued with MessageReliabilityWorker for later delivery.
        try {
            Log.e(TAG, "bulk destroy single session with:" + mWith + ",message list:" + jObject.toJSONString());
            message.setBody(jObject.toString());
            message.setFrom(myName);
            if (mChat == null) {
                message.setTo(mWith);
                message.setType(Message.Type.chat);
                MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
            } else {
                mChat.sendMessage(message);
            }
        } catch (Exception e) {
            // Any exception counts as a failure; for an XMPPException the error code is logged,
            // and it stays 0 when the exception carries no XMPPError.
            mSendFailed = true;
            e.printStackTrace();
            if (e instanceof XMPPException) {
                XMPPException xe = (XMPPException) e;
                XMPPError error = xe.getXMPPError();
                int errorCode = 0;
                if (error != null) {
                    errorCode = error.getCode();
                }

                Log.d(TAG, "bulk destroy single message with:"
                        + mWith + ",error code:" + errorCode);
            }
        }
    }

    //if toast show
    private void toastShow(List<String> deleteFileList, boolean noExcp) {
        // Only a short page, which marks the last one, reaches the outcome branch. With noExcp
        // true and no failed send this only logs. Otherwise a failure toast is broadcast.
        if (deleteFileList.size() < mQueryPageSize) {
            if (noExcp && !mSendFailed) {
                Log.d(TAG, "here we will destroy all messages, so return,with:" + mWith);
            } else {
                Intent intent = new Intent(Constant.SHOW_TOAST_ACTION);
                intent.putExtra("toast_content_key",
                        R.string.delete_session_excp);
                ApplicationContext.get().sendBroadcast(intent);
                Log.d(TAG, "here we will destroy all messages fail, so return,with:" + mWith);
            }
        }
    }

    private int largestIdList(Map<String, List<String>> map) {
        // Returns 0 for an empty map, which ends the first pass in execute.
        int n = 0;
        for (List<String> ids : map.values()) {
            n = Math.max(n, ids.size());
        }
        return n;
    }

    //if map has content, send one destroy message per "to" key
    private void sendmessages(Map<String, List<String>> map, ArrayList<String> destoryMsgList, String time, String myName, JSONObject jObject, JSONArray jArray, boolean noExcp, int currentPage) {
        Message message;
        // An empty map sends nothing and only logs.
        if (map.size() != 0 && map != null) {
            Set<Map.Entry<String, List<String>>> entries = map.entrySet();
            if (entries != null) {
                Iterator<Map.Entry<String, List<String>>> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<String>> entry = iterator.next();
                    message = propertySet(time);
                    message.setProperty("message.prop.to",entry.getKey());
                    // destoryMsgList, jObject and jArray are shared with execute and reused for
                    // each entry, so each is cleared before it is refilled.
                    destoryMsgList.clear();
                    Log.i(TAG,"entry value::" + entry.getValue() + "::" + entry.getKey());
                    destoryMsgList.addAll(entry.getValue());
                    if(destoryMsgList.size() != 0)
                    {
                        jArray.clear();
                        jObject.clear();
                        jArray.addAll(destoryMsgList);
                        jObject.put("destroy_msgs_id_list_key", jArray);
                        messageSend(message, jObject, myName, destoryMsgList, noExcp);
                        Log.i(TAG,"message send::" + currentPage);
                    }
                    else {
                        Log.e(TAG,"list is null");
                    }
                    // toastShow runs for each entry, so any group of fewer than 50 ids that
                    // follows a failed send raises the failure toast, even when more pages follow.
                    toastShow(destoryMsgList, noExcp);
                    currentPage++;

                }
            }
            else {
                Log.e(TAG,"entry is null");
            }
        }
        else {
            Log.e(TAG,"**map size is 0");
        }
    }
}
