/*
 * Reports the screen size in pixels from the application's display metrics, and the status bar
 * height from the framework's own dimension resource.
 */
package com.view.asim.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.view.asim.comm.ApplicationContext;

/**
 * 屏幕尺寸(像素)和状态栏高度。
 */
public class SystemTool {

	private static Resources resources() {
		Context c = ApplicationContext.get();
		// Falls back to the system resources when no application context is available.
		return c != null ? c.getResources() : Resources.getSystem();
	}

	public static int screenWidth() {
		DisplayMetrics dm = resources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int screenHeight() {
		DisplayMetrics dm = resources().getDisplayMetrics();
		return dm.heightPixels;
	}

	/**
	 * 系统状态栏的高度，取不到时为 0。
	 */
	public static int getStatusBarHeight() {
		Resources res = Resources.getSystem();
		// getIdentifier returns 0 when the framework has no such dimension, which makes the method
		// return 0.
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
