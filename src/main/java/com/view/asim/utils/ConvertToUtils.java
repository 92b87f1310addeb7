/*
 * Converts dp to px with the system display density, rounding to nearest: 115 dp at density 1.5
 * gives 173.
 */
package com.view.asim.utils;

import android.content.res.Resources;

/**
 * 尺寸换算。AkeyChatUtils.dp2Px 只收整数，这里收小数(如 115.0F)，用同一个屏幕密度。
 */
public class ConvertToUtils {

	public static int dip2px(float dp) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
