/*
 * Row helper for CommonAdapter. get either reuses the holder stored in a recycled row's tag or
 * inflates a new row. getView finds each child view by id once and caches it, and the setter
 * methods return the holder so calls can be chained.
 */
package com.view.asim.view;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * CommonAdapter 的行：一次 inflate，行内控件按 id 缓存在行的 tag 里。
 */
public class CommonViewHolder {
	private final SparseArray<View> mViews = new SparseArray<View>();
	private final View mConvertView;
	private final Context mContext;
	private int mPosition;

	private CommonViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
		mContext = context;
		mPosition = position;
		// With attachToRoot false the list adds the row itself, while the row still gets layout
		// params from parent.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		mConvertView.setTag(this);
	}

	/** 取得 convertView 上的 holder，没有则新建一行 */
	public static CommonViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		// A recycled view is reused only if it carries a CommonViewHolder. The layout id is not
		// compared, so callers must pass views inflated from the same layout.
		if (convertView == null || !(convertView.getTag() instanceof CommonViewHolder)) {
			return new CommonViewHolder(context, parent, layoutId, position);
		}
		CommonViewHolder holder = (CommonViewHolder) convertView.getTag();
		// The position is refreshed because the holder now serves a different row.
		holder.mPosition = position;
		return holder;
	}

	public View getConvertView() {
		return mConvertView;
	}

	public int getPosition() {
		return mPosition;
	}

	public View getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		return view;
	}

	public CommonViewHolder setIamgeResource(int viewId, int drawableId) {
		((ImageView) getView(viewId)).setImageResource(drawableId);
		return this;
	}

	/** url 为本地路径或 uri 文本(file://、content://、http://…) */
	public CommonViewHolder setImageByUrl(int viewId, String url) {
		ImageView view = (ImageView) getView(viewId);
		if (url == null) {
			Glide.with(mContext).load((String) null).into(view);
			return this;
		}
		if (url.startsWith("/")) {
			Glide.with(mContext).load(new File(url)).into(view);
		} else {
			Glide.with(mContext).load(Uri.parse(url)).into(view);
		}
		return this;
	}
}
