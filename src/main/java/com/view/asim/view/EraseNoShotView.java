/*
 * Lets the user wipe holes in a blurred layer to see mBackgroundBitmap beneath, and lays the blur
 * back after a pause. onDraw keeps an offscreen mBitmap holding the blur; each pass paints the
 * background, strokes mErasePath into mBitmap with DST_OUT, and draws mBitmap on top. Touch moves,
 * or the performTouch thread with random points, extend the path, and about a second later
 * isNeedDrawRestorePath makes drawPath repaint the whole blur and restart the path. drawPath and
 * the thread's path edits share the view instance's lock.
 */
package com.view.asim.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.view.asim.dbg.Log;
import com.view.asim.utils.ConvertToUtils;
import com.view.asim.utils.SystemTool;

import java.util.ArrayList;
import java.util.Random;

/**
 * 模糊背景绘图控件
 */
@SuppressLint("ClickableViewAccessibility")
public class EraseNoShotView extends View {


    Bitmap mOriginalBlurBitmap;
    Bitmap mBlurBitmap;
    Bitmap mBackgroundBitmap;

    /**
     * 静止时背景图偏离左上角的像素
     */
    float offsetX;
    float offsetY;


    /**
     * Offscreen layer created by the first onDraw at viewMaxWidth by viewMaxHeight; the erase
     * strokes cut holes in it.
     */
    private Bitmap mBitmap;  // cache
    private Canvas mCanvas;
    private Paint mErasePaint, mRestorePaint;
    /**
     * Last accepted point: the reference for the move threshold and the point a restored path
     * restarts from.
     */
    private int mLastX, mLastY;
    private Handler mHandler;
    private Path mErasePath, mRestorePath;

    private String TAG = "EraseNoShotView";

    private boolean needInit = true;
    // alpha值越高,颜色越深
    private final String ERASE_COLOR = "#ee010101";

    private int viewMaxWidth = -1;
    private int viewMaxHeight = -1;

    /**
     * Set by the delayed touch runnable or the performTouch thread; the next drawPath consumes it
     * and clears it.
     */
    private boolean isNeedDrawRestorePath = false;
    private long mLastRestoreTime = 0;

    private final int ERASE_PATH_WIDTH = ConvertToUtils.dip2px(20);
    private final int RESTORE_PATH_WIDTH = ERASE_PATH_WIDTH + ConvertToUtils.dip2px(2);

    /**
     * Both the delay before a restore and the least gap between two restores, in milliseconds;
     * JUDGE_ERASE_THRESHOLD is in pixels.
     */
    private final int RESTORE_TIME_THRESHOLD = 1000;
    private final int JUDGE_ERASE_THRESHOLD = 10;
    private boolean isForbiddenTouch = false;
    /**
     * Checked only at the end of each performTouch round.
     */
    private boolean isKeepThreadRun = true;

    /**
     * parentWidth and parentHeight become the offscreen size, so they must be positive by the
     * first onDraw or createBitmap throws.
     */
    public EraseNoShotView(Context context, Bitmap blurBitmap, Bitmap backgroundBitmap, int parentWidth, int parentHeight) {
        super(context);
        mOriginalBlurBitmap = blurBitmap;
        mBackgroundBitmap = backgroundBitmap;
        viewMaxWidth = parentWidth;
        viewMaxHeight = parentHeight;
        init();
    }


    public boolean isKeepThreadRun() {
        return isKeepThreadRun;
    }

    public void setKeepThreadRun(boolean isKeepThreadRun) {
        this.isKeepThreadRun = isKeepThreadRun;
    }

    public boolean isForbiddenTouch() {
        return isForbiddenTouch;
    }

    public void setForbiddenTouch(boolean touch) {
        isForbiddenTouch = touch;
    }

    private void init() {
        // Bound to the constructing thread's looper, where the delayed restore runnables run.
        mHandler = new Handler();
        mErasePath = new Path();
        mRestorePath = new Path();
        setPaintsParams();
        mBlurBitmap = Bitmap.createBitmap(mOriginalBlurBitmap);
    }

