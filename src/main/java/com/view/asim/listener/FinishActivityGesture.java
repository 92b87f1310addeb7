/*
 * Gesture listener that finishes its activity when a fling's horizontal velocity exceeds 2666 and
 * records that it did, so click handlers can tell a fling from a tap.
 */
package com.view.asim.listener;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.view.asim.dbg.Log;

public class FinishActivityGesture extends GestureDetector.SimpleOnGestureListener {
	private String TAG = "FinishActvityGesture";
	private Activity mActivity;
	private boolean isFling;
	public FinishActivityGesture(Activity activity){
		mActivity = activity;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.w(TAG,"on fling in gesture destector");
		if(velocityX>2666){
			// Never reset, so once a fling has finished the activity, isFling stays true.
			isFling = true;
			mActivity.finish();
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}
	public boolean isFling(){
		return isFling;
	}
}
