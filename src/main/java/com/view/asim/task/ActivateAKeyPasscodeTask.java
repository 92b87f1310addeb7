/*
 * Verifies a passcode for the current AKey in the background while a non-cancelable progress
 * dialog is shown, then passes one integer status to the listener. The mode string given at
 * construction sets the dialog text and decides whether verification runs at all:
 * "akey.passcode.secmode_2" skips it and goes straight to enabling security mode. A successful
 * check turns on whichever security mode AKeyManager reports. A null-list error from the key
 * wrapper is treated as the key being gone, so the local binding is torn down and the UI is told
 * to refresh.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.event.PresenceEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.worker.AccurateResultListener;
import com.view.askey.api.ASKeyWrapper;

import de.greenrobot.event.EventBus;

public class ActivateAKeyPasscodeTask extends ThreadPoolTask<String, Void, Integer> {

    private static final String TAG = "ActivateAKeyPasscodeTask";

    private static final int ERROR_CODE_DEFAULT = -1;

    private Context mContext;

    private ProgressDialog mProgressDialog;

    private AccurateResultListener listener;

    private String mode;

    public static final int NETWORK_ERROR  = 2;

    public static final int PASSCODE_ERROR = 1;

    public static final int SUCESS = 3;

    public static final int AVOS_ERROR = 4;

    /**
     * Filled in doInBackground with the working key's type just before activation is attempted.
     */
    private String type = "";

    public ActivateAKeyPasscodeTask(Context context, String mode,
                                    AccurateResultListener listener) {
        mContext = context;
        this.listener = listener;
        this.mode = mode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.akey_status);
        // Only these three mode values set a message, so any other mode shows a dialog with a
        // title only; mode must be non-null or this call throws.
        if (mode.equals("akey.passcode.secmode_2")) {
            mProgressDialog.setMessage(mContext.getText(R.string.waiting_open_secmode));
        } else if (mode.equals("akey.passcode.secmode") || mode.equals("akey.passcode.binding")) {
            mProgressDialog.setMessage(mContext.getText(R.string.waiting_verify_passcode));
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        boolean ret;
        // Every mode except secmode_2 checks the passcode with active(params[0]), so execute must
        // be given at least one string.
        if (!mode.equals("akey.passcode.secmode_2")) {
            try {
                type = AKeyManager.getInstance().getWorkingAKey().getType();
                ret = AKeyManager.getInstance().active(params[0]);
            } catch (ASKeyWrapper.AVObjectNullList e) {
                // Clears the working key, binding ID and passcode switch, stops security mode,
                // uploads the unbind info as UNBIND_AKEY_TYPE_1 and posts "update.info", in that
                // order, before returning AVOS_ERROR.
                Log.e(TAG, "AVObjectNullList " + e.getMessage());
                AKeyManager.getInstance().setWorkingAKey(null);
                ContacterManager.getInstance().getUserMe().setBindingID("");
                ContacterManager.getInstance().getUserMe().setPasscodeSwitch(false);
                closeSecurityMode();
                AKeyManager.updateUserAkeyRelatedInfo(AKeyManager.UNBIND_AKEY_TYPE_1);
                EventBus.getDefault().post(new PresenceEvent("update.info"));
                return AVOS_ERROR;
            } catch (ASKeyWrapper.AVOSConnectionError avosConnectionError) {
                avosConnectionError.printStackTrace();
                return NETWORK_ERROR;
            }

        } else {
            ret = true;
        }

        // A false result from active is classified by connection state: if the XMPP connection is
        // not effective it is reported as NETWORK_ERROR, otherwise as PASSCODE_ERROR.
        if (!ret) {
            if (!XmppConnectionManager.getInstance().isEffective()) {
                Log.w(TAG, "activate passcodeSwitch failed for newwork failed");
                return NETWORK_ERROR;
            } else {
                Log.w(TAG, "activate passcodeSwitch failed for error passcode ");
                return PASSCODE_ERROR;
            }
        } else {
            //打开passcodeSwitch功能
            return openSecurityMode();
        }

    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Any exception from cancelling the dialog is swallowed, so the listener below is still
        // called.
        try{
            mProgressDialog.cancel();
        }catch(Exception ee){};
        if (listener != null) {
            listener.onResult(integer);
        }
    }

    //打开激活【安全模式】 或 【双因子】
    private Integer openSecurityMode() {
        // The mode to enable comes from AKeyManager, and the method returns SUCESS regardless of
        // what setSecMode does.
        String secMode = AKeyManager.getInstance().getOpenTheSecMode();
        AKeyManager.getInstance().setSecMode(mContext, secMode);
        return SUCESS;
    }

    //关闭安全模式
    private void closeSecurityMode() {
        String secMode = "stop";
        AKeyManager.getInstance().setSecMode(mContext, secMode);
        // Stores the current user back through setUserMe after the catch block in doInBackground
        // changed its binding ID and passcode switch.
        ContacterManager.getInstance().setUserMe(ContacterManager.getInstance().getUserMe());
    }


}
