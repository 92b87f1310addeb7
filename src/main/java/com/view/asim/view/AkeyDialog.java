/*
 * Wraps MaterialDialog so that each setter returns AkeyDialog, which allows chained calls such as
 * setTitle(...).setPositiveButton(...).show() on one instance. Every override simply delegates to
 * the superclass. setMessage with a flag still returns the base MaterialDialog type, so a chain
 * continued after it loses the subclass type.
 */
package com.view.asim.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.view.asim.utils.MaterialDialog;

public class AkeyDialog extends MaterialDialog {

	public AkeyDialog(Context context) {
		super(context);
	}

	public AkeyDialog setTitle(String title) {
		super.setTitle(title);
		return this;
	}

	public AkeyDialog setMessage(String message) {
		super.setMessage(message);
		return this;
	}

	@Override
	public MaterialDialog setMessage(CharSequence message, int flag) {
		return super.setMessage(message, flag);
	}

	@Override
	public AkeyDialog setPositiveButton(String btnConent,
			View.OnClickListener listener) {
		super.setPositiveButton(btnConent, listener);
		return this;
	}

	@Override
	public AkeyDialog setNegativeButton(String btnConent,
			View.OnClickListener listener) {
		super.setNegativeButton(btnConent, listener);
		return this;
	}

	@Override
	public AkeyDialog setContentView(View view) {
		super.setContentView(view);
		return this;
	}

	@Override
	public AkeyDialog setCanceledOnTouchOutside(boolean bool) {
		super.setCanceledOnTouchOutside(bool);
		return this;
	}

	@Override
	public AkeyDialog setBackground(Drawable drawable) {
		super.setBackground(drawable);
		return this;
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
}
