/*
 * Shows one hint layout whose OK button just closes the screen. start can be called from any
 * Context.
 */
package com.view.asim.activity.abkey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;

/**
 * ABKey 固件升级完成后的提示：ABKey 会重启，稍后需要重新连接。
 */
public class ABKeyUpdateHintActivity extends ActivitySupport {
	private static final String TAG = "ABKeyUpdateHintActivity";

	public static void start(Context context) {
		Intent intent = new Intent(context, ABKeyUpdateHintActivity.class);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.abkey_update_hint);
		findViewById(R.id.abkey_update_hint_ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
