/*
 * Wraps an activity's content so it can be dragged right from the left edge and dismissed.
 * attachToActivity moves the window's first decor child into this layout. After that,
 * onInterceptTouchEvent and onTouchEvent share the down point and the mTracking and mDragging
 * flags, and they feed a VelocityTracker once dragging starts. On release the content either
 * slides off through scrollToFinishActivity, which finishes the activity, or animates back to
 * zero.
 */
package com.view.asim.newui.main.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 右滑返回：套在 Activity 的内容外面，手指从左边缘向右拖动时内容跟着右移，
 * 松手时拖过宽度的 1/3(或快速右划)就把内容滑出并结束 Activity，否则弹回原位。
 */
public class SwipeBackLayout extends FrameLayout {

	/** 从左边缘多宽以内按下才算右滑返回(dp) */
	private static final int EDGE_SIZE_DP = 24;
	/** 拖过宽度的这一比例松手即结束 */
	private static final float FINISH_THRESHOLD = 1 / 3f;
	/** 快速右划的速度(dp/秒) */
	private static final int FLING_VELOCITY_DP = 1000;
	private static final int ANIMATION_DURATION = 200;

	private Activity mActivity;
	private View mContentView;
	private boolean mEnable = true;

	private final int mEdgeSize;
	private final int mTouchSlop;
	private final float mFlingVelocity;

	private float mDownX;
	private float mDownY;
	private boolean mTracking;
	private boolean mDragging;
	private VelocityTracker mVelocityTracker;

	public SwipeBackLayout(Context context) {
		this(context, null);
	}

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Both values are pixels derived from density: at density 2.0 the edge strip is 48 px and
		// the fling speed is 2000 px per second.
		mEdgeSize = (int) (EDGE_SIZE_DP * density);
		mFlingVelocity = FLING_VELOCITY_DP * density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 把 activity 窗口里原来的内容移进本控件，本控件放回窗口。
	 */
	public void attachToActivity(Activity activity) {
		// Must run after setContentView, because it moves whatever is the decor's first child.
		// With no child it returns and leaves mContentView null, which keeps gestures off. A
		// second call finds this layout as that child and returns.
		mActivity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		if (decor.getChildCount() == 0) {
			return;
		}
		View decorChild = decor.getChildAt(0);
		if (decorChild == this) {
			return;
		}
		// 内容右移后露出的部分是透明的，内容自身需要不透明的底色
		if (decorChild.getBackground() == null) {
			TypedValue value = new TypedValue();
			// Only a color theme background can be reused here; a drawable background, or none,
			// falls back to white.
			if (activity.getTheme().resolveAttribute(android.R.attr.windowBackground, value, true)
					&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				decorChild.setBackgroundColor(value.data);
			} else {
				decorChild.setBackgroundColor(Color.WHITE);
			}
		}
		decor.removeView(decorChild);
		addView(decorChild);
		mContentView = decorChild;
		decor.addView(this);
	}

	public void setEnableGesture(boolean enable) {
		mEnable = enable;
	}

	public boolean isEnableGesture() {
		return mEnable;
	}

	/** 把内容滑出屏幕，然后结束 Activity */
	public void scrollToFinishActivity() {
		if (mContentView == null) {
			finishActivity();
			return;
		}
		mContentView.animate().translationX(getWidth()).setDuration(ANIMATION_DURATION)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						finishActivity();
					}
				}).start();
	}

	private void finishActivity() {
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.finish();
			// Drops the window exit animation, because the content has already slid away.
			mActivity.overridePendingTransition(0, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mEnable || mContentView == null) {
			return super.onInterceptTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// A down farther right than the edge strip is ignored for the whole gesture.
			mTracking = mDownX <= mEdgeSize;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && !mDragging) {
				float dx = ev.getX() - mDownX;
				float dy = Math.abs(ev.getY() - mDownY);
				// dx is signed, so only rightward motion that beats both the slop and the vertical
				// distance starts a drag; vertical motion past the slop first gives the gesture
				// up.
				if (dx > mTouchSlop && dx > dy) {
					mDragging = true;
				} else if (dy > mTouchSlop) {
					mTracking = false;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			break;
		}
		if (mDragging) {
			obtainVelocity(ev);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			// 没有子控件接手按下时，拖动的判断也在这里做
			onInterceptTouchEvent(ev);
			if (!mDragging) {
				// Returning true while at the edge makes the framework keep delivering this
				// gesture here; returning false on a down outside the strip drops it.
				return mTracking;
			}
		}
		obtainVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Clamped at zero so the content never moves left of its place.
			mContentView.setTranslationX(Math.max(0, ev.getX() - mDownX));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			float offset = mContentView.getTranslationX();
			// A cancel always springs back. On an up, a 1080 px wide layout finishes past 360 px
			// of drag or on a faster rightward fling.
			boolean finish = ev.getActionMasked() == MotionEvent.ACTION_UP
					&& (offset > getWidth() * FINISH_THRESHOLD || velocity > mFlingVelocity);
			if (finish) {
				scrollToFinishActivity();
			} else {
				mContentView.animate().translationX(0).setDuration(ANIMATION_DURATION).start();
			}
			mDragging = false;
			mTracking = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		}
		return true;
	}

	private void obtainVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}
}
