/*
 * Base for message click handlers that also feeds each touch to a gesture detector, so a fast
 * fling finishes the activity. Subclasses supply onClick and can call isFling to ignore the click
 * that ends a fling.
 */
package com.view.asim.listener;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.view.asim.dbg.Log;

public abstract class MessageClickListener implements View.OnClickListener, View.OnTouchListener {
	private String TAG = "MessageClickListener";
	private Activity mActivity;
	private FinishActivityGesture mGesture;
	private GestureDetector mDetector;
	
	public MessageClickListener(Activity activity){
		mActivity = activity;
		mGesture = new FinishActivityGesture(activity);
		mDetector = new GestureDetector(activity, mGesture);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.w(TAG,"on touch in message click listener");
		mDetector.onTouchEvent(event);
		// Returning false leaves the touch unconsumed, so the view still delivers its click.
		return false;
	}
	
	public boolean isFling(){
		if (mGesture == null){
			return false;
		} else {
			return mGesture.isFling();
		}
	}
}
