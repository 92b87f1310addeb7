/*
 * Loads the checkapp-jni native library when the class loads and exposes its native getCheckLabel
 * through a public wrapper.
 */
package com.view.asim.utils;

import android.content.Context;

public class LoginCheck {
	
	static{
		System.loadLibrary("checkapp-jni");
	}

	//开放给外部的jni函数入口
	public static int getCheckLabel_(Context context, String appkey) {
		return getCheckLabel(context, appkey);
	}
	
	static native int getCheckLabel(Context context, String appkey);
	
}
