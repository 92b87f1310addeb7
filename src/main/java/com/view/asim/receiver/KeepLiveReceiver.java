/*
 * Restarts the core service whenever this receiver gets a broadcast, tagging the start with a
 * launch-mode extra whose value marks it as a self-check start rather than a normal launch.
 */
package com.view.asim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.view.asim.dbg.Log;
import com.view.asim.service.AsimCoreService;

public class KeepLiveReceiver extends BroadcastReceiver {
	private static final String TAG = "KeepLiveReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "rev :KeepLiveReceiver");
		// start service
		Intent restartAsimCoreService = new Intent(context,
				AsimCoreService.class);
		restartAsimCoreService.putExtra("luanchmodekey", "key.check.self");
		context.startService(restartAsimCoreService);

	}

}
