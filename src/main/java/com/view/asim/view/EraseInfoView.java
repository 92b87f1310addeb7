/*
 * Shows an image that the user wipes away with a finger to reveal a background bitmap, then slowly
 * fades the wiped strokes back. Each drag segment is drawn at full strength onto a mask bitmap and
 * put in a delay cache. When its delay runs out, the cache's daemon thread adds it to pathsList
 * under pathLock and posts message 1; the handler takes it, redraws it weaker and puts it back in
 * the cache. Until the first drag, a second thread slides a note bitmap back and forth by posting
 * message 2. bitmapRecycle ends the cache thread and frees the bitmaps.
 */
package com.view.asim.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.view.asim.utils.ConvertToUtils;
import com.view.asim.utils.DelayItem;
import com.view.asim.utils.Pair;
import com.view.asim.utils.SystemTool;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 *此类主要是实现擦除的功能view，和擦除后的信息回复功能。
 */
@SuppressLint({ "ClickableViewAccessibility", "HandlerLeak" })
public class EraseInfoView extends View {

	// Its size also sets the size of the mask bitmap, through mImgDesRect.
	private Bitmap background = null; // 背景图片(该图片的四个角是透明边框，和露出背景图片，作为装饰。)
	private Bitmap mImgBitmap = null; //要擦除的源图片
	private PointF mStartPoint = new PointF();
	// Holds strokes whose delay has run out; the cache daemon fills it and the handler takes one
	// stroke per message 1.
	private Queue<PathValue> pathsList = new LinkedList<PathValue>(); //队列，用于在本线程所刻画Path与恢复线程间的同步
	private Lock pathLock = new ReentrantLock();
	private Condition pathCondition = pathLock.newCondition();
	private Bitmap mEraseMaskBitmap = null;  //画Path的Mask bitmap
	private Paint paint,mErasePaint = null,mrecoverPaint = null; 
	private Canvas mCanvas = null;
	private Cache<String, PathValue> pathsCache;  //提供一个Path的cache功能，该带时间戳的cache可以自动判断数据是否过时。
	// first stays true until the first drag or setNoShotEraserStop, and while it is true the note
	// moves and onDraw shows the plain image; isStartThread makes sure noteThread is started at
	// most once.
	private boolean first = true,toright = true,isStartThread = true,isNoShotEraserRun = true;
	private int  offsetX,offsetY,viewHeight,viewWidth,mImageHeight, mImageWidth,noteHeight,noteWidth,iconHeight,iconWidth;
	private Rect mRectSrc4ico = new Rect();
	private Rect mRectDes4ico = new Rect();
	private Rect mRectSrc4note = new Rect();
	private Rect mRectDes4note = new Rect();
	private RectF mImgDesRect;
	// Becomes the stroke width of both erase paints; the constructor replaces it before initPaints
	// reads it.
	private int RADIUS = 150;
	private Bitmap noteBitmap;  //快闪的提示图片
	private Bitmap iconBitmap; //中间的手指图片
	private int width,height;

	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) { 	
        	// arg1 picks the job: 2 is a plain repaint from noteThread, and 1 is one fading step
        	// for one stroke.
        	switch (msg.arg1) {
			case 2:			
				postInvalidate();
				break;
			case 1:
				PathValue pv = getNextPath();
				if(pv != null && isNoShotEraserRun){  //需要预先判断下isNoShotEraserRun，擦除停止后不再进行恢复绘制
					// Alpha starts at 255 and loses 10 per step (245, 235 … 5); at 5 the test
					// 5-10<0 holds, so the stroke is wiped from the mask and not queued again.
					if(pv.getAlpha() - 10 < 0){
						//如果这个path的透明度已经低于10了，就直接清除该path，也就是归零。
						mrecoverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						mCanvas.drawPath(pv.getPath(), mrecoverPaint);
					}else{
						pv.setAlpha(pv.getAlpha() - 10);
						// The old stroke is cleared first, so that redrawing it at a lower alpha
						// lowers its strength and does not add to it.
						mrecoverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						mCanvas.drawPath(pv.getPath(), mrecoverPaint);
						// DST_OVER paints only under what is already on the mask, so newer,
						// stronger strokes that overlap stay as they are.
						mrecoverPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));	
						mrecoverPaint.setAlpha(pv.getAlpha());
						mCanvas.drawPath(pv.getPath(), mrecoverPaint);
						// Queued again with an 800 ns delay, so the next fading step comes almost
						// at once.
						pathsCache.put("0", pv, 800,TimeUnit.NANOSECONDS);
					}	    	
					postInvalidate();
				}
				break;
			default:
				break;
			}
        }
    };

	// Every 20 ms it moves the note 5 px and turns back at viewWidth - offsetX on the right and at
	// offsetX/2 on the left, then asks for a repaint with message 2; the loop ends once first
	// becomes false.
	private Thread noteThread = new Thread(new Runnable() { //使动画从左向右，右向左，左右滚动，类似于电子提示牌

		@Override
		public void run() {
			while (first) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (toright) {
					if(mRectDes4note.left+5 < viewWidth - offsetX){
		                mRectDes4note.left=mRectDes4note.left+5;
		                mRectDes4note.right=mRectDes4note.left+noteWidth;
		            }else{
		            	toright = false;
		                mRectDes4note.left=viewWidth - offsetX;
		                mRectDes4note.right=mRectDes4note.left+noteWidth;
		            }
				} else {
					 if(mRectDes4note.left-5 > offsetX / 2){
		                mRectDes4note.left=mRectDes4note.left-5;
		                mRectDes4note.right=mRectDes4note.left+noteWidth;
		            }else{
		            	toright = true;
		                mRectDes4note.left=offsetX / 2;
		                mRectDes4note.right=mRectDes4note.left+noteWidth;
		            }
				}
                Message msgMessage = new Message();
                msgMessage.arg1 = 2;
                handler.sendMessage(msgMessage);
			}
		}
	});
	
	// viewHeight sets the brush size: above 1000 it is 60dp, above 600 it is 40dp, otherwise 30dp
	// (e.g. 800 gives 40dp). The value is kept in height, not in the field viewHeight that
	// onMeasure sets.
	public EraseInfoView(Context context,Bitmap background,Bitmap eraseImage,Bitmap note,Bitmap icon,int viewHeight) {
		super(context);
		this.mImgBitmap = eraseImage;
		this.background = background;
		this.noteBitmap = note;
		this.iconBitmap = icon;
		mImgDesRect = new RectF(0, 0,background.getWidth(), background.getHeight());
		pathsCache = new Cache<String, PathValue>();
		
		this.mImageHeight = eraseImage.getHeight();
		this.mImageWidth = eraseImage.getWidth();
		this.noteHeight = noteBitmap.getHeight();
		this.noteWidth = noteBitmap.getWidth();
		this.iconHeight = iconBitmap.getHeight();
		this.iconWidth = iconBitmap.getWidth();
		width = SystemTool.screenWidth();
		this.height = viewHeight;
		if(viewHeight > 1000){
			RADIUS = ConvertToUtils.dip2px(60);
		}else if(viewHeight > 600){
			RADIUS = ConvertToUtils.dip2px(40);
		}else{
			RADIUS = ConvertToUtils.dip2px(30);
		}
		// The offsets must exist before anything is drawn, and RADIUS must be set before
		// initPaints copies it into the stroke width.
		callOffsetY();
		calOffsetX();
		
		initBmpMask();    //初始化bitmap和画布
		initPaints();	//初始化画笔
	}
	
	
	//回收图片资源
	public void bitmapRecycle(){
		// Interrupting it makes q.take throw InterruptedException, so daemonCheck returns.
		pathsCache.daemonThread.interrupt();
		if(background != null){
			this.background.recycle();
			this.background = null;
		}
		if(mImgBitmap != null){
			this.mImgBitmap.recycle();
			this.mImgBitmap = null;
		}
		if(mEraseMaskBitmap != null){
			this.mEraseMaskBitmap.recycle();
			this.mEraseMaskBitmap = null;
		}	
		if(noteBitmap != null){
			this.noteBitmap.recycle();
			this.noteBitmap = null;
		}	
		if(iconBitmap != null){
			this.iconBitmap.recycle();
			this.iconBitmap = null;
		}		
	}
	

	public void setNoShotEraserStop(){
		// Clearing both flags ends the note loop, makes the handler skip fading, and leaves onDraw
		// drawing only the super call.
		this.isNoShotEraserRun = false;
		this.first = false;
	}
	
	//计算绘制bitmap的x坐标
	private void calOffsetX(){
		// Centres the image across the screen width, e.g. (1080 - 900) / 2 = 90; it is negative if
		// the image is wider.
		offsetX = (width - mImageWidth) / 2;
	}
	//计算绘制bitmap的y坐标
	private void callOffsetY(){ //将图片在view中竖直居中，便于展示
		offsetY = (height - mImageHeight) / 2;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(mImgBitmap != null && isNoShotEraserRun){
			if(first){
				canvas.drawBitmap(mImgBitmap, offsetX, offsetY, null);			
				canvas.drawBitmap(noteBitmap, mRectSrc4note, mRectDes4note, null);
			}else{					
				// Inside the saved layer the mask is drawn over the image with XOR, so where both
				// are opaque the layer becomes transparent and the background drawn under it shows
				// through.
				canvas.drawBitmap(background, offsetX, offsetY, null);
				/** 利用Paint的setXfermode(Xfermode xfermode)函数设置图像混合的模式
				 * @see android.graphics.PorterDuff
				 * mask层以XOR模式与源图片混合，擦除过的部分露出背景图片
				 */  
				int sc = canvas.saveLayer(offsetX, offsetY,offsetX+background.getWidth(), offsetY+background.getHeight(), 
			             null, Canvas.MATRIX_SAVE_FLAG |  
			             Canvas.CLIP_SAVE_FLAG |  //采用ALL，只有背景图（想象下你没擦除的时候只能看到背景图了）
			             Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |  
			             Canvas.FULL_COLOR_LAYER_SAVE_FLAG |  
			             Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				canvas.drawBitmap(mImgBitmap, offsetX, offsetY, null);//背景图片
				canvas.drawBitmap(mEraseMaskBitmap, offsetX, offsetY, paint);  //前景图，mask层
				canvas.restoreToCount(sc);
			}
			// The icon is drawn last, so it sits above the image in both states.
			canvas.drawBitmap(iconBitmap, mRectSrc4ico,mRectDes4ico, null);
		}					
		super.onDraw(canvas);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth =  MeasureSpec.getSize(widthMeasureSpec); //重写onMeasure，通过此得到实际的视图宽高
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Started only after the real width is known, because the note's right turning point uses
		// viewWidth.
		if (!noteThread.isAlive() && isStartThread) {//需要在得到实际的高宽后，再进行动画
			isStartThread = false;
			calcRect4note();//计算提示图的起始位置
			calcRect4icon();
			noteThread.start();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:	
			// Touch points are moved into mask coordinates, since onDraw places the mask at
			// (offsetX, offsetY).
			mStartPoint.set(event.getX() - offsetX, event.getY() - offsetY); //这里减去offsetX和offsetY，保持trace在image上的原始位置，因为删除的时候用的是原始位置，所以trace也保持一样，并不在意其在view里的实际位置
			break;
		case MotionEvent.ACTION_MOVE:
			// Once first is false the note thread stops and onDraw changes to the masked view.
			first = false;
			Path mErasePath = new Path();
			mErasePath.moveTo(mStartPoint.x, mStartPoint.y);   //mask层上从上一个点连线到当前点，线宽为RADIUS
			mErasePath.lineTo(event.getX() - offsetX, event.getY() - offsetY);
			// The stroke shows at once at full strength; fading starts only after the 2-second
			// delay below.
			mCanvas.drawPath(mErasePath, mErasePaint);
			PathValue pv = new PathValue(255, mErasePath);
			pathsCache.put("0", pv, 2,TimeUnit.SECONDS);
			// The next segment starts where this one ends, so the moves join into one line.
			mStartPoint.set(event.getX() - offsetX, event.getY() - offsetY);
			invalidate();
			break;
		default:
			break;
		}
		// Returning true keeps MOVE events coming after DOWN.
		return true;
	}
	
	//这个是要换的图标，计算其放置的目标位置，确定其要最终显示的宽高(整个view坐标系中)
	private void calcRect4icon() {
		// The icon fills the middle third of the screen width and keeps its aspect ratio, e.g.
		// width 1080 and a 200x100 icon give 100*1080/3/200 = 180 px of height, and its bottom
		// sits 20 px above the image's bottom.
		mRectDes4ico.left=width/3;
		mRectDes4ico.top=offsetY + mImageHeight - iconHeight*width/3/iconWidth - 20;
		mRectDes4ico.right=width*2/3;
		mRectDes4ico.bottom=mRectDes4ico.top+iconHeight*width/3/iconWidth;
		
		mRectSrc4ico.left=0;
		mRectSrc4ico.top=0;
		mRectSrc4ico.right=mRectSrc4ico.left+iconWidth;
		mRectSrc4ico.bottom=mRectSrc4ico.top+iconHeight;
	}
	
	//上挂的提示告示牌的快闪动画，计算左上右下的位置（整个view坐标系中的位置）
	private void calcRect4note() {
		// The note starts at offsetX/2 and 3/8 of the way down the image, at its own size.
		mRectDes4note.left=offsetX/2;
		//offsetY也就是bitmap在view中放置的实际位置，便于统一坐标系
		mRectDes4note.top=offsetY + mImageHeight*3/8;
		mRectDes4note.right=mRectDes4note.left+noteWidth;
		mRectDes4note.bottom=mRectDes4note.top+noteHeight;
		
		mRectSrc4note.left=0;
		mRectSrc4note.top=0;
		mRectSrc4note.right=mRectSrc4note.left+noteWidth;
		mRectSrc4note.bottom=mRectSrc4note.top+noteHeight;
	}
	
	
	/**
	 * @description 初始化背景图蒙层和将画线绘制到bitmap对象上的画布canvas
	 */
	private void initBmpMask() {	
		// The mask is made once, at the size of the background.
		if (mImgDesRect != null) {
			int w = (int) mImgDesRect.width();
			int h = (int) mImgDesRect.height();
			if (mEraseMaskBitmap == null)
				mEraseMaskBitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
		}
		if (mEraseMaskBitmap != null) {
			mCanvas = new Canvas(mEraseMaskBitmap);
		}
		mCanvas.drawColor(Color.TRANSPARENT);
	}
	
	
	/**
	 * @description 初始化画笔
	 */
	private void initPaints() {
		// Both stroke paints get the same black, round-capped stroke of width RADIUS; initPaint
		// sets up the paint it is given and returns it.
		mrecoverPaint = new Paint();
		mrecoverPaint = initPaint(mrecoverPaint);	
		mErasePaint = new Paint();
		mErasePaint = initPaint(mErasePaint);	
		paint = new Paint();
    	// XOR is used only for laying the mask over the image in onDraw.
    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
	}

	private Paint initPaint(Paint paint) {
		if (paint == null)
			paint = new Paint();
		// 抗锯齿
		paint.setAntiAlias(true);
		// 防抖动
		paint.setDither(true);
		paint.setColor(Color.BLACK);
		// 样式是线条
		paint.setStyle(Paint.Style.STROKE);
		// 设置接头处
		paint.setStrokeJoin(Paint.Join.ROUND);
		// 圆帽
		paint.setStrokeCap(Paint.Cap.ROUND);
		// 画的像素大小
		paint.setStrokeWidth(RADIUS);		
		return paint;
	}
	
	// 擦除路径及其当前透明度
	private class PathValue {
		int alpha;
		Path path;

		public PathValue(int alpha, Path path) {
			this.alpha = alpha;
			this.path = path;
		}

		public int getAlpha() {
			return alpha;
		}

		public void setAlpha(int alpha) {
			this.alpha = alpha;
		}

		public Path getPath() {
			return path;
		}

		public void setPath(Path path) {
			this.path = path;
		}
	}
	
	// A DelayQueue together with a daemon thread: put schedules a stroke, and the thread passes it
	// on once its delay runs out.
	private class Cache<K, V> {

		private DelayQueue<DelayItem> q = new DelayQueue<DelayItem>();
		private Thread daemonThread;

		public Cache() {
			Runnable daemonTask = new Runnable() {
				@Override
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
			try{
				while(true){
					// take blocks until the item at the head has run out its delay, so items come
					// out in expiry order, not in put order.
					DelayItem delayItem = q.take();
					if (delayItem != null) {
						Pair pair = delayItem.getItem();
						// The stroke is added before the message is sent, so the handler's
						// getNextPath normally finds it without waiting.
						addPath((PathValue) pair.getPathValue());
						Message msgMessage = new Message();
						msgMessage.arg1 = 1;
						handler.sendMessage(msgMessage);
					}
				}
			} catch (InterruptedException i){
				return;
			}	
		}

		public void put(String key,PathValue pv, long duration, TimeUnit unit) {
			// The delay is passed on in nanoseconds, e.g. 2 seconds becomes 2,000,000,000.
			long destroyTime = TimeUnit.NANOSECONDS.convert(duration, unit);
			q.put(new DelayItem(new Pair(key, pv), destroyTime));
		}
	}
	
	// Waits on pathCondition while the list is empty and returns null if the wait is interrupted.
	private PathValue getNextPath(){
		pathLock.lock();
		try {
			while (pathsList.isEmpty()) {
				pathCondition.await();
			}
			return pathsList.poll();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			pathLock.unlock();
		}
		return null;
	}
	
	public void addPath(PathValue pathValue){
		pathLock.lock();
		// A null value is not stored, but waiters are still woken, and getNextPath checks for
		// emptiness again in its loop.
		if(pathValue != null){
			pathsList.add(pathValue);
		}
		pathCondition.signal();
		pathLock.unlock();
	}
  
}
