/*
 * Spinner dialog built from the abkey_progress_dialog layout; both setTitle overloads fill the
 * text beside the spinner instead of the window title.
 */
package com.view.asim.abkey.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.view.asim.R;

/**
 * 转圈等待对话框；设置了标题时在转圈旁显示标题文字。
 */
public class ProgressDialog extends Dialog {

	private TextView mText;

	public ProgressDialog(Context context) {
		this(context, R.style.CommonDialog);
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.abkey_progress_dialog);
		mText = (TextView) findViewById(R.id.abkey_progress_text);
	}

	@Override
	public void setTitle(CharSequence title) {
		mText.setText(title);
		// A null or empty title hides the text so the spinner stands alone, e.g. setTitle("")
		// collapses the label.
		mText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getText(titleId));
	}
}
