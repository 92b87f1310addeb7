/*
 * A background thread redraws the surface every 20 ms while the surface exists, showing the
 * bitmaps one at a time in a loop and drawing the icon over each one. surfaceCreated starts the
 * thread, and surfaceDestroyed stops it and waits for it to finish. bitmapRecycle frees the
 * bitmaps. Drawing and recycling both lock the holder, so a bitmap is never recycled while it is
 * being drawn.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.view.asim.dbg.Log;

import java.util.List;

/**
 * 防截屏预览的“闪现”效果：在 Surface 上快速轮播 NoShotUtils.getImageFrames 拆出的各帧，
 * 每帧只露出图片的一部分，人眼看到整张图，截屏只得到一帧。右下角画防截屏图标。
 * 图片由文字生成(isTextImage)时贴顶显示，否则在上部 7/8 的区域内居中。
 */
public class NoShotRecView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private static final String TAG = "NoShotRecView";

	/** 两帧之间的间隔(毫秒) */
	private static final int FRAME_INTERVAL = 20;

	private final SurfaceHolder mHolder;
	private List<Bitmap> mFrames;
	private Bitmap mIcon;
	private final boolean isTextImage;
	/**
	 * The UI thread writes this flag and the draw loop reads it, so it is volatile so that the
	 * loop sees the change.
	 */
	private volatile boolean isRun = true;
	private int mFrameIndex = 0;
	private Thread mThread;

	public NoShotRecView(Context context, List<Bitmap> frames, boolean isTextImage, Bitmap icon) {
		super(context);
		this.mFrames = frames;
		this.isTextImage = isTextImage;
		this.mIcon = icon;
		mHolder = getHolder();
		mHolder.addCallback(this);
		setFocusable(true);
	}

	public void setRun(boolean isRun) {
		this.isRun = isRun;
	}

	public boolean isRun() {
		return isRun;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		isRun = true;
		mThread = new Thread(this, "NoShotRec-SurfaceView");
		mThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		isRun = false;
		Thread t = mThread;
		mThread = null;
		if (t != null) {
			// Interrupting wakes the thread from its sleep, and the join waits until it exits, so
			// no lockCanvas runs after the surface is gone.
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				// Sets the interrupt flag again so the caller can still see that it was
				// interrupted.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void run() {
		while (isRun) {
			drawFrame();
			try {
				Thread.sleep(FRAME_INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
		}
		Log.i(TAG, "draw thread run over");
	}

	private void drawFrame() {
		synchronized (mHolder) {
			List<Bitmap> frames = mFrames;
			if (frames == null || frames.isEmpty()) {
				return;
			}
			Canvas canvas = mHolder.lockCanvas();
			if (canvas == null) {
				return;
			}
			try {
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// This cycles through the frames. With 3 frames, index 2 draws the last one and
				// the next line wraps the index back to 0.
				Bitmap frame = frames.get(mFrameIndex % frames.size());
				mFrameIndex = (mFrameIndex + 1) % frames.size();
				if (frame != null && !frame.isRecycled()) {
					float left = (getWidth() - frame.getWidth()) / 2f;
					// Integer arithmetic on the view height. With a height of 800 and a frame 300
					// high, the top is (700 - 300) / 2 = 200. A frame taller than the area gives a
					// negative value, which is clamped to 0 below.
					float top = isTextImage ? 0 : (getHeight() * 7 / 8 - frame.getHeight()) / 2f;
					canvas.drawBitmap(frame, left, Math.max(0, top), null);
				}
				if (mIcon != null && !mIcon.isRecycled()) {
					canvas.drawBitmap(mIcon, getWidth() - mIcon.getWidth(), getHeight() - mIcon.getHeight(), null);
				}
			} finally {
				// Posting in finally releases the locked canvas even if drawing throws.
				mHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/** 停止轮播并释放各帧与图标 */
	public void bitmapRecycle() {
		isRun = false;
		// Takes the same lock as drawFrame so the frames are not freed while one is being drawn.
		synchronized (mHolder) {
			if (mFrames != null) {
				for (Bitmap b : mFrames) {
					if (b != null) {
						b.recycle();
					}
				}
				mFrames = null;
			}
			if (mIcon != null) {
				mIcon.recycle();
				mIcon = null;
			}
		}
	}
}
