/*
 * Passes a FirmwareInfo to the key's firmwareUpdate behind a platform ProgressDialog and reports
 * the Boolean outcome to an optional listener, without a toast. Showing and dismissing the dialog
 * swallow any exception, so a display failure never stops the update or the callback.
 */
package com.view.asim.abkey.update;

import android.app.ProgressDialog;
import android.content.Context;

import com.view.asim.R;
import com.view.asim.abkey.model.BaseABKey;
import com.view.asim.abkey.model.FirmwareInfo;
import com.view.asim.model.ABKey;
import com.view.asim.task.ThreadPoolTask;
import com.view.asim.worker.CommonResultListener;

public class FirmwareUpdateTask extends ThreadPoolTask<FirmwareInfo, Void, Boolean>{

	private Context mContext;
	private ABKey mAbKey;
	private ProgressDialog mProgressDialog;
	private CommonResultListener mListener;
	
	public FirmwareUpdateTask(Context context, ABKey abkey, CommonResultListener listener) {
		
		mContext = context;
		mAbKey = abkey;
		this.mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		showUpdateDialog();
	}
	
	@Override
	protected Boolean doInBackground(FirmwareInfo... params) {
		
		boolean result = false;
		
		// Expects the FirmwareInfo as the first argument; a null one or a null key returns false
		// without a call, and only NotAccessException is caught.
		if(mAbKey != null && params[0] != null) {
			
			try {
				result = mAbKey.firmwareUpdate(params[0]);
				
			} catch (BaseABKey.NotAccessException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {
		}
		
		if(mListener != null)
			mListener.onResult(result);
	}
	
	private void showUpdateDialog() {
		
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getString(R.string.abkey_updateing));
		
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		try {mProgressDialog.show();} catch (Exception e) {}
		
	}
}
