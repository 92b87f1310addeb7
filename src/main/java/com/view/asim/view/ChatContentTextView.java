/*
 * Turns touches on a chat message's text into one of several actions. A fast swipe closes the
 * hosting Activity. A press held past the system long-press timeout without moving performs a long
 * click. A plain tap broadcasts a click action and then gets normal TextView handling.
 * dispatchTouchEvent drives all of this, sharing the down point, the moved, released and
 * long-click flags, and a counter of pending runnables with mRunnable. ACTION_DOWN posts
 * mRunnable; a move past the threshold, ACTION_CANCEL or any other action cancels it. If the tap
 * handling throws, the text itself is offered to an email, dialer or web search activity instead.
 */
package com.view.asim.view;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;

import java.util.regex.Pattern;

public class ChatContentTextView extends TextView {
    
    private static final String TAG = "ChatContentTextView";
    /**
     * Pixels a finger may drift from the down point on either axis before the pending long press
     * is cancelled.
     */
    private static final int CANCEL_LONG_PERFORM_THRESHOLD = 12;
    private Context mContext;
    private int mMaximumFlingVelocity;
    private int mMinimumFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private boolean mIsMoved = false;
    private int mDownX = 0;
    private int mDownY = 0;
    /**
     * Counts long-press runnables that were posted but have not yet run; only the run that brings
     * it back to zero may fire a long click.
     */
    private int mCounter = 0;
    private boolean mISRealease = false;
    private boolean mIsLongClick = false;
    
    private Runnable mRunnable = new Runnable(){
        public void run(){
            mCounter --;
            // Example: tap, release, then press again before the first timeout. The counter goes
            // 1, then 2; the first run drops it to 1 and does nothing, and the second drops it to
            // 0 and fires only if the finger is still down and unmoved.
            if (mCounter<=0 && !mISRealease && !mIsMoved) {
                mIsLongClick = true;
                performLongClick();
            } else {
                mIsLongClick = false;
            }
        }
    };
 
    public ChatContentTextView(Context context) {
        this(context, null);
    }
 
    public ChatContentTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
 
    public ChatContentTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        // Cached fling bounds in pixels per second: the maximum caps the measured velocity, and
        // the minimum is the swipe threshold checked on ACTION_UP.
        mMaximumFlingVelocity = ViewConfiguration.getMaximumFlingVelocity();
        mMinimumFlingVelocity = ViewConfiguration.getMinimumFlingVelocity();
    }
 
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.w(TAG, "dispatch touch event in chat content view,a:" + event.getAction() + ",x:" + event.getX());
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch(event.getAction()){
        case MotionEvent.ACTION_UP:
            mISRealease = true;
            // After a long click the release is swallowed, so no fling close or tap broadcast
            // follows it.
            if (mIsLongClick) {
                return false;
            }
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain();
            }

            VelocityTracker velocityTracker = mVelocityTracker;
            final int pointerId = event.getPointerId(0);
            // Units of 1000 give pixels per second, matching the fling bounds. If the minimum were
            // 50, a 600 px/s horizontal release would close the activity. This needs the view's
            // context to be an Activity for the cast.
            velocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
            final float velocityY = velocityTracker.getYVelocity(pointerId);
            final float velocityX = velocityTracker.getXVelocity(pointerId);
            if ((Math.abs(velocityY) > mMinimumFlingVelocity)
                    || (Math.abs(velocityX) > mMinimumFlingVelocity)){

                ((Activity)mContext).finish();
                return true;
            }
            try {
                // An exception from either the broadcast or the default touch handling goes to the
                // catch, where the exception message picks the fallback.
                ApplicationContext.get().sendBroadcast(new Intent(Constant.CLICK_CHAT_TEXT_VIEW_ACTION));
                return super.onTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "e:" + e.getMessage());
                if (e.getMessage().contains("x@x")) {
                    // The whole text becomes the recipient list of a send intent.
                    final String[] recieve = { getText().toString() };
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/nickname");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, recieve);
                    mContext.startActivity(intent);
                    return true;
                } else {
                    // more than 4 digits in the text: dial them, otherwise search the text
                    if (Pattern.compile("[^0-9]").matcher(getText().toString()).replaceAll("").trim().length() > 4) {
                        // Example: "Tel 010-1234" strips to 0101234, seven digits, so the dialer
                        // opens with tel:0101234; "ok 12" leaves two digits and goes to web
                        // search.
                        Uri uri = Uri.parse("tel:" + (Pattern.compile("[^0-9]").matcher(getText().toString()).replaceAll("").trim())); 
                        Log.i(TAG, "match number br.");                    
                        Intent it = new Intent(Intent.ACTION_DIAL, uri);
                        mContext.startActivity(it);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_WEB_SEARCH);
                        intent.putExtra(SearchManager.QUERY, getText().toString());
                        mContext.startActivity(intent);
                    }
                    
                    return true;
                }
            }
            
        case MotionEvent.ACTION_DOWN:
            // Each press adds one pending runnable and resets the per-press flags.
            mCounter ++;
            mIsMoved = false;
            mIsLongClick = false;
            mISRealease = false;
            mDownX = (int)event.getX();
            mDownY = (int)event.getY();
            postDelayed(mRunnable, ViewConfiguration.getLongPressTimeout());
            // Returning true on the down event makes this view the target for the rest of the
            // gesture.
            return true;
        case MotionEvent.ACTION_MOVE:
            if(!mIsMoved){
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Once either axis passes the threshold, the press stays marked as moved for the
                // rest of the gesture and the pending long press is removed.
                if ((Math.abs(mDownX - x) > CANCEL_LONG_PERFORM_THRESHOLD) || (Math.abs(y - mDownY) > CANCEL_LONG_PERFORM_THRESHOLD)) {
                    mIsMoved = true;
                    Log.d(TAG, "y more mDownY or x more mDownX");
                    this.removeCallbacks(mRunnable);
                }
            }

            break;
        case MotionEvent.ACTION_CANCEL:
            releaseClickEvent();
            break;
        // Any other action code, such as a secondary-pointer event, ends the press the same way a
        // cancel does.
        default:
            Log.w(TAG, "release click event,code:" + event.getAction());
            releaseClickEvent();
        }

        return false;
    }

    /**
     * Marks the press as released, drops pending long-press runnables and zeroes the counter, so
     * the next press starts clean.
     */
    private void releaseClickEvent() {
        mISRealease = true;
        this.removeCallbacks(mRunnable);
        mCounter = 0;
    }
}
