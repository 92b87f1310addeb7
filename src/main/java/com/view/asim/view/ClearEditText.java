/*
 * A text field whose right compound drawable works as a clear button. Focus changes and text
 * changes show or hide it, and a touch-up inside its area empties the text. The drawable is kept
 * in mClearDrawable and is put into or taken out of the right slot, so a non-null right slot is
 * what marks the button as shown.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有焦点且有内容时右侧显示“×”，点它清空输入。
 * 布局里给了右侧图片就用它，否则画一个灰色的“×”。
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher {

	private Drawable mClearDrawable;
	private boolean hasFocus;

	public ClearEditText(Context context) {
		super(context);
		init(context);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Index 2 is the right-hand drawable given in the layout.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			TextDrawable d = new TextDrawable(context);
			d.setText("×");
			d.setTextSize(20);
			d.setTextColor(Color.GRAY);
			mClearDrawable = d;
		}
		// setCompoundDrawables uses the drawable's own bounds, so they must be set to its
		// intrinsic size here or nothing would be drawn.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		setClearDrawableVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	/** 显示或藏起右侧的清除按钮 */
	public void setClearDrawableVisible(boolean visible) {
		Drawable right = visible ? mClearDrawable : null;
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], right, d[3]);
	}

	private boolean isClearDrawableShown() {
		return getCompoundDrawables()[2] != null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 抬起点落在清除按钮上(右侧 padding 与图片之间)时清空
		if (event.getAction() == MotionEvent.ACTION_UP && isClearDrawableShown() && isEnabled()) {
			float x = event.getX();
			int right = getWidth() - getTotalPaddingRight();
			// The hit zone runs from the inner edge of the drawable to the right padding. For
			// example, width 400, padding 10 and a 30-pixel drawable with no drawable padding
			// gives x from 360 to 390.
			if (x >= right && x <= getWidth() - getPaddingRight()) {
				setText("");
				// Consuming the event stops the field from also handling this touch.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this.hasFocus = hasFocus;
		setClearDrawableVisible(hasFocus && getText().length() > 0);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
		// Focus is tracked in a field because this callback gets only the text; while the field is
		// unfocused the button stays hidden.
		if (hasFocus) {
			setClearDrawableVisible(s.length() > 0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
