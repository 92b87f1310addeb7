/*
 * A photo tile for avatar picking. It shows a local image loaded with Glide, darkens itself while
 * selected, and forwards its own clicks to a listener together with the position it was bound to.
 * Because the view listens to itself, the position has to be set through
 * setOnClickListener(listener, position) each time the tile is bound.
 */
package com.view.asim.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.view.asim.R;
import com.view.asim.model.PhotoModel;

import java.io.File;

/**
 * 选头像的图片格子：显示一张本地图片，选中时盖一层半透明的暗色；点击时报告格子的位置。
 */
public class PhotoItemForAvator extends FrameLayout implements View.OnClickListener {

	public interface onItemClickListener {
		public void onItemClick(int position);
	}

	private final ImageView mPhoto;
	private onItemClickListener mListener;
	private int mPosition;

	public PhotoItemForAvator(Context context) {
		super(context);
		mPhoto = new ImageView(context);
		mPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mPhoto, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		super.setOnClickListener(this);
	}

	/** 显示 photo 的图片 */
	public void setImageDrawable(PhotoModel photo) {
		// The placeholder goes in first, so a reused tile given a null photo or path shows the
		// placeholder rather than its previous picture.
		mPhoto.setImageResource(R.drawable.pictures_no);
		if (photo != null && photo.getOriginalPath() != null) {
			Glide.with(getContext()).load(new File(photo.getOriginalPath())).placeholder(R.drawable.pictures_no)
					.into(mPhoto);
		}
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			// #77000000 is black at alpha 0x77, laid over the image as a dim overlay.
			mPhoto.setColorFilter(Color.parseColor("#77000000"));
		} else {
			mPhoto.setColorFilter(null);
		}
	}

	/** 点击时以 position 通知 listener */
	public void setOnClickListener(onItemClickListener listener, int position) {
		mListener = listener;
		mPosition = position;
	}

	@Override
	public void onClick(View v) {
		// Without a listener, a click is ignored.
		if (mListener != null) {
			mListener.onItemClick(mPosition);
		}
	}
}
