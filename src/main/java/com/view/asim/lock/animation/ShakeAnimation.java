/*
 * Builds a platform TranslateAnimation that moves the view horizontally by up to the computed
 * distance. A CycleInterpolator repeats that swing, and the platform end callback is forwarded to
 * notifyEnd.
 */
package com.view.asim.lock.animation;

import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 左右抖动目标 View：每次抖动用时 duration 毫秒，共 numOfShakes 次，幅度为 View 宽度的 5%(至少 10 像素)。
 */
public class ShakeAnimation extends Animation {
	private int mNumOfShakes = 2;

	public ShakeAnimation(View view) {
		super(view);
	}

	public ShakeAnimation setNumOfShakes(int numOfShakes) {
		mNumOfShakes = numOfShakes;
		return this;
	}

	@Override
	public void animate() {
		// For example, a 400 px wide view shakes by 20 px, while a 100 px view, or one not yet
		// laid out with width 0, uses the 10 px floor.
		float distance = Math.max(10f, mView.getWidth() * 0.05f);
		TranslateAnimation shake = new TranslateAnimation(0, distance, 0, 0);
		shake.setInterpolator(new CycleInterpolator(mNumOfShakes));
		// Total time scales with the shake count; the defaults give 300 × 2 = 600 ms.
		shake.setDuration(mDuration * mNumOfShakes);
		shake.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
			@Override
			public void onAnimationStart(android.view.animation.Animation animation) {
			}

			@Override
			public void onAnimationRepeat(android.view.animation.Animation animation) {
			}

			@Override
			public void onAnimationEnd(android.view.animation.Animation animation) {
				notifyEnd();
			}
		});
		mView.startAnimation(shake);
	}
}
