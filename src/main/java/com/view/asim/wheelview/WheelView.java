/*
 * Draws the wheel by building a detached vertical LinearLayout of item views around the current
 * item and painting it shifted by mScrollingOffset. Touches go to a GestureDetector. A drag calls
 * doScroll directly; a fling runs a Scroller that mFlingRunner steps once per posted frame. Both
 * end in justify, which snaps to a whole item. doScroll keeps the offset under one item height by
 * moving mCurrentItem one step for each full item scrolled. buildItems runs in onMeasure and on
 * every draw, and the item height comes from its first child.
 */
package com.view.asim.wheelview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮选择器：一次显示 visibleItems 项，中间一项为当前项。上下拖动或快速滑动来换项，
 * 停下时对齐到整项；点某一项通知 OnWheelClickedListener。可循环(cyclic)时首尾相接。
 * 背景(setWheelBackground)铺满整个控件，前景(setWheelForeground)画在中间一项上标出选中位置。
 */
public class WheelView extends View {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	/** 还没有项时一项的高度(dp) */
	private static final int DEFAULT_ITEM_HEIGHT_DP = 40;

	private WheelViewAdapter mAdapter;
	private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
	private int mCurrentItem = 0;
	private boolean isCyclic = false;
	/** 相对当前项的滚动偏移(像素)，向下拖为正 */
	private int mScrollingOffset = 0;

	private Drawable mBackground;
	private Drawable mForeground;

	/** 画各项用的竖直排列，不加入视图树 */
	private final LinearLayout mItemsLayout;
	private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<OnWheelClickedListener>();

	private final GestureDetector mGestureDetector;
	private final Scroller mScroller;
	/**
	 * The Scroller position at the previous fling frame; each frame scrolls by the difference from
	 * it.
	 */
	private int mLastScrollY;
	/**
	 * Set by a drag or a fling, so ACTION_UP snaps only after real scrolling and not after a tap.
	 */
	private boolean isScrolling;

