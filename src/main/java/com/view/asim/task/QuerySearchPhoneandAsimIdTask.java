/*
 * Reads the current user's search privacy settings from the server with a
 * GetAndSetSearchMeWithAsimIdExtension query and copies them into MyPrivateInfoManager. The
 * request is sent over the shared XMPP connection, and the reply is matched by packet id, waiting
 * up to Smack's packet reply timeout. Only the akeyidsearch and phonesearch names are applied;
 * each is set true when its value is on and false otherwise. Returns null on timeout or exception,
 * false for an empty result map and true otherwise.
 */
package com.view.asim.task;

import android.os.AsyncTask;

import com.view.asim.dbg.Log;
import com.view.asim.manager.MyPrivateInfoManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.GetAndSetSearchMeWithAsimIdExtension;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;

/**
 * 查询asim show phone 启动asim查询 
 */
public class QuerySearchPhoneandAsimIdTask extends
		AsyncTask<Void, Void, Boolean> {
	private final String TAG = "QuerySearchPhoneandAsimIdTask";
	private String jid;

	public QuerySearchPhoneandAsimIdTask(String jid) {
		this.jid = jid;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		XMPPConnection conn = XmppConnectionManager.getInstance()
				.getConnection();
		GetAndSetSearchMeWithAsimIdExtension getSet = new GetAndSetSearchMeWithAsimIdExtension(
				jid, null, false, true);
		// The collector is registered before sending and is cancelled right after the reply, or in
		// the catch block on an exception.
		PacketCollector collector = conn
				.createPacketCollector(new PacketIDFilter(getSet.getPacketID()));
		try {
			conn.sendPacket(getSet);
			GetAndSetSearchMeWithAsimIdExtension setRsp = (GetAndSetSearchMeWithAsimIdExtension) collector
					.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
			if (setRsp == null) {
				Log.i(TAG, "server_unavaiable");
				return null;
			} else {
				// A null result map skips all updates yet still returns true, while an empty map
				// returns false.
				if (setRsp.getResult_for_query_map() != null) {
					if(setRsp.getResult_for_query_map().size() == 0){
						return false;  
					}
					Map<String, String> result_for_query_map = setRsp
							.getResult_for_query_map();
					List<String> name_list = setRsp.getNamelist();
					for (int i = 0; i < name_list.size(); i++) {
						
						// A name that is listed but missing from the map, or that has any value
						// other than on, turns its switch off.
						if ("akeyidsearch".equals(name_list.get(i))) {
							if ("on".equals(result_for_query_map.get(name_list
									.get(i)))) {
								MyPrivateInfoManager.getInstance()
										.setPrivacySwitch(true, "akeyidsearch");
							} else {
								MyPrivateInfoManager.getInstance()
										.setPrivacySwitch(false,
												"akeyidsearch");
							}
						}
						if ("phonesearch".equals(name_list.get(i))) {
							if ("on".equals(result_for_query_map.get(name_list
									.get(i)))) {
								MyPrivateInfoManager.getInstance()
										.setPrivacySwitch(true, "phonesearch");
							} else {
								MyPrivateInfoManager.getInstance()
										.setPrivacySwitch(false, "phonesearch");
							}
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			collector.cancel();
			
			return null;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Both branches are empty, so the result has no effect beyond super.onPostExecute.
		if (result != null) {
			if (result) {
			}
			if (!result) {
			}
		}
	}
}
