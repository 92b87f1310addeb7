/*
 * Sends one unstable-chat control packet and turns the outcome into a call-state flag. The
 * constructor captures the packet, the current XMPP connection and the packet's
 * message.prop.sys.msgtype property. execute holds the connection manager's cpu lock around the
 * checks and the send. It also prepares heartbeat packets before sending them. sendReslutBroadcast
 * maps the control type and the send result to a flag and updates NewUnStableChatManager (ringing,
 * active session id, message cleanup). It then broadcasts UNSTABLECHAT_CALL_STATE for every flag
 * except busy, heartbeat and ring flags.
 */
package com.view.asim.worker;

import android.content.Intent;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.receiver.UnStableChatStatusReceiver;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class SendUnStableChatCtrlMsgHandler implements BaseHandler {

    private static final String TAG = "SendUnStableChatCtrlMsgHandler";

    private final Message message;
	private final String mCtrlMsgtype;

    private final XMPPConnection con;

    public SendUnStableChatCtrlMsgHandler(final Message message) {
        this.message = message;
        this.con = XmppConnectionManager.getInstance().getConnection();
		// Read from the packet before execute's null check; this value selects both the heartbeat
		// handling and the call-state flag.
		this.mCtrlMsgtype = (String) message.getProperty("message.prop.sys.msgtype");
    }


    @Override
    public void execute() {
        Log.d(TAG, "Handler execute");
		// The lock is released in the null branch and again after the send attempt in the other
		// branch.
		XmppConnectionManager.getInstance().cpulock();
        if (message == null || con == null || mCtrlMsgtype == null) {
        	
			Log
					.w(TAG, "some var is null,con:" + con + ",ctr:" + mCtrlMsgtype
							+ ",msg:" + message);
			XmppConnectionManager.getInstance().cpuunlock();
        	
        }else{
        	
        	
        		try {
        			if("unstablechat_heart".equals(mCtrlMsgtype)){
        				Log.i(TAG, "heart mesg need receipt");
        				// For a heartbeat, the reply is marked as not yet received and the
        				// outgoing-heart check starts before the send; the body then becomes the
        				// packet id.
        				NewUnStableChatManager.getIntance().setRecvHeart(false);
        				NewUnStableChatManager.getIntance().startmOutHeartCheck();
        				message.setPacketID(message.getBody());
        			}
        			con.sendPacket(message);
        			// The recipient JID and the body, passed as the call id, go to the broadcast
        			// on success and on failure alike.
        			sendReslutBroadcast(mCtrlMsgtype, message.getTo(),message.getBody(), true);
        		} catch (Exception e) {
        		e.printStackTrace();
        			sendReslutBroadcast(mCtrlMsgtype, message.getTo(),message.getBody(), false);
        		}
        		
        		XmppConnectionManager.getInstance().cpuunlock();
        }
    }
    /**
     * Branches on the mCtrlMsgtype field, not on the ctrlMsgType argument; execute passes that
     * same field, so the two agree.
     */
    private void sendReslutBroadcast(String ctrlMsgType,String jid,String callid,boolean isSendSuccess){
    	
		Intent intent = new Intent(Constant.UNSTABLECHAT_CALL_STATE);
		String callstateFlag = null;
		if(mCtrlMsgtype.equals("launch_unstablechat_in"))
		{
			if(isSendSuccess) callstateFlag = "callstate_sendinvite_ok";
			else callstateFlag = "callstate_sendinvite_err";
		}
		else if(mCtrlMsgtype.equals("launch_unstablechat_ring"))
		{
			if(isSendSuccess) callstateFlag = "callstate_sendring_ok";
			else callstateFlag = "callstate_sendring_err";
			
			// Ringing starts only after a ring packet was sent, while accept stops ringing whether
			// or not its send succeeded.
			if(isSendSuccess)NewUnStableChatManager.getIntance().startRing(jid);
		}
		else if(mCtrlMsgtype.equals("launch_unstablechat_accept"))
		{
			if(isSendSuccess) callstateFlag = "callstate_sendaccept_ok";
			else callstateFlag = "callstate_sendaccept_err";
			
			NewUnStableChatManager.getIntance().stopRing();
		}
		else if(mCtrlMsgtype.equals("launch_unstablechat_busy"))
		{
			if(isSendSuccess) callstateFlag = "callstate_sendbusy_ok";
			else callstateFlag = "callstate_sendbusy_err";
		}
		else if(mCtrlMsgtype.equals("launch_unstablechat_cancle"))
		{
			if(isSendSuccess) callstateFlag = "callstate_sendcancle_ok";
			else callstateFlag = "callstate_sendcancle_err";

			// A cancel clears the active session id on success and on failure.
			NewUnStableChatManager.getIntance().setmActiveUnstableChatID(null);
		}
		else if(mCtrlMsgtype.equals("launch_unstablechat_refuse"))
		{
			if(isSendSuccess) callstateFlag = "callstate_sendrefuse_ok";
			else callstateFlag = "callstate_sendrefuse_err";
		}
		else if(mCtrlMsgtype.equals("destroy_unstatblechat_in"))
		{
			if(isSendSuccess) callstateFlag = "callstate_senddestroy_ok";
			else callstateFlag = "callstate_senddestroy_err";
			
			// A destroy clears all unstable messages, their notification, the last activity time
			// and the active session id, whatever the send result.
			NewUnStableChatManager.getIntance().deleteAllUnstableMessage();
			NoticeManager.getInstance().clearUnstableMessageNotify();
			NewUnStableChatManager.getIntance().setmLastActiveMsgTime(0L);
            NewUnStableChatManager.getIntance().setmActiveUnstableChatID(null);
		}
		else if(mCtrlMsgtype.equals("unstablechat_heart"))
		{
			if(isSendSuccess) callstateFlag = "callstate_sendheart_ok";
			else callstateFlag = "callstate_sendheart_err";
		}
		else if(mCtrlMsgtype.equals("launch_unstablechat_config"))
		{
		}
			
        // A failed invite, ring or accept, and any cancel, end the pending call by clearing the
        // active id and stopping the ring. For example, a failed ring send yields
        // callstate_sendring_err, which stops ringing here but is not broadcast.
        if("callstate_sendinvite_err".equals(callstateFlag)
        		|| "callstate_sendring_err".equals(callstateFlag)
        		|| "callstate_sendaccept_err".equals(callstateFlag)
        		|| "callstate_sendcancle_ok".equals(callstateFlag)
				|| "callstate_sendcancle_err".equals(callstateFlag)){
            Log.i(TAG,"cancle unstable call:"+callstateFlag);
            NewUnStableChatManager.getIntance().setmActiveUnstableChatID(null);
            NewUnStableChatManager.getIntance().stopRing();
        }
		// Busy, heartbeat and ring flags stay local. Every other flag is broadcast, including a
		// null flag for launch_unstablechat_config or an unknown type.
		if("callstate_sendbusy_ok".equals(callstateFlag)
				|| "callstate_sendbusy_err".equals(callstateFlag)
				|| "callstate_sendheart_err".equals(callstateFlag)
				|| "callstate_sendheart_ok".equals(callstateFlag)
				|| "callstate_sendring_ok".equals(callstateFlag)
				|| "callstate_sendring_err".equals(callstateFlag)){
			// these states are not broadcast
		}else{
			
			// The JID, the flag and the call id travel as one UnStableCallInfo extra under
			// UnStableChatStatusReceiver.CALLSTATEINFO_KEY.
			UnStableCallInfo info = new UnStableCallInfo(jid,callstateFlag,callid);
			intent.putExtra(UnStableChatStatusReceiver.CALLSTATEINFO_KEY, info);
			ApplicationContext.get().sendBroadcast(intent);
		}
	}

    
}
