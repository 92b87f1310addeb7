package com.view.asim.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.view.asim.dbg.Log;
import com.view.asim.manager.XmppConnectionManager;

/**
 * Checks in the background whether the server can be reached now: a network is up and the XMPP
 * connection is logged in. Subclasses act on the result in onPostExecute.
 */
public abstract class CheckNetTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "CheckNetTask";

	private final Context mContext;

	public CheckNetTask(Context context) {
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean ok = info != null && info.isAvailable() && XmppConnectionManager.getInstance().isEffective();
		Log.i(TAG, "net check result:" + ok);
		return ok;
	}

	@Override
	protected abstract void onPostExecute(Boolean result);
}
