/*
 * On a shutdown broadcast, stops the app's services and, when the XMPP connection manager instance
 * exists, disconnects it and then destroys it. The work runs on a new thread, so onReceive returns
 * at once instead of waiting for it.
 */
package com.view.asim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.XmppConnectionManager;

/**
 * 关机广播
 */
public class ShutDownReceiver extends BroadcastReceiver {
	private static final String TAG = "ShutDownReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG, "will shutdown");
		Log.i(TAG, "shutdown all service");
		new Thread() {
			public void run() {
				ApplicationContext.sendStopService(false, false, true);
				// The instance is checked for null before the disconnect and destroy calls.
				if (XmppConnectionManager.getInstance() != null) {
					XmppConnectionManager.getInstance().disconnect("");
					XmppConnectionManager.getInstance().destroy();
				}
			};
		}.start();

	}
}
