/*
 * Finishes the activity after five minutes without activity. Each onActivity cancels the pending
 * finish and, unless paused, schedules it again. Pause and shutdown only cancel it.
 */
package com.view.asim.qrcode;

import android.app.Activity;
import android.os.Handler;

import com.view.asim.dbg.Log;

/**
 * 扫码界面无操作 5 分钟后自动关闭，省电；暂停期间不计时，每次识别(onActivity)重新计时。
 */
public final class InactivityTimer {
	private static final String TAG = "InactivityTimer";

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Activity mActivity;
	/**
	 * Bound to the constructing thread's looper, so the finish runs on that thread.
	 */
	private final Handler mHandler = new Handler();
	private boolean mPaused = false;

	private final Runnable mFinishTask = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG, "finish activity for inactivity");
			mActivity.finish();
		}
	};

	public InactivityTimer(Activity activity) {
		mActivity = activity;
		onActivity();
	}

	/** 有操作：重新开始计时 */
	public synchronized void onActivity() {
		mHandler.removeCallbacks(mFinishTask);
		if (!mPaused) {
			mHandler.postDelayed(mFinishTask, INACTIVITY_DELAY_MS);
		}
	}

	public synchronized void onPause() {
		mPaused = true;
		mHandler.removeCallbacks(mFinishTask);
	}

	public synchronized void onResume() {
		mPaused = false;
		onActivity();
	}

	public synchronized void shutdown() {
		// Because shutdown marks the timer paused, a later onActivity schedules nothing, though
		// onResume would start it again.
		mPaused = true;
		mHandler.removeCallbacks(mFinishTask);
	}
}
