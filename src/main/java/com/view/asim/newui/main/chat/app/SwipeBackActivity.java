/*
 * Base activity that gives subclasses a swipe-back gesture: it creates a SwipeBackLayout in
 * onCreate and attaches it in onPostCreate, after the subclass has set its content view.
 */
package com.view.asim.newui.main.chat.app;

import android.os.Bundle;

import com.view.asim.activity.ActivitySupport;
import com.view.asim.newui.main.chat.SwipeBackLayout;

/**
 * 可右滑返回的界面：内容套在 SwipeBackLayout 里，从左边缘向右拖动即可关闭本界面。
 */
public class SwipeBackActivity extends ActivitySupport implements SwipeBackActivityBase {

	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSwipeBackLayout = new SwipeBackLayout(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Attaching here rather than in onCreate means the content view set by the subclass
		// already exists and can be moved.
		mSwipeBackLayout.attachToActivity(this);
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		return mSwipeBackLayout;
	}

	@Override
	public void setSwipeBackEnable(boolean enable) {
		mSwipeBackLayout.setEnableGesture(enable);
	}

	@Override
	public void scrollToFinishActivity() {
		mSwipeBackLayout.scrollToFinishActivity();
	}
}