    private void setPaintsParams() {
        mErasePaint = new Paint();
        mRestorePaint = new Paint();

        // Both paints share a colour; the restore stroke is 2 dp wider.
        mErasePaint.setColor(Color.parseColor(ERASE_COLOR));
        mRestorePaint.setColor(Color.parseColor(ERASE_COLOR));

        mErasePaint.setAntiAlias(true);
        mRestorePaint.setAntiAlias(true);

        mErasePaint.setDither(true);
        mRestorePaint.setDither(true);

        mErasePaint.setStyle(Paint.Style.STROKE);
        mRestorePaint.setStyle(Paint.Style.STROKE);

        mErasePaint.setStrokeJoin(Paint.Join.ROUND);
        mRestorePaint.setStrokeJoin(Paint.Join.ROUND);

        mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        mRestorePaint.setStrokeCap(Paint.Cap.ROUND);

        mErasePaint.setStrokeWidth(ERASE_PATH_WIDTH);
        mRestorePaint.setStrokeWidth(RESTORE_PATH_WIDTH);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The offscreen layer is built lazily, starting as a full copy of the blur drawn at 0,0;
        // the offsets are computed here but drawing uses 0,0.
        if (needInit) {
            mBitmap = Bitmap.createBitmap(
                    viewMaxWidth, viewMaxHeight,
                    Bitmap.Config.ARGB_8888);

            mCanvas = new Canvas(mBitmap);

            offsetX = getOffsetX();
            offsetY = getOffsetY();

            needInit = false;
            mCanvas.drawBitmap(mBlurBitmap, 0, 0, null);
            Log.i(TAG, "measuered width:" + viewMaxWidth + ",height:" + viewMaxHeight + ",b-w:" + mBackgroundBitmap.getWidth() + ",b-h:" + mBackgroundBitmap.getHeight());
        }
        // The order matters: background first, then holes cut in the offscreen layer, then that
        // layer on top so the background shows only through the holes.
        canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
        drawPath();
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    private synchronized void drawPath() {

        mErasePaint.setStyle(Paint.Style.STROKE);
        mRestorePaint.setStyle(Paint.Style.STROKE);

        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mRestorePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        if (isNeedDrawRestorePath) {
            // A restore restarts the path at the last point, so later strokes continue from there,
            // and draws the blur over the layer again to fill the holes.
            mErasePath.reset();
            mErasePath.moveTo(mLastX, mLastY);
            mCanvas.drawBitmap(mBlurBitmap, 0, 0, null);
            isNeedDrawRestorePath = false;
            Log.w(TAG, "do draw line2");

        } else {
            Log.w(TAG, "do draw line1");
            mCanvas.drawPath(mErasePath, mErasePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.e(TAG, "is here");
        // Returning false means the view gets no further events of this gesture.
        if (isForbiddenTouch) {
            return false;
        }
        Log.e(TAG, "is here 2");
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mErasePath.moveTo(mLastX, mLastY);
                mRestorePath.moveTo(mLastX, mLastY);
                invalidate();
                Log.i(TAG, "post invalidate,draw ACTION_DOWN ");
                return true;
            case MotionEvent.ACTION_MOVE:
                Log.i(TAG, "post invalidate,draw ACTION_MOVE ");
                int dx = Math.abs(x - mLastX);
                int dy = Math.abs(y - mLastY);
                // Moves of 10 px or less on both axes are ignored without updating mLastX/mLastY,
                // so small steps add up: from (100,100), (108,105) is skipped but (112,105) draws
                // a line.
                if (dx > JUDGE_ERASE_THRESHOLD || dy > JUDGE_ERASE_THRESHOLD) {
                    mErasePath.lineTo(x, y);
                    mRestorePath.lineTo(x, y);
                    // Many runnables pile up during a drag; the time check lets at most one
                    // restore through per second. Moves at 0, 0.2 and 0.4 s fire at 1.0, 1.2 and
                    // 1.4 s, and only the first restores.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (System.currentTimeMillis() - mLastRestoreTime > RESTORE_TIME_THRESHOLD) {
                                isNeedDrawRestorePath = true;
                                mLastRestoreTime = System.currentTimeMillis();
                                Log.i(TAG, "post invalidate,draw path2 ");
                                postInvalidate();
                            }
                        }
                    }, RESTORE_TIME_THRESHOLD);

                    mLastX = x;
                    mLastY = y;
                }

