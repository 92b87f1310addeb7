/*
 * Wraps a single Dialog built from the material_dialog layout. The constructor finds each part
 * once, and each setter fills a part and makes it visible. show and dismiss pass straight to the
 * Dialog, so callers set everything before show and close it themselves, usually from a button
 * listener.
 */
package com.view.asim.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.view.asim.R;

/**
 * 简洁的提示对话框：标题、消息或自定义内容 View，加上取消(negative)和确定(positive)两个按钮。
 * 各 set 方法返回自身以便连写；按钮点击只调用给出的监听，关闭对话框由调用方决定。
 */
public class MaterialDialog {

	private final Dialog mDialog;
	private final View mRoot;
	private final TextView mTitle;
	private final TextView mMessage;
	private final FrameLayout mContent;
	private final View mButtons;
	private final Button mPositive;
	private final Button mNegative;

	public MaterialDialog(Context context) {
		mDialog = new Dialog(context);
		// The no-title feature must be requested before setContentView, because Android refuses it
		// once content has been added.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.material_dialog);
		Window window = mDialog.getWindow();
		if (window != null) {
			// The transparent window background leaves only mRoot's own background drawn, which
			// setBackground can replace.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		mRoot = mDialog.findViewById(R.id.material_dialog_root);
		mTitle = (TextView) mDialog.findViewById(R.id.material_dialog_title);
		mMessage = (TextView) mDialog.findViewById(R.id.material_dialog_message);
		mContent = (FrameLayout) mDialog.findViewById(R.id.material_dialog_content);
		mButtons = mDialog.findViewById(R.id.material_dialog_buttons);
		mPositive = (Button) mDialog.findViewById(R.id.material_dialog_positive);
		mNegative = (Button) mDialog.findViewById(R.id.material_dialog_negative);
	}

	public MaterialDialog setTitle(CharSequence title) {
		mTitle.setText(title);
		mTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public MaterialDialog setMessage(CharSequence message) {
		mMessage.setText(message);
		mMessage.setVisibility(View.VISIBLE);
		return this;
	}

	/** 消息文字用 color(颜色值)显示 */
	public MaterialDialog setMessage(CharSequence message, int color) {
		setMessage(message);
		mMessage.setTextColor(color);
		return this;
	}

	public MaterialDialog setPositiveButton(String text, View.OnClickListener listener) {
		setButton(mPositive, text, listener);
		return this;
	}

	public MaterialDialog setNegativeButton(String text, View.OnClickListener listener) {
		setButton(mNegative, text, listener);
		return this;
	}

	private void setButton(Button button, String text, View.OnClickListener listener) {
		button.setText(text);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
		// The bar appears as soon as either button is set, so a dialog with only a positive button
		// still shows the bar; the other button stays as the layout has it.
		mButtons.setVisibility(View.VISIBLE);
	}

	/** 用 view 代替消息文字作为对话框的内容 */
	public MaterialDialog setContentView(View view) {
		// Only one custom view is kept, so a second call replaces the first.
		mContent.removeAllViews();
		// addView rejects a view that still has a parent, so the view is detached from its old
		// parent first.
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		mContent.addView(view);
		mContent.setVisibility(View.VISIBLE);
		// The view takes the message's place, but a later setMessage makes the message visible
		// again next to the view.
		mMessage.setVisibility(View.GONE);
		return this;
	}

	public MaterialDialog setCanceledOnTouchOutside(boolean cancel) {
		mDialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public MaterialDialog setBackground(Drawable drawable) {
		mRoot.setBackgroundDrawable(drawable);
		return this;
	}

	public MaterialDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
		mDialog.setOnDismissListener(listener);
		return this;
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}
}
