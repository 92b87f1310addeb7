/*
 * Shows a dialog whose content is an inflated layout holding a wheel picker and two buttons. The
 * constructor inflates the layout, so the listener setters and getWheelView work right after
 * construction and before the dialog is shown.
 */
package com.view.asim.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.view.asim.R;
import com.view.asim.wheelview.WheelView;

public class MyCustomDialog extends Dialog {

	private WheelView wheelView;
	private Button cancle,confim;
	public MyCustomDialog(Context context, int theme) {
		super(context, theme);
		CustomDialog();
	}

	/**
	 * Called by the constructor. Calling it again inflates a new view and replaces both buttons
	 * and the wheel, which drops any listeners set on the old buttons.
	 */
	public void CustomDialog() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.secondsview, null);
		cancle=(Button)view.findViewById(R.id.cancel_t);
		confim=(Button) view.findViewById(R.id.confirm_t);
		setWheelView((WheelView)view.findViewById(R.id.seconds));	
		super.setContentView(view);
	}
	
	public void setOnPositiveListener(View.OnClickListener listener) {
		confim.setOnClickListener(listener);
	}
	public void setOnNegativeListener(View.OnClickListener listener) {
		cancle.setOnClickListener(listener);
	}

	public WheelView getWheelView() {
		return wheelView;
	}

	public void setWheelView(WheelView wheelView) {
		this.wheelView = wheelView;
	}
}
