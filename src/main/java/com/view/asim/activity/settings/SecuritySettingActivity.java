/*
 * Drives the security settings screen: it lists hardware keys and Bluetooth keys, lets the user
 * switch the passcode, auto-close, switch hiding, key scanning and app lock mode, and lets the
 * user bind or unbind a security phone. onCreate builds the views and listeners once. Each
 * onResume re-reads AKeyManager, AppConfigManager and the current user to repaint them. Config
 * toggles follow one pattern: change the setting, upload it, then save it on success or reload it
 * and repaint on failure. Passcode and phone flows leave through startActivityForResult and return
 * in onActivityResult, keyed by request code. EventBus handlers carry the SMS request, scan
 * progress and lock failures.
 */
package com.view.asim.activity.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.view.asim.R;
import com.view.asim.abkey.dialog.MenuAdapter;
import com.view.asim.abkey.dialog.MenuDialog;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.RecreateChatActivity;
import com.view.asim.event.RefreshChatAKeyStatusEvent;
import com.view.asim.event.RefreshLock;
import com.view.asim.event.RefreshSecurityPhoneEvent;
import com.view.asim.event.RefreshSecuritySetEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.ABKey;
import com.view.asim.model.AKey;
import com.view.asim.model.UnbindSecurityPhoneUtils;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.task.ActivateAKeyPasscodeTask;
import com.view.asim.task.ModifyAKeyPasscodeTask;
import com.view.asim.task.UnbindAKeyTask;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.ABKeyDeviceAdapter;
import com.view.asim.view.AKeyDeviceAdapter;
import com.view.asim.worker.AccurateResultListener;
import com.view.asim.worker.CommonResultListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class SecuritySettingActivity extends SwipeBackActivity {
    public static final String TAG = "SecuritySettingActivity";

    /**
     * Prefixing the shared action with the class name gives a broadcast action that only this
     * screen listens for, separate from Constant.ABKEY_STATUS_UPDATE. The receiver below reacts to
     * both forms and to Constant.AKEY_STATUS_UPDATE in the same way.
     */
    public static final String ABKEY_STATUS_UPDATE = "SecuritySettingActivity." + Constant.ABKEY_STATUS_UPDATE;

    /**
     * Dismissed in onDestroy if set.
     */
    private AlertDialog alertDg = null;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each value
     * must stay distinct. MODIFY_PASSCODE_REQ_BASE (41) is used to turn the passcode on and
     * BIND_AKEY_REQ_BASE (42) to turn it off. UNBIND_AKEY_REQ_BASE (43) verifies the passcode
     * before unbinding, and BIND_PHONEER_REQ_BASE (44) returns the newly bound phone number.
     */
    private static final int ACTIVATE_AKEY_REQ_BASE = 40;
    private static final int MODIFY_PASSCODE_REQ_BASE = 41;
    private static final int UNBIND_AKEY_REQ_BASE = 43;
    private static final int BIND_AKEY_REQ_BASE = 42;
    private static final int BIND_PHONEER_REQ_BASE = 44;

    /**
     * Time in milliseconds at which the last passcode or unbind task was launched. Taps on the key
     * list within 1500 ms of it are ignored; for example, a task started at 10000 and a tap at
     * 11200 gives 1200 < 1500, so the tap is dropped.
     */
    private long time = 0;

    /**
     * Read from the "recraete_flag" intent extra. When true, a successful binding from the key
     * list posts RecreateChatActivity on EventBus.
     */
    private boolean mNeedRecreateChatActivity;

    /**
     * Holds this activity and is handed to dialogs and tasks that need a Context.
     */
    private Context cntx;

    private LinearLayout mBindingPhoneLayout;
    private TextView mDisplayPhoneNumber;
    private ImageView mBindingPhoneImage;
    private ProgressDialog mProgressDialog;

    private TextView mAKeyListStatusTxt;
    private ImageView mDivideImg;
    private ListView mDeviceListView = null;
    private ListView mABKeyDeviceListView = null;
    private AKeyDeviceAdapter mAKeyAdapter = null;
    private ABKeyDeviceAdapter mABKeyAdapter = null;
    /**
     * Replaced wholesale by AKeyManager results on each refresh and pushed into the adapters
     * through refreshList.
     */
    private List<AKey> mDeviceList = new ArrayList<AKey>();
    private List<ABKey> mABKeyDeviceList = new ArrayList<ABKey>();
    private TextView mBackTxtBtn;
    private TextView mModifyPasswordBtn;
    private TextView mResetAKeyAndPassword;
    private ToggleButton mSecModePasscodeToggleBtn;
    private ToggleButton mScanABKeyToggleBtn;
    private ToggleButton mSecModeAutoCloseToggleBtn;
    private ToggleButton mSecModeSwicthHideToggleBtn;
    private TextView mLockModeText;
    private LinearLayout mLockLine;
    /**
     * Indexed by the stored lock mode number to build the "current mode" label. It starts as three
     * null slots and is replaced by the string array in onCreate before init reads it.
     */
    private String[] mAllLockMode = new String[3];
    private ImageView mScanProgress;
    private View mSecModeAutoCloseLine;
    private View mSecModeSwitchHideLine;
    /**
     * Registered in onResume and unregistered in onPause, so key status broadcasts repaint the
     * screen only while it is in the foreground. All three actions lead to the same full refresh.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
                refreshViewOnAUKeyStatusChange();
            } else if (Constant.ABKEY_STATUS_UPDATE.equals(action)) {
                refreshViewOnAUKeyStatusChange();
            } else if (SecuritySettingActivity.ABKEY_STATUS_UPDATE.equals(action)) {
                refreshViewOnAUKeyStatusChange();
            }

        }
    };

    /**
     * Empty event posted after the user confirms unbinding the security phone. onEventAsync picks
     * it up on a background thread to request the SMS code.
     */
    public class GetSmsCodeForUnbindSecurityPhone {

    }

    /**
     * Carries the SMS request outcome back to the main thread. A null result means the request
     * failed, "success" means a code was sent, and any other value is error text shown to the
     * user. The request id is later handed to the unbinding screen.
     */
    public class GetSmsCodeForUnbindSecurityPhoneResult {
        private String result;

        private String reqId;

        public GetSmsCodeForUnbindSecurityPhoneResult(String result, String reqId) {

            this.result = result;
            this.reqId = reqId;
        }

        public String getResult() {
            return this.result;
        }

        public String getReqId() {
            return this.reqId;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before content is added, so it comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // On a restore from saved state the screen closes at once without building views or
        // registering for events. mAbnormalStart tells onDestroy to skip the dialog cleanup.
        if (savedInstanceState != null) {
            Log.d(TAG, "savedInstanceState!=null");
            mAbnormalStart = true;
            finish();
        } else {
            mAbnormalStart = false;
            setContentView(R.layout.security_settings);

            if (ContacterManager.getInstance().getUserMe() == null) {
                finish();
            }
            Intent intent = getIntent();
            if (intent != null) {
                mNeedRecreateChatActivity = intent.getBooleanExtra("recraete_flag", false);
            }
            AKeyManager.getInstance().checkDefaultASKey(true);
            // Has to run before init, because init calls getNowLockModeText, which indexes
            // mAllLockMode.
            getAllLockMode();
            // greenrobot EventBus finds this object's onEvent* methods by name; the registration
            // is undone in onDestroy.
            EventBus.getDefault().register(this);
            init();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "check-blue-tooth-shield-on resume");
        // Restarts the Bluetooth key scan each time the screen comes to the front. The receiver is
        // registered before the refreshes so updates arriving during them are not missed.
        AKeyManager.getInstance().autoScanABKey();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.AKEY_STATUS_UPDATE);
        filter.addAction(Constant.ABKEY_STATUS_UPDATE);
        filter.addAction(ABKEY_STATUS_UPDATE);
        registerReceiver(receiver, filter);
        refreshSecuritySwitchStatus();
        refreshViewOnAUKeyStatusChange();
        refreshSecurityPhoneStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Copies the current switch states from AKeyManager and AppConfigManager into the toggles and
     * labels. It runs on resume and after every passcode, bind or unbind outcome, which also
     * undoes any optimistic toggle flip.
     */
    private void refreshSecuritySwitchStatus() {
        mSecModePasscodeToggleBtn.setChecked(isPasscodeSwitchOn());
        if (AKeyManager.getInstance().isBindAKey()) {
            mSecModeAutoCloseLine.setVisibility(View.VISIBLE);
        } else {
            mSecModeAutoCloseLine.setVisibility(View.GONE);
        }
        // This check runs after the one above and sets the same view, so the auto-close line ends
        // up visible only when an AKey is bound and no ABKey is bound.
        if (AKeyManager.getInstance().isBindAKey() && !AKeyManager.getInstance().isBindABKey()) {
            mSecModeAutoCloseLine.setVisibility(View.VISIBLE);
        } else {
            mSecModeAutoCloseLine.setVisibility(View.GONE);
        }
        mSecModeAutoCloseToggleBtn.setChecked(AppConfigManager.getInstance().isSecurityAutoClose());
        mScanABKeyToggleBtn.setChecked(AppConfigManager.getInstance().isScanABKey());
        refreshResetAkeyAndToken();

        mLockModeText.setText(getNowLockModeText());


        // The scan state is taken from config, so returning to the screen during a scan shows the
        // spinner again.
        if (AppConfigManager.getInstance().isScanning()) {
            startScanProgressAnimation();
        } else {
            stopScanProgressAnimation();
        }
    }

    /**
     * Enables the reset entry only when both an AKey and a security phone are bound, and either
     * the bound key type is "akey.bt" or the user's passcode switch is on. For example, a bound
     * non-Bluetooth key with the passcode off leaves it unclickable and light gray.
     */
    private void refreshResetAkeyAndToken() {
        boolean clickable;
        int color;
        if (AKeyManager.getInstance().isBindAKeyAndSecurityPhone()) {
            User me = ContacterManager.getInstance().getUserMe();
            boolean passcodeSwitch = false;
            if (me != null) {
                passcodeSwitch = me.getPasscodeSwitch();
            }
            String akeyType = AKeyManager.getInstance().getBindedAkeyType();
            if ("akey.bt".equals(akeyType)) {
                clickable = true;
                color = this.getResources().getColor(R.color.gray);
            } else if (passcodeSwitch) {
                clickable = true;
                color = this.getResources().getColor(R.color.gray);
            } else {
                Log.w(TAG, "bind akey is not blue tooth shield and has not set passcode");
                clickable = false;
                color = this.getResources().getColor(R.color.lightgray);
            }
        } else {
            color = this.getResources().getColor(R.color.lightgray);
            clickable = false;
        }

        // setOnClickListener in init marks the view clickable, and this call runs later on resume,
        // so it decides whether the listener can fire.
        mResetAKeyAndPassword.setClickable(clickable);
        mResetAKeyAndPassword.setTextColor(color);
    }

    /**
     * Shows the phone number with the gsm prefix and a selected icon when one is bound. Otherwise
     * it hides the number with INVISIBLE, which keeps its layout space.
     */
    private void refreshSecurityPhoneStatus() {
        User user = ContacterManager.getInstance().getUserMe();
        if (user != null && user.getSecurityPhone() != "" && user.getSecurityPhone() != null && user.getSecurityPhone().trim().length() != 0) {
            mDisplayPhoneNumber.setVisibility(View.VISIBLE);
            mDisplayPhoneNumber.setText(getString(R.string.gsm) + user.getSecurityPhone());
            mBindingPhoneImage.setImageResource(R.drawable.selected);
        } else {
            mDisplayPhoneNumber.setVisibility(View.INVISIBLE);
            mBindingPhoneImage.setImageResource(R.drawable.unselect1);
        }
    }

    /**
     * Repaints the title bar colors from the security mode, the AKey list and the ABKey list. An
     * empty AKey list hides the list and divider and shows the offline text instead.
     */
    private void refreshViewOnAUKeyStatusChange() {
        View titleBar = findViewById(R.id.main_head);

        String securityState = AKeyManager.getInstance().getSecMode();
        if ("running_switch_on".equals(securityState) || "running_switch_on".equals(securityState)) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
        } else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background);
        }

        mDeviceList = AKeyManager.getInstance().getAllAvailableAKeyDevices();
        if (mDeviceList.size() == 0) {
            mDeviceListView.setVisibility(View.GONE);
            mAKeyListStatusTxt.setText(getResources().getString(R.string.akey_offline_status));
            mDivideImg.setVisibility(View.GONE);
        } else {
            mAKeyAdapter.refreshList(mDeviceList);
            mDeviceListView.setVisibility(View.VISIBLE);
            mAKeyListStatusTxt.setText(getResources().getString(R.string.akey_online_status));
            mDivideImg.setVisibility(View.VISIBLE);
        }

        // The ABKey list is re-read only while scanning is enabled. When scanning is off, the
        // check below clears the adapter and hides the list whatever the stored list holds.
        if (AppConfigManager.getInstance().isScanABKey()) {
            mABKeyDeviceList = AKeyManager.getInstance().getAllABKey();
        }

        if (AppConfigManager.getInstance().isScanABKey() && mABKeyDeviceList.size() != 0) {
            mABKeyAdapter.refreshList(mABKeyDeviceList);
            mABKeyDeviceListView.setVisibility(View.VISIBLE);
        } else {
            mABKeyAdapter.clear(false);
            mABKeyDeviceListView.setVisibility(View.GONE);
        }
    }

    private boolean isPasscodeSwitchOn() {
        return AKeyManager.getInstance().isPasscodeSwitchOn();
    }

    /**
     * Binds every view and listener. It needs the layout set by setContentView, and it runs once
     * per activity instance.
     */
    private void init() {
        mSecModeAutoCloseLine = findViewById(R.id.sec_mode_auto_close_line);
        mScanProgress = (ImageView) findViewById(R.id.abkey_scan_progress);

        cntx = this;
        mBackTxtBtn = (TextView) findViewById(R.id.title_back_btn);
        mBackTxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAKeyListStatusTxt = (TextView) findViewById(R.id.akey_list_tips);
        mDivideImg = (ImageView) findViewById(R.id.akey_list_divide_img);
        mSecModePasscodeToggleBtn = (ToggleButton) findViewById(R.id.sec_mode_passcode_btn);
        mScanABKeyToggleBtn = (ToggleButton) findViewById(R.id.abkey_scan_switch);
        mSecModeAutoCloseToggleBtn = (ToggleButton) findViewById(R.id.sec_mode_auto_close_bt);
        mSecModeSwicthHideToggleBtn = (ToggleButton) findViewById(R.id.sec_mode_switch_hide_tbn);
        mLockModeText = (TextView) findViewById(R.id.app_lock_mode_now_text);
        mLockLine = (LinearLayout) findViewById(R.id.app_lock_line);
        mSecModeSwitchHideLine = findViewById(R.id.sec_mode_switch_hide_line);
        mResetAKeyAndPassword = (TextView) findViewById(R.id.reset_akey_and_password);
        mResetAKeyAndPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reset screen opens only while an AKey is bound; otherwise the tap does
                // nothing.
                if (AKeyManager.getInstance().isBindAKey()) {
                    Intent intent = new Intent(context, ResetAKeyAndPasswordActivity.class);
                    context.startActivity(intent);
                }

            }
        });
        mLockModeText.setText(getNowLockModeText());
        mLockLine.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLockModeOptionDialog();
            }
        });

        mSecModeAutoCloseToggleBtn.setChecked(AppConfigManager.getInstance().isSecurityAutoClose());
        // Applies the new toggle value at once and uploads it under the key
        // "securityModeAutoClose". On success the config is saved locally. On failure the stored
        // config is reloaded, a server-error toast is shown and the toggle is reset from the
        // reloaded value.
        mSecModeAutoCloseToggleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppConfigManager.getInstance().setSecurityAutoClose(mSecModeAutoCloseToggleBtn.isChecked());
                AppConfigManager.getInstance().uploadSecurityConfig(new CommonResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            AppConfigManager.getInstance().saveSecurityConfig();
                        } else {
                            AppConfigManager.getInstance().loadSecurityConfig(false);
                            showToast(getResources().getString(R.string.server_error_try_later));
                            mSecModeAutoCloseToggleBtn.setChecked(AppConfigManager.getInstance().isSecurityAutoClose());
                        }
                    }
                }, "securityModeAutoClose");
            }
        });

        mSecModePasscodeToggleBtn.setChecked(isPasscodeSwitchOn());
        // A ToggleButton has already flipped its checked state when onClick runs, so every early
        // rejection flips it back. Checks run in order: key detached, then no usable binding id,
        // then no matching working key. The outcome of the passcode screen is reflected later,
        // because the toggle is repainted from AKeyManager on resume.
        mSecModePasscodeToggleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (AKeyManager.getInstance().getAKeyStatus().equals("detached")) {
                    showToast(getResources().getString(R.string.akey_detached));
                    mSecModePasscodeToggleBtn.setChecked(mSecModePasscodeToggleBtn.isChecked() ? false : true);
                    return;
                }
                // Rejects a null or empty binding id, or one containing "@"; for example,
                // "abc@host" is refused with the no-binding toast.
                if ((ContacterManager.getInstance().getUserMe().getBindingID() == null) || (ContacterManager.getInstance().getUserMe().getBindingID().length() == 0)
                        || ((ContacterManager.getInstance().getUserMe().getBindingID() != null) && ContacterManager.getInstance().getUserMe().getBindingID()
                                .contains("@"))) {
                    showToast(getResources().getString(R.string.no_binding_for_passcode));
                    mSecModePasscodeToggleBtn.setChecked(mSecModePasscodeToggleBtn.isChecked() ? false : true);
                    return;
                }

                AKey key = AKeyManager.getInstance().getWorkingAKey();
                // The working key must be the one the user is bound to: its name has to equal the
                // binding id, otherwise the toast names which check failed.
                if (key == null || !key.getName().equals(ContacterManager.getInstance().getUserMe().getBindingID())) {
                    String text = null;
                    if (key == null) {
                        text = getResources().getString(R.string.no_online_for_passcode);
                        Log.w(TAG, "working key is null");
                    } else {
                        text = getResources().getString(R.string.none_of_your_akey_for_passcode);
                        Log.w(TAG, "key:" + key.getName() + ",binding id:" + ContacterManager.getInstance().getUserMe().getBindingID());
                    }
                    showToast(text);
                    mSecModePasscodeToggleBtn.setChecked(mSecModePasscodeToggleBtn.isChecked() ? false : true);
                } else {
                    // When the passcode is on, the verification turns it off (request 42); when it
                    // is off, it turns it on (request 41, which also adds "open_passcode").
                    if (isPasscodeSwitchOn()) {
                        showPasscodeInputView(BIND_AKEY_REQ_BASE, PasscodeActivity.VERIFY_TYPE_DEFAULT);
                    } else {
                        showPasscodeInputView(MODIFY_PASSCODE_REQ_BASE, PasscodeActivity.VERIFY_TYPE_DEFAULT);
                    }
                }
            }
        });

        mScanABKeyToggleBtn.setChecked(AppConfigManager.getInstance().isScanABKey());
        mScanABKeyToggleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Captured as final because the upload callback runs later and needs the value the
                // user chose.
                final boolean isChecked = mScanABKeyToggleBtn.isChecked();
                // Enabling scanning on a device without ABKey support is refused locally, before
                // anything is written or uploaded.
                if (isChecked && !AppConfigManager.getInstance().isSupportABKey()) {
                    showToast(getString(R.string.abkey_scan_switch_error));
                    mScanABKeyToggleBtn.setChecked(false);
                    return;
                }
                AppConfigManager.getInstance().setScanABKey(isChecked);
                AppConfigManager.getInstance().uploadSecurityConfig(new CommonResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            // 上传成功后关联的操作
                            if (isChecked) {
                                ABKey.permissionSupport();
                                AKeyManager.getInstance().initABKeyThreadAndHandler();
                                mABKeyDeviceListView.setVisibility(View.VISIBLE);
                                Log.i(TAG, "check-blue-tooth-shield-upload success");
                                AKeyManager.getInstance().autoScanABKey();
                            } else {
                                stopScanProgressAnimation();
                                AKeyManager.getInstance().destroyABKeyThreadAndHandler();
                                AKeyManager.getInstance().closeABKey();
                                mABKeyDeviceListView.setVisibility(View.GONE);
                                refreshViewOnAUKeyStatusChange();
                            }
                            AppConfigManager.getInstance().saveSecurityConfig();
                        } else {
                            // 上传失败后恢复到原来的配置
                            AppConfigManager.getInstance().loadSecurityConfig(false);
                            showToast(getResources().getString(R.string.server_error_try_later));
                            // After the reload, both refreshes put the toggle, spinner and lists
                            // back in line with the restored setting.
                            refreshSecuritySwitchStatus();
                            refreshViewOnAUKeyStatusChange();
                        }
                    }
                }, "autoScanABKey");
            }
        });
        mModifyPasswordBtn = (TextView) findViewById(R.id.binding_txt);
        mModifyPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, ModifyPasswordActivity.class);
                startActivity(intent);
            }
        });
        mBindingPhoneLayout = (LinearLayout) findViewById(R.id.binding_phone_layout);
        // With a bound phone, a confirmation leads to a non-cancelable progress dialog and a
        // background SMS request; onEventMainThread closes the dialog and opens the unbinding
        // screen on success. Without a bound phone, the binding screen opens, and its number comes
        // back under request 44.
        mBindingPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((ContacterManager.getInstance().getUserMe().getSecurityPhone() != "") && (ContacterManager.getInstance().getUserMe().getSecurityPhone() != null)
                        && (ContacterManager.getInstance().getUserMe().getSecurityPhone().trim().length() != 0)) {
                    // Hides any open keyboard before the dialog shows.
                    View view = getCurrentFocus();
                    if (view != null) {
                        hideSoftInput(view.getWindowToken());
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getResources().getString(R.string.set_unbind_security_phone_tips));

                    builder.setPositiveButton(getResources().getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mProgressDialog = new ProgressDialog(context);
                            String smsHint = getString(R.string.get_smscode_for_securityPhone);
                            mProgressDialog.setMessage("" + smsHint);
                            mProgressDialog.setCancelable(false);
                            mProgressDialog.show();
                            EventBus.getDefault().post(new GetSmsCodeForUnbindSecurityPhone());

                        }

                    });

                    builder.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                } else {// 未绑定应急电话
                    Intent intent = new Intent();
                    intent.setClass(context, BindIngPhoneActivity.class);
                    startActivityForResult(intent, BIND_PHONEER_REQ_BASE);
                }
            }
        });
        mDisplayPhoneNumber = (TextView) findViewById(R.id.phonenumber_text);
        mBindingPhoneImage = (ImageView) findViewById(R.id.binding_phone_img);
        // The initial adapter data comes from getAllAKeyDevices; later refreshes switch to
        // getAllAvailableAKeyDevices.
        mDeviceList = AKeyManager.getInstance().getAllAKeyDevices();
        mDeviceListView = (ListView) findViewById(R.id.device_list);
        mAKeyAdapter = new AKeyDeviceAdapter(context, mDeviceList);
        mDeviceListView.setAdapter(mAKeyAdapter);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The AKey is kept as the tag of the device name view.
                AKey key = (AKey) (view.findViewById(R.id.device_name_txt).getTag());
                Log.w(TAG, "list view tag,key:" + key.getName());
                // Drops taps for 1.5 s after a passcode or unbind task was launched from
                // onActivityResult.
                if (System.currentTimeMillis() - time < 1500) {
                    return;
                }

                // A key that is not working only produces a hint. For an "akey.bt" key while
                // scanning is off, the hint asks the user to turn scanning on.
                if (!key.isWorking()) {
                    if (("akey.bt".equals(key.getType()) && !AppConfigManager.getInstance().isScanABKey())) {
                        showToast(getString(R.string.abkey_hint_open_scan_switch));
                    } else {
                        showToast(getString(R.string.akey_no_office));
                    }

                    return;
                }

                // Bluetooth keys are managed on their own settings screen, identified by the key
                // path.
                if (key.getType() != null && key.getType().equals("akey.bt")) {
                    if (key.isWorking()) {
                        Intent intent = new Intent(SecuritySettingActivity.this, ABKeySettingActivity.class);
                        intent.putExtra("abkey_key", key.getPath());
                        context.startActivity(intent);
                    }
                    return;
                }

                // judgeAKeyBinding picks the case. Not bound opens the binding dialog. Bound to a
                // different key leads to an unbind flow. Any other case only logs.
                int cs = AKeyManager.getInstance().judgeAKeyBinding(key);
                if (cs == AKeyManager.CASE_NOT_BINDED) {
                    AKeyManager.getInstance().showBindingAlertDialog(cntx, key, new CommonResultListener() {

                        @Override
                        public void onResult(boolean result) {
                            refreshSecuritySwitchStatus();
                            refreshViewOnAUKeyStatusChange();
                            if (result && mNeedRecreateChatActivity) {
                                EventBus.getDefault().post(new RecreateChatActivity());
                            }
                        }
                    });
                } else if (cs == AKeyManager.CASE_BINDED_BUT_AKEY_DIFF) {
                    AKey workAkey = AKeyManager.getInstance().getWorkingAKey();
                    String type = null == workAkey ? null : workAkey.getType();
                    // If the working key is Bluetooth or an ABKey is bound, unbinding goes through
                    // the ABKey dialog. Otherwise it needs the passcode screen (request 43) when
                    // the passcode is on, or the default passcode from StringUtil when it is off.
                    if ((type != null && type.equals("akey.bt")) || AKeyManager.getInstance().isBindABKey()) {
                        ABKey.showUnbindingAlertDialog(cntx, null, null);
                    } else {
                        if (isPasscodeSwitchOn()) {
                            showPasscodeInputView(UNBIND_AKEY_REQ_BASE, PasscodeActivity.VERIFY_TYPE_1);
                        } else {
                            Log.d(TAG, "unbind dialog in cast bind switch off else branch.");
                            AKeyManager.getInstance().showUnbindingAlertDialog(cntx, StringUtil.getDefaultPasscode(), new CommonResultListener() {

                                @Override
                                public void onResult(boolean result) {
                                    refreshSecuritySwitchStatus();
                                    refreshViewOnAUKeyStatusChange();
                                }
                            }, AKeyManager.UNBIND_AKEY_TYPE_1);
                        }
                    }
                } else {
                    if (isPasscodeSwitchOn()) {
                        Log.i(TAG, "do not need unbind akey");
                    } else {
                        Log.d(TAG, "do nothing branch.");
                    }
                }
            }
        });

        mABKeyDeviceList = AKeyManager.getInstance().getAllABKey();
        mABKeyDeviceListView = (ListView) findViewById(R.id.abkey_device_list);
        mABKeyAdapter = new ABKeyDeviceAdapter(context, mABKeyDeviceList);
        mABKeyDeviceListView.setAdapter(mABKeyAdapter);
        // Unlike the AKey list, taps here are not throttled and always open the key's settings
        // screen.
        mABKeyDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The AKey is kept as the tag of the device name view.
                AKey key = (AKey) (view.findViewById(R.id.device_name_txt).getTag());
                Intent intent = new Intent(SecuritySettingActivity.this, ABKeySettingActivity.class);
                intent.putExtra("abkey_key", key.getPath());
                context.startActivity(intent);
            }
        });

        mSecModeSwicthHideToggleBtn.setChecked(AppConfigManager.getInstance().isSecModeSwitchHide());
        // Same upload pattern as auto-close, under the key "secModeSwitchHidden". On failure it
        // also sends RefreshChatAKeyStatusEvent so other screens repaint from the reloaded value.
        mSecModeSwicthHideToggleBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final boolean isChecked = mSecModeSwicthHideToggleBtn.isChecked();
                AppConfigManager.getInstance().setSecModeSwitchHide(isChecked);
                AppConfigManager.getInstance().uploadSecurityConfig(new CommonResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            AppConfigManager.getInstance().saveSecurityConfig();
                        } else {
                            AppConfigManager.getInstance().loadSecurityConfig();
                            EventBusUtils.sendEvent(new RefreshChatAKeyStatusEvent());
                            showToast(getResources().getString(R.string.server_error_try_later));
                            mSecModeSwicthHideToggleBtn.setChecked(AppConfigManager.getInstance().isSecModeSwitchHide());
                        }
                    }
                }, "secModeSwitchHidden");
            }
        });
    }

    /**
     * Opens PasscodeActivity with the given verify type. Only request 41 adds
     * "open_passcode"="open". The request code brings the result back to the matching branch of
     * onActivityResult.
     */
    private void showPasscodeInputView(int reqCode, int verifyType) {
        Intent intent = new Intent(this, PasscodeActivity.class);
        intent.putExtra("verify_type_key", verifyType);
        if (MODIFY_PASSCODE_REQ_BASE == reqCode) {
            intent.putExtra("open_passcode", "open");
        }
        startActivityForResult(intent, reqCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "activity result req code " + requestCode + ", result code " + resultCode);
        // A cancelled or failed child activity changes nothing here; onResume repaints the toggles
        // anyway.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Read once for every branch; the phone branch reads "SecurityPhone" instead.
        final String passcode = data.getStringExtra("passcode");
        switch (requestCode) {
        case BIND_PHONEER_REQ_BASE:
            String phoneNum = data.getStringExtra("SecurityPhone");
            if (phoneNum != null) {
                User userMe = ContacterManager.getInstance().getUserMe();
                // Stores the new phone number on the cached user and updates the row directly,
                // without waiting for another refresh.
                userMe.setSecurityPhone(phoneNum);
                ContacterManager.getInstance().setUserMe(userMe);

                mDisplayPhoneNumber.setVisibility(View.VISIBLE);
                mDisplayPhoneNumber.setText(getString(R.string.gsm) + phoneNum);
                mBindingPhoneImage.setImageResource(R.drawable.selected);
            }
            break;
        case ACTIVATE_AKEY_REQ_BASE:
            Log.i(TAG, "verify passcode");
            (new ActivateAKeyPasscodeTask(context, "akey.passcode.binding", new AccurateResultListener() {

                @Override
                public void onResult(int result) {
                    switch (result) {
                    case ActivateAKeyPasscodeTask.PASSCODE_ERROR:
                        showToast(getResources().getString(R.string.setup_passcode_failed));
                        break;
                    case ActivateAKeyPasscodeTask.NETWORK_ERROR:
                        showToast(getResources().getString(R.string.varified_passcode_fail_failedconnection));
                        refreshSecuritySwitchStatus();
                        refreshViewOnAUKeyStatusChange();
                        break;
                    case ActivateAKeyPasscodeTask.SUCESS:
                        Log.d(TAG, "unbind dialog in req verify pwd branch.");
                        AKeyManager.getInstance().showUnbindingAlertDialog(cntx, passcode, new CommonResultListener() {

                            @Override
                            public void onResult(boolean result) {
                                refreshSecuritySwitchStatus();
                                refreshViewOnAUKeyStatusChange();
                            }
                        }, AKeyManager.UNBIND_AKEY_TYPE_DEFAULT);
                        break;
                    case ActivateAKeyPasscodeTask.AVOS_ERROR:
                        showToast(getResources().getString(R.string.akey_unbind_succ));
                        refreshSecuritySwitchStatus();
                        refreshViewOnAUKeyStatusChange();
                        break;
                    }
                }
            })).exec(passcode);
            break;
        case MODIFY_PASSCODE_REQ_BASE:
            Log.i(TAG, "open passcode");
            // Starts the 1500 ms tap lock on the key list. The task receives requestCode (41 here,
            // 42 below), which is the only difference between the two branches.
            time = System.currentTimeMillis();
            (new ModifyAKeyPasscodeTask(cntx, requestCode, new AccurateResultListener() {

                @Override
                public void onResult(int result) {
                    refreshSecuritySwitchStatus();
                    refreshViewOnAUKeyStatusChange();
                }
            })).exec(passcode);

            break;
        case BIND_AKEY_REQ_BASE:
            Log.i(TAG, "close passcode");
            time = System.currentTimeMillis();
            (new ModifyAKeyPasscodeTask(cntx, requestCode, new AccurateResultListener() {

                @Override
                public void onResult(int result) {
                    refreshSecuritySwitchStatus();
                    refreshViewOnAUKeyStatusChange();
                }
            })).exec(passcode);

            break;
        case UNBIND_AKEY_REQ_BASE:
            Log.i(TAG, "verify passcode in result2");
            time = System.currentTimeMillis();
            (new UnbindAKeyTask(cntx, new CommonResultListener() {

                @Override
                public void onResult(boolean result) {
                    if (result) {
                        // unbind akey success
                        refreshSecuritySwitchStatus();
                        refreshViewOnAUKeyStatusChange();
                    } else {
                        // unbind flow in cancel or failure branch.
                        refreshSecuritySwitchStatus();
                        refreshViewOnAUKeyStatusChange();
                    }
                }
            })).exec(passcode);
            break;
        }
    }

    @Override
    public void onDestroy() {
        // Dialogs are only dismissed when the screen was fully created, which avoids leaking their
        // windows once the activity goes away.
        if (!mAbnormalStart) {
            if (this.alertDg != null) {
                this.alertDg.dismiss();
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The spinner's background must be an AnimationDrawable for the cast to work. Start shows the
     * view before animating, and stop halts the animation before hiding it.
     */
    private void startScanProgressAnimation() {
        mScanProgress.setVisibility(View.VISIBLE);
        AnimationDrawable drawable = (AnimationDrawable) mScanProgress.getBackground();
        drawable.start();
        Log.e(TAG, "startScanProgressAnimation");
    }

    private void stopScanProgressAnimation() {
        AnimationDrawable drawable = (AnimationDrawable) mScanProgress.getBackground();
        drawable.stop();
        mScanProgress.setVisibility(View.GONE);
        Log.e(TAG, "stopScanProgressAnimation");
    }

    private void hideSoftInput(IBinder token) {
        // A null token means there is no focused window, so the call is skipped.
        if (token != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // 获取解绑应急电话的短信验证码
    public void onEventAsync(GetSmsCodeForUnbindSecurityPhone event) {
        String result = UnbindSecurityPhoneUtils.getSmsCodeForUnBindSecurityPhone();

        if (result == null) {
            Log.d(TAG, "get unbind security phone  sms code failed ...");
        } else if (result.equals("success")) {// 获取验证码成功
            Log.d(TAG, "get unbind security phone  sms code success ");
        } else {// 发生错误错误码
            Log.d(TAG, "error happen :" + result);
        }
        EventBus.getDefault().post(new GetSmsCodeForUnbindSecurityPhoneResult(result, UnbindSecurityPhoneUtils.getResult_reqId()));
    }

    /**
     * Closes the progress dialog first, then either shows a failure toast, opens
     * UnBindIngPhoneActivity with the request id on "success", or shows the returned error text.
     */
    public void onEventMainThread(GetSmsCodeForUnbindSecurityPhoneResult result) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (result.getResult() == null) {
            Toast.makeText(context, getString(R.string.server_excp_sms_send_fail_retry_later), Toast.LENGTH_SHORT).show();
        } else if ("success".equals(result.getResult())) {
            Toast.makeText(context, getString(R.string.sms_verification_code_send_success), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setClass(context, UnBindIngPhoneActivity.class);
            intent.putExtra("unbind_getsms_reqId", result.getReqId());
            startActivity(intent);
        } else {
            Toast.makeText(context, result.getResult(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows scan progress from the ABKey worker. A Bluetooth shutdown also hides and clears the
     * ABKey list, because no keys can be reached.
     */
    public void onEventMainThread(RefreshSecuritySetEvent event) {
        String type = event.type;
        if ("type_abkey_scan_start".equals(type)) {
            startScanProgressAnimation();
        } else if ("type_abkey_scan_stop".equals(type)) {
            stopScanProgressAnimation();
        } else if ("type_abkey_bluetooth_close".equals(type)) {
            stopScanProgressAnimation();
            mABKeyDeviceListView.setVisibility(View.GONE);
            mABKeyAdapter.clear(false);
        }
    }

    /**
     * The reset entry depends on the phone binding, so both are repainted when the phone changes.
     */
    public void onEventMainThread(RefreshSecurityPhoneEvent event) {
        refreshSecurityPhoneStatus();
        refreshResetAkeyAndToken();
    }

    /**
     * Builds the menu from the app_lock_mode array, replacing its last entry with the
     * close-auto-lock text and painting item 2 red. Picking the current mode only closes the
     * dialog. Mode 0 needs a bound ABKey and scanning turned on, otherwise a hint is shown and
     * nothing changes.
     */
    private void showLockModeOptionDialog() {
        final MenuDialog dialog = new MenuDialog(this);
        String[] mode = getResources().getStringArray(R.array.app_lock_mode);
        dialog.setItemColor(2, R.color.akc_color_button_red);
        List<String> list = new ArrayList<String>();
        for (String item : mode) {
            list.add(item);
        }
        list.remove(list.size() - 1);
        list.add(getText(R.string.close_auto_lock).toString());
        MenuAdapter adapter = new MenuAdapter(list, this);
        dialog.setAdapter(adapter);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, tapping position 2 compares and stores mode 3, which has no
                // matching branch in modifyLockMode.
                if (position == 2) {// the close auto lock entry
                    position++;// is stored as mode 3
                }
                if (position != AppConfigManager.getInstance().getLockMode()) {
                    if (position == 0) {
                        if (!AKeyManager.getInstance().isBindABKey()) {
                            showToast(getString(R.string.abkey_lock_switch_error));
                            dialog.dismiss();
                            return;
                        } else if (!AppConfigManager.getInstance().isScanABKey()) {
                            showToast(getString(R.string.abkey_hint_open_scan_switch));
                            dialog.dismiss();
                            return;
                        }
                    }
                    modifyLockMode(position);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Formats the label for the stored mode. When the mode is outside the array, for example mode
     * 3 with three entries, it falls back to entry 2.
     */
    private String getNowLockModeText() {
        String text = String.format(getString(R.string.lock_mode_now), mAllLockMode[2]);// the
                                                                                        // third
                                                                                        // one
        int mode = AppConfigManager.getInstance().getLockMode();
        if (mAllLockMode.length > mode) {
            text = String.format(getString(R.string.lock_mode_now), mAllLockMode[mode]);
        }
        return text;
    }

    private void getAllLockMode() {
        mAllLockMode = getResources().getStringArray(R.array.app_lock_mode);
    }

    /**
     * startModifiedLock returns whether it began the change itself. If it did not, mode 0 turns on
     * the ABKey lock switch and updates the label, and mode 1 opens the pattern setup screen.
     * Other modes rely on startModifiedLock alone.
     */
    private void modifyLockMode(int newMode) {
        boolean isStart = AKeyManager.getInstance().startModifiedLock(newMode, this);
        Log.i(TAG, "isStart " + isStart);
        switch (newMode) {
        case 0:
            if (!isStart) {
                AppConfigManager.getInstance().openABKeyLockSwitch();
                mLockModeText.setText(getNowLockModeText());
            }
            break;
        case 1:
            if (!isStart) {
                AKeyManager.startSetPatternActivity(this);
            }
            break;
        }
    }

    /**
     * Treated as a failed lock change: it shows the server-error toast and repaints the label from
     * the stored mode.
     */
    public void onEventMainThread(RefreshLock event) {
        showToast(getResources().getString(R.string.server_error_try_later));
        mLockModeText.setText(getNowLockModeText());
    }

}