                invalidate();

                return true;
            case MotionEvent.ACTION_UP:
                Log.i(TAG, "post invalidate,draw ACTION_UP ");
                break;

        }
        // UP and other actions fall through to the default handling.
        return super.onTouchEvent(event);
    }


    public float getOffsetX() {
        // Screen-centres a narrower background: view 1080 and bitmap 720 give 540 - 360 = 180;
        // otherwise 0.
        float rate = viewMaxWidth / (float) mBackgroundBitmap.getWidth();
        if (rate > 1) {
            offsetX = viewMaxWidth / 2 - mBackgroundBitmap.getWidth() / 2;
            return offsetX;
        } else {
            offsetX = 0;
            return offsetX;
        }
    }

    public float getOffsetY() {
        if (mBackgroundBitmap != null) {
            // Vertical centring with integer division; view 1920 and bitmap 1500 give 210, and a
            // taller bitmap is clamped to 0 on return.
            offsetY = (viewMaxHeight - mBackgroundBitmap.getHeight()) / 2;
        }
        return Math.max(0, offsetY);
    }

    /**
     * Simulates erasing on its own thread: up to 20 rounds, each drawing a 100-point random stroke
     * 10 ms per point and then requesting a restore and pausing 1 s, so about 2 s a round and 40 s
     * in all. topRefer[1] is the lower Y bound; maxX must exceed minX and maxY exceed minY, since
     * nextInt needs a positive bound.
     */
    public void performTouch(final int[] topRefer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int doEraseTimes = 0;
                ArrayList<TouchPoint> touchPoints = new ArrayList<>();
                float minX = offsetX;
                // Screen width 1080 with offsetX 180 gives minX 180 and maxX 1080 - 360 = 720, so
                // x falls in [180, 720).
                float maxX = SystemTool.screenWidth() - ((int) offsetX << 1);
                float minY = topRefer[1];
                float maxY = SystemTool.screenHeight() - ((int) offsetY << 1);
                Random random = new Random();
                do {
                    touchPoints.clear();
                    doEraseTimes++;
                    synchronized (EraseNoShotView.this) {
                        // Clears any restore request drawPath has not yet consumed before this
                        // round's stroke starts.
                        isNeedDrawRestorePath = false;
                    }
                    for (int i = 0; i < 100; i++) {
                        TouchPoint touchPoint = new TouchPoint();
                        touchPoint.x = random.nextInt((int)(maxX - minX))+minX;
                        touchPoint.y = random.nextInt((int)(maxY - minY))+minY;
                        Log.i(TAG, "random point:(" + touchPoint.x + "," + touchPoint.y + "),min:(" + minX + "," + minY + "),max:(" + maxX + "," + maxY + ")");
                        synchronized (EraseNoShotView.this) {
                        mLastX = (int) touchPoint.x;
                        mLastY = (int) touchPoint.y;
                        // The first point moves without a line so the round's stroke is not joined
                        // to the previous round's end.
                        if (i == 0) {
                            mErasePath.moveTo(mLastX, mLastY);
                            mRestorePath.moveTo(mLastX, mLastY);
                        } else {
                            mErasePath.lineTo(mLastX, mLastY);
                            mRestorePath.lineTo(mLastX, mLastY);
                        }
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        EraseNoShotView.this.postInvalidate();
                    }
                    synchronized (EraseNoShotView.this) {
                        // The restore is drawn by the postInvalidate after the 1 s pause, wiping
                        // this round's stroke before the next one.
                        isNeedDrawRestorePath = true;
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    EraseNoShotView.this.postInvalidate();

                } while (doEraseTimes < 20 && isKeepThreadRun);
            }
        }).start();
    }

    /**
     * Holder for one random point in view coordinates.
     */
    private class TouchPoint {
        public float x, y;
    }
}
