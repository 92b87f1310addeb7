/*
 * Stops the service given at construction whenever a broadcast arrives; a receiver built with null
 * only logs.
 */
package com.view.asim.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.view.asim.dbg.Log;

/**
 * Stop Service广播
 */
public class StopServiceReceiver extends BroadcastReceiver {
	private static final String TAG = "StopServiceReceiver";
	/**
	 * Fixed at construction, so each receiver can stop only that one service.
	 */
	private Service mService;
	public StopServiceReceiver(Service service) {
		mService = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		
			Log.i(TAG, "recv stop service");
		if (mService != null) {
			mService.stopSelf();
		}
	}

}
