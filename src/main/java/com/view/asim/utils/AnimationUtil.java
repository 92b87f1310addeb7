/*
 * Loads one Animation from a resource once. The chained setters change that single instance, so
 * they apply to every later startAnimation, on whichever view it is started.
 */
package com.view.asim.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * 从动画资源加载一个补间动画，设置后作用到 View 上；set 方法返回自身以便连写。
 */
public class AnimationUtil {

	private final Animation mAnimation;

	public AnimationUtil(Context context, int animResId) {
		mAnimation = AnimationUtils.loadAnimation(context, animResId);
	}

	public AnimationUtil setInterpolator(Interpolator interpolator) {
		mAnimation.setInterpolator(interpolator);
		return this;
	}

	/** true 时动画结束后 View 停在结束位置 */
	public AnimationUtil setFillAfter(boolean fillAfter) {
		mAnimation.setFillAfter(fillAfter);
		return this;
	}

	public void startAnimation(View view) {
		// Each call reuses the same Animation object rather than loading a new one.
		view.startAnimation(mAnimation);
	}
}
