/*
 * Shares a user or group ID as plain text through the system chooser. The activity starts the
 * chooser, and the context supplies the strings and the toast.
 */
package com.view.asim.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.dbg.Log;

/**
 * 把自己或群的 ID 以文字分享到其他应用(系统分享选择框)。
 */
public class ShareToOut {
	private static final String TAG = "ShareToOut";

	private final Activity mActivity;
	private final Context mContext;

	public ShareToOut(Activity activity, Context context) {
		mActivity = activity;
		mContext = context;
	}

	/**
	 * @param isUser true 分享自己的 ID，false 分享群的 ID
	 * @param akeyId 要分享的 ID
	 */
	public void startShare(boolean isUser, String akeyId) {
		String appName = mContext.getString(R.string.app_name);
		// The chosen format string receives the app name and the ID as its two arguments.
		String text = mContext.getString(isUser ? R.string.share_to_out_user : R.string.share_to_out_group,
				appName, akeyId);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			// If no app can receive the share, the ActivityNotFoundException is caught and a short
			// toast is shown instead.
			mActivity.startActivity(Intent.createChooser(intent, mContext.getString(R.string.share_to_out_title)));
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no app to share with", e);
			Toast.makeText(mContext, R.string.share_to_out_no_app, Toast.LENGTH_SHORT).show();
		}
	}
}
