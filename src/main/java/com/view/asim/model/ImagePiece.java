/*
 * Holds one bitmap tile's fading state. Each call to getAlphaState or getAlphaStateV2 advances
 * alphaState and down by one step and returns the alpha to draw, so the caller's call rate sets
 * the animation speed.
 */
package com.view.asim.model;

import android.graphics.Bitmap;

import com.view.asim.dbg.Log;

public class ImagePiece {
	public Bitmap bitmap = null;
	public int alphaState = 0;
	public int initAlph = 0;
	public double delayTime = 0;
	public boolean isActive = false;
	public int preAlpha = 0;
	public double position ;
	public boolean down = false;
	public final int count = 3;
	public int curCount = 0;

	public ImagePiece() {
	}

	public ImagePiece(int initAlph, double delayTime) {
		this.initAlph = initAlph;
		this.alphaState = initAlph;
		this.delayTime = delayTime;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	/**
	 * 获得透明度种类
	 */
	public int getAlphaState() {
		// Starting from 0, the returns cycle 200, 255, 200, 0, 0 and then repeat. An alphaState
		// outside the four cases resets to 0 and returns 0.
		int rst = 0 ;
		
		Log.e("?? alph " , "" + alphaState) ;
		switch (alphaState){
			case 0:
				alphaState += 150 ;
				if(down){
					alphaState = 0;
					down = false;
					rst = 0;
				} else {
				   rst = 200;
				}
				break ;
			case 150:
				if(down){
					alphaState -= 150;
				} else {
					alphaState += 150 ;
					rst = 255 ;
				}
				break;
			case 300:
				alphaState -= 150 ;
				down = true;
				rst = 200;
				break ;
			case 450:
				alphaState -= 150 ;
				down = true;
				rst = 255 ;
				break ;
			default:
				alphaState = 0 ;
		}
		
		return rst;
	}
	
	/**
	 * Climbs by 200 and clamps at 255, holds there until curCount reaches count, then falls by 200
	 * to 0. From 0 the returns are 200, 255, 255, 255, 255, 55, 0. Later peaks hold for three
	 * calls, because curCount restarts at 1.
	 */
	public int getAlphaStateV2() {
    int accel = 200;
		if(!down){
			alphaState += accel;
			if(alphaState > 256){
				if(curCount >= count){
					down = true;
					curCount = 0;
				}
				curCount ++;
				alphaState = 255;
			}
		} else {
			alphaState -= accel;
			if(alphaState < 0){
				down = false;
				alphaState = 0;
			}
		}
		
		
		return alphaState;
	}
	
	
	public void setAlphaState(int alphaState) {
		this.alphaState = alphaState;
	}
	
	public int getInitAlph() {
		return initAlph;
	}
	
	public void setInitAlph(int initAlph) {
		this.initAlph = initAlph;
		setAlphaState(initAlph);
	}
	
	public double getDelayTime() {
		return delayTime;
	}
	
	public void setDelayTime(int delayTime) {
		this.delayTime = delayTime;
	}
	
	public boolean isActive() {
		return isActive;
	}
	
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	public double getPosition() {
		return position;
	}
	public void setPosition(double position) {
		this.position = position;
	}
}
