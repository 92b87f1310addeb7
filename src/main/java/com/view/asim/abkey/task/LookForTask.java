/*
 * Runs the key's lookForABKey call behind a modal progress dialog, then reports the outcome by
 * toast and through an optional listener. onPreExecute creates and shows the dialog.
 * doInBackground makes the call and turns a null key or any exception into false. onPostExecute
 * picks the success or failure text, dismisses the dialog and passes the same Boolean on. The
 * dialog field is assigned only in showProgressDialog, so onPostExecute depends on onPreExecute
 * having run first.
 */
package com.view.asim.abkey.task;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.abkey.dialog.CommonDialog;
import com.view.asim.abkey.dialog.ProgressDialog;
import com.view.asim.dbg.Log;
import com.view.asim.model.ABKey;
import com.view.asim.task.ThreadPoolTask;
import com.view.asim.worker.CommonResultListener;

public class LookForTask extends ThreadPoolTask<Void, Void, Boolean> {

	private final static String TAG = "OpenConnectionTask";

	private ABKey mKey;
	private Context mContext;
	private ProgressDialog mProgressDialog;
	private CommonResultListener mListener;
	
	public LookForTask(Context mContext, ABKey key, CommonResultListener mListener) {
		
		this.mContext = mContext;
		this.mKey = key;
		this.mListener = mListener;
	}

	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();

		showProgressDialog();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		boolean result = false;
		
		if(mKey != null) {
		
			// Any exception from the lookup, checked or not, is printed and leaves result false,
			// so callers cannot tell an error from a key that was not found.
			try {
				result = mKey.lookForABKey();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		
		super.onPostExecute(result);
		
		Log.e(TAG, "mProgressDialog.dismiss()!");
		
		String msg = null;
		// result is unboxed here, so a null Boolean would throw before the toast, the dismiss or
		// the listener runs.
		if(!result)
			msg = mContext.getResources().getString(R.string.abkey_lookfor_failure);
		else {
			msg = mContext.getResources().getString(R.string.abkey_lookfor_successful);
		}

		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		
		mProgressDialog.dismiss();
		
		if(mListener != null)
			mListener.onResult(result);
	}

	private void showProgressDialog() {
		
		mProgressDialog = new ProgressDialog(mContext, R.style.CommonDialog);

		// Neither the back key nor an outside tap closes the dialog, so it stays up until
		// onPostExecute dismisses it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	private void showConfirmLookForDialog() {

		final CommonDialog commonDialog = new CommonDialog(mContext);

		commonDialog.setTitle(R.string.abkey_lookfor_confirm);
		commonDialog.setContent(R.string.abkey_lookfor_dialog_content); // 设置对话框内容
		commonDialog.setButtons(new int[] { R.string.ok, R.string.cancel }, // 设置按钮
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						switch (v.getId()) {

						case R.id.dialog_btn1:
							new StopControlThread(mKey).start();
							commonDialog.dismiss();
							mProgressDialog.dismiss();
							break;
						case R.id.dialog_btn2:
							commonDialog.dismiss();
							break;
						}
					}
				});
		commonDialog.setCancelable(false);
		commonDialog.setCanceledOnTouchOutside(false);
		commonDialog.show();
	}
}
