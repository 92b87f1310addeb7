/*
 * Turns off the current user's passcode switch and resets the A-key passcode to the default, on a
 * pooled background thread behind a modal dialog. doInBackground returns SUCCESS or NETWORK_ERROR.
 * On either failure path the local switch is restored to its earlier value. onPostExecute shows
 * the matching toast and passes the code on to the listener.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.event.PresenceEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.User;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.AccurateResultListener;

import de.greenrobot.event.EventBus;

public class ForcedModifyAKeyPasscodeTask extends ThreadPoolTask<String, Void, Integer>{
    private static final String TAG = "ForcedModifyAKeyPasscodeTask";
    /**
     * Result codes produced by doInBackground, mapped to toasts and forwarded to the listener.
     */
    private static final int NETWORK_ERROR = 1;
    private static final int CON_ERROR= 2;
    private static final int SUCCESS= 3;
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private AccurateResultListener listener;

    public ForcedModifyAKeyPasscodeTask(Context context, AccurateResultListener listener){
        mContext = context;
        this.listener = listener;

    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.akey_status);
        mProgressDialog.setMessage(mContext.getText(R.string.reset_akey_passwording));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

    }

    @Override
    protected Integer doInBackground(String... params) {
        Integer ret;
        User user = ContacterManager.getInstance().getUserMe();
        boolean passcodeSwitch = false;
        if (user != null) {
            passcodeSwitch = user.getPasscodeSwitch();
        }
        // A missing user, or a switch that is already off, counts as success with no AKeyManager
        // call.
        if(!passcodeSwitch){
            return SUCCESS;
        }
        // The switch is cleared locally before updateUserAkeyRelatedInfo(2) runs; if that call
        // fails, the old value is put back.
        ContacterManager.getInstance().getUserMe().setPasscodeSwitch(false);
        if(!AKeyManager.updateUserAkeyRelatedInfo(2)){
            ret = NETWORK_ERROR;
            Log.e(TAG,"update  akey info failed");
            ContacterManager.getInstance().getUserMe().setPasscodeSwitch(passcodeSwitch);
        }else if(!AKeyManager.getInstance().forcedModifyPasscode(StringUtil.getDefaultPasscode())){
            ret = NETWORK_ERROR;
            Log.e(TAG,"open passcodeSwitch failed");
            ContacterManager.getInstance().getUserMe().setPasscodeSwitch(passcodeSwitch);
            AKeyManager.updateUserAkeyRelatedInfo(2);
        }else{
            // The modified user is stored back through setUserMe before the PresenceEvent is
            // posted.
            ContacterManager.getInstance().setUserMe(ContacterManager.getInstance().getUserMe());
            ret = SUCCESS;
            //Notify subscribers that the user info has changed
            EventBus.getDefault().post(new PresenceEvent("update.info"));
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Integer ret) {
        super.onPostExecute(ret);
        // Any exception from cancel is swallowed so that the toast and listener still run.
        try{
            mProgressDialog.cancel();
        }catch (Exception e){
            //Do nothing,ensure the MixIn is not be crash
        }
        String text = null;
        // Any other code would leave text null, but doInBackground only produces SUCCESS or
        // NETWORK_ERROR.
        switch(ret){
            case SUCCESS:
                text = mContext.getResources().getString(R.string.reset_akey_password_succ);
                break;
            case NETWORK_ERROR:
                text = mContext.getResources().getString(R.string.reset_akey_password_failure);
                break;
            case CON_ERROR:
                text = mContext.getResources().getString(R.string.reset_akey_password_failure);
                break;
            default:
                break;
        }
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();

        if(listener != null){
            listener.onResult(ret);
        }
    }

}
