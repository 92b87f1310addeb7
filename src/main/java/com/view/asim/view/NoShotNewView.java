/*
 * Shows a blurred picture that the user can wipe clear by dragging, and the wiped spots turn
 * opaque again after a delay. Until the first drag, noteThread slides a note image back and forth
 * across the picture. Once a drag starts, onDraw draws the background under the erasable copy
 * instead. Each erase point becomes a list of alpha-zero pixels, built on its own worker thread,
 * queued in transparentQueue and applied on the UI thread by the handler. The handler then passes
 * the list to the Cache with a 3-second delay, and the Cache's daemon thread feeds expired lists
 * through addPoints back to the handler, which repaints them opaque.
 */
package com.view.asim.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.view.asim.dbg.Log;
import com.view.asim.utils.DelayItem;
import com.view.asim.utils.Pair;
import com.view.asim.utils.SystemTool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint({ "ClickableViewAccessibility", "HandlerLeak" })
public class NoShotNewView extends View {
	private String TAG;
	
	private Bitmap background;
	private Bitmap blurImage;
	private Bitmap bitmap;
	private Bitmap noteBitmap;
	private Bitmap iconBitmap;
	
	private int viewWidth;
	private int viewHeight;
	private int offsetX;
	private int offsetY;
	private int mImageWidth;
	private int mImageHeight;
	private int noteWidth;
	private int noteHeight;
	private int iconWidth;
	private int iconHeight;
    // Row-major ARGB snapshot of blurImage, indexed y * mImageWidth + x, so erase and restore
    // colours come from the untouched blurred image rather than from the edited copy.
    private int[] pixels;
    
    // Expired point lists waiting for the handler to restore them; guarded by pointsLock, and
    // pointsCondition is signalled on each addPoints.
    private Queue<List<int[]>> pointsList = new LinkedList<>();
	private Lock pointsLock = new ReentrantLock();
	private Condition pointsCondition = pointsLock.newCondition();
	
	// Concurrent because worker threads from makeTransparent add to it while the UI thread polls
	// it.
	private Queue<List<int[]>> transparentQueue;
	
	private Paint paint;
	private PointF mStartPoint = new PointF();
	private Cache<String, List<int[]> > pointsCache;
	
	private Rect mRectSrc4ico = new Rect();
	private Rect mRectDes4ico = new Rect();
	private Rect mRectSrc4note = new Rect();
	private Rect mRectDes4note = new Rect();
	
	// Erase radius and interpolation step in image pixels; onMeasure replaces these defaults
	// according to view width.
	private int RADIUS = 40;
	private int SPACE = 20;
	
	// Stays true until the first drag; it keeps the note animation loop running and selects the
	// draw mode in onDraw.
	private boolean first = true;
	private boolean toright = true;
	private boolean isStartThread = true;
	private boolean isNoShotEraserRun = true;
	
	public NoShotNewView(Context context,Bitmap backgrouond,Bitmap blurImage,Bitmap note,Bitmap icon) {
		super(context);
		this.background=backgrouond;
		this.blurImage=blurImage;
		this.noteBitmap=note;
		this.iconBitmap=icon;		
		init();
	}

	private void init() {
		TAG = getClass().getName();
		pointsCache = new Cache<>();
		transparentQueue = new ConcurrentLinkedQueue<List<int[]>>();
		mImageHeight = blurImage.getHeight();
		mImageWidth = blurImage.getWidth();
		noteHeight = noteBitmap.getHeight();
		noteWidth = noteBitmap.getWidth();
		iconHeight = iconBitmap.getHeight(); 
		iconWidth = iconBitmap.getWidth(); 
		
		paint = new Paint();
		paint.setAlpha(254);
        // The copy is mutable ARGB_8888 so setPixel can change per-pixel alpha, while blurImage
        // remains the colour source for pixels.
        bitmap = blurImage.copy(Bitmap.Config.ARGB_8888, true);
		// The offsets centre the image on screen and need mImageWidth and mImageHeight set above;
		// touch coordinates are shifted by them into image space.
		callOffsetY();
		calOffsetX();
		pixels = new  int[mImageWidth*mImageHeight];
		blurImage.getPixels(pixels, 0, mImageWidth, 0, 0, mImageWidth, mImageHeight);
	}
	
