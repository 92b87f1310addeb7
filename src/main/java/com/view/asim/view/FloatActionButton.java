/*
 * Round clickable image button: a white oval background sits behind the icon set through
 * setDrawable. The oval fills the view's bounds, so the button is a circle only when the view is
 * square.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 悬浮的圆形按钮(聊天界面的安全模式开关)：白色圆底，中间是 setDrawable 给的图标。
 */
public class FloatActionButton extends ImageView {

	public FloatActionButton(Context context) {
		super(context);
		init();
	}

	public FloatActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FloatActionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(Color.WHITE);
		setBackgroundDrawable(circle);
		// CENTER_INSIDE centres the icon and only shrinks it, never enlarges it, so it fits inside
		// the circle.
		setScaleType(ScaleType.CENTER_INSIDE);
		setClickable(true);
	}

	/** 换中间的图标 */
	public void setDrawable(int resId) {
		setImageResource(resId);
	}
}
