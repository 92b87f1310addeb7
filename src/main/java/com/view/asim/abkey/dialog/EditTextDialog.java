/*
 * Extends CommonDialog by showing the input field of the shared layout; callers set length and
 * line limits, then read the text back, typically from a button listener.
 */
package com.view.asim.abkey.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.view.asim.R;

/**
 * 带一个输入框的 CommonDialog，按钮用法相同；getInputText() 取输入的文字。
 */
public class EditTextDialog extends CommonDialog {

	private EditText mInput;

	public EditTextDialog(Context context) {
		super(context);
		mInput = (EditText) findViewById(R.id.abkey_dialog_input);
		mInput.setVisibility(View.VISIBLE);
	}

	public String getInputText() {
		return mInput.getText().toString();
	}

	/** 最多可输入的字符数 */
	public void setMaxInputLength(int length) {
		// setFilters replaces any filters already on the field, so a second call overrides the
		// earlier limit instead of adding to it.
		mInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) });
	}

	/** 输入框最多的行数；1 时为单行输入 */
	public void setMaxInputLines(int lines) {
		if (lines == 1) {
			mInput.setSingleLine(true);
		} else {
			mInput.setMaxLines(lines);
		}
	}
}
