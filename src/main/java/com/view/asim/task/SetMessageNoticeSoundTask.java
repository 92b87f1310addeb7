/*
 * Sends the message-notice sound switch to the server and keeps a toggle button in line with the
 * outcome. doInBackground sends one request, waits for the reply with the same packet ID, and
 * returns true or false from the reply, or null on timeout or exception. On success it also
 * records the returned version code under my_private_info. On the UI thread, a true result saves
 * the toggle's current checked state locally as pushsoundswitch, and any other result flips the
 * toggle back.
 */
package com.view.asim.task;

import android.os.AsyncTask;
import android.widget.ToggleButton;

import com.view.asim.dbg.Log;
import com.view.asim.manager.MyPrivateInfoManager;
import com.view.asim.manager.SyncManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.MessageNoticeVoiceExtension;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;

public class SetMessageNoticeSoundTask extends
		AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "SetMessageNoticeSoundTask";
	private String mJid;
	private String mPushSwitch;
	private ToggleButton mPushSoundSwitch;
	public SetMessageNoticeSoundTask(String jid,String pushswitch,ToggleButton pushsoundSwitch) {
		mJid = jid;
		mPushSwitch=pushswitch;
		mPushSoundSwitch=pushsoundSwitch;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		XMPPConnection conn = XmppConnectionManager.getInstance()
				.getConnection();
		MessageNoticeVoiceExtension req = new MessageNoticeVoiceExtension(mJid,mPushSwitch);
		// The collector is registered before sending so the reply cannot be missed; it is
		// cancelled on both the reply path and the exception path.
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));

		try {
			conn.sendPacket(req);
			MessageNoticeVoiceExtension messageNoticeVoiceExtension = (MessageNoticeVoiceExtension) collector
					.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
			if (messageNoticeVoiceExtension == null) {
				Log.i(TAG, "server_unavaiable on doingBackground");
				// null is kept apart from false so the UI can tell "no answer" from a refusal by
				// the server.
				return null;
			} else {
				boolean isSuccess = messageNoticeVoiceExtension.isSuccess();
				if (isSuccess) {
					SyncManager.getSingleton().updateSyncInfo(
							"my_private_info",
							messageNoticeVoiceExtension.getVersionCode());
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			collector.cancel();
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result==null) {	
			Log.i(TAG, "server_unavaiable on postExtion");
			// The user has already flipped the toggle, so inverting it restores its earlier state.
			mPushSoundSwitch.setChecked(mPushSoundSwitch.isChecked()?false:true);
		} else if(result==true){
			Log.d(TAG, "set MessageNoticeSound success");
			MyPrivateInfoManager.getInstance().setPrivacySwitch(mPushSoundSwitch.isChecked(), "pushsoundswitch");
			
		}else if(result==false){
			Log.d(TAG, "set MessageNoticeSound fail");
			mPushSoundSwitch.setChecked(mPushSoundSwitch.isChecked()?false:true);
		}
	}

}
