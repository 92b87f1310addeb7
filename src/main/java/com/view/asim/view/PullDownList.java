/*
 * A touch handler tracks a small state machine: done, pulling, release to refresh, and refreshing.
 * Its stored state decides both the header's height and its text. Drag direction is reported from
 * two sources: finger movement in onTouchEvent and changes of the first visible row in onScroll.
 * Once onRefresh fires, the list stays in the refreshing state, ignoring further pulls, until the
 * caller invokes stopRefresh. Scroll events reach the outer listener through an internal
 * dispatcher installed on the ListView.
 */
package com.view.asim.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.view.asim.R;

/**
 * 聊天消息列表：在顶部继续下拉时露出头部提示，拉过一定距离松开即通知 onRefresh(加载更早的消息)，
 * 加载完由 stopRefresh 收起；列表内容向上/向下移动时分别通知 upDrag/downDrag，
 * 参数为第一个与最后一个可见行的位置。头部是列表的第一个 header。
 */
public class PullDownList extends ListView implements AbsListView.OnScrollListener {
	private static final String TAG = "PullDownList";

	public interface OnPDListListener {
		/** 顶部下拉后松开 */
		public void onRefresh();

		/** 内容向上移动(看更新的消息) */
		public void upDrag(int firstVisibleItem, int lastVisibleItem);

		/** 内容向下移动(看更早的消息) */
		public void downDrag(int firstVisibleItem, int lastVisibleItem);
	}

	private static final int STATE_DONE = 0;
	private static final int STATE_PULLING = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	/** 拉动距离与头部高度之比(拉得越远越费力) */
	private static final float PULL_RATIO = 0.5f;

	private OnPDListListener mListener;
	private AbsListView.OnScrollListener mOuterScrollListener;
	private final TextView mHeaderView;
	/**
	 * 48dp in pixels; a pull of at least this height arms the refresh.
	 */
	private final int mHeaderHeight;
	private final int mTouchSlop;

	private int mState = STATE_DONE;
	/**
	 * -1 means no pull has started. The start is set on the first move that happens while the list
	 * is at its top, not on the down event.
	 */
	private float mDownY = -1;
	private float mLastDragY = -1;
	/**
	 * -1 skips direction reporting on the first scroll callback, when there is no earlier value to
	 * compare against.
	 */
	private int mLastFirstVisible = -1;

	public PullDownList(Context context) {
		this(context, null);
	}

	public PullDownList(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public PullDownList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				getResources().getDisplayMetrics());
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setTextColor(0xFF757575);
		mHeaderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		setHeaderHeight(0);
		// Passing false makes the header row not selectable. It is added before any other header,
		// so it stays at position 0.
		addHeaderView(mHeaderView, null, false);
		// Field initializers run before the constructor body, so the dispatcher already exists
		// here. The overridden setOnScrollListener only records the outer listener, so this super
		// call is the only listener the ListView itself holds.
		super.setOnScrollListener(mScrollDispatcher);
	}

	public void setOnPDListen(OnPDListListener listener) {
		mListener = listener;
	}

	/** 外部的滚动监听仍会收到全部滚动事件 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mOuterScrollListener = l;
	}

	/** 加载结束，收起头部 */
	public void stopRefresh() {
		mState = STATE_DONE;
		setHeaderHeight(0);
	}

	/** 取消列表(及各行)上等待中的长按，用于长按菜单弹出之后 */
	public void removeListViewLongPress() {
		cancelLongPress();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.cancelLongPress();
			child.setPressed(false);
		}
		setPressed(false);
	}

	private void setHeaderHeight(int height) {
		// Zero is turned into one pixel and the text is hidden, so the header row never has a
		// height of zero. The text comes from mState, so callers set the state before calling
		// this.
		mHeaderView.setHeight(Math.max(1, height));
		mHeaderView.setVisibility(height > 0 ? View.VISIBLE : View.INVISIBLE);
		if (mState == STATE_REFRESHING) {
			mHeaderView.setText(R.string.loading);
		} else if (mState == STATE_RELEASE_TO_REFRESH) {
			mHeaderView.setText(R.string.release_to_load_more);
		} else {
			mHeaderView.setText(R.string.pull_down_load_more);
		}
	}

	private boolean isAtTop() {
		// Position 0 is the header, so "at top" means the header row is visible and not scrolled
		// above the padding. An empty list also counts as at top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private int lastVisible() {
		// With no children this returns one less than the first position.
		return getFirstVisiblePosition() + getChildCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = -1;
			mLastDragY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE: {
			float y = ev.getY();
			// The drag is reported before the pull logic, so upDrag and downDrag also fire while
			// the header is being pulled.
			reportDrag(y);
			if (mState != STATE_REFRESHING && mListener != null) {
				if (mDownY < 0 && isAtTop()) {
					mDownY = y;
				}
				if (mDownY >= 0) {
					// Half the finger travel becomes header height. At density 1 the header is
					// 48px, so a 100px drag gives a pull of 50 and arms the refresh, while an 80px
					// drag gives 40 and only pulls.
					int pull = (int) ((y - mDownY) * PULL_RATIO);
					if (pull > 0) {
						mState = pull >= mHeaderHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULLING;
						setHeaderHeight(pull);
						// Returning true consumes the move so the ListView does not scroll, and
						// setSelection(0) keeps the header pinned at the top.
						setSelection(0);
						return true;
					} else if (mState != STATE_DONE) {
						mState = STATE_DONE;
						setHeaderHeight(0);
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			mLastDragY = -1;
			// Only a real finger-up while armed starts a refresh. A cancel, or a release before
			// the pull is long enough, just collapses the header.
			if (mState == STATE_RELEASE_TO_REFRESH && ev.getAction() == MotionEvent.ACTION_UP) {
				mState = STATE_REFRESHING;
				setHeaderHeight(mHeaderHeight);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (mState == STATE_PULLING || mState == STATE_RELEASE_TO_REFRESH) {
				stopRefresh();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** 手指每移动超过 touchSlop 报告一次拖动方向 */
	private void reportDrag(float y) {
		// Changes since the last report build up: mLastDragY moves only when a report fires. With
		// a touch slop of 16, two moves of 10px report once, on the second move.
		if (mLastDragY < 0) {
			mLastDragY = y;
			return;
		}
		float dy = y - mLastDragY;
		if (Math.abs(dy) < mTouchSlop || mListener == null) {
			return;
		}
		mLastDragY = y;
		// A finger moving up (negative dy) scrolls the content toward newer items, which is
		// reported as upDrag.
		if (dy < 0) {
			mListener.upDrag(getFirstVisiblePosition(), lastVisible());
		} else {
			mListener.downDrag(getFirstVisiblePosition(), lastVisible());
		}
	}

	/** 滚动(含惯性滑动)时按第一可见行的变化报告方向 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mLastFirstVisible != -1 && firstVisibleItem != mLastFirstVisible && mListener != null) {
			int last = firstVisibleItem + visibleItemCount - 1;
			// firstVisibleItem counts the header as position 0. When it grows, the content has
			// moved up and upDrag is reported.
			if (firstVisibleItem > mLastFirstVisible) {
				mListener.upDrag(firstVisibleItem, last);
			} else {
				mListener.downDrag(firstVisibleItem, last);
			}
		}
		mLastFirstVisible = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private final AbsListView.OnScrollListener mScrollDispatcher = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The list's own handler runs first, then the outer listener, so both receive every
			// event.
			PullDownList.this.onScrollStateChanged(view, scrollState);
			if (mOuterScrollListener != null) {
				mOuterScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			PullDownList.this.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			if (mOuterScrollListener != null) {
				mOuterScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	};
}