	public void bitmapRecycle(){
		// The daemon is interrupted first so no further restore messages are sent for bitmaps
		// about to be recycled.
		pointsCache.daemonThread.interrupt();
		if(background!=null){
			background.recycle();
		background=null;
		}
		if (blurImage!=null) {
			blurImage.recycle();
			blurImage=null;
		}
		if (bitmap!=null) {
			bitmap.recycle();
			bitmap=null;
		}
		if (noteBitmap!=null) {
			noteBitmap.recycle();
			noteBitmap=null;
		}
		if (iconBitmap!=null) {
			iconBitmap.recycle();
			iconBitmap=null;
		}
	}
	public void setNoShotEraserStop(){
		// Clearing both flags ends the note loop and makes the daemon drop expired lists instead
		// of restoring them.
		isNoShotEraserRun = false;
		first = false;		
	}

	private void calOffsetX() {
		offsetX = (SystemTool.screenWidth() - mImageWidth) / 2;
	}

	private void callOffsetY() {
		// Centres within the top seven eighths of the screen, e.g. screen height 1920 and image
		// height 1000 give (1680 - 1000) / 2 = 340.
		offsetY = (SystemTool.screenHeight() * 7 / 8 - mImageHeight) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {	
			try {
				if(first)
				{
					canvas.drawBitmap(bitmap, offsetX, offsetY, null);		
					canvas.drawBitmap(noteBitmap, mRectSrc4note, mRectDes4note, null);
				}else{
					canvas.drawBitmap(background, offsetX, offsetY, null);
					canvas.drawBitmap(bitmap, offsetX, offsetY, paint);
				}				
				canvas.drawBitmap(iconBitmap, mRectSrc4ico, mRectDes4ico, null);
			} catch (Exception e) {
			}				
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		// onMeasure can run many times; isStartThread ensures the rects, sizes and noteThread are
		// set up and started only once, after the view width is known.
		if (!noteThread.isAlive()&&isStartThread) {
			isStartThread = false;
			calcRect4note();
			calcRect4icon();
			// For example, a 1080-wide view gives RADIUS 35 and SPACE 20, and a 320-wide view
			// gives RADIUS 20 and SPACE 10.
			if(viewWidth>1000){
				RADIUS = 35;
				SPACE = 20;
			}else if (viewWidth>400) {
				RADIUS = 30;
				SPACE = 20;
			}else{
				RADIUS = 20;
				SPACE = 10;
			}
			noteThread.start();
		}
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.arg1) {
			// Restores one expired list; getNextPoints blocks until a list is queued, and the
			// daemon calls addPoints before sending this message.
			case 1:
				try {
				if (bitmap != null) {
					List<int[]> points = getNextPoints();
					for (int i = 0; i < points.size(); i++) {
						int[] point = points.get(i);
						int pixel = point[2];
						final int red = Color.red(pixel);
						final int green =  Color.green(pixel);
						final int blue = Color.blue(pixel);
						// Alpha goes back to 255 while the stored RGB is kept.
						bitmap.setPixel(point[0], point[1],Color.argb(255, red, green, blue));
					}
					
					postInvalidate();
				}
				} catch (Exception e) {
				}
				break;

			case 2:
				postInvalidate();
				break;
				
			// Applies one erase list on the UI thread, then schedules the same list for
			// restoration 3 seconds later.
			case 3:
				try {
					if (!transparentQueue.isEmpty()) {
						List<int[]> transparentList = transparentQueue.poll();
						if (transparentList != null) {
							for (int i = 0; i < transparentList.size(); i++) {
								int[] point = transparentList.get(i);
								bitmap.setPixel(point[0], point[1],point[2]);
							}
							pointsCache.put("0", transparentList, 3L, TimeUnit.SECONDS);
						}
						postInvalidate();
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}

	};

	private Thread noteThread = new Thread(new Runnable() {

		@Override
		public void run() {

			// Every 20 ms the note moves 5 px, bouncing between offsetX / 2 and viewWidth -
			// offsetX; with offsetX 40 and width 1080 that is (1040 - 20) / 5 = 204 steps, about 4
			// seconds each way.
			while (first) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				if (toright) {
				
					if (mRectDes4note.left + 5 < viewWidth - offsetX) {
						mRectDes4note.left = mRectDes4note.left + 5;
						mRectDes4note.right = mRectDes4note.left + noteWidth;
					} else {
						toright = false;
						mRectDes4note.left = viewWidth - offsetX;
						mRectDes4note.right = mRectDes4note.left + noteWidth;
					}
				} else {
					if (mRectDes4note.left - 5 > offsetX / 2) {
						mRectDes4note.left = mRectDes4note.left - 5;
						mRectDes4note.right = mRectDes4note.left + noteWidth;
					} else {
						toright = true;
						mRectDes4note.left = offsetX / 2;
						mRectDes4note.right = mRectDes4note.left + noteWidth;
					}
				}
				Message msgMessage = new Message();
				msgMessage.arg1 = 2;
				handler.sendMessage(msgMessage);
			}
		}
	});

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x;
		int y;
	
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartPoint.set(event.getX() - offsetX, event.getY() - offsetY);
			break;
		case MotionEvent.ACTION_MOVE:
			// Clearing first stops noteThread and switches onDraw to the background mode.
			first = false;
			x = (int) event.getX() - offsetX;
			y = (int) event.getY() - offsetY;
			// A move of RADIUS or more on either axis is filled in with erase points spaced SPACE
			// apart along the longer axis, so fast drags leave no gaps. rate is a float because mStartPoint is
			// float.
			if (Math.abs(x - mStartPoint.x) >= RADIUS || Math.abs(y - mStartPoint.y) >= RADIUS) {
				float rate;
				// Example with SPACE 20: a move from (0,0) to (70,10) gives rate 10/70 and erase
				// points at x 20, 40 and 60. mStartPoint ends at (60, 8.57), not at the touch
				// point.
				if (Math.abs(x - mStartPoint.x) >= Math.abs(y - mStartPoint.y)) {
					rate = (y - mStartPoint.y) / (x - mStartPoint.x);
					if (x - mStartPoint.x > 0) {
						while (mStartPoint.x + SPACE < x) {
							float xa = mStartPoint.x + SPACE;
							float ya = mStartPoint.y + SPACE * rate;
							mStartPoint.set(xa, ya);
							makeTransparent((int) xa, (int) ya);
						}
					} else {
						while (mStartPoint.x - SPACE > x) {
							float xa = mStartPoint.x - SPACE;
							float ya = mStartPoint.y - SPACE * rate;
							mStartPoint.set(xa, ya);
							makeTransparent((int) xa, (int) ya);
						}
					}
				} else if (y - mStartPoint.y > 0) {
					rate = (x - mStartPoint.x) / (y - mStartPoint.y);
					while (mStartPoint.y + SPACE < y) {
						float xa = mStartPoint.x + SPACE * rate;
						float ya = mStartPoint.y + SPACE;
						mStartPoint.set(xa, ya);
						makeTransparent((int) xa, (int) ya);
					}

				} else if (y - mStartPoint.y < 0) {
					rate = (x - mStartPoint.x) / (y - mStartPoint.y);
					while (mStartPoint.y - SPACE > y) {
						float xa = mStartPoint.x - SPACE * rate;
						float ya = mStartPoint.y - SPACE;
						mStartPoint.set(xa, ya);
						makeTransparent((int) xa, (int) ya);
					}
				} else {
					Log.i(TAG, "down point is start point");
				}
			} else {
				// Short moves erase at the touch point directly and make it the new start.
				mStartPoint.set(x, y);
				makeTransparent(x, y);
			}
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}
		
