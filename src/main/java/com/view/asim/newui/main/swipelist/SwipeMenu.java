/*
 * Ordered buttons for one kind of row, tagged with an int view type. getMenuItems returns the live
 * list, but a SwipeMenuView reads it only when built, so later additions do not reach existing
 * views.
 */
package com.view.asim.newui.main.swipelist;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单：自左向右的各个按钮。viewType 区分不同种类的行用的菜单。
 */
public class SwipeMenu {
	private final Context mContext;
	private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();
	private int mViewType;

	public SwipeMenu(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}

	public int getViewType() {
		return mViewType;
	}

	public void setViewType(int viewType) {
		mViewType = viewType;
	}
}
