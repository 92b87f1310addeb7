/*
 * Declares the helpers an activity exposes: toast display, version text, context, an internet
 * check, the application instance and a progress dialog.
 */
package com.view.asim.activity;

import android.app.ProgressDialog;
import android.content.Context;

public interface IActivitySupport {

	public void showToast(String text);

	public String getVersion();

	public Context getContext();

	public boolean hasInternetConnected();
	
	public AsimApplication getEimApplication();

	public ProgressDialog getProgressDialog();


}
