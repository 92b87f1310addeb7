/*
 * Captures the view's height when constructed. On each frame it moves the layout height linearly
 * toward the target and requests a new layout.
 */
package com.view.asim.model;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 松手后把被拉伸的视图高度从当前高度逐渐恢复到原高度
 */
public class ReleaseAnimation extends Animation {

	private final View mView;
	private final int mFromHeight;
	private final int mToHeight;

	public ReleaseAnimation(View view, int targetHeight) {
		mView = view;
		mFromHeight = view.getHeight();
		mToHeight = targetHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// For example, going from 300 to 100 at interpolated time 0.5 gives 300 + (-200) * 0.5 =
		// 200.
		mView.getLayoutParams().height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
