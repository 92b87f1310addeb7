/*
 * Shows a blurred image on a SurfaceView and lets touches briefly reveal the background image
 * through small round holes. A thread started in surfaceCreated redraws about every 100 ms until
 * surfaceDestroyed clears isRun. Each pass has FilterManager paint every active WaterWave into
 * mBlurBitmap, then posts mBlurBitmap to the surface. Touch events on the UI thread add waves
 * through FilterManager, whose synchronized methods keep the list from changing during a draw.
 * Each wave lays translucent pieces of mBackgroundBitmap for 19 frames, then pastes the same box
 * of mOriginalBlurBitmap back and retires for reuse.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.view.asim.dbg.Log;
import com.view.asim.utils.ConvertToUtils;
import com.view.asim.utils.SystemTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 模糊背景绘图控件
 *
 */
public class EraseNoShotSurfaceView extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {

    /**
     * Also the lock object of doDrawTask.
     */
    SurfaceHolder surfaceHolder;

    /**
     * Loop flag of the draw thread: surfaceCreated sets it true before starting the thread, and
     * surfaceDestroyed sets it false, which ends run() after its current pass.
     */
    private boolean isRun = true;


    private Canvas mCanvas;

    private String TAG = "EraseNoShotSurfaceView";

    /**
     * Side of the square box a wave works on, 30 dp in pixels; CHECK_OFFSET insets the translucent
     * cut-out inside that box.
     */
    private final int DEFAULT_WIDTH = ConvertToUtils.dip2px(30);
    private final int DEFAULT_HEIGHT = ConvertToUtils.dip2px(30);
    private final int CHECK_OFFSET = ConvertToUtils.dip2px(4);

    /**
     * mOriginalBlurBitmap is the source pasted back when a wave ends, mBlurBitmap is the working
     * image that waves draw on and that is shown, and mBackgroundBitmap supplies the revealed
     * pixels.
     */
    Bitmap mOriginalBlurBitmap;
    Bitmap mBlurBitmap;
    Bitmap mBackgroundBitmap;

    /**
     * 静止时背景图偏离左上角的像素
     */
    float offsetX;
    float offsetY;
    float rate;

    int screenHeight;
    int screenWidth;

    /**
     * Both bitmaps must be assigned before init(), which reads mBackgroundBitmap in getOffsetY and
     * builds mBlurBitmap from mOriginalBlurBitmap.
     */
    public EraseNoShotSurfaceView(Context context, Bitmap blurBitmap, Bitmap backgroundBitmap) {
        super(context);

        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        this.setFocusable(true);
        mOriginalBlurBitmap = blurBitmap;
        mBackgroundBitmap = backgroundBitmap;
        init();
    }

    public void init() {
        screenHeight = SystemTool.screenHeight();
        screenWidth = SystemTool.screenWidth();
        // Only offsetY is set here; offsetX stays 0 unless getX is called, so the image is drawn
        // flush left.
        offsetY = getOffsetY();
        mFilterManager = new FilterManager();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mBlurBitmap = Bitmap.createBitmap(mOriginalBlurBitmap);
    }

