/*
 * Runs the settings screen for one ABKey, which is looked up through AKeyManager by the path in
 * the "abkey_key" extra. The screen shows bind state and device info and offers bind/unbind,
 * look-for, rename and firmware update. Every action button is debounced through mHandler, and the
 * message carries the clicked view id. A firmware update is a chain: GetNewFirmwareInfoThread
 * reports to handleRequestResults, which starts DownloadFirmwareThread; an MD5 check follows, then
 * FirmwareUpdateTask. While the key is bound, UpdateBatteryThread refreshes the info every 20 s.
 * mIsABKeyRuning marks an operation in progress, so a disconnect callback leaves closing the
 * screen to that operation's own abKeyInvalidFinishActivity check.
 */
package com.view.asim.activity.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.abkey.dialog.CommonDialog;
import com.view.asim.abkey.dialog.EditTextDialog;
import com.view.asim.abkey.intfce.RunABKey;
import com.view.asim.abkey.model.BaseABKey;
import com.view.asim.abkey.model.BleDeviceInfo;
import com.view.asim.abkey.model.FirmwareInfo;
import com.view.asim.abkey.security.MD5;
import com.view.asim.abkey.task.LookForTask;
import com.view.asim.abkey.task.OpenConnectionTask;
import com.view.asim.abkey.update.DownloadFirmwareThread;
import com.view.asim.abkey.update.FirmwareUpdateTask;
import com.view.asim.abkey.update.GetNewFirmwareInfoThread;
import com.view.asim.abkey.update.OnDownloadCompleteListener;
import com.view.asim.abkey.update.OnRequestCompleteListener;
import com.view.asim.abkey.update.RequestResults;
import com.view.asim.abkey.update.UpdateInfo;
import com.view.asim.abkey.update.UpdateRequest;
import com.view.asim.abkey.utils.LockUtil;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.activity.abkey.ABKeyKeyInputActiviy;
import com.view.asim.activity.abkey.ABKeyUpdateHintActivity;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.RefreshChatAKeyStatusEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ABKey;
import com.view.asim.model.AKey;
import com.view.asim.task.ActivateAKeyPasscodeTask;
import com.view.asim.task.UnbindAKeyTask;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.AccurateResultListener;
import com.view.asim.worker.CommonResultListener;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ABKeySettingActivity extends ActivitySupport {

    private static final String TAG = "ABKeySettingActivity";

    /**
     * Broadcast action, made unique to this app by the Constant.ASIM_PID suffix; mReceiver answers
     * it by re-fetching the key instance and redrawing.
     */
    public static final String ACTION_UPDATE_BINDED_INIT = "update_binded_init" + Constant.ASIM_PID;
    /**
     * 20 * 1000 = 20,000 ms pause between polling rounds of UpdateBatteryThread.
     */
    private static final long UPDATEBATTERYLEVEL_INTERVAL_MS = 20 * 1000;

    /**
     * Message codes for mHandler: a debounced click carries the clicked view id in obj, and a name
     * reset carries the previous name in obj.
     */
    private static final int WHAT_BUTTON_CLICK = 112;
    private static final int WHAT_DEVICENAME_RESET = 113;

    /**
     * Selects the toast text and the broadcast action inside handleExceptionOrDisconnect.
     */
    private static final int HANDLE_TYPE_EXCEPTION = 0;
    private static final int HANDLE_TYPE_DISCONNECT = 1;

    private TextView mTvBind, mTvBatteryLevel, mTvSn,
            mTvMacAddress, mTvTfCapacity, mTvFirmwareVersion,
            mTvIsBind;
    private TextView mABKeyName;

    private View mBind;
    private View mLookFor;
    private View mUpdate;

    /**
     * One listener instance serves three registrations (disconnect, reconnection exception, key
     * events); it is set in initABKeyListener and again after runABKey opens a connection.
     */
    private ABKeyListener mDefaultListener = new ABKeyListener();

    private TextView mTitleBack;

    /**
     * Created once in onCreate with module "mcu"; getNewFirmwareInfo overwrites its current
     * version before each check.
     */
    private UpdateRequest mRequest;

    /**
     * Every action click is posted this long after the tap, and any pending click message is
     * removed first, so within one second only the last tap runs.
     */
    private static final long CLICK_INTERVAL_MS = 1000L;

    /**
     * Holds dialogs keyed by their hashCode so onDestroy can dismiss them; it is null before
     * onCreate fills it and after dismissAllDialog, and addDialog ignores dialogs while it is
     * null.
     */
    private SparseArray<Dialog> mDialogManager = null;

    /**
     * May be swapped by updateABKey for the instance AKeyManager currently holds at the same path.
     */
    private ABKey mAbKey;

    //是否正在跑蓝牙钥匙
    private boolean mIsABKeyRuning = false;

    //更新电量线程
    private UpdateBatteryThread mUpdateBatteryThread;
    //获取最新固件信息对话框
    private ProgressDialog mGetInfoDialog;
    //下载蓝牙固件
    private ProgressDialog mDownloadDialog;
    //刷新固件
    private ProgressDialog mUpdateDialog;
    //获取最新固件信息线程
    private GetNewFirmwareInfoThread mGetNewFirmwareInfoThread;

    /**
     * Set only when registerCreateReceiver runs, so onDestroy does not unregister a receiver when
     * onCreate stopped early after checkABKey failed.
     */
    private boolean mIsRegReceiver = false;

    //解绑对话框
    private AlertDialog mUnbindDialog;

    /**
     * Receives the firmware-info result; it closes the progress dialog and passes on only the
     * first list entry.
     */
    private final OnRequestCompleteListener mOnRequestCompleteListener = new OnRequestCompleteListener() {

        @Override
        public void onRequestComplete(List<RequestResults> resultsList) {
            if (mGetInfoDialog != null && mGetInfoDialog.isShowing()) {
                // A failed dismiss is swallowed so the result is still handled.
                try {
                    mGetInfoDialog.dismiss();
                } catch (Exception e) {
                    //ignore
                }
            }
            RequestResults results = resultsList.get(0);
            handleRequestResults(results);
        }

    };

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Once the activity is finishing, pending clicks and name resets are dropped.
            if (isFinishing()) {
                Log.i(TAG, "isFinishing");
            } else {
                switch (msg.what) {
                    case WHAT_BUTTON_CLICK:
                        // obj is the Integer boxed by the click listener in init.
                        int id = (int) msg.obj;
                        switch (id) {
                            case R.id.abkey_bind:
                                bindOrUnbind();
                                break;
                            case R.id.abkey_lookfor:
                                // Look-for needs an initialised key; the running flag stays set
                                // during the task and is cleared in its callback, unless the key
                                // is gone and the screen is closing.
                                if (!checkBindedInit()) {
                                    return;
                                }
                                setIsABKeyRuning(true);
                                new LookForTask(context, mAbKey, new CommonResultListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                        if (!abKeyInvalidFinishActivity()) {
                                            setIsABKeyRuning(false);
                                        }
                                    }
                                }).exec();
                                break;
                            case R.id.abkey_update:
                                // Update proceeds only when the key is initialised and has device
                                // info; in every other case no dialog is shown.
                                BleDeviceInfo info = mAbKey.getBleDeviceInfo();
                                if (!checkBindedInit()) {
                                    return;
                                }
                                if (info == null) {
                                    return;
                                }
                                showGetInfoDialog();
                                getNewFirmwareInfo(info);
                                break;
                            case R.id.abkey_name:
                                if (!checkBindedInit()) {
                                    return;
                                }
                                // The flag stays set while the rename dialog is open; its buttons
                                // clear it.
                                setIsABKeyRuning(true);
                                showModifyDeviceName();
                                break;
                        }
                        break;
                    case WHAT_DEVICENAME_RESET:
                        // Posted by the rename thread after a failed device write; it rolls the
                        // model and the label back to the previous name.
                        String oldName = (String) msg.obj;
                        mAbKey.getBleDeviceInfo().setSystemId(oldName);
                        mABKeyName.setText(oldName);
                        Toast.makeText(context, R.string.abkey_setname_failure, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    };
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_UPDATE_BINDED_INIT.equals(action)) {
                Log.i(TAG, "ACTION_UPDATE_BINDED_INIT");
                updateABKey();
                refreshView();
            } else if (Constant.ABKEY_BLUETOOTH_CLOSE.equals(action)) {
                // Closes this screen when that close broadcast arrives.
                finish();
            } else {
                Log.i(TAG, "rec other broadcast action :" + action);
            }
        }
    };

    private void handleRequestResults(RequestResults results) {
        // A null result becomes CODE_ERROR, so the user still sees the error toast.
        if (results == null) {
            results = new RequestResults();
            results.setResult_code(RequestResults.ResultCodeColumns.CODE_ERROR);
            Log.w(TAG, "handleRequestResults in results is null!");
        }
        int result_code = results.getResult_code();
        switch (result_code) {
            case RequestResults.ResultCodeColumns.CODE_ERROR:
                toastText(getString(R.string.abkey_update_get_info_error));
                break;
            case RequestResults.ResultCodeColumns.CODE_NEED_UPDATE:
                // This is the only branch that continues the update; it needs a non-null
                // UpdateInfo, then shows the non-cancelable download dialog and starts the
                // download.
                final UpdateInfo info = results.getInfo();
                if (info == null) {
                    toastText(getString(R.string.abkey_update_get_info_error));
                    return;
                }
                showDownloadDialog();
                downloadFirmware(info);
                break;
            case RequestResults.ResultCodeColumns.CODE_NO_UPDATE_ISNEW:
                toastText(getString(R.string.abkey_update_is_new));
                break;
            case RequestResults.ResultCodeColumns.CODE_NO_UPDATE_SUPPORT:
                toastText(getString(R.string.abkey_update_is_support_new));
                break;
            default:
                // Unknown result codes show the same "already new" message.
                toastText(R.string.abkey_update_is_new);
                break;
        }
    }

    /**
     * download new firmware
     *
     * @param info
     */
    private void downloadFirmware(final UpdateInfo info) {
        // The file name is guessed from the URL alone, with no content disposition and no MIME
        // type.
        String filename = URLUtil.guessFileName(info.getUrl(), null, null);
        final String savePath = FileUtil.genFirmwareSavePath(filename);
        DownloadFirmwareThread thread = new DownloadFirmwareThread(info.getUrl(), savePath);
        thread.setHandler(mHandler);
        OnDownloadCompleteListener onDownloadCompleteListener = new OnDownloadCompleteListener() {

            @Override
            public void onDownloadComplete(boolean results) {
                // firmwareInfo stays null unless the download succeeded, the file's MD5 matches
                // info.getMd5(), and ABKey.getMD5 completes; a null value makes doFirmwareUpdate
                // show the download-error toast.
                FirmwareInfo firmwareInfo = null;
                String md5 = info.getMd5();
                if (results && checkFileMd5(savePath, md5)) {
                    firmwareInfo = new FirmwareInfo();
                    firmwareInfo.setFilePath(savePath);
                    firmwareInfo.setVersion(info.getVersion());

                    try {
                        ABKey.getMD5(firmwareInfo);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        firmwareInfo = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        firmwareInfo = null;
                    }

                    if (firmwareInfo != null) {
                        firmwareInfo.setType("");
                    }
                } else {
                     Log.i(TAG, "md5 no ok！");
                }

                if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
                    mDownloadDialog.dismiss();
                }

                // Runs on success and on failure alike; doFirmwareUpdate tells the two apart by
                // null.
                doFirmwareUpdate(firmwareInfo);
            }
        };
        thread.setOnDownloadCompleteListener(onDownloadCompleteListener);
        thread.start();
    }

    private void doFirmwareUpdate(FirmwareInfo firmwareInfo) {
        // Before flashing, battery polling and AKeyManager's ABKey thread and handler are stopped.
        // The callback re-initialises AKeyManager's thread and handler on both outcomes but
        // restarts polling only on failure.
        if (firmwareInfo == null) {
            toastText(R.string.abkey_update_down_firmware_error);
        } else {
            destroyBatteryThread();
            AKeyManager.getInstance().destroyABKeyThreadAndHandler();

            FirmwareUpdateTask task = new FirmwareUpdateTask(this, mAbKey,
                    new CommonResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // On success the key is closed, the update hint screen opens, and
                                // this screen finishes.
                                AKeyManager.getInstance().closeABKey();
                                ABKeyUpdateHintActivity.start(context);
                                ABKeySettingActivity.this.finish();
                            } else {
                                //重新初始化电量线程
                                initBatteryThread();
                                toastText(R.string.abkey_update_error);
                            }
                            AKeyManager.getInstance().initABKeyThreadAndHandler();
                        }
                    });
            task.exec(firmwareInfo);
        }
    }

    /**
     * A null key or one that is not an ABKey shows the "no key" toast, finishes the activity and
     * returns false, so onCreate skips all setup.
     */
    private boolean checkABKey(AKey akey) {
        boolean ok = true;
        if (akey == null || !(akey instanceof ABKey)) {
            toastText(R.string.akey_no_office);
            this.finish();
            ok = false;
        }
        return ok;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.abkey_settings);

        Bundle bundle = getIntent().getExtras();
        String path = bundle.getString("abkey_key", "");
        AKey akey = AKeyManager.getInstance().getAKey(path);
        if (checkABKey(akey)) {
            mAbKey = (ABKey) akey;
            Log.d(TAG, "ABKey path is " + path);
            // Marked busy during setup; onResume clears the flag afterwards.
            setIsABKeyRuning(true);

            // Views are bound here before onResume calls refreshView. The dialog map must exist
            // before any addDialog call. Polling starts only when the key is already bound.
            init();
            mRequest = new UpdateRequest();
            mRequest.setModule("mcu");
            mDialogManager = new SparseArray<Dialog>();
            registerCreateReceiver();
            initABKeyListener();
            initBatteryThread();
        }
    }

    private void init() {
        mABKeyName = (TextView) findViewById(R.id.abkey_name);
        mTitleBack = (TextView) findViewById(R.id.title_back_btn);
        mTvBind = (TextView) findViewById(R.id.abkey_bind_name);
        mTvBatteryLevel = (TextView) findViewById(R.id.abkey_batterylevel_name);
        mTvSn = (TextView) findViewById(R.id.abkey_sn_name);
        mTvMacAddress = (TextView) findViewById(R.id.abkey_mac_tv);
        mTvTfCapacity = (TextView) findViewById(R.id.abkey_tf_capacity_name);
        mTvFirmwareVersion = (TextView) findViewById(R.id.abkey_firmwareversion_name);
        mTvIsBind = (TextView) findViewById(R.id.abkey_isbind_name);

        mBind = findViewById(R.id.abkey_bind);
        mLookFor = findViewById(R.id.abkey_lookfor);
        mUpdate = findViewById(R.id.abkey_update);

        mBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bind/unbind needs an effective XMPP connection; otherwise only the network-error
                // toast appears.
                if (XmppConnectionManager.getInstance().isEffective()) {
                    mHandler.removeMessages(WHAT_BUTTON_CLICK);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(WHAT_BUTTON_CLICK, Integer.valueOf(R.id.abkey_bind)), CLICK_INTERVAL_MS);
                } else {
                    showToast(getString(R.string.net_err_op_failed));
                }
            }
        });

        mLookFor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Look-for, update and rename need isBind(), meaning bound to this same key.
                if (isBind()) {
                    mHandler.removeMessages(WHAT_BUTTON_CLICK);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(WHAT_BUTTON_CLICK, Integer.valueOf(R.id.abkey_lookfor)), CLICK_INTERVAL_MS);
                } else {
                    Toast.makeText(context, getString(R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBind()) {
                    mHandler.removeMessages(WHAT_BUTTON_CLICK);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(WHAT_BUTTON_CLICK, Integer.valueOf(R.id.abkey_update)), CLICK_INTERVAL_MS);
                } else {
                    Toast.makeText(context, getString(R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mABKeyName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isBind()) {
                    mHandler.removeMessages(WHAT_BUTTON_CLICK);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(WHAT_BUTTON_CLICK, Integer.valueOf(R.id.abkey_name)), CLICK_INTERVAL_MS);
                } else {
                    Toast.makeText(context, getString(R.string.abkey_notbind_operation_hint), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Starts polling only for a bound key; it is used at creation and after a failed firmware
     * update.
     */
    private void initBatteryThread() {
        if (isBind()) {
            startBatteryThread();
        }
    }

    private void showPasscodeInputView(int reqCode, int verifyType) {
        // The chosen request code returns to onActivityResult: 40 for the bind-identical flow, 43
        // for the different-key unbind.
        Intent intent = new Intent(this, PasscodeActivity.class);
        intent.putExtra("verify_type_key", verifyType);
        startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onDestroy() {
        // Drops queued debounced clicks and name resets before the thread, receiver and dialogs
        // are torn down.
        mHandler.removeCallbacksAndMessages(null);
        clearBatteryLevel();
        destroyBatteryThread();
        unregisterCreateReceiver();
        dismissAllDialog();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from a child screen redraws, closes if the key vanished, and ends any
        // operation the child was part of.
        refreshView();
        abKeyInvalidFinishActivity();
        setIsABKeyRuning(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "requestCode" + requestCode + "resultCode " + resultCode);
        // With no result data, the passcode is an empty string.
        String passcode = data == null ? "" : data.getStringExtra("passcode");
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                // Request 40: the entered passcode is checked with ActivateAKeyPasscodeTask for
                // "akey.passcode.binding". On success the key input screen opens with
                // REQUESTCODE_BINDIDENTICAL, and its OK result leads to the unbind dialog.
                case 40:
                    Log.i(TAG, "verify this verify passcode: " + passcode);
                    final String s = passcode;
                    ActivateAKeyPasscodeTask task = new ActivateAKeyPasscodeTask(
                            context, "akey.passcode.binding",
                            new AccurateResultListener() {
                                @Override
                                public void onResult(int result) {
                                    // If the key is gone the screen is already finishing, so only
                                    // the flag is cleared and the result code is ignored.
                                    if (abKeyInvalidFinishActivity()) {
                                        setIsABKeyRuning(false);
                                    } else {
                                        switch (result) {
                                            case ActivateAKeyPasscodeTask.PASSCODE_ERROR:
                                                ABKeySettingActivity.this.showToast(getResources().getString(
                                                        R.string.setup_passcode_failed));
                                                break;
                                            case ActivateAKeyPasscodeTask.NETWORK_ERROR:
                                                ABKeySettingActivity.this.showToast(getResources().getString(
                                                        R.string.varified_passcode_fail_failedconnection));
                                                break;
                                            case ActivateAKeyPasscodeTask.SUCESS:
                                                ABKeyKeyInputActiviy.startABKeyKeyInputActiviy(
                                                        ABKeySettingActivity.this,
                                                        ABKeyKeyInputActiviy.REQUESTCODE_BINDIDENTICAL,
                                                        s, mAbKey);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                    );
                    task.exec(passcode);
                    break;
                // The key input for a same-key binding was confirmed; the passcode here comes from
                // that screen's result data.
                case ABKeyKeyInputActiviy.REQUESTCODE_BINDIDENTICAL:
                    Log.d(TAG, "unbind dialog in list else branch.");
                    showUnbindingAlertDialog(passcode);
                    break;
                // Request 43 comes from the passcode prompt in the different-key branch of
                // bindOrUnbind; the key is unbound with that passcode, and the screen then
                // redraws.
                case 43:
                    Log.i(TAG, "verify passcode in result2: " + passcode);
                    UnbindAKeyTask task2 = new UnbindAKeyTask(this,
                            new CommonResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    refreshView();
                                    abKeyInvalidFinishActivity();
                                    setIsABKeyRuning(false);
                                }
                            });
                    task2.exec(passcode);
                    break;
                // The key input for an unbound key was confirmed. A successful bind starts polling
                // and redraws; a failed one disconnects the key.
                case ABKeyKeyInputActiviy.REQUESTCODE_NOTBIND:
                    Log.d(TAG, "not bind.");
                    AKeyManager.getInstance().showBindingAlertDialog(ABKeySettingActivity.this,
                            mAbKey, new CommonResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        startBatteryThread();
                                        refreshView();
                                    } else {
                                        Log.e("BluetoothBleService", "ABKeySettingActivity disconnectABKey");
                                        mAbKey.disconnectABKey(false);
                                    }
                                    abKeyInvalidFinishActivity();
                                    setIsABKeyRuning(false);
                                }
                            });
                    break;
            }
        } else {
            // On cancel, an unbound key whose input screen was skipped is disconnected. Every
            // cancel then runs the finish check and clears the flag; any other non-OK code is only
            // logged.
            if (resultCode == RESULT_CANCELED) {
                //没有,跳过
                if (requestCode == ABKeyKeyInputActiviy.REQUESTCODE_NOTBIND && !isBind()) {
                    Log.e("BluetoothBleService", "ABKeySettingActivitydisconnectABKey");
                    mAbKey.disconnectABKey(false);
                }
                abKeyInvalidFinishActivity();
                setIsABKeyRuning(false);
                Log.i(TAG, "no on key");
            }
            Log.i(TAG, "other the resultcode is " + resultCode);
        }
    }

    /**
     * 启动线程
     */
    private void startBatteryThread() {
        // Created lazily and started only while in state NEW, so a second call never calls start()
        // twice, which Thread forbids; destroyBatteryThread nulls the field so the next call
        // builds a fresh thread.
        if (mUpdateBatteryThread == null) {
            mUpdateBatteryThread = new UpdateBatteryThread();
        }
        if (mUpdateBatteryThread != null && Thread.State.NEW.equals(mUpdateBatteryThread.getState())) {
            mUpdateBatteryThread.start();
        }
    }

    /**
     * show abkey info
     */
    private void showBindedView() {
        // When bound, the action label offers unbinding.
        mTvBind.setText(getString(R.string.akey_unbind));
        mTvIsBind.setText(getString(R.string.is_bind));
        showInfoView();
    }

    /**
     * show unbinded state and hide abkey info
     */
    private void showUnbindedView() {
        mTvBind.setText(getString(R.string.akey_bind));
        mTvIsBind.setText(getString(R.string.not_bind));
        hiddenInfo();
    }

    private void bindOrUnbind() {
        // judgeAKeyBinding picks the branch. For an unbound key the connection is opened if needed
        // and the key input starts. For a key bound but different, an unbind flow starts. Any
        // other case needs an initialised key, then goes through a passcode prompt or straight to
        // the key input.
        int cs = AKeyManager.getInstance().judgeAKeyBinding(mAbKey);
        setIsABKeyRuning(true);
        if (cs == AKeyManager.CASE_NOT_BINDED) {
            runABKey(new RunABKey() {
                @Override
                public void run() {
                    ABKeyKeyInputActiviy.startABKeyKeyInputActiviy(ABKeySettingActivity.this,
                            ABKeyKeyInputActiviy.REQUESTCODE_NOTBIND, null, mAbKey);
                }
            });
        } else if (cs == AKeyManager.CASE_BINDED_BUT_AKEY_DIFF) {
            AKey workAkey = AKeyManager.getInstance().getWorkingAKey();
            String type = workAkey == null ? null : workAkey.getType();
            // A passcode prompt or the default-passcode unbind dialog is offered only when the
            // working key's type is not "akey.bt" and no ABKey is bound; otherwise ABKey's own
            // unbind dialog is used.
            if (!"akey.bt".equals(type) && !AKeyManager.getInstance().isBindABKey()) {
                if (AKeyManager.getInstance().isPasscodeSwitchOn()) {
                    showPasscodeInputView(43, PasscodeActivity.VERIFY_TYPE_1);
                } else {
                    AKeyManager.getInstance().showUnbindingAlertDialog(context,
                            StringUtil.getDefaultPasscode(),
                            new CommonResultListener() {
                                @Override
                                public void onResult(boolean result) {
                                    refreshView();
                                    abKeyInvalidFinishActivity();
                                    setIsABKeyRuning(false);
                                }
                            },
                            AKeyManager.UNBIND_AKEY_TYPE_1);
                }
            } else {
                // Dismiss and cancel do the same cleanup, so the flag is cleared however the
                // dialog closes.
                ABKey.showUnbindingAlertDialog(this, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        abKeyInvalidFinishActivity();
                        setIsABKeyRuning(false);
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        abKeyInvalidFinishActivity();
                        setIsABKeyRuning(false);
                    }
                });
            }
        } else if (checkBindedInit()) {
            if (AKeyManager.getInstance().isPasscodeSwitchOn()) {
                runABKey(new RunABKey() {
                    @Override
                    public void run() {
                        showPasscodeInputView(40, PasscodeActivity.VERIFY_TYPE_DEFAULT);
                    }
                });
            } else {
                runABKey(new RunABKey() {
                    @Override
                    public void run() {
                        ABKeyKeyInputActiviy.startABKeyKeyInputActiviy(ABKeySettingActivity.this,
                                ABKeyKeyInputActiviy.REQUESTCODE_BINDIDENTICAL, null, mAbKey);
                    }
                });
            }
        }
    }

    /**
     * show modify Divce name dialog
     */
    private void showModifyDeviceName() {
        // Both buttons dismiss the dialog and clear the flag unless the key is gone. Only OK then
        // passes the typed text to modifyABKeyName. The dialog is tracked and shown only while the
        // activity is not finishing.
        final EditTextDialog dialogEditText = new EditTextDialog(this);
        dialogEditText.setTitle(R.string.abkey_modifydevicename);
        dialogEditText.setCanceledOnTouchOutside(false);
        dialogEditText.setButtons(new int[]{R.string.cancel, R.string.ok},
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.dialog_btn1:
                                dialogEditText.dismiss();
                                if (!abKeyInvalidFinishActivity()) {
                                    setIsABKeyRuning(false);
                                }
                                break;
                            case R.id.dialog_btn2:
                                dialogEditText.dismiss();
                                if (!abKeyInvalidFinishActivity()) {
                                    setIsABKeyRuning(false);
                                    final String name = dialogEditText.getInputText();
                                    modifyABKeyName(name);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
        // The limit counts characters; modifyABKeyName checks the byte length again.
        dialogEditText.setMaxInputLength(8);
        dialogEditText.setMaxInputLines(1);
        if (!isFinishing()) {
            addDialog(dialogEditText);
            dialogEditText.show();
        }
    }

    private void modifyABKeyName(final String name) {
        // A null name does nothing. A blank name (case 3) shows a toast. A name of at most 8 bytes
        // (case 1) is applied. A longer one (case 2) opens the error dialog. For example, "KEY1"
        // is 4 bytes and applies, while three Chinese characters are 9 bytes in Android's default
        // UTF-8 and are rejected.
        if (name != null) {
            int what = 0;
            if (name.trim().isEmpty()) {
                what = 3;
            } else if (name.getBytes().length <= 8) {
                what = 1;
            } else {
                what = 2;
            }
            switch (what) {
                case 1:
                    // The old name is read from the label before the optimistic update, so a
                    // failure can restore it.
                    final String oldName = mABKeyName.getText().toString();
                    mAbKey.getBleDeviceInfo().setSystemId(name);
                    mABKeyName.setText(name);
                    //开启线程修改设备名
                    new Thread() {
                        public void run() {
                            boolean ret = false;
                            try {
                                ret = mAbKey.setDivceName(name);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!ret) {
                                mHandler.sendMessage(mHandler.obtainMessage(WHAT_DEVICENAME_RESET, oldName));
                            }
                        }
                    }.start();
                    break;
                case 2:
                    showModifyDeviceNameErrorDialog();
                    break;
                case 3:
                    Toast.makeText(this, getResources().getString(R.string.abkey_modifydevicename_error_2), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Shown when the name passes the dialog's character limit but exceeds 8 bytes.
     */
    private void showModifyDeviceNameErrorDialog() {
        final CommonDialog commonDialog = new CommonDialog(this);
        commonDialog.setTitle(R.string.abkey_modifydevicename);
        commonDialog.setContent(R.string.abkey_modifydevicename_error_1);
        commonDialog.setButtons(new int[]{R.string.ok}, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.dialog_btn1:
                        commonDialog.dismiss();
                        break;
                }
            }
        });
        addDialog(commonDialog);
        commonDialog.show();
    }


    private boolean isBind() {
        // Only CASE_BINDED_AND_AKEY_SAME counts as bound; "bound to a different key" is false
        // here.
        int cs = AKeyManager.getInstance().judgeAKeyBinding(mAbKey);
        boolean result = true;
        if (cs == AKeyManager.CASE_BINDED_AND_AKEY_SAME) {
            Log.e(TAG, "CASE_BINDED_AND_AKEY_SAME");
        } else {
            Log.e(TAG, "no same!");
            result = false;
        }
        return result;
    }

    /**
     * hidden info
     */
    private void hiddenInfo() {
        // Clears every info field, including the editable name label.
        mTvBatteryLevel.setText("");
        mTvSn.setText("");
        mTvMacAddress.setText("");
        mTvTfCapacity.setText("");
        mTvFirmwareVersion.setText("");
        mABKeyName.setText("");
    }

    /**
     * show abkey info to view
     */
    private void showInfoView() {
        // Without device info all fields are cleared. The battery text changes only when
        // getBatteryLevelCount() is 1 or 3, so other counts keep the previous text.
        BleDeviceInfo info = mAbKey.getBleDeviceInfo();
        if (info == null) {
            hiddenInfo();
        } else {
            int count = info.getBatteryLevelCount();
            if(count==1 || count==3){
                String batteryLevel = (int) info.getBatteryLevel() + "%";
                mTvBatteryLevel.setText(batteryLevel);
            }
            mTvSn.setText(info.getSerialNumber());
            // The MAC field shows the key's path.
            mTvMacAddress.setText(mAbKey.getPath());
            String capacity = String.format(getString(R.string.capacity), info.getCapacity());
            mTvTfCapacity.setText(capacity);
            mTvFirmwareVersion.setText(info.getFirmwareRevision());
            String systemId = info.getSystemId();
            // The raw system id "ABKEY" is shown as the localised default name.
            if ("ABKEY".equals(systemId)) {
                systemId = getString(R.string.abkey_default_name);
            }
            mABKeyName.setText(systemId);
            Log.i(TAG, "SoftwareRevision is:" + info.getSoftwareRevision());
            Log.i(TAG, "HardwareRevision is:" + info.getHardwareRevision());
        }
    }

    /**
     * Synchronized because the flag is set from UI callbacks and read in
     * handleExceptionOrDisconnect, which the key's listener triggers.
     */
    public synchronized boolean isABKeyRuning() {
        return mIsABKeyRuning;
    }

    public synchronized void setIsABKeyRuning(boolean isRuning) {
        this.mIsABKeyRuning = isRuning;
    }

    private void runABKey(final RunABKey run) {
        // Does nothing when AKeyManager no longer has this key. An initialised key runs the action
        // at once. Otherwise OpenConnectionTask connects first; on success it registers the
        // listeners and runs the action, and on failure it disconnects, runs the finish check and
        // clears the flag.
        if (AKeyManager.getInstance().getAKey(mAbKey.getPath()) == null) {
            return;
        }
        if (mAbKey.isBindingBeforeInit()) {
            run.run();
        } else {
            new OpenConnectionTask(this, mAbKey, new CommonResultListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        mAbKey.setOnABKeyDisconnectedListener(mDefaultListener);
                        mAbKey.setOnReconnectionExceptionListener(mDefaultListener);
                        mAbKey.setOnKeyListener(mDefaultListener);
                        run.run();
                    } else {
                        Log.e("BluetoothBleService", "ABKeySettingActivity open error  disconnectABKey");
                        mAbKey.disconnectABKey(false);
                        abKeyInvalidFinishActivity();
                        setIsABKeyRuning(false);
                    }
                }
            }).exec();
        }
    }

    private boolean abKeyInvalidFinishActivity() {
        // Finishes the screen and returns true when AKeyManager no longer has a key at this path;
        // callers use the result to skip further UI work.
        boolean finished = false;
        if (AKeyManager.getInstance().getAKey(mAbKey.getPath()) == null) {
            finish();
            finished = true;
        }
        return finished;
    }

    /**
     * toast in uithread
     *
     * @param text
     */
    private void toastText(final String text) {
        // Posted to the UI thread so worker callbacks can call it; the int overload shows the
        // toast directly on the calling thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void toastText(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * handleExceptionOrDisconnect
     *
     * @param type
     */
    private void handleExceptionOrDisconnect(int type) {
        Log.e(TAG, "handleExceptionOrDisconnect type is " + type);
        // Order: blacklist the path, switch to low security mode, remove the key, broadcast the
        // status change. Then the type-specific broadcast, a stop of polling and the EventBus
        // refresh event follow.
        AKeyManager.getInstance().addBlackList(mAbKey.getPath());//加入黑名单
        AKeyManager.getInstance().bindTypeIsABKeyCloseSecMode();//切入低安全模式
        AKeyManager.getInstance().delAKey(mAbKey.getPath());

        //刷新钥匙状态
        Intent intent = new Intent(Constant.AKEY_STATUS_UPDATE);
        intent.putExtra("aukey.status.key", "aukey.status.attached.changed");
        sendBroadcast(intent);

        String action = "";
        String text = null;
        switch (type) {
            case HANDLE_TYPE_EXCEPTION:
                text = getString(R.string.abkey_reconnection_exception);
                action = ABKeyKeyInputActiviy.ACTION_STATE_RECONNECTIONEXCEPTION;
                break;
            case HANDLE_TYPE_DISCONNECT:
                text = getString(R.string.abkey_disconnected);
                action = ABKeyKeyInputActiviy.ACTION_STATE_DISCONNECT;
                break;
        }
        destroyBatteryThread();
        Intent intent2 = new Intent(action);
        sendBroadcast(intent2);
        EventBus.getDefault().post(new RefreshChatAKeyStatusEvent());//聊天界面要收到刷新安全状态通知
        toastText(text);
        // While an operation is running, the screen stays open and that operation's own
        // abKeyInvalidFinishActivity check closes it.
        if (!isABKeyRuning()) {
            finish();
        }
    }

    private boolean checkBindedInit() {
        boolean ok = true;
        // A key not yet initialised shows the "initialising" toast and blocks the action.
        if (!mAbKey.isBindingBeforeInit()) {
            toastText(getResources().getString(R.string.abkey_initing_hint));
            ok = false;
        }
        return ok;
    }

    /**
     * destroyBatteryThread
     */
    private void destroyBatteryThread() {
        // Nulling the field lets startBatteryThread create a new thread later; a stopped one
        // cannot be restarted.
        if (mUpdateBatteryThread != null) {
            mUpdateBatteryThread.destroy();
            Log.i(TAG, "destroyBatteryThread");
            mUpdateBatteryThread = null;
        }
    }


    /**
     * refreshView
     */
    private void refreshView() {
        // An unbound state also stops polling; the title bar colour is recomputed on every
        // refresh.
        if (isBind()) {
            showBindedView();
        } else {
            destroyBatteryThread();
            showUnbindedView();
        }
        refreshViewOnAUKeyStatusChange();
    }

    /**
     * register receiver
     */
    private void registerCreateReceiver() {
        mIsRegReceiver = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_BINDED_INIT);
        filter.addAction(Constant.ABKEY_BLUETOOTH_CLOSE);
        registerReceiver(mReceiver, filter);
    }

    /**
     * unregister receiver
     */
    private void unregisterCreateReceiver() {
        if (mIsRegReceiver) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Keyed by hashCode, so adding the same dialog twice keeps one entry.
     */
    private void addDialog(Dialog dialog) {
        if (mDialogManager != null && dialog != null) {
            mDialogManager.put(dialog.hashCode(), dialog);
        }
    }

    /**
     * 解除所有显示的窗口
     */
    private void dismissAllDialog() {
        // After dismissing the showing dialogs the map is dropped, so dialogs added later are no
        // longer tracked.
        if (mDialogManager != null) {
            int numDialogs = mDialogManager.size();
            Dialog md;
            for (int i = 0; i < numDialogs; i++) {
                md = mDialogManager.valueAt(i);
                if (md != null && md.isShowing()) {
                    md.dismiss();
                }
            }
            mDialogManager = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Each round re-fetches the key instance and redraws the info on the UI thread when the key is
     * bound, initialised and connected and lookBatteryLevel succeeds. It then pauses and repeats
     * until destroy sets the flag.
     */
    private class UpdateBatteryThread extends Thread {
        private Lock mLock = new ReentrantLock();
        private Condition mCondition = mLock.newCondition();
        private boolean mIsDestroy = false;

        public UpdateBatteryThread() {
            super("UpdateBatteryThread");
        }

        /**
         * Signals the same lock and condition the run loop pauses on.
         */
        public void notifyThread() {
            LockUtil.notifyThread(mLock, mCondition);
        }

        public void destroy() {
            // The flag is set before interrupting so the loop test stops the thread once its pause
            // returns; a second interrupt follows after 5 ms of sleep on the caller's thread.
            mIsDestroy = true;
            try {
                this.interrupt();
            } catch (Exception e) {
                //ignore
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                this.interrupt();
            } catch (Exception e) {
                //ignore
            }
        }

        @Override
        public void run() {
            do {
                try {
                    updateABKey();
                    // The checks short-circuit in order, so lookBatteryLevel runs only on a bound,
                    // initialised, connected key.
                    if (isBind() && mAbKey.isBindingBeforeInit() && mAbKey.isConnected() && mAbKey.lookBatteryLevel()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInfoView();
                            }
                        });
                    }
                } catch (BaseABKey.NotAccessException e) {
                    e.printStackTrace();
                }
                // Pauses through LockUtil with the 20 s interval and the lock and condition that
                // notifyThread signals.
                LockUtil.waitThread(mLock, mCondition, UPDATEBATTERYLEVEL_INTERVAL_MS);

            } while (!mIsDestroy);
            Log.i(TAG, "mUpdateBatteryLevelThread destroy");
        }
    }

    /**
     * Routes the key's exception callback to HANDLE_TYPE_EXCEPTION and its disconnect callback to
     * HANDLE_TYPE_DISCONNECT.
     */
    private class ABKeyListener extends BaseABKey.ABKeyListener {

        @Override
        public void onException() {
            handleExceptionOrDisconnect(HANDLE_TYPE_EXCEPTION);
        }

        @Override
        public void onDisconnected() {
            handleExceptionOrDisconnect(HANDLE_TYPE_DISCONNECT);
        }

    }


    /**
     * refresh view on aukey status change
     */
    private void refreshViewOnAUKeyStatusChange() {
        View titleBar = findViewById(R.id.main_head);
        // The title bar and back button take the main colours when AKeyManager reports
        // "running_switch_on" and the blackish-green style otherwise.
        String securityState = AKeyManager.getInstance().getSecMode();
        boolean isOpen = "running_switch_on".equals(securityState)
                || "running_switch_on".equals(securityState);
        if (isOpen) {
            titleBar.setBackgroundColor(getResources().getColor(
                    R.color.newmaincolor));
            mTitleBack.setBackgroundResource(R.drawable.title_clickable_background_black);
        } else {
            titleBar.setBackgroundColor(getResources().getColor(
                    R.color.blackish_green));
            mTitleBack.setBackgroundResource(R.drawable.title_clickable_background);
        }
    }

    private void showGetInfoDialog() {
        mGetInfoDialog = new ProgressDialog(context);
        mGetInfoDialog.setMessage(context
                .getString(R.string.umeng_common_update_silent));
        // Cancelling the progress dialog stops the info thread.
        mGetInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                stopGetNewFirmwareInfo();
            }
        });
        addDialog(mGetInfoDialog);
        mGetInfoDialog.show();
    }

    private void showDownloadDialog() {
        mDownloadDialog = new ProgressDialog(context);
        mDownloadDialog.setMessage(context
                .getString(R.string.abkey_update_downing_firmware));
        // Cannot be cancelled; only the download callback dismisses it.
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.setCanceledOnTouchOutside(false);
        addDialog(mDownloadDialog);
        mDownloadDialog.show();
    }

    private void getNewFirmwareInfo(BleDeviceInfo oldInfo) {
        if (oldInfo == null) {
            Log.w(TAG, "BleDeviceInfo is  null");
        } else {
            Log.w(TAG, "BleDeviceInfo is  null" + oldInfo.getHardwareRevision());
            // The hardware revision is sent as the current version; with null info no thread
            // starts.
            mRequest.setCurrent_version(oldInfo.getHardwareRevision());
            mGetNewFirmwareInfoThread = new GetNewFirmwareInfoThread(mRequest);
            mGetNewFirmwareInfoThread.setHandler(mHandler);
            mGetNewFirmwareInfoThread
                    .setOnCompleteListener(mOnRequestCompleteListener);
            mGetNewFirmwareInfoThread.start();
        }
    }

    private void stopGetNewFirmwareInfo() {
        if (mGetNewFirmwareInfoThread != null) {
            mGetNewFirmwareInfoThread.destroy();
        }
    }

    /**
     * Returns false when the MD5 check throws IOException.
     */
    private boolean checkFileMd5(String filePath, String md5) {
        boolean result = false;
        try {
            File updateFile = new File(filePath);
            result = MD5.checkMD5(md5, updateFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;

    }

    private void updateABKey() {
        // Only an ABKey found at the same path replaces mAbKey; any other lookup result keeps the
        // old instance.
        AKey akey = AKeyManager.getInstance().getAKey(mAbKey.getPath());
        if (akey != null && (akey instanceof ABKey)) {
            mAbKey = (ABKey) akey;
        }
    }

    private void initABKeyListener() {
        mAbKey.setOnABKeyDisconnectedListener(mDefaultListener);
        mAbKey.setOnReconnectionExceptionListener(mDefaultListener);
        mAbKey.setOnKeyListener(mDefaultListener);
    }

    private void clearBatteryLevel() {
        // Safe to call even when mAbKey or its device info is null.
        BleDeviceInfo info = mAbKey == null ? null : mAbKey.getBleDeviceInfo();
        if (info != null) {
            info.clearBatteryLevel();
        }
    }

    private synchronized void showUnbindingAlertDialog(String passcode) {
        // A dialog already showing is dismissed so only one unbind dialog is open. A successful
        // unbind redraws, and every outcome runs the finish check and clears the flag.
        if (mUnbindDialog != null &&mUnbindDialog.isShowing()) {
            mUnbindDialog.dismiss();
        }
        mUnbindDialog = AKeyManager.getInstance().showUnbindingAlertDialog(
                ABKeySettingActivity.this,
                passcode,
                new CommonResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            refreshView();
                        }
                        abKeyInvalidFinishActivity();
                        setIsABKeyRuning(false);
                    }
                },
                AKeyManager.UNBIND_AKEY_TYPE_DEFAULT);
    }
}
