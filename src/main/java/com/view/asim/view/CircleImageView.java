/*
 * Draws the image clipped to the largest circle centred in the view, by clipping the canvas around
 * the normal ImageView drawing.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片裁成控件内切的圆。
 */
public class CircleImageView extends ImageView {

	/**
	 * Reused on every draw so that no new Path is allocated per frame.
	 */
	private final Path mClipPath = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (w == 0 || h == 0) {
			return;
		}
		mClipPath.reset();
		// The radius is half the shorter side, so the circle touches the short edges. For example,
		// 100×80 gives centre (50, 40) and radius 40.
		mClipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
