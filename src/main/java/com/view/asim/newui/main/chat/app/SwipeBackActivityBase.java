package com.view.asim.newui.main.chat.app;

import com.view.asim.newui.main.chat.SwipeBackLayout;

public interface SwipeBackActivityBase {
	/**
	 * @return the SwipeBackLayout associated with this activity.
	 */
	public abstract SwipeBackLayout getSwipeBackLayout();

	/**
	 * Turns the swipe-back gesture on or off for this activity.
	 */
	public abstract void setSwipeBackEnable(boolean enable);

	/**
	 * Scroll out contents and finish the activity
	 */
	public abstract void scrollToFinishActivity();

}
