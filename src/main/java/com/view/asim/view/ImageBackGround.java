/*
 * Keeps a scaled copy of a source bitmap and draws a screen-sized window of it onto a canvas,
 * panned by stored offsets. The scale is the static ImagePreView.initialRate, times a zoom rate
 * when zoom is called. Each rescale recomputes the pan limits and redraws with recentring. Offsets
 * persist between drawSelf calls, so the pan deltas passed in add up.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.view.asim.dbg.Log;
import com.view.asim.utils.SystemTool;

public class ImageBackGround
{
	private static final String TAG = "ImageBackGround" ;
	private int offsetX = 0;	
	private int offsetY = 0;
	/**
	 * Pan limits are image size minus view size, using 7/8 of the screen height vertically; they
	 * are negative when the scaled image is smaller than that area.
	 */
	private int maxOffsetX = 0;
	private int maxOffsetY = 0;
	private Bitmap newBmp;
	private Bitmap bitmap;
	
	public ImageBackGround(Context context, Bitmap bitmap) 
	{
		// The original is kept so that each zoom scales from it, not from an earlier scaled copy.
		this.bitmap = bitmap;
		
		Matrix matrix = new Matrix();	
		matrix.postScale(ImagePreView.initialRate, ImagePreView.initialRate);
		newBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		
		maxOffsetY = newBmp.getHeight() - SystemTool.screenHeight()*7/8 ;
		maxOffsetX = newBmp.getWidth() - SystemTool.screenWidth() ;
		
	}
	public void drawSelf(Canvas canvas, float x, float y, boolean isFrist) 
	{			
		// x and y are deltas added to the stored offsets, then clamped below.
		offsetY += y ;
		offsetX += x ;
		// A default Paint fills the whole screen before the image is drawn over it.
		canvas.drawRect(0,0, SystemTool.screenWidth(), SystemTool.screenHeight(), new Paint());
		
		{//设置偏移范围
			// For a wider image the offset stays in [0, maxOffsetX]; for example, a 1600 px image
			// on a 1080 px screen allows 0..520.
			if(SystemTool.screenWidth() < newBmp.getWidth())
			{
				if( offsetX < 0) {
					offsetX = 0;
				}
				
				if(offsetX > maxOffsetX ) {
					offsetX = maxOffsetX ;
				}
			}
			else
			{
				
				// For a narrower image maxOffsetX is negative and the offset stays in [maxOffsetX,
				// 0]; on a first draw it is set to half of that, so an 800 px image on a 1080 px
				// screen gets -140 and sits centred.
				if( offsetX > 0) {
					offsetX = 0;
				}
				if(offsetX < maxOffsetX) {
					offsetX = maxOffsetX;
				}
				
				if(isFrist)
					offsetX = - (SystemTool.screenWidth() - newBmp.getWidth())/2;
			}
			
			// The vertical axis follows the same rule, measured against 7/8 of the screen height.
			if(SystemTool.screenHeight()*7/8 < newBmp.getHeight())
			{
				if(offsetY < 0 ) {
					offsetY = 0;
				}
				
				if(offsetY > maxOffsetY) {
					offsetY = maxOffsetY;
				}
				
			}
			else
			{
				if(offsetY > 0) {
					offsetY = 0;
				}
				if(offsetY < maxOffsetY) {
					offsetY = maxOffsetY ;
				}
				
				if(isFrist)
					offsetY = - (SystemTool.screenHeight() - newBmp.getHeight())/2;
			}
			
		}
		
		// The source window is screen-sized and starts at the offsets, then maps 1:1 onto the
		// screen.
		Rect	src = new Rect(offsetX,  offsetY, SystemTool.screenWidth()+offsetX, SystemTool.screenHeight()+offsetY);
		RectF   dst = new RectF(0, 0, SystemTool.screenWidth(), SystemTool.screenHeight());
		
		canvas.drawBitmap(newBmp,src, dst, null);
	}
	
	public void zoom(Canvas canvas, float rate)
	{
		Matrix matrix = new Matrix();
		// The scale is initialRate times rate, so zoom steps do not compound on each other.
		matrix.postScale(ImagePreView.initialRate*rate, ImagePreView.initialRate*rate);
		
		try
		{
			Log.d(TAG, "width :" + bitmap.getWidth() +  " hight :" + bitmap.getHeight() + " matrix :" + matrix) ;
			newBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			
			maxOffsetY = newBmp.getHeight() - SystemTool.screenHeight()*7/8 ;
			maxOffsetX = newBmp.getWidth() - SystemTool.screenWidth() ;
			
		// With isFrist true, only the axes where the image is smaller get recentred; larger axes
		// keep their clamped offset.
		drawSelf(canvas, 0, 0, true);
		}
		catch (OutOfMemoryError e)
		{
			// If createBitmap throws, the assignment is skipped, so newBmp and the limits keep
			// their previous values and the error is only logged.
			Log.d(TAG, "OutOfMemoryError :" , e) ;			
		}
		catch (Exception e)
		{
			Log.d(TAG, "Exception :" , e) ;
		}
		
	}
}
