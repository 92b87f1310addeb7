/*
 * AdapterView that lays items in one row from left to right and scrolls them by a pixel offset.
 * setAdapter and every data change call rebuild, which asks the adapter for a view per item,
 * reusing the old views as convertView by index. onMeasure sizes the height to the tallest item.
 * onLayout clamps the offset and places items side by side, shifted left by that offset. The
 * gesture detector turns drags into offset changes and taps into item clicks.
 */
package com.view.asim.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向排列的列表(已选的人、已选的文件)：各项自左向右排开，左右拖动滚动，点一项通知 OnItemClickListener。
 * 项数不多，数据变化时全部重建。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Horizontal offset of the content in pixels, kept between 0 and maxScroll by onLayout.
	 */
	private int mScrollX = 0;
	private final GestureDetector mGesture;
	private final List<View> mItemViews = new ArrayList<View>();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, mGestureListener);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mScrollX = 0;
		rebuild();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	private void rebuild() {
		removeAllViewsInLayout();
		// The old views are kept so the adapter can reuse the one at the same index.
		List<View> old = new ArrayList<View>(mItemViews);
		mItemViews.clear();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View convert = i < old.size() ? old.get(i) : null;
				View child = mAdapter.getView(i, convert, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					// Items without params default to their own width and the full height.
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				// Adding in layout avoids one layout request per child; a single requestLayout
				// follows the loop.
				addViewInLayout(child, -1, params, true);
				mItemViews.add(child);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int maxHeight = 0;
		for (View child : mItemViews) {
			measureItem(child, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Only a height that is not fixed is computed: the tallest item plus padding, capped by an
		// AT_MOST limit. For example, 80-pixel items with 8 top and 8 bottom padding give 96, cut
		// to 90 under AT_MOST 90. The width comes from super.
		if (heightMode != MeasureSpec.EXACTLY) {
			int height = maxHeight + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	private void measureItem(View child, int heightMeasureSpec) {
		LayoutParams params = child.getLayoutParams();
		// Items without a fixed width are measured UNSPECIFIED, so they take their natural width
		// and the row can be wider than the view.
		int childWidthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int childHeightSpec = params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), params.height);
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The clamp runs here because drags change mScrollX freely and item widths are known only
		// after measuring. For example, content 500 wide in a 300-wide inner area allows offsets
		// from 0 to 200.
		mScrollX = Math.max(0, Math.min(mScrollX, maxScroll()));
		int x = getPaddingLeft() - mScrollX;
		int childTop = getPaddingTop();
		for (View child : mItemViews) {
			// Items added or changed since the last measure are measured against the final height.
			if (child.isLayoutRequested() || child.getMeasuredWidth() == 0) {
				measureItem(child, MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
			}
			int w = child.getMeasuredWidth();
			child.layout(x, childTop, x + w, childTop + child.getMeasuredHeight());
			x += w;
		}
	}

	private int contentWidth() {
		int w = 0;
		for (View child : mItemViews) {
			w += child.getMeasuredWidth();
		}
		return w;
	}

	private int maxScroll() {
		return Math.max(0, contentWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 所有触摸交给手势判断：滑动即滚动，轻点即点击某项
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGesture.onTouchEvent(event) || super.onTouchEvent(event);
	}

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true makes onTouchEvent claim the down event, so the rest of the gesture
			// is delivered here.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Keeps a scrolling parent from taking over the gesture once a drag has started.
			getParent().requestDisallowInterceptTouchEvent(true);
			// distanceX is positive when the finger moves left, so the offset grows and the
			// content moves left.
			mScrollX += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			for (int i = 0; i < mItemViews.size(); i++) {
				View child = mItemViews.get(i);
				// Children are laid out already shifted by the offset, so the tap is hit-tested
				// directly against their bounds in this view's coordinates.
				if (e.getX() >= child.getLeft() && e.getX() < child.getRight() && e.getY() >= child.getTop()
						&& e.getY() < child.getBottom()) {
					performItemClick(child, i, mAdapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};
}