    /**
     * Returns the bitmap scaled by rate on both axes through a Matrix, with filtering; rate 0.5
     * turns a 400x300 bitmap into 200x150.
     */
    public Bitmap zoom(float rate, Bitmap mOriginalBlurBitmap2) {
        Matrix m = new Matrix();
        m.postScale(rate, rate);
        return Bitmap.createBitmap(mOriginalBlurBitmap2, 0, 0,
                mOriginalBlurBitmap2.getWidth(), mOriginalBlurBitmap2.getHeight(), m,
                true);
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Draw-SurfaceView");
        while (isRun) {

            try {

                // The 100 ms pause sets the pace to roughly ten frames a second, which also times
                // the waves: their 20 frames last about two seconds.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            doDrawTask();
        }
        Log.i("View", "Draw-SurfaceView thread run over");
    }

    public void doDrawTask() {
        synchronized (surfaceHolder) {
            // 获取当前canvas对象，并锁定画布
            mCanvas = surfaceHolder.lockCanvas();
            // lockCanvas returns null while the surface is not valid, such as just after it is
            // destroyed, and the frame is then skipped.
            if (surfaceHolder != null && mCanvas != null) {
                // Waves paint straight into mBlurBitmap, so their marks persist and stack from
                // frame to frame rather than being redrawn from scratch.
                mFilterManager.drawFilterCircles(mBlurBitmap);
                mCanvas.drawBitmap(mBlurBitmap,offsetX,offsetY,null);
                // Every successful lockCanvas must be paired with this call, or the surface stays
                // locked.
                surfaceHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.i("View", "surface-changed," + holder.getSurface().isValid());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Reset so a surface recreated after being destroyed gets a fresh draw thread; each
        // creation starts one thread.
        isRun = true;
        Log.i("View", "surface-created");
        new Thread(this).start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The thread only sees this after its current sleep and draw.
        isRun = false;
        Log.i("View", "surface-destroyed");
    }

    public boolean isRun() {
        return isRun;
    }

    public void setRun(boolean isRun) {
        this.isRun = isRun;
    }

    private float touchX;
    private float touchY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true so the view keeps receiving the MOVE events of a gesture; every DOWN
        // or MOVE inside the image starts or reuses one wave, so a drag leaves a trail of holes.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Converts the touch into bitmap coordinates. Touches outside the image are
                // dropped.
                touchX = event.getX() - offsetX;
                touchY = event.getY() - offsetY;
                if (touchX >= 0 && touchY >= 0
                        && touchX < mBlurBitmap.getWidth() && touchY < mBlurBitmap.getHeight()) {
                    mFilterManager.addFilterCircle(touchX, touchY);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return true;
    }


    private Paint mPaint;
    private FilterManager mFilterManager;

    public class FilterManager {

        /**
         * Waves are never removed; retired ones are reused by addFilterCircle, so the list only
         * grows when every wave is busy and its size is the largest number active at once.
         */
        private List<WaterWave> list = new ArrayList<WaterWave>();
        Canvas canvas;

        /**
         * 绘制所有点击事件
         */
        public synchronized void drawFilterCircles(Bitmap blurBitmap) {
            // A new Canvas over mBlurBitmap on each call, so waves draw into the image that
            // doDrawTask shows.
            canvas = new Canvas(mBlurBitmap);
            for (int i = 0; i < list.size(); i++) {
                WaterWave size = list.get(i);
                // Finished waves are skipped; a wave's own drawCircle can retire it through
                // move().
                if (size.isUsing()) {
                    size.drawCircle(canvas);
                }
            }
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        }

        /**
         * 添加一个点击事件
         *
         * @param x
         * @param y
         */
        public synchronized void addFilterCircle(float x, float y) {
            // Reuses the first retired wave, zeroing its frame count so it runs the full 20 frames
            // again at the new point.
            for (int i = 0; i < list.size(); i++) {
                WaterWave size = list.get(i);
                if (!size.isUsing) {
                    size.isUsing = true;
                    size.displayTimes = 0;
                    size.setcX(x);
                    size.setcY(y);
                    return;
                }
            }
            // No free wave: append one; its constructor already marks it in use.
            WaterWave size = new WaterWave();
            size.setcX(x);
            size.setcY(y);
            list.add(size);
        }

    }

    /**
     * 控制单次点击处理方法
     */
    public class WaterWave {
        /**
         * Rounded cut-out of the background, built on the wave's first translucent frame, reused
         * until move() recycles it.
         */
        private Bitmap circleBitmap;

        private int left;
        private int top;
        private int width;
        private int height;
        /**
         * Frames drawn so far; reaching DISPLAY_TIMES_THREAD ends the wave.
         */
        private int displayTimes = 0;
        private int DISPLAY_TIMES_THREAD = 20;

        private Paint paint = new Paint();
        private float cX, cY;
        private boolean isUsing;

        public WaterWave() {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.TRANSPARENT);
            cX = 0;
            cY = 0;
            isUsing = true;
        }

        public void drawCircle(Canvas canvas) {
            // The box is DEFAULT_WIDTH by DEFAULT_HEIGHT centred on (cX, cY) and clipped to the
            // bitmap. With a 60 px box on a 500 px wide bitmap, cX 10 gives left 0 and width 40,
            // cX 490 gives left 460 and width 40, and cX 200 gives left 170 and width 60.
            left = (int) Math.max(cX - (DEFAULT_WIDTH >> 1), 0);
            top = (int) Math.max(cY - (DEFAULT_HEIGHT >> 1), 0);


            // One branch always applies: if the first two fail, the centre lies within half a box
            // of the left edge, which the third handles.
            if (left + DEFAULT_WIDTH > mBlurBitmap.getWidth()) {
                width = mBlurBitmap.getWidth() - left;
            } else if (left + DEFAULT_WIDTH <= mBlurBitmap.getWidth() && cX - (DEFAULT_WIDTH >> 1) > 0) {
                width = (DEFAULT_WIDTH);
            } else if (cX - (DEFAULT_WIDTH >> 1) <= 0) {
                width = (int) cX + (DEFAULT_WIDTH >> 1);
            }
            if (top + DEFAULT_HEIGHT > mBlurBitmap.getHeight()) {
                height = (mBlurBitmap.getHeight() - top);
            } else if (top + DEFAULT_HEIGHT <= mBlurBitmap.getHeight() && cY - (DEFAULT_HEIGHT >> 1) > 0) {
                height = (DEFAULT_HEIGHT);
            } else if (cY - (DEFAULT_HEIGHT >> 1) <= 0) {
                height = (int) cY + (DEFAULT_HEIGHT >> 1);
            }
            Log.i(TAG, "cx:" + cX + ",cY:" + cY + ",left:" + left + ",top:" + top + ",width:" + width + ",height:" + height);

            width = (width < 0 ? 0 : width);
            height = (height < 0 ? 0 : height);
            left = (left < 0 ? 0 : left);
            top = (top < 0 ? 0 : top);

            // On the 20th frame the blur is pasted back and the wave retires.
            displayTimes++;

            if (displayTimes >= DISPLAY_TIMES_THREAD) {
                /**
                 * 开始擦除高斯模糊
                 */
                circleBitmap = Bitmap.createBitmap(mOriginalBlurBitmap, left, top, width, height);

                circleBitmap = createCircleBitmap(circleBitmap);
                paint.setAlpha(255);
                Log.i(TAG, "we set paint alpha is 255");
                canvas.drawBitmap(circleBitmap, left, top, paint);
            } else {
                /**
                 * 边界半透明
                 */
                if (circleBitmap == null) {
                    // Built once per wave, inset by CHECK_OFFSET from the top-left and shrunk by
                    // it; the region must be non-empty and lie inside mBackgroundBitmap, or
                    // createBitmap throws.
                    circleBitmap = Bitmap.createBitmap(mBackgroundBitmap, Math.max(left + CHECK_OFFSET, 0), Math.max(top + CHECK_OFFSET, 0), width - CHECK_OFFSET, height - CHECK_OFFSET);
                    circleBitmap = createCircleBitmap(circleBitmap);
                }
                Log.i(TAG, "we set paint alpha is 0");
                // Alpha 100 of 255, drawn again on each of the 19 translucent frames into the same
                // bitmap, so the background shows through more with each pass.
                paint.setAlpha(100);
                // Drawn where the cut-out was taken, at left + CHECK_OFFSET. For
                // example, left 70 and offset 8 give 78.
                canvas.drawBitmap(circleBitmap, Math.max(left + CHECK_OFFSET, 0), Math.max(top + CHECK_OFFSET, 0), paint);
            }
            move();
        }


        /**
         * Retires the wave after its last frame and recycles its cut-out, so a reused wave crops a
         * fresh one at its new point.
         */
        private void move() {
            if (displayTimes >= DISPLAY_TIMES_THREAD) {
                isUsing = false;
                cX = 0;
                cY = 0;
                displayTimes = 0;
                if(circleBitmap!=null){
                    circleBitmap.recycle();
                    circleBitmap = null;
                }
            }
        }

        public float getcX() {
            return cX;
        }

        public void setcX(float cX) {
            this.cX = cX;
        }

        public float getcY() {
            return cY;
        }

        public void setcY(float cY) {
            this.cY = cY;
        }

        public boolean isUsing() {
            return isUsing;
        }
    }

    /**
     * Centres a bitmap narrower than the screen and stores the result in offsetX: screen 1080 and
     * bitmap 800 give 540 - 400 = 140; a bitmap as wide or wider gives 0. The halves use integer
     * division.
     */
    public float getX(Bitmap bit) {
        float rate = screenWidth / (float) bit.getWidth();
        if (rate > 1) {
            offsetX = screenWidth / 2 - bit.getWidth() / 2;
            return offsetX;
        } else {
            offsetX = 0;
            return offsetX;
        }
    }

    public float getOffsetY() {
        if (mBackgroundBitmap != null) {
            // Centres the background in the screen height less 60 dp: screen 1920, bitmap 1500 and
            // 60 dp as 180 px give (1920 - 1500 - 180) / 2 = 120. The field may keep a negative
            // value, but the returned one is clamped at 0.
            offsetY = (screenHeight - mBackgroundBitmap.getHeight() - ConvertToUtils.dip2px(60)) / 2;
        }
        return Math.max(0, offsetY);
    }

    /**
     * Returns target with everything outside a rounded mask made transparent: a black rounded
     * rectangle with corner radius half the longer side is drawn, then SRC_IN keeps target's
     * pixels only where the mask is. A square target therefore comes out as a circle.
     */
    private Bitmap createCircleBitmap(Bitmap target) {
        Bitmap output = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);

        int size = Math.max(output.getHeight(), output.getWidth());
        int radius = size / 2;
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, target.getWidth(), target.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);

        // Starts fully transparent so SRC_IN leaves nothing outside the mask.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(rectF, (float) radius, (float) radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(target, rect, rect, paint);


        return output;
    }
}
