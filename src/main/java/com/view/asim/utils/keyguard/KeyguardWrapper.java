/*
 * Abstract lock-screen control whose factory always builds a Keyguard5 and, for an Activity
 * context, calls initActivity before returning it. Callers then use lock and unlock.
 */
package com.view.asim.utils.keyguard;

import android.app.Activity;
import android.content.Context;

/**
 * 锁屏控制的封装：通话等界面用它在锁屏之上显示。具体实现见 Keyguard5。
 */
public abstract class KeyguardWrapper {

	/**
	 * 取得锁屏控制；context 是 Activity 时立即让该界面可以显示在锁屏之上。
	 */
	public static KeyguardWrapper getKeyguardManager(Context context) {
		KeyguardWrapper wrapper = new Keyguard5();
		if (context instanceof Activity) {
			wrapper.initActivity((Activity) context);
		}
		return wrapper;
	}

	/** 让 activity 的窗口可以显示在锁屏之上 */
	public abstract void initActivity(Activity activity);

	/** 恢复锁屏 */
	public abstract void lock();

	/** 暂时解除锁屏 */
	public abstract void unlock();
}
