/*
 * Settings for one swipe menu button, read by SwipeMenuView when it builds that button's TextView.
 */
package com.view.asim.newui.main.swipelist;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单里的一个按钮：背景、宽度(像素)和文字。
 */
public class SwipeMenuItem {
	private final Context mContext;
	private Drawable background;
	/**
	 * Used directly as the button's layout width in pixels; the default 0 gives a zero-width
	 * button.
	 */
	private int width;
	private String title;
	/**
	 * The default 0 leaves the TextView's own text size.
	 */
	private int titleSize;
	/**
	 * A color int; the default 0 is fully transparent.
	 */
	private int titleColor;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public Drawable getBackground() {
		return background;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** 文字大小(sp) */
	public int getTitleSize() {
		return titleSize;
	}

	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public int getTitleColor() {
		return titleColor;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}
}
