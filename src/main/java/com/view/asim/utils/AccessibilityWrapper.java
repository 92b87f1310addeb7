package com.view.asim.utils;

import android.content.Context;

/**
 * 辅助功能(无障碍)状态的封装，具体实现见 Accessibility3。
 */
public abstract class AccessibilityWrapper {

	/** 取得系统服务等准备工作 */
	public abstract void init(Context context);

	/** 辅助功能是否开启 */
	public abstract boolean isEnabled();
}
