/*
 * Expandable list that holds two DecelerateInterpolator instances, created once per view and
 * returned as they are, for opening and closing a row's swipe menu; it adds no touch handling of
 * its own.
 */
package com.view.asim.newui.main.contacter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ExpandableListView;

/**
 * 子项可侧滑出菜单的可展开列表(配 ExpandableSwipeAdapter)：提供菜单展开、收起时用的插值器。
 */
public class SwipeMenuExpandableView extends ExpandableListView {

	/**
	 * Shared by every row of this list that asks for them.
	 */
	private final Interpolator mOpenInterpolator = new DecelerateInterpolator();
	private final Interpolator mCloseInterpolator = new DecelerateInterpolator();

	public SwipeMenuExpandableView(Context context) {
		super(context);
	}

	public SwipeMenuExpandableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeMenuExpandableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Interpolator getOpenInterpolator() {
		return mOpenInterpolator;
	}

	public Interpolator getCloseInterpolator() {
		return mCloseInterpolator;
	}
}
