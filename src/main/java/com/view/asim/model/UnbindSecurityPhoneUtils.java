/*
 * Sends the GET request for an SMS code to remove the security phone, blocks until the reply
 * arrives, and keeps the returned reqid in a static field for callers to read. The return string
 * mixes outcomes: success, a server or local error message to show, or null.
 */
package com.view.asim.model;

import com.alibaba.fastjson.JSONObject;
import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.XmppConnectionManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class UnbindSecurityPhoneUtils {
    private static String TAG = "UnbindSecurityPhoneUtils";

    /**
     * Static, so it keeps the reqid of the last successful request. Failed requests do not clear
     * it.
     */
    private static String result_reqId;

    public static String getSmsCodeForUnBindSecurityPhone () {

        User usInfo = ContacterManager.getInstance().getUserMe();
        UnBindSecurityPhoneExtension unBindSecurityPhoneExtension = new UnBindSecurityPhoneExtension(usInfo.getJID(),null,null,true);

        XMPPConnection conn =  XmppConnectionManager.getInstance().getConnection();
        if (conn == null) {
            Log.w(TAG, "connection is null get sms code failed");
            return null;
        }
        // The collector is created before sending so the reply is captured. Every path after this
        // cancels it.
        PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(unBindSecurityPhoneExtension.getPacketID()));
        try {
            conn.sendPacket(unBindSecurityPhoneExtension);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when  get sms code");
            collector.cancel();
            return ApplicationContext.get().getString(R.string.net_err_op_failed);
        }

        Packet packet = null;
        UnBindSecurityPhoneExtension resp;
        try {
            // nextResult returns null after the reply timeout, and casting null succeeds, so a
            // timeout reaches the null resp branch below and returns null.
            packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            resp = (UnBindSecurityPhoneExtension) packet;
            collector.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();

            collector.cancel();
            // an error reply comes back as a plain IQ rather than the extension
            if (ex instanceof ClassCastException) {
                // Code 500 carries a JSON message whose description is returned, so
                // {"description":"busy"} gives busy. Code 400 returns the message as it is. Any
                // other code gives null.
                IQ failPacket = (IQ) packet;
                if (failPacket.getError().getCode() == 500) {
                    String result = failPacket.getError().getMessage();
                    Log.w(TAG, "get sms code error text:" + result);
                    JSONObject obj = JSONObject.parseObject(result);
                    return obj.getString("description");
                }
                if (failPacket.getError().getCode() == 400) {
                    return failPacket.getError().getMessage();
                }
                return null;
            }

            Log.w(TAG, "encounter excp(fail) when get sms code result");
            return null;
        }

        if (resp == null) {

            Log.w(TAG, "response is null when  get sms code");
        } else if (resp.isSuccess()) {
            result_reqId = resp.getResult_reqId();
            return "success";
        }

        return null;
    }

    public static String getResult_reqId() {
        return result_reqId;
    }
}
