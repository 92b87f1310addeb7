/*
 * One list row made of a content view and a SwipeMenuView stacked in a FrameLayout, with the menu
 * set gravity-right and pushed past the right edge by translation. A single offset, read back from
 * the content's translation, drives both children: the content sits at minus the offset, and the
 * menu at its width minus the offset. Touch handling turns horizontal drags into offset changes
 * and snaps to fully open or closed on release.
 */
package com.view.asim.newui.main.swipelist;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * 可侧滑的一行：内容在前，菜单(SwipeMenuView)藏在右边。向左拖动内容时菜单跟着露出，
 * 松手时拖过菜单宽度的一半就展开(openInterpolator)，否则收回(closeInterpolator)。
 */
public class SwipeMenuLayout extends FrameLayout {

	private static final int ANIMATION_DURATION = 200;

	private final View mContentView;
	private final SwipeMenuView mMenuView;
	private final Interpolator mCloseInterpolator;
	private final Interpolator mOpenInterpolator;
	private final int mTouchSlop;

	private boolean mSwipEnable = true;
	private boolean mDragging;
	private float mDownX;
	private float mDownY;
	/** 按下时已露出的菜单宽度 */
	private float mStartOffset;

	public SwipeMenuLayout(View contentView, SwipeMenuView menuView, Interpolator closeInterpolator,
			Interpolator openInterpolator) {
		super(contentView.getContext());
		mContentView = contentView;
		mMenuView = menuView;
		mCloseInterpolator = closeInterpolator;
		mOpenInterpolator = openInterpolator;
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		addView(mContentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Added after the content, so the menu draws on top of it.
		addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
	}

	public void setSwipEnable(boolean enable) {
		mSwipEnable = enable;
		if (!enable) {
			closeMenu();
		}
	}

	/** 立即收起菜单 */
	public void closeMenu() {
		// Running open or close animations are cancelled first so they cannot overwrite the reset.
		mContentView.animate().cancel();
		mMenuView.animate().cancel();
		setOffset(0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 菜单在内容右侧，按已拖开的宽度露出
		setOffset(offset());
	}

	/**
	 * The offset is not stored separately; it is the negated content translation, so it survives
	 * relayouts and animations.
	 */
	private float offset() {
		return -mContentView.getTranslationX();
	}

	private void setOffset(float offset) {
		// Clamped to the menu width: with a 300 px menu, an offset of 450 puts the content at -300
		// and the menu at 0, fully shown.
		float d = Math.max(0, Math.min(offset, mMenuView.getWidth()));
		mContentView.setTranslationX(-d);
		mMenuView.setTranslationX(mMenuView.getWidth() - d);
	}

	private void smoothTo(float offset, Interpolator interpolator) {
		float d = Math.max(0, Math.min(offset, mMenuView.getWidth()));
		mContentView.animate().translationX(-d).setInterpolator(interpolator).setDuration(ANIMATION_DURATION).start();
		mMenuView.animate().translationX(mMenuView.getWidth() - d).setInterpolator(interpolator)
				.setDuration(ANIMATION_DURATION).start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSwipEnable) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mStartOffset = offset();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// Either horizontal direction counts once it beats the slop and the vertical distance;
			// the parent list is then told not to intercept, so it does not scroll.
			if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mSwipEnable) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mStartOffset = offset();
			// Claiming the down here keeps the gesture coming when no child consumed it.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging) {
				onInterceptTouchEvent(ev);
			}
			if (mDragging) {
				// Dragging left grows the offset: from a start of 0, moving 100 px left gives an
				// offset of 100.
				setOffset(mStartOffset + (mDownX - ev.getX()));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// With a 300 px menu, an offset of 151 px opens it and 150 px closes it.
				if (offset() > mMenuView.getWidth() / 2f) {
					smoothTo(mMenuView.getWidth(), mOpenInterpolator);
				} else {
					smoothTo(0, mCloseInterpolator);
				}
				mDragging = false;
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
