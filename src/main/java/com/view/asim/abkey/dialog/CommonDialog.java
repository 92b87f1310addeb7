/*
 * Builds a themed dialog from the abkey_common_dialog layout and offers setters for its title,
 * content and two buttons. Each setter also makes its view visible, so a part that is never set
 * keeps whatever visibility the layout gives it. All button clicks go to one shared listener,
 * which tells the buttons apart by view id.
 */
package com.view.asim.abkey.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.view.asim.R;

/**
 * ABKey 操作用的通用对话框：标题、内容和至多两个按钮。按钮的 id 依次为
 * R.id.dialog_btn1、R.id.dialog_btn2，点击监听按 id 区分按钮；对话框不会自行关闭。
 */
public class CommonDialog extends Dialog {

	/**
	 * Order matters: textIds[i] in setButtons goes to BUTTON_IDS[i], so textIds {a} shows only
	 * dialog_btn1 and hides dialog_btn2.
	 */
	private static final int[] BUTTON_IDS = { R.id.dialog_btn1, R.id.dialog_btn2 };

	protected TextView mTitleText;
	protected TextView mContentText;

	public CommonDialog(Context context) {
		this(context, R.style.CommonDialog);
	}

	public CommonDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.abkey_common_dialog);
		mTitleText = (TextView) findViewById(R.id.abkey_dialog_title);
		mContentText = (TextView) findViewById(R.id.abkey_dialog_content);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitleText.setText(title);
		mTitleText.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTitle(int titleId) {
		// Resolves the string resource and goes through the CharSequence overload, so the layout's
		// title view is filled and shown rather than the window title.
		setTitle(getContext().getText(titleId));
	}

	public void setContent(int contentId) {
		mContentText.setText(contentId);
		mContentText.setVisibility(View.VISIBLE);
	}

	/**
	 * 按 textIds 的顺序显示按钮(第一个为 dialog_btn1)，多余的按钮隐藏；所有按钮共用 listener。
	 */
	public void setButtons(int[] textIds, View.OnClickListener listener) {
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			Button button = (Button) findViewById(BUTTON_IDS[i]);
			if (textIds != null && i < textIds.length) {
				button.setText(textIds[i]);
				button.setOnClickListener(listener);
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}
}
