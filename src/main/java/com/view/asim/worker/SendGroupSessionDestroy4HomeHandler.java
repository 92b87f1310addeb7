/*
 * Asks the server to destroy a group chat room and then marks the room's local messages as being
 * destroyed. The constructor resolves the room's MultiUserChat from the room name. execute sends a
 * "room_remote_destroy" control message, then updates the stored messages of that session; if
 * sending throws, the message is queued for later delivery instead.
 */
package com.view.asim.worker;

import com.alibaba.fastjson.JSONObject;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Server;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.StringUtil;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class SendGroupSessionDestroy4HomeHandler implements BaseHandler{
	private final MultiUserChat mMuc;
	private final String mWith;
	private final String TAG = this.getClass().getName();

	public SendGroupSessionDestroy4HomeHandler(String with) {
		mWith = with;
		// Resolving the group by its simple name assumes the group exists at construction time.
		mMuc = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(mWith)).getMuc();
	}

	@Override
	public void execute() {
		Log.i(TAG, "muc:" + mMuc);
		
		String time = DateUtil.getCurDateStr();
		long timeStamp = DateUtil.getRightTime();
		JSONObject jObject = new JSONObject();
		Message message = new Message();
		try { 
			message.setProperty("message.prop.type", "message.prop.type.ctrl"); 
			message.setProperty("message.prop.time", time); 
			message.setProperty("message.prop.timestamp", timeStamp +""); 
			message.setProperty("message.prop.with", mWith); 
			message.setProperty("message.prop.ctrl.msgtype","room_remote_destroy");
			message.setType(Message.Type.chat);
			Server srv = AppConfigManager.getInstance().getServer();
		    // The target is "gremotedestroy." followed by the configured XMPP service name, or
		    // just "gremotedestroy." when no server is configured.
		    String gremotedestroys = "gremotedestroy.";
		    if (srv != null){
		    	gremotedestroys = "gremotedestroy." + srv.getXmppServiceName();
		    }
			message.setTo(gremotedestroys);
	        message.setFrom(XmppConnectionManager.getInstance().getConnection().getUser());
			String groupName = mWith.split("@")[0];
			jObject.clear();
			jObject.put("mucroom", groupName);
			message.setBody(jObject.toString());
			// The generated id serves as both the packet id and the id property, so the two always
			// match.
			String id = StringUtil.genCtrlMessageUniqueId(message);
			message.setPacketID(id);
			message.setProperty("message.prop.id",id);
			mMuc.sendMessage(message);
			MessageManager.getInstance().updateMessagesBySession(mWith,"on_destroy");
		} catch (Exception e) {
			e.printStackTrace();
			// Sending failed, so the message is queued for offline redelivery and the local
			// messages keep their status.
			MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
		}
	}

}
