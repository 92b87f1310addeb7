/*
 * Runs the key's bindingBeforeInit call while a non-cancelable progress dialog and a "connecting"
 * toast are shown. It then cancels the dialog, toasts success or failure and hands the Boolean to
 * an optional listener.
 */
package com.view.asim.abkey.task;

import android.content.Context;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.abkey.dialog.ProgressDialog;
import com.view.asim.model.ABKey;
import com.view.asim.task.ThreadPoolTask;
import com.view.asim.worker.CommonResultListener;

public class OpenConnectionTask extends ThreadPoolTask<Void, Void, Boolean> {

    private final static String TAG = "OpenConnectionTask";

    private ProgressDialog mProgressDialog;

    private ABKey mKey;
    private Context mContext;
    private CommonResultListener mListener;
    
    public OpenConnectionTask(Context mContext, ABKey key, CommonResultListener listener) {
	
	this.mContext = mContext;
	this.mKey = key;
	this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {

	super.onPreExecute();

	mProgressDialog = new ProgressDialog(mContext, R.style.CommonDialog);

	mProgressDialog.setCancelable(false);
	mProgressDialog.setCanceledOnTouchOutside(false);
	mProgressDialog.show();

	Toast.makeText(mContext, mContext.getResources().getString(R.string.abkey_connectioning), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

	// True only when the key exists and bindingBeforeInit returns true; a null key gives false
	// without a call, and exceptions from the call are not caught here.
	return (mKey != null && mKey.bindingBeforeInit()) ? Boolean.valueOf(true) : Boolean.valueOf(false);
    }

    @Override
    protected void onPostExecute(Boolean result) {

	super.onPostExecute(result);

	mProgressDialog.cancel();

	String msg = null;
	if (result) {
	    msg = mContext.getResources().getString(R.string.abkey_connection_successful);
	} else {
	    msg = mContext.getResources().getString(R.string.abkey_connection_failure);
	}

	Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

	// With no listener the outcome is reported only by the toast.
	if (mListener != null)
	    mListener.onResult(result);
    }
}
