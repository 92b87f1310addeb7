/*
 * Expandable list that fades a group's visible child rows in after expanding and out before
 * collapsing, and routes row click listeners to its adapter. The row listeners are stored on the
 * list and handed to an AnimatedExpandableListAdapter whenever one is set, so the two calls may
 * come in either order. Both animations touch only rows now on screen, found by mapping each child
 * view's flat position back to a packed group and child position.
 */
package com.view.asim.newui.main.contacter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.view.asim.newui.main.swipelist.SwipeMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人页的可展开列表：展开时组内各行淡入，收起时淡出后再收起。
 * 各行的点击、长按由行自己处理：setOnClickListener / setOnLongClickListener 交给
 * AnimatedExpandableListAdapter，由它设在每一行上(AdapterView 本身不接受这两种监听)。
 */
public class AnimatedExpandableListView extends ExpandableListView {

	private static final int ANIMATION_DURATION = 200;

	/** 侧滑菜单里的按钮被点击：position 为行的位置，index 为按钮序号 */
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * 子行由 getRealChildView / getRealChildrenCount 给出；行的点击、长按监听由列表交来。
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		/**
		 * Final, so the abstract real-child methods are the only way subclasses supply rows.
		 */
		@Override
		public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}

		@Override
		public final int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}

		/** 子行的点击监听，子类设在各行上 */
		public void setOnClickListener(View.OnClickListener listener) {
		}

		/** 子行的长按监听，子类设在各行上 */
		public void setOnLongClickListener(View.OnLongClickListener listener) {
		}
	}

	private AnimatedExpandableListAdapter mAdapter;
	private View.OnClickListener mRowClickListener;
	private View.OnLongClickListener mRowLongClickListener;

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter of another type gets no row listeners, and later listener calls are then only
		// stored.
		if (adapter instanceof AnimatedExpandableListAdapter) {
			mAdapter = (AnimatedExpandableListAdapter) adapter;
			mAdapter.setOnClickListener(mRowClickListener);
			mAdapter.setOnLongClickListener(mRowLongClickListener);
		} else {
			mAdapter = null;
		}
	}

	/** 各子行的点击 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// Not passed to super: the listener only ever goes to the adapter.
		mRowClickListener = listener;
		if (mAdapter != null) {
			mAdapter.setOnClickListener(listener);
		}
	}

	/** 各子行的长按 */
	@Override
	public void setOnLongClickListener(View.OnLongClickListener listener) {
		mRowLongClickListener = listener;
		if (mAdapter != null) {
			mAdapter.setOnLongClickListener(listener);
		}
	}

	/** 展开一组，组内可见的各行淡入 */
	public boolean expandGroupWithAnimation(final int groupPos) {
		boolean expanded = expandGroup(groupPos);
		// Posted because right after expandGroup the new child rows are not yet among the list's
		// child views.
		post(new Runnable() {
			@Override
			public void run() {
				for (View child : visibleChildrenOf(groupPos)) {
					Animation fadeIn = new AlphaAnimation(0f, 1f);
					fadeIn.setDuration(ANIMATION_DURATION);
					child.startAnimation(fadeIn);
				}
			}
		});
		// The fade runs even if expandGroup returned false, over whatever child rows of the group
		// are visible by then.
		return expanded;
	}

	/** 组内可见的各行淡出后收起该组 */
	public boolean collapseGroupWithAnimation(final int groupPos) {
		List<View> children = visibleChildrenOf(groupPos);
		// With no visible rows there is nothing to fade, so the group collapses at once and that
		// result is returned.
		if (children.isEmpty()) {
			return collapseGroup(groupPos);
		}
		for (View child : children) {
			Animation fadeOut = new AlphaAnimation(1f, 0f);
			fadeOut.setDuration(ANIMATION_DURATION);
			child.startAnimation(fadeOut);
		}
		// Collapse is delayed by the fade duration so the rows vanish before the list removes
		// them; true is returned before the collapse has happened.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				collapseGroup(groupPos);
			}
		}, ANIMATION_DURATION);
		return true;
	}

	private List<View> visibleChildrenOf(int groupPos) {
		List<View> result = new ArrayList<View>();
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			// View index i sits at flat position first + i: with 5 as the first visible position,
			// child view 2 is flat position 7.
			long packed = getExpandableListPosition(first + i);
			if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
					&& getPackedPositionGroup(packed) == groupPos) {
				result.add(getChildAt(i));
			}
		}
		return result;
	}
}
