/*
 * Binds an AKey to the current user in the background while a progress dialog is shown. The key is
 * first made the working key. Keys of type "akey.bt" are bound through abKeyBind in this class,
 * and every other type is handed to AKeyManager.otherKeyBind. The integer result selects a toast
 * message, and the listener gets true only for SUCCESSFUL. On a successful Bluetooth bind the user
 * profile gets the binding ID and new RSA keys, the info is uploaded on a separate thread, and
 * security mode is opened.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.abkey.model.ConnectionDisconnectedException;
import com.view.asim.dbg.Log;
import com.view.asim.event.PresenceEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.AKey;
import com.view.asim.model.RSAKey;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.CommonResultListener;

import de.greenrobot.event.EventBus;

public class BindAKeyTask extends ThreadPoolTask<Void, Void, Integer> {

    private static final String TAG = "BindAKeyTask";

    /**
     * These result codes, 110 to 114, choose the toast text in onPostExecute.
     */
    public static final int FAILURE_CONNECTION_EXCEPTION = 110;

    public static final int FAILURE_NETWORK = 111;

    public static final int FAILURE_OTHER_BINDING = 112;

    public static final int SUCCESSFUL = 113;

    public static final int NO_OFFICE = 114;

    private Context mContext;

    private AKey key;

    private ProgressDialog mProgressDialog;

    private CommonResultListener listener;

    public BindAKeyTask(Context context, AKey key, CommonResultListener listener) {
        mContext = context;
        this.key = key;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.akey_status);
        mProgressDialog.setMessage(mContext.getText(R.string.wait_binding));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        try{
            mProgressDialog.show();
        }catch(Exception ee){};
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Set before either bind path so that AKeyManager calls act on this key; abKeyBind clears
        // it again if binding fails.
        AKeyManager.getInstance().setWorkingAKey(key);
        try {
            if ("akey.bt".equals(key.getType())) {
                return abKeyBind();
            } else {
                return AKeyManager.getInstance().otherKeyBind(key,mContext);
            }
        } catch (AKeyManager.NoWorkingAKey e) {
            e.printStackTrace();
        }

        return NO_OFFICE;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        try{
            mProgressDialog.cancel();
        }catch(Exception ee){};
        String msg = "";
        // Any code not listed here, for example a different value from otherKeyBind, leaves msg
        // empty, and an empty toast is still shown.
        switch (integer) {
            case FAILURE_CONNECTION_EXCEPTION:
                msg = mContext.getResources()
                        .getString(R.string.connection_exception_bind_abkey_failure);
                break;
            case FAILURE_NETWORK:
                msg = mContext.getResources().getString(R.string.network_bind_abkey_failure);
                break;
            case FAILURE_OTHER_BINDING:
                msg = mContext.getResources().getString(R.string.no_binding_id_but_akey_binded);
                break;
            case SUCCESSFUL:
                msg = mContext.getResources().getString(R.string.akey_bind_succ);
                break;
            case NO_OFFICE:
                msg = mContext.getResources().getString(R.string.no_office_bind_abkey_failure);
                break;
        }
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        if (listener != null) {
            listener.onResult(integer == SUCCESSFUL);
        }
    }

    private int abKeyBind()
            throws AKeyManager.NoWorkingAKey {

        // Starts as FAILURE_OTHER_BINDING, so a plain false from binding reports the key as bound
        // elsewhere; only a disconnect switches it to FAILURE_CONNECTION_EXCEPTION.
        int errCode = FAILURE_OTHER_BINDING;
        boolean ret;
        try {
            // Binds using the key's name and the default passcode from StringUtil.
            ret = AKeyManager.getInstance().binding(key.getName(), StringUtil.getDefaultPasscode());
        } catch (ConnectionDisconnectedException e) {
            e.printStackTrace();
            ret = false;
            errCode = FAILURE_CONNECTION_EXCEPTION;
        }

        if (ret) {
            ContacterManager.getInstance().getUserMe().setBindingID(key.getName());
            Log.w(TAG, "binding id:" + key.getName());
            //不打开安全登录策略
            ContacterManager.getInstance().getUserMe().setPasscodeSwitch(false);

            // If initKey returns null, neither the public key nor the private key is stored, yet
            // the bind still ends as SUCCESSFUL.
            RSAKey keys = AKeyManager.getInstance().initKey();
            if (keys != null) {
                ContacterManager.getInstance().getUserMe().setPublicKey(keys.getPublicKey());
                AKeyManager.getInstance().saveMyIdAndPrivateKey(keys.getN(), keys.getD());
            }

            // up to three attempts to upload the binding info
            new Thread() {
                @Override
                public void run() {
                    // Tries i = 1, 2, 3 and stops at the first true result; each failure,
                    // including the third, is followed by a 100 ms sleep, so three failures take
                    // about 300 ms in total and are then dropped without notice.
                    for (int i = 1; i <= 3; i++) {
                        boolean isSucc = AKeyManager.updateUserAkeyRelatedInfo(0);
                        if (isSucc) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();

            // Stores the user object back after its binding ID, passcode switch and public key
            // were changed above.
            ContacterManager.getInstance().setUserMe(ContacterManager.getInstance().getUserMe());
            //刷新我的界面
            EventBus.getDefault().post(new PresenceEvent("update.info"));
            //打开【安全模式】/【双因子】
            AKeyManager.getInstance().openSecMode(mContext);
            errCode = SUCCESSFUL;

        } else {
            Log.e(TAG, "abKeyBind  setWorkingAKey(null");
            AKeyManager.getInstance().setWorkingAKey(null);
        }

        return errCode;
    }

}
