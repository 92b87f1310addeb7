/*
 * Turns off security mode through AKeyManager on a pooled background thread, optionally behind a
 * non-cancelable progress dialog, then reports the outcome to an optional listener.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;

import com.view.asim.R;
import com.view.asim.manager.AKeyManager;
import com.view.asim.worker.CommonResultListener;

public class DeactivateAKeyPasscodeTask extends ThreadPoolTask<Void, Void, Boolean>{
    private static final String TAG= "DeactivateAKeyPasscodeTask";
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private boolean mIsNeedShowDialog;//whether a progress dialog is shown while the task runs
    private CommonResultListener listener;

    public DeactivateAKeyPasscodeTask(Context context,CommonResultListener listener, boolean isNeedShowDialog){
        this.mContext = context;
        this.listener = listener;
        this.mIsNeedShowDialog = isNeedShowDialog;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mIsNeedShowDialog){
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle(R.string.akey_status);
            mProgressDialog.setMessage(mContext.getText(R.string.waiting_close_secmode));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // closeSecurityMode always returns true, so the listener receives true whenever the
        // background step completes without throwing.
        return closeSecurityMode();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The dialog is only created when mIsNeedShowDialog is set, so the same flag must guard
        // its cancel here.
        if(mIsNeedShowDialog){
            mProgressDialog.cancel();
        }

        if(listener != null){
            listener.onResult(result);
        }
    }
    /*
     * Call AKeyManager.setSecMode to shut down the security mode
     */
    private boolean closeSecurityMode(){
        // "stop" is the mode argument handed to setSecMode.
        AKeyManager.getInstance().setSecMode(mContext, "stop");
        return true;
    }

}
