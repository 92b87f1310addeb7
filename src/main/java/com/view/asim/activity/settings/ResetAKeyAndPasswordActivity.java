/*
 * Lets the user reset either the AKey password or the bound key after proving ownership with SMS
 * verification codes, talking to the server over XMPP. Tapping send starts NotifyServer on a
 * background thread, which stores the server's request id in mReqid and, through mHandler, starts
 * a 30-second resend countdown on mSmsCodeSendWorker and reveals the reset buttons. A reset tap
 * checks both inputs and asks for confirmation. It may then detour through the ABKey input screen,
 * whose answer comes back in onActivityResult, before running InspectionThread with the two typed
 * codes and mReqid. Every background outcome returns to the UI thread as a Message, and the
 * handler re-enables buttons and, on success, starts the forced passcode-change or forced-unbind
 * task.
 */
package com.view.asim.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.activity.CountrySelectorActivity;
import com.view.asim.activity.abkey.ABKeyKeyInputActiviy;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.RefreshSecurityPhoneEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ABKey;
import com.view.asim.model.AKey;
import com.view.asim.model.SecurityOperation;
import com.view.asim.model.User;
import com.view.asim.task.ForcedModifyAKeyPasscodeTask;
import com.view.asim.task.ForcedUnbindABKeyTask;
import com.view.asim.view.CountryRelativeLayout;
import com.view.asim.worker.AccurateResultListener;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.CommonResultListener;
import com.view.asim.worker.ExpiryTimerListener;
import com.view.asim.worker.TimerHandler;
import com.view.asim.worker.Worker;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

//重置AKET或AKEY密码，二合一页面


public class ResetAKeyAndPasswordActivity extends ActivitySupport {

    /**
     * Message codes 116 to 122 for mHandler; each background or timer outcome reaches the UI
     * thread as exactly one of these.
     */
    private static final int WHAT_SEND_VERIFICATION_CODE_FAILURE = 120;

    private static final int WHAT_SEND_VERIFICATION_CODE_LIMIT_END = 121;

    private static final int WHAT_SEND_VERIFICATION_CODE_LIMIT_RUNING = 122;

    private static final int WHAT_SEND_VERIFICATION_CODE_SUCC = 119;

    //向服务器发送  返回验证码
    private class NotifyServer extends Thread {

        public NotifyServer() {
            super("notifyServer");
        }

        /**
         * Runs off the UI thread because it blocks until the server replies or the Smack reply
         * timeout passes; it always ends by posting one message to mHandler.
         */
        public void run() {
            // Failure is the default, so every early exit reports failure unless a later branch
            // swaps in another message.
            Message msg = mHandler.obtainMessage(WHAT_SEND_VERIFICATION_CODE_FAILURE);

            SecurityOperation req = new SecurityOperation("bluetooth_shield_security_operation");

            XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
            if (null == connection) {
                Log.w(TAG, "connection is null send reply failed");
                mHandler.sendMessage(msg);
                return;
            }

            sendReq(req, msg, connection);
        }

        /**
         * Sends the request and waits for the reply that carries the same packet id. On success it
         * both stores mReqid and posts the success message.
         */
        private void sendReq(SecurityOperation req, Message msg, XMPPConnection connection) {
            // The collector is created before sending so that a reply arriving right after
            // sendPacket is still caught by the packet id filter.
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(req.getPacketID()));
            Packet packet = null;
            try {
                connection.sendPacket(req);
            } catch (Exception ex) {
                ex.printStackTrace();
                // The collector is cancelled on every exit path so it stops collecting packets on
                // the shared connection.
                collector.cancel();
                Log.e(TAG, "encounter excp(fail) when  reply");
                mHandler.sendMessage(msg);
                return;
            }

            SecurityOperation response;
            try {
                // nextResult returns null on timeout; a null cast to SecurityOperation succeeds,
                // so a timeout reaches the null-response branch below rather than the catch.
                packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
                response = (SecurityOperation) packet;
                collector.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();

                collector.cancel();
                // A ClassCastException means a non-null reply that is not a SecurityOperation,
                // taken here as an error IQ. Only code 500 has its JSON message parsed, and that
                // description becomes the toast text; any other error keeps the default text.
                if (ex instanceof ClassCastException) {
                    IQ error = (IQ) packet;
                    if (500 == error.getError().getCode()) {
                        String text = error.getError().getMessage();
                        SecurityOperation.Error err = SecurityOperation.Error.parseJson(text);
                        Log.w(TAG, "set akeyid error text:" + text);
                        msg = mHandler.obtainMessage(WHAT_SEND_VERIFICATION_CODE_FAILURE, err.getDescription());
                    }
                }
                mHandler.sendMessage(msg);
                Log.e(TAG, "encounter excp(fail) when reply result");
                return;
            }

