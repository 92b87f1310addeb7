/*
 * A SurfaceView showing one bitmap that the user drags with one finger and pinch-zooms with two.
 * setBackGround sets the static initialRate and builds the ImageBackGround. It must run before the
 * surface is created, because surfaceCreated paints through that object. Touch events become
 * painting calls (pan deltas) or zoom calls (rate steps of 0.25). Each call locks the holder's
 * canvas, lets ImageBackGround draw, then posts the canvas.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.view.asim.dbg.Log;
import com.view.asim.utils.SystemTool;

public class ImagePreView extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "ImagePreView";
	private ImageBackGround backGround;
	private SurfaceHolder holder;
	private Context context;
	public long zoomTime;

	private PointF prev = new PointF(); 
	private PointF mid=new PointF(); 
	
	private int mode = NONE;
	
	static final int NONE = 0; 
	static final int DRAG = 1; 
	static final int ZOOM = 2; 
	
	private boolean isZoom  = false;
	/**
	 * Finger spacing recorded when the second finger lands; it stays fixed for the rest of the
	 * pinch.
	 */
	float oldDist = 1f;
	/**
	 * Static and read by ImageBackGround, so it is shared by every instance.
	 */
	public static float initialRate = 0.5f ;
	/**
	 * Multiplier on initialRate; it starts at 1 and carries over between pinches.
	 */
	public  float rate = 1f ;
	
	
	public ImagePreView(Context context) 
	{
		super(context);
		holder = getHolder(); 
		holder.addCallback(this);
		this.context = context;
		
	}
	
	
	public ImagePreView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		holder = getHolder(); 
		holder.addCallback(this);
		this.context = context;
	}
	
	public void setBackGround(Bitmap bitmap)
	{
		float fitRate ;
		// Height fit applies when the height is at least twice the width: a 1000x3000 bitmap on a
		// 1920 px-high screen gives 1920*7/8/3000 = 0.56. Otherwise width fit applies: a 2000
		// px-wide bitmap on a 1080 px screen gives 0.54.
		if(bitmap.getHeight() - bitmap.getWidth() >= bitmap.getWidth())
		{
			fitRate = SystemTool.screenHeight()*1.0f* 7/8/bitmap.getHeight();
		}
		else
		{
			fitRate = SystemTool.screenWidth()*1.0f/ bitmap.getWidth() ;
		}
		
		// Keeps the fit scale within [0.1, 5].
		if(fitRate > 5.0 )
		{
			initialRate = 5.0f ;
		}
		
		else if(fitRate < 0.1)
		{
			initialRate = 0.1f ;
		}
		else
		{
			initialRate = fitRate;
		}
		
		Log.d(TAG, "initialRate :" + initialRate) ;
		backGround = new ImageBackGround(context, bitmap);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i("MyView", "surfaceCreated");
		// The first paint passes isFrist so that smaller axes are centred.
		painting(0, 0, true) ;
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.i("MyView", "surfaceChanged");
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i("MyView", "surfaceDestroyed");
	}
	
	public void painting(int x,int y, boolean isFrist) 
	{
		Canvas canvas = this.holder.lockCanvas();
		// lockCanvas may return null when the surface is unavailable; the draw is then skipped.
		if (canvas != null)
		{		
			backGround.drawSelf(canvas, x, y, isFrist);      
			this.holder.unlockCanvasAndPost(canvas);
		}
	}
	
	public void zoom(float rate) 
	{
		Canvas canvas = holder.lockCanvas();
		if (canvas != null)
		{		
			backGround.zoom(canvas, rate); 
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event)
	{ 
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) 
		{
		case MotionEvent.ACTION_DOWN:  
			prev.set(event.getX(), event.getY()); 
			mode = DRAG;
			break; 
			
		case MotionEvent.ACTION_POINTER_DOWN: 
			oldDist = spacing(event); 
			// Fingers closer than 20 px do not start a zoom, so the mode stays DRAG.
			if(oldDist > 20f) 
			{ 
				midPoint(mid, event); 
				mode = ZOOM; 
			} 
			break; 
			
		case MotionEvent.ACTION_MOVE: 
			
			if (mode == DRAG) 
			{
				// The finger delta is negated so the image follows the finger. Moves under 10 px
				// on both axes do not repaint, but prev still advances.
				if(Math.abs(event.getX() - prev.x) >= 10f || Math.abs(event.getY() - prev.y) >= 10f)
				{
					painting(-(int)(event.getX() - prev.x), -(int)(event.getY() - prev.y), false) ;
				}
				
				prev.set(event.getX(), event.getY());
			}
			else if (mode == ZOOM) 
			{ 
				float newDist = spacing(event); 
				// oldDist is not updated during the pinch, so every move event with the fingers
				// more than 2 px wider adds another 0.25, up to the cap.
				if (newDist > oldDist + 2f) 
				{ 
					// Caps: 2 when initialRate is at least 1, 3 above 0.4, 5 otherwise.
					if(initialRate > 0.4)
					{
						if (initialRate >= 1) 
						{
							if(rate < 2)
							{
								rate += 0.25;
								zoom(rate) ;
							}
						} 
						else
						{
							if(rate < 3)
							{
								rate += 0.25;
								zoom(rate) ;
							}
						}
					}
					else //0-0.4 之间放大
					{
						if(rate < 5)
						{
							rate += 0.25;
							zoom(rate) ;
						}
					}
				} 
				
				if (newDist < oldDist - 2f) 
				{ 
					if(rate > 1)
					{
						if (initialRate >= 1) 
						{
							rate -= 0.25;
							zoom(rate) ;
						}
						else
						{
							// Below initialRate 1, shrinking removes a whole unit with a floor of
							// 1; for example, 2.75 goes to 1.75, then to 1.
							rate = Math.max(1f, rate - 1) ;
							zoom(rate) ;
						}
					}
					else
					{
						// At rate 1 or less, a pinch-in gives one bounce: 0.25 down, a 100 ms
						// pause on the touch thread, then back up. isZoom blocks repeats until a
						// finger lifts.
						if(!isZoom)
						{
							isZoom = true ;
							rate -= 0.25;
							zoom(rate) ;
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							rate += 0.25;
							zoom(rate) ;
						}
					}
				}
			} 
			break; 
			
		case MotionEvent.ACTION_POINTER_UP: 
			// Lifting a non-last finger ends both zoom and drag; dragging resumes only on a new
			// ACTION_DOWN.
			mode = NONE; 
			isZoom = false ;
			
			break; 
		} 
		return true; 
	} 

	/**
	 * Distance between pointers 0 and 1, so the event must carry two pointers.
	 */
	private float spacing(MotionEvent event) { 
		float x = event.getX(0) - event.getX(1); 
		float y = event.getY(0) - event.getY(1); 
		return FloatMath.sqrt(x * x + y * y); 
	} 
	private void midPoint(PointF point, MotionEvent event) { 
		float x = event.getX(0) + event.getX(1); 
		float y = event.getY(0) + event.getY(1); 
		point.set(x / 2, y / 2); 
	} 
}
