/*
 * Subclasses read the shared view, duration and listener fields directly. The setters return this
 * for chaining but typed as Animation, so subclass setters such as setNumOfShakes must come
 * earlier in a chain.
 */
package com.view.asim.lock.animation;

import android.view.View;

/**
 * 图案锁界面上作用于某个 View 的简单动画的基类：持有目标 View、时长和结束监听，
 * 子类在 animate() 中启动动画，结束时调用 notifyEnd()。
 */
public abstract class Animation {
	protected View mView;
	protected long mDuration = 300;
	protected AnimationListener mListener;

	public Animation(View view) {
		mView = view;
	}

	public Animation setDuration(long duration) {
		mDuration = duration;
		return this;
	}

	public Animation setListener(AnimationListener listener) {
		mListener = listener;
		return this;
	}

	/** 启动动画 */
	public abstract void animate();

	protected void notifyEnd() {
		if (mListener != null) {
			mListener.onAnimationEnd(this);
		}
	}
}