	/**
	 * Any adapter change re-measures, because the item count and height may change, and then
	 * redraws.
	 */
	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
			invalidate();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mItemsLayout = new LinearLayout(context);
		mItemsLayout.setOrientation(LinearLayout.VERTICAL);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, mGestureListener);
		// Long-press is off because a detected long press would stop the scroll callbacks for a
		// held finger.
		mGestureDetector.setIsLongpressEnabled(false);
	}

	public void setVisibleItems(int count) {
		// At least one row is shown; zero or a negative count becomes 1.
		mVisibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		// The old adapter is unregistered so its changes no longer redraw this wheel. Its item
		// views are dropped so they are not passed to the new adapter as convert views.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mItemsLayout.removeAllViews();
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		isCyclic = cyclic;
		invalidate();
	}

	public void setWheelBackground(int resource) {
		mBackground = getResources().getDrawable(resource);
		invalidate();
	}

	public void setWheelForeground(int resource) {
		mForeground = getResources().getDrawable(resource);
		invalidate();
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		mClickingListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** 设为当前项；可循环时下标按项数取模，否则越界的下标不起作用 */
	public void setCurrentItem(int index) {
		int count = itemsCount();
		// With no items the requested index is ignored.
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// The double modulo also wraps negatives: with 10 items, -1 becomes 9 and 23 becomes
			// 3.
			index = ((index % count) + count) % count;
		}
		mCurrentItem = index;
		// A new current item starts aligned, discarding any partial drag offset.
		mScrollingOffset = 0;
		invalidate();
	}

	private int itemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	/** 第 index 项是否存在(可循环时任何下标都存在) */
	private boolean isValidItem(int index) {
		int count = itemsCount();
		return count > 0 && (isCyclic || (index >= 0 && index < count));
	}

	private int itemHeight() {
		// Uses the measured height of the first built item; before anything is built it uses 40dp
		// scaled by density.
		if (mItemsLayout.getChildCount() > 0 && mItemsLayout.getChildAt(0).getMeasuredHeight() > 0) {
			return mItemsLayout.getChildAt(0).getMeasuredHeight();
		}
		return (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	/**
	 * 按当前项与偏移重建要画的各项：中间为当前项，上下各多放一项供滚动时露出。
	 *
	 * @return 第一项的下标
	 */
	private int buildItems(int width) {
		// One extra item is built above and below the visible ones. With 5 visible, half is 3, so
		// items current-3 to current+3 give 7 views.
		int half = mVisibleItems / 2 + 1;
		int first = mCurrentItem - half;
		int last = mCurrentItem + half;
		int count = itemsCount();
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < mItemsLayout.getChildCount(); i++) {
			old.add(mItemsLayout.getChildAt(i));
		}
		mItemsLayout.removeAllViews();
		for (int i = first; i <= last; i++) {
			// Old children are handed back in order as convert views so the adapter can rebind
			// them.
			View convert = old.isEmpty() ? null : old.remove(0);
			View item = null;
			// Cyclic indexes wrap: -2 with 12 items becomes 10. A non-cyclic index past either end
			// gets the adapter's empty item.
			if (mAdapter != null && isValidItem(i)) {
				item = mAdapter.getItem(((i % count) + count) % count, convert, mItemsLayout);
			} else if (mAdapter != null) {
				item = mAdapter.getEmptyItem(convert, mItemsLayout);
			}
			// Every slot gets a view, so each child position stays matched to an index from first
			// to last.
			if (item == null) {
				item = new View(getContext());
			}
			// addView throws for a view that still has a parent, so a returned view that is
			// attached elsewhere is detached first.
			if (item.getParent() != null) {
				((ViewGroup) item.getParent()).removeView(item);
			}
			mItemsLayout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// Exact width and unlimited height let each item take its natural height. The layout is
		// placed at the origin because it is only drawn, never attached.
		mItemsLayout.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mItemsLayout.layout(0, 0, mItemsLayout.getMeasuredWidth(), mItemsLayout.getMeasuredHeight());
		return first;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		buildItems(width - getPaddingLeft() - getPaddingRight());
		// Asks for exactly visibleItems item heights plus padding; resolveSize lets the parent's
		// spec win.
		int height = itemHeight() * mVisibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBackground != null) {
			mBackground.setBounds(0, 0, getWidth(), getHeight());
			mBackground.draw(canvas);
		}
		int itemHeight = itemHeight();
		int center = getHeight() / 2;
		if (itemsCount() > 0) {
			buildItems(getWidth() - getPaddingLeft() - getPaddingRight());
			// half matches buildItems, so the first child sits half items above the current one.
			// For example, height 200, item 40 and half 3 give top = 100 - 20 - 120 = -40, plus
			// the offset.
			int half = mVisibleItems / 2 + 1;
			// 当前项的中线对准控件中线
			int top = center - itemHeight / 2 - half * itemHeight + mScrollingOffset;
			canvas.save();
			// Clipping to the padded area hides the spare items above and below until they scroll
			// in.
			canvas.clipRect(0, getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
			canvas.translate(getPaddingLeft(), top);
			mItemsLayout.draw(canvas);
			canvas.restore();
		}
		if (mForeground != null) {
			// The foreground covers exactly the centre slot, from center - h/2 to center + h/2.
			mForeground.setBounds(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2);
			mForeground.draw(canvas);
		}
	}

	/** 按偏移换项：每滚过一整项，当前项加减一；不循环时停在两端 */
	private void doScroll(int delta) {
		mScrollingOffset += delta;
		int itemHeight = itemHeight();
		// Integer division truncates toward zero, so only whole items change the current item.
		// With item 40 and offset 95, steps is 2, the target is current-2 and 15 remains.
		int steps = mScrollingOffset / itemHeight;
		int target = mCurrentItem - steps;
		int count = itemsCount();
		if (count == 0) {
			mScrollingOffset = 0;
			return;
		}
		if (isCyclic) {
			target = ((target % count) + count) % count;
		} else if (target < 0) {
			steps = mCurrentItem;
			target = 0;
			mScrollingOffset = Math.min(mScrollingOffset, steps * itemHeight);
		} else if (target >= count) {
			steps = mCurrentItem - count + 1;
			target = count - 1;
			mScrollingOffset = Math.max(mScrollingOffset, steps * itemHeight);
		}
		mScrollingOffset -= steps * itemHeight;
		mCurrentItem = target;
		invalidate();
	}

	/** 停下后对齐到最近的整项 */
	private void justify() {
		int itemHeight = itemHeight();
		// More than half an item away snaps to the neighbour: the delta brings the offset to
		// exactly one item, so doScroll moves one step. Within half an item, the wheel stays on
		// the current item.
		if (mScrollingOffset > itemHeight / 2) {
			doScroll(itemHeight - mScrollingOffset);
		} else if (mScrollingOffset < -itemHeight / 2) {
			doScroll(-itemHeight - mScrollingOffset);
		}
		// The offset is cleared in every case, so the current item is drawn exactly centred.
		mScrollingOffset = 0;
		isScrolling = false;
		invalidate();
	}

	private final Runnable mFlingRunner = new Runnable() {
		@Override
		public void run() {
			// Each frame applies the scroller's movement since the last frame; once the fling
			// ends, the wheel snaps.
			if (mScroller.computeScrollOffset()) {
				int y = mScroller.getCurrY();
				doScroll(y - mLastScrollY);
				mLastScrollY = y;
				post(this);
			} else {
				justify();
			}
		}
	};

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops any running fling so the finger takes over.
			mScroller.forceFinished(true);
			removeCallbacks(mFlingRunner);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			isScrolling = true;
			// distanceY is the previous y minus the current y, so it is negated. Dragging down
			// then gives a positive offset and earlier items.
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			isScrolling = true;
			mLastScrollY = 0;
			// The fling starts at 0 with practically no bounds. mLastScrollY is reset to 0 so the
			// first frame's delta is measured from the start.
			mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
			post(mFlingRunner);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int itemHeight = itemHeight();
			int distance = (int) e.getY() - getHeight() / 2;
			// The tap's distance from centre is rounded to whole items. With item 40, a tap 50 px
			// below centre gives (50+20)/40 = 1, the next item; a tap 15 px below gives 0, the
			// current item.
			int shift = (distance + (distance > 0 ? itemHeight / 2 : -itemHeight / 2)) / itemHeight;
			int index = mCurrentItem + shift;
			// Only existing items notify, and the index is wrapped so listeners get a value from 0
			// to count-1.
			if (isValidItem(index)) {
				int count = itemsCount();
				index = ((index % count) + count) % count;
				for (OnWheelClickedListener listener : mClickingListeners) {
					listener.onItemClicked(WheelView.this, index);
				}
			}
			return true;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled wheel, or one with no adapter, still consumes touches but does nothing with
		// them.
		if (!isEnabled() || mAdapter == null) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Stops a scrolling parent from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mGestureDetector.onTouchEvent(event);
		// A drag released without a fling snaps here; a fling snaps when mFlingRunner sees the
		// scroller finish.
		if (event.getAction() == MotionEvent.ACTION_UP && mScroller.isFinished() && isScrolling) {
			justify();
		}
		return true;
	}
}