	private void makeTransparent(int x,int y){
		// Copies into locals for the worker thread, since parameters are reused across calls.
		int newX=x,newY=y;
		new Thread(new Runnable() {				
			@Override
			public void run() {
				List<int[]> list = new ArrayList<int[]>();
				int pixel;
				int red;
				int green;
				int blue;
				// Scans a 2R by 2R square around the point, with i and j in [-RADIUS, RADIUS).
				for(int i = -RADIUS; i < RADIUS; i++){
					for (int j = - RADIUS; j < RADIUS; j++) {
						// The bounds checks keep the pixel inside the image. The sqrt test drops
						// corner pixels: with R 20, i = j = 19 gives 1 + 1 < 4.47 and is skipped,
						// while i = j = 0 gives 8.94 and is kept.
						if (newX + i < mImageWidth && newY + j < mImageHeight && newX + i >= 0 && newY + j >= 0&& !(Math.sqrt(Math.abs(RADIUS - Math.abs(i))) + Math.sqrt(Math.abs(RADIUS - Math.abs(j))) < Math.sqrt(RADIUS))&&(newY+j)*mImageWidth+i+newX<pixels.length) {
							pixel = pixels[(newY + j) * mImageWidth + i + newX];
							red = Color.red(pixel);
							green = Color.green(pixel);
							blue = Color.blue(pixel);
							pixel = Color.argb(0, red, green, blue);
							list.add(new int[] { newX + i, newY + j, pixel });
						}
					}
				}
				// Queueing before sending message 3 means the handler finds this list or an
				// earlier one when it polls.
				transparentQueue.add(list);
				Message msgMessage = new Message();
				msgMessage.arg1 = 3;
				handler.sendMessage(msgMessage);
			}
		}).start();
	}
	// Holds erase lists in a DelayQueue until their delay expires, then hands them on for
	// restoration.
	private class Cache<K, V> {
		private DelayQueue<DelayItem> q = new DelayQueue<DelayItem>();
		private Thread daemonThread;

