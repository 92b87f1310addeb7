/*
 * Switches the user's passcode setting on or off on a worker thread while a progress dialog that
 * cannot be dismissed is shown. Mode 41 takes the switch-on path and any other mode takes the
 * switch-off path. doInBackground first sets the flag on the shared user record held by
 * ContacterManager and sends that record to the server. It then changes the AKey passcode between
 * the default passcode and the supplied one. If either step fails, the flag is flipped back before
 * an error code is returned. onPostExecute maps the mode and the code to a toast and passes the
 * code to the listener.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.event.PresenceEvent;
import com.view.asim.event.UpdateMyInfoEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.AccurateResultListener;
import com.view.askey.api.ASKeyWrapper;

import de.greenrobot.event.EventBus;

public class ModifyAKeyPasscodeTask extends ThreadPoolTask<String, Void, Integer> {
    private static final String TAG = "ModifyAKeyPasscodeTask";
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private int mode;
    private AccurateResultListener listener;

    /**
     * Result codes passed from doInBackground to onPostExecute and to the listener; the only
     * requirement on their values is that they differ from one another.
     */
    private static final int PASSCODE_ERROR = 110;
    private static final int NETWORK_ERROR = 111;
    private static final int SUCCESS = 112;
    private static final int NO_OFFICE = 113;

    public ModifyAKeyPasscodeTask(Context context, int mode, AccurateResultListener listener) {
        mContext = context;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.akey_status);
        // Mode 41 shows the waiting_open_passcode text; every other mode, not just 42, shows the
        // closing text.
        if(mode == 41) {
            mProgressDialog.setMessage(mContext.getText(R.string.waiting_open_passcode));
        } else {
            mProgressDialog.setMessage(mContext.getText(R.string.waiting_close_passcode));
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    @Override
    protected Integer doInBackground(String... voids) {
        // The flag is changed before the server update so that the record sent already carries the
        // new value.
        if(mode == 41) {
            ContacterManager.getInstance().getUserMe().setPasscodeSwitch(true);
        } else {
            ContacterManager.getInstance().getUserMe().setPasscodeSwitch(false);
        }
        // A null from updateUserPublicInfo counts as failure: the local flag is restored and
        // NETWORK_ERROR is returned without touching the AKey.
        if(ContacterManager.getInstance().updateUserPublicInfo(ContacterManager.getInstance().getUserMe(), UpdateMyInfoEvent.UPDATE_PASSCODE, null) == null) {
            Log.e(TAG, "update vcard failed");
            if(mode == 41) {
                ContacterManager.getInstance().getUserMe().setPasscodeSwitch(false);
            } else {
                ContacterManager.getInstance().getUserMe().setPasscodeSwitch(true);
            }
            return NETWORK_ERROR;
        }
        // retCod starts as PASSCODE_ERROR, so both a false return from modifyPasscode and an
        // AVObjectNullList exception end as PASSCODE_ERROR; only a connection error or
        // NoOfficeException changes it.
        boolean ret = false;
        int retCod = PASSCODE_ERROR;
        try {
            // Switching on changes the key from the default passcode to voids[0]; switching off
            // treats voids[0] as the old passcode and restores the default.
            if(mode == 41) {
                ret = AKeyManager.getInstance().modifyPasscode(StringUtil.getDefaultPasscode(), voids[0]);
            } else {
                ret = AKeyManager.getInstance().modifyPasscode(voids[0], StringUtil.getDefaultPasscode());
            }
        } catch (ASKeyWrapper.AVObjectNullList avObjectNullList) {
            avObjectNullList.printStackTrace();
        } catch (ASKeyWrapper.AVOSConnectionError avoSConnectionError) {
            avoSConnectionError.printStackTrace();
            retCod = NETWORK_ERROR;
            ret = false;
        } catch (AKeyManager.NoOfficeException e) {
            e.printStackTrace();
            retCod = NO_OFFICE;
            ret = false;
        }
        // The server already holds the new flag at this point, so a failure reverts the local flag
        // and sends the record again; the result of that second update is not checked, and retCod
        // is returned either way.
        if(!ret) {
            Log.e(TAG, "open passcodeSwitch failed");
            if(mode == 41) {
                ContacterManager.getInstance().getUserMe().setPasscodeSwitch(false);
            } else {
                ContacterManager.getInstance().getUserMe().setPasscodeSwitch(true);
            }
            ContacterManager.getInstance().updateUserPublicInfo(ContacterManager.getInstance().getUserMe(), UpdateMyInfoEvent.UPDATE_PASSCODE, null);
            return retCod;
        }
        // Only on success is the record stored back through setUserMe and an update.info
        // PresenceEvent posted.
        ContacterManager.getInstance().setUserMe(ContacterManager.getInstance().getUserMe());
        EventBus.getDefault().post(new PresenceEvent("update.info"));
        return SUCCESS;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        mProgressDialog.cancel();
        String text = null;
        // Only modes 41 and 42 choose a message; any other mode leaves text null when the toast is
        // made.
        switch (mode) {
            case 41 : {
                switch (result) {
                    case PASSCODE_ERROR : {
                        text = mContext.getResources().getString(R.string.open_passcode_fail);
                        break;
                    }
                    case NETWORK_ERROR : {
                        text = mContext.getResources().getString(R.string.open_passcode_fail_failedconnection);
                        break;
                    }
                    case SUCCESS :{
                        text = mContext.getResources().getString(R.string.open_passcode_succ);
                        break;
                    }
                    case NO_OFFICE : {
                        text = mContext.getResources().getString(R.string.akey_no_office);
                        break;
                    }
                }
                break;
            }
            case 42 : {
                switch (result) {
                    case PASSCODE_ERROR : {
                        text = mContext.getResources().getString(R.string.close_passcode_fail);
                        break;
                    }
                    case NETWORK_ERROR : {
                        text = mContext.getResources().getString(R.string.close_passcode_network_err);
                        break;
                    }
                    case SUCCESS :{
                        text = mContext.getResources().getString(R.string.close_passcode_succ);
                        break;
                    }
                    case NO_OFFICE : {
                        text = mContext.getResources().getString(R.string.akey_no_office);
                        break;
                    }
                }
                break;
            }
        }
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        // The listener is optional and receives the same code that chose the toast.
        if(listener != null) {
            listener.onResult(result);
        }
    }
}
