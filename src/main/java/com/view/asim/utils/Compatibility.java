package com.view.asim.utils;

import android.os.Build;

/**
 * 系统版本判断。
 */
public class Compatibility {

	private Compatibility() {
	}

	/** 系统的 API 级别不低于 apiLevel 时为 true */
	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}
}
