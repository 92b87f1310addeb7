/*
 * Forces an A/B key unbind through AKeyManager on a pooled background thread behind a
 * non-cancelable progress dialog. It then shows a success or failure toast and passes the boolean
 * result to an optional listener.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.manager.AKeyManager;
import com.view.asim.worker.CommonResultListener;

/**
 * Forces the A/B key to be unbound and reports the result.
 */
public class ForcedUnbindABKeyTask extends ThreadPoolTask<Void, Void, Boolean>{

    private static final String TAG = "ForcedUnbindABKeyTask";
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private CommonResultListener mListener;
    private boolean mIsOffice = false;
    
    /**
     * @param isOffice passed on to AKeyManager.forceUnbindABKey
     */
    public ForcedUnbindABKeyTask(Context context, boolean isOffice,CommonResultListener listener){
        mContext = context;
        mListener = listener;
        mIsOffice = isOffice; 
    }
    
    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.akey_status);
        mProgressDialog.setMessage(mContext.getText(R.string.reset_akeying));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }
    
    @Override
    protected Boolean doInBackground(Void... params){
        // The value returned by forceUnbindABKey alone decides the toast text and is what the
        // listener receives.
        return AKeyManager.getInstance().forceUnbindABKey(mIsOffice);
    }
    
    
    @Override
    protected void onPostExecute(Boolean result){
        super.onPostExecute(result);
        // Exceptions from cancel are swallowed so the toast and listener still run.
        try{
            mProgressDialog.cancel();
        }catch(Exception e){
            //Do nothing,ensure the MixIn is not be crash
        }
        String text;
        if(result){
            text = mContext.getResources().getString(R.string.reset_akey_succ);
        }else{
            text = mContext.getResources().getString(R.string.reset_akey_failure);
        }
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        // The listener is optional; when it is null, only the toast reports the outcome.
        if(mListener != null){
            mListener.onResult(result);
        }
    }
}
