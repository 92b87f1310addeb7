/*
 * Draws the 27 index letters in equal horizontal bands and turns touches into letter changes.
 * dispatchTouchEvent maps each event's y to a band with letterIndexAt. Only when the band changes
 * does it record the band in mChoose, notify the listener and update the optional hint TextView.
 * Up or cancel calls resetSideBar. mChoose is shared between touch handling and onDraw, which
 * paints the chosen letter bold in the highlight colour.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 联系人列表右侧的字母索引条：自上而下平分高度画出 A-Z 和 #，
 * 手指按下或滑过时把所在的字母报给监听者(界面据此把列表跳到该字母的第一行)，
 * 并在 setTextView 给的提示框里显示该字母；抬起后复原。
 */
public class SideBar extends View {
	private static final String TAG = "SideBar";

	/**
	 * The array order is the band order from top to bottom, and its length sets the band height.
	 */
	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	/** 按下时的背景 */
	private static final int PRESSED_BG = Color.parseColor("#40000000");
	private static final int TEXT_COLOR = Color.parseColor("#555555");
	private static final int CHOSEN_COLOR = Color.parseColor("#2E9E5B");

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	private OnTouchingLetterChangedListener mListener;
	private TextView mTextDialog;
	private final Paint mPaint = new Paint();
	/** 当前按着的字母下标，-1 表示没有 */
	private int mChoose = -1;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 滑动时显示当前字母的提示框 */
	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	/** 是否正按着某个字母(提示框在显示) */
	public boolean isShow() {
		return mChoose != -1;
	}

	/** 复原：取消选中，去掉按下背景，藏起提示框 */
	public void resetSideBar() {
		mChoose = -1;
		setBackgroundColor(Color.TRANSPARENT);
		if (mTextDialog != null) {
			mTextDialog.setVisibility(View.INVISIBLE);
		}
		invalidate();
	}

	/**
	 * y(相对本控件顶部)落在第几个字母上；每个字母占 高度/27。超出上下边时为 -1。
	 * 例如高 540 时每格 20，y=25 为 1("B")。
	 */
	public int letterIndexAt(float y) {
		int height = getHeight();
		// A zero height (before layout) or a y above or below the view gives -1, which means no
		// letter.
		if (height <= 0 || y < 0 || y >= height) {
			return -1;
		}
		// Truncation picks the band, so a y just under the height gives 26 ("#"), never 27.
		return (int) (y / height * LETTERS.length);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		if (height <= 0) {
			return;
		}
		// Text is 80% of a band but never larger than 12sp, so letters do not overlap on a short
		// bar. For example, a height of 270 px gives 10 px bands and 8 px text.
		float singleHeight = (float) height / LETTERS.length;
		float textSize = Math.min(singleHeight * 0.8f,
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		for (int i = 0; i < LETTERS.length; i++) {
			// reset drops the previous letter's bold typeface and colour before this letter's are
			// set.
			mPaint.reset();
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(textSize);
			mPaint.setColor(i == mChoose ? CHOSEN_COLOR : TEXT_COLOR);
			mPaint.setTypeface(i == mChoose ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			float x = width / 2f - mPaint.measureText(LETTERS[i]) / 2f;
			// Putting the baseline at the band middle plus half the text size roughly centres each
			// glyph in its band.
			float y = singleHeight * i + singleHeight / 2f + textSize / 2f;
			canvas.drawText(LETTERS[i], x, y, mPaint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int index = letterIndexAt(event.getY());

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			resetSideBar();
			break;
		default:
			// Every down or move event keeps the pressed background on, even when the letter does
			// not change.
			setBackgroundColor(PRESSED_BG);
			// 只在换到另一个字母时通知，滑到控件外面时保持原来的字母
			if (index != -1 && index != mChoose) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(LETTERS[index]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				invalidate();
			}
			break;
		}
		// Returning true for every action makes the view receive the rest of the gesture,
		// including moves outside its bounds.
		return true;
	}
}
