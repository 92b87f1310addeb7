/*
 * Lock screen that sets key broadcast priority to Integer.MAX_VALUE before the parent's creation
 * runs, and clears the application's locked flag once it is destroyed.
 */
package com.view.asim.activity.lock;

import android.os.Bundle;

import com.view.asim.activity.AsimApplication;

/**
 * 以A,B为密码的锁屏界面
 */
public class ABKeyLockActiviy extends ModifyABKeyToOtherLockActiviy {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setKeyBroadcastPriority(Integer.MAX_VALUE);
		super.onCreate(savedInstanceState);
	}

	/**
	 * 判断 Object 是否是 ABKeyLockActiviy 的对象 （或 是否是子类）
	 */
	public static boolean isThisClassObject(Object object) {
		return (object instanceof ABKeyLockActiviy);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AsimApplication.setIsAppLocked(false);
	}
}
