/*
 * Creates and reuses item views for a WheelView and fills in their text from the subclass. getItem
 * and getEmptyItem both use newView to make a view when none is recycled, and textViewOf to find
 * where the text goes. Empty items get blank text, so a reused view shows nothing. Data-set
 * observers are kept in a DataSetObservable; this class registers and removes them but does not
 * notify them itself.
 */
package com.view.asim.wheelview;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 每项一段文字的滚轮 adapter：子类给出项数(getItemsCount)和各项文字(getItemText)。
 * 每项由 itemResource 布局 inflate，文字放进其中 id 为 itemTextResource 的 TextView
 * (itemTextResource 为 0 时布局本身须是 TextView)；itemResource 为 0 时直接新建 TextView。
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;

	private final DataSetObservable mObservable = new DataSetObservable();

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Takes effect for new views and for recycled views alike, because textViewOf reads the id on
	 * every bind.
	 */
	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/** 第 index 项的文字 */
	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// An index out of range gives null without calling getItemText.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		if (convertView == null) {
			convertView = newView(parent);
		}
		TextView textView = textViewOf(convertView);
		if (textView != null) {
			CharSequence text = getItemText(index);
			// Null text from the subclass is shown as empty, which clears a recycled view's old
			// text.
			textView.setText(text == null ? "" : text);
		}
		return convertView;
	}

	/** 列表两端之外(不循环时)的空白项 */
	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = newView(parent);
		}
		TextView textView = textViewOf(convertView);
		if (textView != null) {
			textView.setText("");
		}
		return convertView;
	}

	private View newView(ViewGroup parent) {
		if (itemResourceId == 0) {
			// Without a layout resource a bare TextView is made, and textViewOf finds it only
			// while itemTextResourceId is 0.
			return new TextView(context);
		}
		return inflater.inflate(itemResourceId, parent, false);
	}

	private TextView textViewOf(View view) {
		if (itemTextResourceId != 0) {
			// If the id is not in the layout, findViewById gives null and no text is set.
			return (TextView) view.findViewById(itemTextResourceId);
		}
		// Without a text id, the item must itself be a TextView; otherwise no text is set.
		return view instanceof TextView ? (TextView) view : null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservable.unregisterObserver(observer);
	}
}
