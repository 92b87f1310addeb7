/*
 * Lets an activity's window appear above the lock screen by setting the show-when-locked flag on
 * it; lock and unlock do nothing here.
 */
package com.view.asim.utils.keyguard;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 锁屏功能的具体实现.
 */
public class Keyguard5 extends KeyguardWrapper {
	@Override
	public void initActivity(Activity activity) {
		Window w = activity.getWindow();
		w.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	@Override
	public void lock() {
	}

	@Override
	public void unlock() {
	}
}