            if (response == null) {
                Log.e(TAG, "response is null when  reply result");
            } else {
                // Only a reqid that passes checkReqid is kept; a null reply or a bad reqid leaves
                // msg as the default failure.
                if (SecurityOperation.checkReqid(response.getReqId())) {
                    mReqid = response.getReqId();
                    msg = mHandler.obtainMessage(WHAT_SEND_VERIFICATION_CODE_SUCC);
                } else {
                    Log.e(TAG, "reqid error!");
                }
            }
            mHandler.sendMessage(msg);

        }

    }

    /**
     * Length of the resend countdown in seconds; it is also the first number shown on the send
     * button.
     */
    private static final int SEND_VERIFICATION_CODE_LIMIT_TIME_SECONDS = 30;

    public static final String TAG = "ResetAKeyAndPasswordActivity";

    private static final int WHAT_INSPECTION_VERIFICATION_CODE_FAILURE = 118;

    //网络端请求失败  验证失败
    private static final int WHAT_INSPECTION_VERIFICATION_CODE_FAILURE_NETWORK = 116;

    private static final int WHAT_INSPECTION_VERIFICATION_CODE_SUCC = 117;

    /**
     * Reset modes travel from the button through the confirmation dialog or ABKey input screen,
     * into InspectionThread, and back in the success message.
     */
    public static final int RESET_MODE_AKEY_PASSWORD = 1;//重置AKET 密码

    public static final int RESET_MODE_AKEY = 2;//重置AKET

    private class InspectionThread extends Thread {

        private int mode;

        private String seccode;

        private String regcode;

        private String reqId;

        /**
         * seccode comes from the encrypted-phone field and regcode from the registered-phone
         * field. Only reqId is logged; the two codes are not.
         */
        public InspectionThread(int mode, String seccode, String regcode, String reqId) {
            super("InspectionThread");
            this.mode = mode;
            this.seccode = seccode;
            this.regcode = regcode;
            this.reqId = reqId;
            Log.i(TAG, "seccode received");
            Log.i(TAG, "regcode received");
            Log.i(TAG, "reqId " + reqId);
        }

        @Override
        public void run() {
            // Defaults to a plain verification failure, the same as NotifyServer does.
            Message msg = mHandler.obtainMessage(WHAT_INSPECTION_VERIFICATION_CODE_FAILURE);

            SecurityOperation req = new SecurityOperation(seccode, regcode, reqId);

            XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
            if (null == connection) {
                Log.w(TAG, "connection is null send reply failed");
                mHandler.sendMessage(msg);
                return;
            }

            sendReq(req, msg, connection);
        }

        /**
         * Same send-and-wait pattern as NotifyServer.sendReq. It also tells network failures
         * apart, so the UI can show a no-network hint instead of a wrong-code hint.
         */
        private void sendReq(SecurityOperation req, Message msg, XMPPConnection connection) {
            PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(req.getPacketID()));
            Packet packet = null;
            try {
                connection.sendPacket(req);
            } catch (Exception ex) {
                ex.printStackTrace();
                collector.cancel();
                // A send exception whose message contains "Not connected to server" is reported as
                // a network failure; any other send exception stays a plain failure.
                if (null != ex.getMessage() && ex.getMessage().contains("Not connected to server")) {
                    msg = mHandler.obtainMessage(WHAT_INSPECTION_VERIFICATION_CODE_FAILURE_NETWORK);
                }
                Log.e(TAG, "encounter excp(fail) when  reply");
                mHandler.sendMessage(msg);
                return;
            }

            SecurityOperation response;
            try {
                packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
                response = (SecurityOperation) packet;
                collector.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();

                collector.cancel();
                if (ex instanceof ClassCastException) {
                    IQ error = (IQ) packet;
                    if (500 == error.getError().getCode()) {
                        String text = error.getError().getMessage();
                        SecurityOperation.Error err = SecurityOperation.Error.parseJson(text);
                        Log.w(TAG, "set akeyid error text:" + text);
                        msg = mHandler.obtainMessage(WHAT_INSPECTION_VERIFICATION_CODE_FAILURE, err.getDescription());
                    }
                }
                mHandler.sendMessage(msg);
                Log.e(TAG, "encounter excp(fail) when reply result");
                return;
            }

            if (response == null) {
                // Here a timeout or null reply counts as a network problem, whereas NotifyServer
                // reports the same case as a plain send failure.
                msg = mHandler.obtainMessage(WHAT_INSPECTION_VERIFICATION_CODE_FAILURE_NETWORK);
                Log.e(TAG, "response is null when  reply result");
            } else {
                if (response.isSuccess()) {

                    // The request id is spent once the server accepts it, so a second reset needs
                    // a new verification code.
                    mReqid = "";
                    // The mode is boxed into msg.obj and unboxed as Integer by the handler to pick
                    // the follow-up task.
                    msg = mHandler.obtainMessage(WHAT_INSPECTION_VERIFICATION_CODE_SUCC, mode);
                } else {
                    Log.e(TAG, "reqid error!");
                }
            }
            mHandler.sendMessage(msg);

        }

    }

    private EditText mEncryptedPhoneInputEt;

    private TextView mEncryptedPhoneTv;

    private Button mResetAKeyBtn, mResetAKeyPasswordBtn;

    private EditText mRegPhoneInputEt;

    private TextView mRegPhoneTv;

    private Button mSendVerificationCodeBtn;

    private TextView mTitleBack;

    /**
     * Runs the resend countdown timer; created in init and destroyed in onDestroy.
     */
    private Worker mSmsCodeSendWorker;

    /**
     * Written on the NotifyServer thread after a valid reply, read when InspectionThread is built,
     * and cleared after a successful inspection. Until a code has been sent it is empty, and that
     * empty value is what gets sent.
     */
    private String mReqid = "";

    private CountryRelativeLayout country_relative_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reset_akey_and_password);

        init();
        // Registration is paired with the unregister in onDestroy, so security-phone refresh
        // events arrive for the whole life of the activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTitle();

        // The receiver is registered here and unregistered in onPause, so key status broadcasts
        // only update the title while the screen is in front.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.AKEY_STATUS_UPDATE);
        registerReceiver(mReceiver, filter);

    }

    private void init() {
        initView();
        initListener();

        mSmsCodeSendWorker = new Worker();
        mSmsCodeSendWorker.initilize("ResetAKeyAndPasswordActivity SMS Code Sender");
    }

    private void initView() {
        mTitleBack = (TextView)findViewById(R.id.title_back_btn);

        mEncryptedPhoneTv = (TextView)findViewById(R.id.encrypted_phone_tv);
        mEncryptedPhoneInputEt = (EditText)findViewById(R.id.encrypted_phone_input_et);

        mRegPhoneInputEt = (EditText)findViewById(R.id.reg_phone_input_et);
        mSendVerificationCodeBtn = (Button)findViewById(R.id.send_verification_code);

        mResetAKeyBtn = (Button)findViewById(R.id.reset_akey_btn);
        mResetAKeyPasswordBtn = (Button)findViewById(R.id.reset_akey_password_btn);

        country_relative_layout = (CountryRelativeLayout)findViewById(R.id.country_relative_layout);

    }

    private void initListener() {
        mTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        mSendVerificationCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is greyed first so it cannot start a second request. It comes back
                // through the failure or countdown-end messages.
                sendVerificationCodeBtnInvalid();
                notifyServerSendVerificationCode();
            }
        });

        mResetAKeyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                resetAKey();
            }
        });

        mResetAKeyPasswordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetAKeyPassword();
            }

        });

        country_relative_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResetAKeyAndPasswordActivity.this, CountrySelectorActivity.class);
                // 84: country selector request
                startActivityForResult(intent, ABKeyKeyInputActiviy.REQUESTCODE_COUNTRY_CODE_SELECTOR);
            }
        });

    }

    // 按钮置为灰色
    private void sendVerificationCodeBtnInvalid() {
        // Disabling also swaps in the pressed-frame background, so the greyed look matches the
        // unclickable state.
        setGreenBtnClickable(mSendVerificationCodeBtn, false);
    }

    private void sendVerificationCodeBtnValid() {
        setGreenBtnClickable(mSendVerificationCodeBtn, true);
    }

    private void resetAkeyBtnInvalid() {
        setRedBtnClickable(mResetAKeyBtn, false);

    }

    private void resetAkeyPasswordBtnInvalid() {
        setRedBtnClickable(mResetAKeyPasswordBtn, false);

    }

    /**
     * Greys both reset buttons while an inspection request is in flight; every inspection outcome
     * in the handler calls resetBtnValid to restore them.
     */
    private void resetBtnInvalid() {
        resetAkeyPasswordBtnInvalid();
        resetAkeyBtnInvalid();
    }

    /**
     * Each reset button is enabled only when its key kind is bound: the password button needs a
     * bound AKey, and mResetAKeyBtn needs a bound ABKey.
     */
    private void resetBtnValid() {
        if (!AKeyManager.getInstance().isBindAKey()) {
            setRedBtnClickable(mResetAKeyPasswordBtn, false);
        } else {
            setRedBtnClickable(mResetAKeyPasswordBtn, true);

        }

        if (!AKeyManager.getInstance().isBindABKey()) {
            setRedBtnClickable(mResetAKeyBtn, false);
        } else {
            setRedBtnClickable(mResetAKeyBtn, true);
        }
    }

    // 验证码发送成功后操作按钮出现
    private void operationBtnVisible() {
        // Both buttons become visible, but resetBtnValid may still leave either one greyed.
        mResetAKeyPasswordBtn.setVisibility(View.VISIBLE);
        mResetAKeyBtn.setVisibility(View.VISIBLE);
        resetBtnValid();
    }

    /**
     * An unknown mode shows the dialog with an empty message. The yes path runs the remaining
     * checks in order before any request is sent.
     */
    private void showResetHintDialog(final int mode) {
        String messageString = "";
        switch (mode) {
            case RESET_MODE_AKEY_PASSWORD:
                messageString = getString(R.string.reset_akey_password_hint);
                break;
            case RESET_MODE_AKEY:
                messageString = getString(R.string.reset_akey_hint);
                break;
            default:
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(context.getResources().getString(R.string.reset_operation_hint));
        builder.setMessage(messageString);
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // Resetting the password requires a working AKey; checkAKey shows its own toast
                // when that fails.
                if (RESET_MODE_AKEY_PASSWORD == mode) {
                    if (!checkAKey()) {
                        return;
                    }
                }
                // When the ABKey input screen is launched, inspection waits for its result in
                // onActivityResult instead of running here.
                if (abKeyConfirm(mode)) {
                    return;
                }
                resetBtnInvalid();
                inspectionVerificationCode(mode);
            }
        });

        builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }

        });
        AlertDialog dg = builder.create();
        dg.show();
    }

    /**
     * A blank or whitespace-only input shows a toast and fails. For example, "  " trims to empty.
     */
    private boolean checkInput(String source) {

        if (source.trim().isEmpty()) {
            String text = getString(R.string.verification_code_err_1);
            showToast(text);
            return false;
        }
        return true;
    }

    private boolean checkAllInput() {
        // The && stops at the first blank field, so at most one toast is shown per tap.
        return (checkInput(mRegPhoneInputEt.getText().toString()) && checkInput(mEncryptedPhoneInputEt.getText().toString()));
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
                refreshTitle();
            } else {
                Log.i(TAG, "other broadcast action is " + action);
            }
        }

    };

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown worker so no timer messages are posted after the activity is gone.
        mSmsCodeSendWorker.destroy();
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * A null button is ignored. The clickable flag and the background are always set together.
     */
    private void setGreenBtnClickable(Button btn, boolean isClickable) {
        if (btn != null) {
            btn.setClickable(isClickable);

            if (!isClickable) {
                btn.setBackgroundResource(R.drawable.green_button_frame_pressed);
            } else {
                btn.setBackgroundResource(R.drawable.green_button);
            }
        }
    }

    private void setRedBtnClickable(Button btn, boolean isClickable) {
        if (btn != null) {
            btn.setClickable(isClickable);

            if (!isClickable) {
                btn.setBackgroundResource(R.drawable.red_button_frame_pressed);
            } else {
                btn.setBackgroundResource(R.drawable.red_button);
            }
        }
    }

    private void doSendVerificationCodeLimit() {

        // The first value, 30, is posted at once so the button shows the countdown before the
        // first tick arrives.
        mHandler.sendMessage(mHandler.obtainMessage(WHAT_SEND_VERIFICATION_CODE_LIMIT_RUNING,
            SEND_VERIFICATION_CODE_LIMIT_TIME_SECONDS));
        ExpiryTimerListener mWorkingListener = new ExpiryTimerListener() {
            @Override
            public void onTick(int timeText) {
                mHandler
                    .sendMessage(mHandler.obtainMessage(WHAT_SEND_VERIFICATION_CODE_LIMIT_RUNING, timeText));
            }

            @Override
            public void onEnd() {

                // The end message restores the send button's text and re-enables it.
                mHandler.sendEmptyMessage(WHAT_SEND_VERIFICATION_CODE_LIMIT_END);
            }

            @Override
            public void onCancel() {

            }
        };

        // The timer runs on the worker's thread, so the listener only posts messages and leaves
        // all view changes to mHandler.
        BaseHandler handler = new TimerHandler(SEND_VERIFICATION_CODE_LIMIT_TIME_SECONDS, mWorkingListener);
        mSmsCodeSendWorker.addHandler(handler);
    }

    private void resetAKeyPassword() {
        if (checkAllInput()) {

            // With the passcode switch off, an extra dialog explains the situation first.
            // Confirming it leads into the same reset dialog.
            if (!AKeyManager.getInstance().isPasscodeSwitchOn()) {
                showNoPasswordHintDialog();
            } else {
                showResetHintDialog(RESET_MODE_AKEY_PASSWORD);
            }
        }
    }

    private void resetAKey() {
        if (checkAllInput()) {
            showResetHintDialog(RESET_MODE_AKEY);
        }
    }

    private void notifyServerSendVerificationCode() {
        new NotifyServer().start();
    }

    private void inspectionVerificationCode(int mode) {
        // The two field values are read on the UI thread now, so edits made while the request runs
        // have no effect on it.
        new InspectionThread(mode, mEncryptedPhoneInputEt.getText().toString(), mRegPhoneInputEt.getText().toString(), mReqid)
            .start();
    }

    private void forcedUnbind() {
        // The unbind task runs even when the key is not working, with isOffice false; in that case
        // a toast is shown first.
        boolean isOffice = AKeyManager.getInstance().isWorking();
        if (!isOffice) {
            String text = getString(R.string.reset_abkey_no_con_hint);
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
        startForcedUnbindABKeyTask(isOffice);
    }

    public void startForcedUnbindABKeyTask(boolean isOffice) {
        ForcedUnbindABKeyTask task = new ForcedUnbindABKeyTask(context, isOffice, new CommonResultListener() {
            @Override
            public void onResult(boolean isTrue) {
                // Only a successful unbind greys the button and closes the screen; on failure the
                // user stays here.
                if (isTrue) {
                    resetAkeyBtnInvalid();
                    finish();
                }
            }
        });
        task.exec();
    }

    public void startForcedModifyAKeyPasscodeTask() {
        ForcedModifyAKeyPasscodeTask task = new ForcedModifyAKeyPasscodeTask(context, new AccurateResultListener() {

            @Override
            public void onResult(int state) {
                // The screen closes whatever state the task reports.
                finish();
            }
        });
        task.exec();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result does nothing, so the reset buttons keep whatever state they
        // had.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                // 82: ABKey confirmation for resetting the AKey
                case ABKeyKeyInputActiviy.REQUESTCODE_RESET_AKEY:
                    if (Activity.RESULT_OK == resultCode) {
                        // Same steps as the dialog's yes path after a passed ABKey confirmation:
                        // grey the buttons, then send the codes with the stored mode.
                        resetBtnInvalid();
                        inspectionVerificationCode(RESET_MODE_AKEY);
                    }
                    break;
                // 83: ABKey confirmation for resetting the AKey password
                case ABKeyKeyInputActiviy.REQUESTCODE_RESET_AKEY_PASSWORD:
                    if (Activity.RESULT_OK == resultCode) {
                        resetBtnInvalid();
                        inspectionVerificationCode(RESET_MODE_AKEY_PASSWORD);
                    }
                    break;
                // 84: country selector
                case ABKeyKeyInputActiviy.REQUESTCODE_COUNTRY_CODE_SELECTOR:
                    if (null != data) {
                        String countryName = data.getStringExtra("countryName");
                        String countryNumber = data.getStringExtra("countryNumber");

                        // The country is shown as name followed by number in brackets, for example
                        // "name(number)".
                        country_relative_layout.setmCountryCurrentText(countryName + "(" + countryNumber + ")");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void forcedModifyAKeyPasscode() {
        boolean isOffice = AKeyManager.getInstance().isWorking();
        // When the AKey is not working, nothing is started and the screen stays open.
        if (isOffice) {
            startForcedModifyAKeyPasscodeTask();
        }
    }

    /**
     * Called from onResume and on each key status broadcast, so the header colours follow
     * AKeyManager.isSecurity.
     */
    private void refreshTitle() {
        View view = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            view.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            mTitleBack.setBackgroundResource(R.drawable.title_clickable_background_black);
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            mTitleBack.setBackgroundResource(R.drawable.title_clickable_background);
        }
    }

    private boolean checkAKey() {

        if (!AKeyManager.getInstance().isWorking()) {
            String text = getString(R.string.reset_akey_password_err);
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean abKeyConfirm(int mode) {

        // Returns true as soon as an ABKey is bound and a key is working, which stops the dialog
        // from sending the codes itself. The input screen is opened only when the working key
        // really is an ABKey.
        if (AKeyManager.getInstance().isBindABKey() && AKeyManager.getInstance().isWorking()) {
            int requestCode = -1;
            switch (mode) {
                case RESET_MODE_AKEY_PASSWORD:
                    requestCode = ABKeyKeyInputActiviy.REQUESTCODE_RESET_AKEY_PASSWORD;
                    break;
                case RESET_MODE_AKEY:
                    requestCode = ABKeyKeyInputActiviy.REQUESTCODE_RESET_AKEY;
                    break;
                default:
                    break;
            }
            AKey abkey = AKeyManager.getInstance().getWorkingAKey();
            if (abkey instanceof ABKey) {
                ABKeyKeyInputActiviy.startABKeyKeyInputActiviy(ResetAKeyAndPasswordActivity.this, requestCode,
                    (ABKey)abkey);
            }

            return true;
        }
        return false;
    }

    /**
     * EventBus calls this method on the main thread because of its onEventMainThread name, so it
     * may touch views directly.
     */
    public void onEventMainThread(RefreshSecurityPhoneEvent event) {
        refreshSecurityPhone();
    }

    private void refreshSecurityPhone() {
        User me = ContacterManager.getInstance().getUserMe();
        // When no current user is known, the label keeps its previous text.
        if (me != null) {
            mEncryptedPhoneTv.setText(getString(R.string.encrypted_phone) + me.getSecurityPhone());
        }
    }

    private void showNoPasswordHintDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getResources().getString(R.string.reset_operation_hint));
        builder.setMessage(getResources().getString(R.string.no_akey_password_retset_hint));
        builder.setCancelable(false);
        builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                showResetHintDialog(RESET_MODE_AKEY_PASSWORD);
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }

        });
        AlertDialog dg = builder.create();
        dg.show();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the UI thread, so this is the only place background and timer results change
            // views.
            switch (msg.what) {
                case WHAT_SEND_VERIFICATION_CODE_FAILURE:
                    String errhint = (String)msg.obj;
                    if (null == errhint) {
                        errhint = getString(R.string.send_verification_code_error_default);
                    }
                    // There is no break here. After the toast, control falls into the
                    // countdown-end case, which restores the send button so the user can try
                    // again.
                    showToast(errhint);
                case WHAT_SEND_VERIFICATION_CODE_LIMIT_END:
                    mSendVerificationCodeBtn.setText(R.string.send_verification_code);
                    sendVerificationCodeBtnValid();
                    break;
                case WHAT_SEND_VERIFICATION_CODE_SUCC:
                    // The countdown starts only after a confirmed send, and the reset buttons
                    // appear at the same time.
                    doSendVerificationCodeLimit();
                    operationBtnVisible();

                    break;
                case WHAT_SEND_VERIFICATION_CODE_LIMIT_RUNING:
                    // msg.obj is the seconds left. For example, 30 followed by the
                    // x_seconds_send_again string.
                    mSendVerificationCodeBtn.setText(msg.obj
                        + getResources().getString(R.string.x_seconds_send_again));
                    break;
                case WHAT_INSPECTION_VERIFICATION_CODE_FAILURE_NETWORK:
                    showToast(getString(R.string.verification_code_no_network));
                    resetBtnValid();
                    break;
                case WHAT_INSPECTION_VERIFICATION_CODE_FAILURE:
                    String errhint1 = (String)msg.obj;
                    if (null == errhint1) {
                        errhint1 = getString(R.string.verification_code_no_ok);
                    }
                    showToast(errhint1);
                    resetBtnValid();
                    break;
                case WHAT_INSPECTION_VERIFICATION_CODE_SUCC:
                    // This is the boxed mode from InspectionThread; any other value starts no task
                    // but still restores the buttons.
                    int mode = (Integer)msg.obj;
                    switch (mode) {
                        case RESET_MODE_AKEY_PASSWORD:
                            forcedModifyAKeyPasscode();
                            break;
                        case RESET_MODE_AKEY:
                            forcedUnbind();
                            break;
                        default:
                            break;
                    }
                    resetBtnValid();
                    break;
                default:
                    break;
            }
        }
    };

}
