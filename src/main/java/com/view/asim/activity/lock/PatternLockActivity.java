/*
 * Pattern lock screen built on its parent's behaviour. On restart it resets the message to the
 * default colour and prompt, and when it is destroyed it marks the app as no longer locked.
 */
package com.view.asim.activity.lock;

import android.os.Bundle;

import com.view.asim.R;
import com.view.asim.activity.AsimApplication;

public class PatternLockActivity extends ModifyPatternToOtherLockActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onRestart() {
		// The message is reset before super.onRestart, so a leftover error hint is gone when the
		// screen shows again.
		int colorResId = getResources().getColor(R.color.message_color_default);
		mMessageText.setTextColor(colorResId);
		mMessageText.setText(getString(R.string.pl_draw_pattern));
		
		super.onRestart();
	}
	
	public static boolean isThisClassObject(Object o){
		return o instanceof PatternLockActivity;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//表示没有锁
		AsimApplication.setIsAppLocked(false);
	}
}
