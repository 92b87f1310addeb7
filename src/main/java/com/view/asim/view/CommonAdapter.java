/*
 * Base adapter for lists whose rows all share one layout. getView gets a reused or newly inflated
 * CommonViewHolder for the row, hands it to the subclass's convert together with the item, and
 * returns the holder's view.
 */
package com.view.asim.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 单一行布局的通用 adapter：子类只需在 convert 里把一项数据填进行的 CommonViewHolder。
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
	protected LayoutInflater mInflater;
	protected Context mContext;
	protected List<T> mDatas;
	protected final int mItemLayoutId;

	public CommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		this.mDatas = mDatas;
		this.mItemLayoutId = itemLayoutId;
	}

	/** 换成新的数据(调用者再 notifyDataSetChanged) */
	public void setmDatas(List<T> datas) {
		this.mDatas = datas;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The same layout id is passed for every row, so any recycled row handed in already has
		// the right layout.
		CommonViewHolder holder = CommonViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
		convert(holder, getItem(position));
		return holder.getConvertView();
	}

	public abstract void convert(CommonViewHolder helper, T item);
}
