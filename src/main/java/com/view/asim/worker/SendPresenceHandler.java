/*
 * Sends the user's presence status to the XMPP server when the connection is authenticated and the
 * app reports itself online. When it is authenticated but offline, it waits five seconds and
 * reposts the same status as a PresenceEvent on the default EventBus, so a subscriber can try
 * again. A status of "update.info" is dropped instead of being reposted.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.event.PresenceEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.XmppConnectionManager;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class SendPresenceHandler implements BaseHandler{
	
	private String mStatus = null;
	private final String TAG="SendPresenceHandler";
	public SendPresenceHandler(String status)
	{
		mStatus = status;
	}
	@Override
	public void execute() {
        Log.i(TAG, "send presence to server,status:" + mStatus);
		XMPPConnection mConn = XmppConnectionManager.getInstance().getConnection();
		if (null == mConn || !mConn.isAuthenticated())
		{
			Log.w(TAG,"not authenticated do not send presence");
			return;
		}
		if (!AppConfigManager.getInstance().isOnline()) {
			Log.w(TAG,"is not online");
			if (!"update.info".equals(mStatus)) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				EventBus.getDefault().post(new PresenceEvent(mStatus));
			}
		} else {
			Presence presence = new Presence(Presence.Type.available);
			presence.setStatus(mStatus);
			mConn.sendPacket(presence);
		}


	}

}
