/*
 * Sends a search privacy switch, for phone search when isPhoneSwitch is set and for Akey ID search
 * otherwise, and reconciles a toggle button with the result. doInBackground sends one request,
 * waits for the reply with the same packet ID, and returns "success", "fail", or null on timeout
 * or exception. "success" also records the returned version code under my_private_info.
 * onPostExecute saves the new switch state locally on success; otherwise it shows a server or
 * network error toast and resets the toggle. setCurrBtn must be called before the task finishes,
 * or the reset changes nothing.
 */
package com.view.asim.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.MyPrivateInfoManager;
import com.view.asim.manager.SyncManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.GetAndSetSearchMeWithAsimIdExtension;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;

public class SetSearchPhoneOrAsimIdTask extends AsyncTask<Void, Void, String> {
	private final String TAG="SetSearchPhoneOrAsimIdTask";
	private String jid;
	private String switchStatus;
	private boolean isPhoneSwitch;
	private Context context;
	private ToggleButton toggleBtn;
	public SetSearchPhoneOrAsimIdTask(String jid,String switchStatus,boolean isPhoneSwitch,Context c){
		this.jid=jid;
		this.switchStatus=switchStatus;
		this.isPhoneSwitch=isPhoneSwitch;
		this.context=c;
	}
	public void setCurrBtn(ToggleButton currBtn){
		this.toggleBtn=currBtn;
	}
	/**
	 * A reason other than server_err or net_err shows no toast. The reset sets the toggle to the
	 * opposite of the requested state: a failed "off" request leaves it checked, and a failed "on"
	 * request leaves it unchecked.
	 */
	public void resetToggleBtnStatus(String reason){
		if(toggleBtn!=null){
			if("server_err".equals(reason)){
				Toast.makeText(context,	context.getResources().getString(R.string.server_error_try_later) , Toast.LENGTH_SHORT).show();
			}else if("net_err".equals(reason)){
				Toast.makeText(context,	context.getResources().getString(R.string.net_err_op_failed), Toast.LENGTH_SHORT).show();	
			}
			boolean newStatus=switchStatus.equals("off")?true:false;
			toggleBtn.setChecked(newStatus);
		}
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Void... params) {
		XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
		GetAndSetSearchMeWithAsimIdExtension req = 
			new GetAndSetSearchMeWithAsimIdExtension(jid,switchStatus,isPhoneSwitch,false);
		// The collector is created before the packet is sent, and both the reply path and the
		// exception path cancel it.
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));
		try {
			conn.sendPacket(req);
			GetAndSetSearchMeWithAsimIdExtension searchMeWithAsimIdExtension = 
				(GetAndSetSearchMeWithAsimIdExtension) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
			if (searchMeWithAsimIdExtension == null) {
				Log.i(TAG, "server_unavaiable");
				return null;
			} else {
				boolean isSuccess = searchMeWithAsimIdExtension.isSuccess();
				if (isSuccess) {
					SyncManager.getSingleton().updateSyncInfo("my_private_info",searchMeWithAsimIdExtension.getVersionCode());
					return "success";
				} else {
					return "fail";
				}
			}
		} catch (Exception e) {
			collector.cancel();
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if("success".equals(result)){
			Log.i(TAG, "set success");
			// Any switchStatus other than "on" is stored as off.
			boolean isSwitchOn="on".equals(switchStatus);
			String type;
			if(isPhoneSwitch){
				type="phonesearch";
			}else{
				type="akeyidsearch";
			}
			MyPrivateInfoManager.getInstance().setPrivacySwitch(isSwitchOn,type);
		}else if("fail".equals(result)){
			Log.i(TAG, "set fail-server-fail");
			resetToggleBtnStatus("server_err");
		}else{
			Log.i(TAG, "set fail-net err");
			resetToggleBtnStatus("net_err");
		}
	}
}
