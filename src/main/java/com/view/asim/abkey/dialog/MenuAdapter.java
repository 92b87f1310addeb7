/*
 * Supplies one TextView row per string in the item list and reuses row views handed back by the
 * ListView. A position-to-color map set by MenuDialog overrides the text color of chosen rows;
 * every other row gets the fixed default color.
 */
package com.view.asim.abkey.dialog;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.view.asim.R;

import java.util.List;

/**
 * MenuDialog 的菜单项：每项一行文字；MenuDialog 可为某些行指定文字颜色。
 */
public class MenuAdapter extends BaseAdapter {

	private final List<String> mItems;
	private final Context mContext;
	private SparseIntArray mItemColors = new SparseIntArray();

	public MenuAdapter(List<String> items, Context context) {
		mItems = items;
		mContext = context;
	}

	/** 位置 -> 颜色值(不是资源 id) */
	void setItemColors(SparseIntArray colors) {
		mItemColors = colors;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can exist before it has items; getItem is
		// only reached for positions below this count.
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public String getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) convertView;
		if (text == null) {
			text = (TextView) LayoutInflater.from(mContext).inflate(R.layout.abkey_menu_item, parent, false);
		}
		text.setText(getItem(position));
		if (mItemColors.indexOfKey(position) >= 0) {
			text.setTextColor(mItemColors.get(position));
		} else {
			// Reset for rows without an entry because a reused view may still carry another row's
			// custom color.
			text.setTextColor(0xFF212121);
		}
		return text;
	}
}