		public Cache() {
			Runnable daemonTask = new Runnable() {
				public void run() {
					daemonCheck();
				}
			};
			daemonThread = new Thread(daemonTask);
			daemonThread.setDaemon(true);
			daemonThread.setName("Cache Daemon");
			daemonThread.start();
		}

		private void daemonCheck() {
			try {
				while (true) {
					// take blocks until an item's delay has expired; interrupting the thread ends
					// the loop.
					DelayItem delayItem = q.take();
					if (delayItem != null&&isNoShotEraserRun) {
						// 超时对象处理
						Pair pair = delayItem.getItem();
						addPoints(pair.getPoints());
						Message msgMessage = new Message();
						msgMessage.arg1 = 1;
						handler.sendMessage(msgMessage);
					}
				}
			} catch (InterruptedException e) {
			}

		}

		public void put(String key, List<int[]> points, long time,TimeUnit unit) {
			// DelayItem takes its delay in nanoseconds, so 3 seconds becomes 3,000,000,000.
			long nanoTime = TimeUnit.NANOSECONDS.convert(time, unit);
			q.put(new DelayItem(new Pair(key, points), nanoTime));
		}
	}
	
	private void calcRect4icon() {
		// The icon is centred horizontally, with its bottom 10 px above the bottom edge of the
		// image.
		mRectDes4ico.left = (viewWidth - iconWidth)/2;
		mRectDes4ico.top = offsetY + mImageHeight - iconHeight-10;
		mRectDes4ico.right = mRectDes4ico.left + iconWidth;
		mRectDes4ico.bottom = mRectDes4ico.top + iconHeight;

		mRectSrc4ico.left = 0;
		mRectSrc4ico.top = 0;
		mRectSrc4ico.right = mRectSrc4ico.left + iconWidth;
		mRectSrc4ico.bottom = mRectSrc4ico.top + iconHeight;
	}
	
	private void calcRect4note() {
		// The note starts at half the left margin, level with the vertical middle of the image.
		mRectDes4note.left = offsetX/2;
		mRectDes4note.top = offsetY + mImageHeight / 2;
		mRectDes4note.right = mRectDes4note.left + noteWidth;
		mRectDes4note.bottom = mRectDes4note.top + noteHeight;

		mRectSrc4note.left = 0;
		mRectSrc4note.top = 0;
		mRectSrc4note.right = mRectSrc4note.left + noteWidth;
		mRectSrc4note.bottom = mRectSrc4note.top + noteHeight;
	}

	private List<int[]> getNextPoints() {
		pointsLock.lock();
		try {
			// Waits under pointsLock until a list arrives; it returns null only if the wait is
			// interrupted.
			while (pointsList.isEmpty()){
				pointsCondition.await();
			}
			return pointsList.poll();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}finally{
			pointsLock.unlock();
		}
		return null;
	}
	
	public void addPoints(List<int[]> points){
		pointsLock.lock();
		// The condition is signalled even for a null list, which wakes a waiter that then keeps
		// waiting because the queue is still empty.
		if (points != null) {
			pointsList.add(points);
		}
		pointsCondition.signal();
		pointsLock.unlock();
	}
	
}
