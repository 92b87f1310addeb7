/*
 * A ScrollView that tells a listener when the user drags downward and when the touch ends.
 * Interception claims the gesture once vertical travel from the down point exceeds 20 pixels.
 * onTouchEvent then calls onScroll(true) each time the finger moves more than 8 pixels down since
 * the last report. On up or cancel it resets the mode and posts a message whose handler calls
 * onScroll(false), while still handing every touch to ScrollView.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class StretchScrollView extends ScrollView {

	private OnScrollListener onScrollListener;
	private PointF prev = new PointF();
	private float mLastMotionY;
	/**
	 * True from a down event until the first event that is neither down nor move.
	 */
	private boolean isRecord;

	public StretchScrollView(Context context) {
		this(context, null);
	}

	public StretchScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StretchScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	static final int NONE = 0;
	static final int DRAG = 1;
	/**
	 * DRAG from a down event until up or cancel.
	 */
	private int mode = NONE;
	// Tells the listener that scrolling has stopped once the touch is released
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The mode is read when the message is handled, so if a new down has already set DRAG,
			// the stop report is skipped.
			switch (mode) {
			case NONE:
				if (null != onScrollListener) {
					onScrollListener.onScroll(false);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isRecord = true;
			mLastMotionY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isRecord) {
				// Uses the absolute distance, so upward drags are claimed too; e.g. down at y=100
				// and a move to y=121 gives 21 > 20.
				if (Math.abs(ev.getY() - mLastMotionY) > 20) {
					mode = DRAG;
					prev.set(ev.getX(), ev.getY());
					return true;
				}
			}
			break;
		// Falls through to default, which clears the flag again.
		case MotionEvent.ACTION_CANCEL:
			if (isRecord) {
				isRecord = false;
			}
		default:
			if (isRecord) {
				isRecord = false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			prev.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			prev.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			switch (mode) {
			case DRAG:
				// Only downward movement counts; with prev.y=200, a move to 209 reports and resets
				// prev to 209, while a move to 205 reports nothing.
				if (event.getY() - prev.y > 8) {
					if (null != onScrollListener) {
						onScrollListener.onScroll(true);
					}
					prev.set(event.getX(), event.getY());
				}
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			// Going through the handler delivers the stop report on a later pass of the message
			// loop rather than inside this touch event.
			handler.sendMessage(handler.obtainMessage());
			break;
		}
		return super.onTouchEvent(event);
	}

	public interface OnScrollListener {
		void onScroll(boolean isScrolling);
	}

}
