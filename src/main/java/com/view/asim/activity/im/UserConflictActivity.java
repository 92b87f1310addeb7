/*
 * Shows a notice screen whose only action, the OK button, closes it; it reads no extras and
 * returns no result.
 */
package com.view.asim.activity.im;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;

/**
 * 帐号在其他设备登录、本机被挤下线时的提示。
 */
public class UserConflictActivity extends ActivitySupport {
	private static final String TAG = "UserConflictActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested after super.onCreate but still before setContentView, which is the order that
		// matters.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_conflict);
		findViewById(R.id.conflict_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
