/*
 * Sends an AsimIDExtension query about friendjid on behalf of jid over the shared XMPP connection,
 * then waits for the reply with the same packet id. For each name in the reply, the contact found
 * by that name gets the AKey id from the result map written to the database. Returns null when no
 * reply arrives within Smack's packet reply timeout, false on any exception and true otherwise.
 * onPostExecute ignores the result.
 */
package com.view.asim.task;

import android.os.AsyncTask;

import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.AsimIDExtension;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;

/**
 * 启动asim查询联系人的asimid
 *
 */
public class QueryFriendAsimIdTask extends AsyncTask<Void, Void, Boolean> {
	private final String TAG = "QueryFriendAsimIdTask";
	private String jid;
	private String friendjid;

	public QueryFriendAsimIdTask(String jid, String friendjid) {
		this.jid = jid;
		this.friendjid = friendjid;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		XMPPConnection conn = XmppConnectionManager.getInstance()
				.getConnection();
		AsimIDExtension asimIdExtensionReq = new AsimIDExtension(jid, friendjid,
				true, false);
		// The collector is created before sending so that a fast reply cannot be missed, and it is
		// cancelled on both the reply path and the exception path so it stops collecting packets.
		PacketCollector collector = conn
				.createPacketCollector(new PacketIDFilter(asimIdExtensionReq
						.getPacketID()));
		try {
			conn.sendPacket(asimIdExtensionReq);
			AsimIDExtension asimIdExtension = (AsimIDExtension) collector
					.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
			if (asimIdExtension == null) {
				Log.i(TAG, "server_unavaiable");
				return null;
			} else {
				Map<String, String> result_for_query_map = asimIdExtension
						.getResult_for_query_map();
				List<String> name_list = asimIdExtension.getNamelist();
				// Both the map and the name list must be non-empty before any update happens; a
				// name missing from the map passes null as the id.
				if (!result_for_query_map.isEmpty() && !name_list.isEmpty()) {
					for(int i=0;i<name_list.size();i++){
						Log.d(TAG, "name :" + name_list.get(i) + " , asimid :" + result_for_query_map.get(name_list.get(i)));
						//查询到联系人的asimid 更新数据库
						ContacterManager
						.getInstance()
						.updateContacterAkeyIdInDB(
								ContacterManager.getInstance()
								.getUserInfoByName(name_list.get(i)),
								result_for_query_map.get(name_list.get(i)));
					}
				}
			}
		} catch (Exception e) {
			collector.cancel();
			e.printStackTrace();
			Log.i(TAG, "exception");
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}

}
