/*
 * Image view that shows its drawable fitted and centered, then lets touch gestures zoom and pan it
 * through matrices. mBaseMatrix holds the fit, mSuppMatrix the user's zoom and pan, and
 * applyMatrix combines them into mDrawMatrix while pushing the image back so that no empty margin
 * shows. onTouchEvent feeds every event to a scale detector and a gesture detector; their
 * callbacks call zoomTo or moveBy, or start a frame-by-frame fling run by mAnimationRunner.
 */
package com.view.asim.polites;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：图片先按比例完整显示在控件中央；双指缩放(1 到 MAX_SCALE 倍)、
 * 放大后拖动、快速滑动(FlingAnimation 逐帧减速)、双击在原大与 2 倍之间切换；轻点视为点击。
 */
public class GestureImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2f;
	/** 动画的帧间隔(毫秒) */
	private static final long FRAME_TIME = 16;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mRect = new RectF();

	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	/**
	 * Null when no animation is running; the runner reads it each frame, so clearing it stops the
	 * loop.
	 */
	private Animation mAnimation;
	private long mLastFrameTime;

	public GestureImageView(Context context) {
		super(context);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// super is needed because this class's setScaleType ignores every call.
		super.setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any fling that is still moving the image.
				stopAnimation();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Panning pauses during a pinch; the distances are previous minus current, hence
				// the negation.
				if (!mScaleDetector.isInProgress()) {
					moveBy(-distanceX, -distanceY);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling moves the image only when it is zoomed in.
				if (getScale() > 1f) {
					FlingAnimation fling = new FlingAnimation();
					fling.setVelocityX(velocityX);
					fling.setVelocityY(velocityY);
					fling.setListener(new FlingAnimationListener() {
						@Override
						public void onMove(float moveX, float moveY) {
							moveBy(moveX, moveY);
						}

						@Override
						public void onComplete() {
						}
					});
					startAnimation(fling);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Toggles around the tap point: any scale above 1 returns to 1, otherwise the
				// scale goes to 2.
				zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Fires only after a double tap has been ruled out.
				return performClick();
			}
		});
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// 只用矩阵方式
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		// A size change discards the zoom and refits.
		if (changed) {
			resetMatrix();
		}
		return changed;
	}

	/** 按比例完整显示在中央，取消缩放 */
	private void resetMatrix() {
		if (mSuppMatrix == null) {
			// ImageView 的构造过程中，本类的字段还未建立
			return;
		}
		mSuppMatrix.reset();
		mBaseMatrix.reset();
		Drawable d = getDrawable();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, vw, vh);
			// A 1000x500 image in a 500x500 area is scaled by 0.5 and shifted down 125 px.
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	/** 当前相对完整显示时的放大倍数 */
	public float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		// Reads only the zoom part of mSuppMatrix, so 1 means fitted whatever mBaseMatrix holds.
		return values[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale, float focusX, float focusY) {
		float target = Math.max(1f, Math.min(scale, MAX_SCALE));
		// At scale 3, a pinch factor of 2 asks for 6, which is clamped to 4, so the matrix is
		// scaled by 4/3 about the focus.
		float factor = target / getScale();
		mSuppMatrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	private void moveBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		applyMatrix();
	}

	/** 把图片限制在控件内：比控件小的方向居中，比控件大的方向不留空边 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			mDrawMatrix.set(mBaseMatrix);
			mDrawMatrix.postConcat(mSuppMatrix);
			mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mDrawMatrix.mapRect(mRect);
			float dx = correction(mRect.left, mRect.right, getWidth() - getPaddingLeft() - getPaddingRight());
			float dy = correction(mRect.top, mRect.bottom, getHeight() - getPaddingTop() - getPaddingBottom());
			// The correction goes into mSuppMatrix too, so the next gesture starts from the
			// corrected position.
			mSuppMatrix.postTranslate(dx, dy);
			mDrawMatrix.postTranslate(dx, dy);
			setImageMatrix(mDrawMatrix);
		}
	}

	private static float correction(float start, float end, int size) {
		float length = end - start;
		// With size 500: length 250 starting at 0 moves by 125 to center; a longer image starting
		// at 20 moves by -20; one ending at 480 moves by +20.
		if (length <= size) {
			return (size - length) / 2f - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	/** 逐帧执行动画，直到它的 update 返回 false */
	private void startAnimation(Animation animation) {
		mAnimation = animation;
		mLastFrameTime = System.currentTimeMillis();
		postDelayed(mAnimationRunner, FRAME_TIME);
	}

	private void stopAnimation() {
		mAnimation = null;
		removeCallbacks(mAnimationRunner);
	}

	private final Runnable mAnimationRunner = new Runnable() {
		@Override
		public void run() {
			Animation animation = mAnimation;
			if (animation == null) {
				return;
			}
			long now = System.currentTimeMillis();
			// Elapsed wall time since the previous frame, so the fling advances by real time even
			// when frames run late.
			long delta = now - mLastFrameTime;
			mLastFrameTime = now;
			if (animation.update(GestureImageView.this, delta)) {
				postDelayed(this, FRAME_TIME);
			} else {
				mAnimation = null;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if (getScale() > 1f) {
			// 放大时拖动图片，不让外层(如 ViewPager)翻页
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Always true, so this view receives the whole gesture, including the later events the
		// detectors need.
		return true;
	}
}
