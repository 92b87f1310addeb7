/*
 * Adapter base over an ArrayList, where subclasses add only getView.
 */
package com.view.asim.ui;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 以一个 ArrayList 为数据的 adapter 基类：子类只需实现 getView。
 */
public abstract class MBaseAdapter<T> extends BaseAdapter {

	protected Context context;
	protected ArrayList<T> models;

	public MBaseAdapter(Context context, ArrayList<T> models) {
		this.context = context;
		// A null list becomes an empty one; otherwise the caller's list itself is held, so later
		// edits to it show after notifyDataSetChanged.
		this.models = models == null ? new ArrayList<T>() : models;
	}

	@Override
	public int getCount() {
		return models.size();
	}

	@Override
	public T getItem(int position) {
		return models.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change when items move.
		return position;
	}
}
