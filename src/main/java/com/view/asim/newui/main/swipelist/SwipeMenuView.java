/*
 * Horizontal row of TextView buttons, built once from a SwipeMenu's items in order. Each button's
 * id is its item index, which onClick passes to the listener along with this view and the menu.
 */
package com.view.asim.newui.main.swipelist;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 侧滑菜单的按钮条：按 SwipeMenu 的各项自左向右排开，点某个按钮时通知 OnSwipeItemClickListener，
 * 参数为本控件、菜单和按钮的序号。getPosition 为本行在列表中的位置。
 */
public class SwipeMenuView extends LinearLayout implements View.OnClickListener {

	public interface OnSwipeItemClickListener {
		void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
	}

	private final SwipeMenu mMenu;
	private final AbsListView mListView;
	private OnSwipeItemClickListener mOnSwipeItemClickListener;

	public SwipeMenuView(SwipeMenu menu, AbsListView listView) {
		super(menu.getContext());
		mMenu = menu;
		mListView = listView;
		setOrientation(HORIZONTAL);
		List<SwipeMenuItem> items = menu.getMenuItems();
		for (int i = 0; i < items.size(); i++) {
			addItem(items.get(i), i);
		}
	}

	private void addItem(SwipeMenuItem item, int index) {
		TextView title = new TextView(getContext());
		title.setId(index);
		title.setGravity(Gravity.CENTER);
		title.setText(item.getTitle());
		// A size of 0 or less keeps the TextView's default size.
		if (item.getTitleSize() > 0) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
		}
		title.setTextColor(item.getTitleColor());
		title.setBackgroundDrawable(item.getBackground());
		title.setOnClickListener(this);
		// Width comes straight from the item in pixels; height fills the row.
		addView(title, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
	}

	public void setOnSwipeItemClickListener(OnSwipeItemClickListener listener) {
		mOnSwipeItemClickListener = listener;
	}

	/** 本行在列表中的位置，不在列表里时为 AdapterView.INVALID_POSITION */
	public int getPosition() {
		// Asks the list given to the constructor, so this view must sit inside that list for the
		// position to be valid.
		return mListView.getPositionForView(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while no listener is set.
		if (mOnSwipeItemClickListener != null) {
			mOnSwipeItemClickListener.onItemClick(this, mMenu, v.getId());
		}
	}
}
