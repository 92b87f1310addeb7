/*
 * An activity waits for a key press on the device whose path arrives in the "abkey_key" extra, and
 * shows a ten-step countdown while it waits. onCreate looks the device up through AKeyManager,
 * then starts three things: a ping cycle on the main-thread Handler, the countdown thread and a
 * priority broadcast receiver. Whichever comes first ends the screen. A key-down broadcast returns
 * RESULT_OK. A disconnect-type broadcast or the countdown running out returns RESULT_CANCELED.
 * mIsPause, mIsDestroy, mLock and mCondition are shared between the lifecycle callbacks and the
 * countdown thread, and destroyThread sets the flags and signals the condition so the thread can
 * leave its loop.
 */
package com.view.asim.activity.abkey;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.abkey.model.BaseABKey;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.model.ABKey;
import com.view.asim.utils.LockUtil;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ABKeyKeyInputActiviy extends ActivitySupport {

    private static final String TAG = "ABKeyKeyInputActiviy";
    public static final int WHAT_PINGMCU = 997;
    /**
     * Action names carry the Constant.ASIM_PID suffix, so a sender must build them the same way
     * for the receiver's filter to match.
     */
    public static final String ACTION_KEY_DOWN = "action_key_down"
            + Constant.ASIM_PID;

    public static final String ACTION_STATE_DISCONNECT = "action_state_disconnect"
            + Constant.ASIM_PID;

    public static final String ACTION_STATE_RECONNECTIONEXCEPTION = "action_abkey_reconnectionexception"
            + Constant.ASIM_PID;

    public static final String ACTION_STATE_NOSCANTO = "action_state_noscanto"
            + Constant.ASIM_PID;

    public static final int REQUESTCODE_ACTIVATEAKEY = 81;// 激活

    public static final int REQUESTCODE_NOTBIND = 78;

    public static final int REQUESTCODE_BINDDIFFERENT = 79;

    public static final int REQUESTCODE_BINDIDENTICAL = 80;

    public static final int REQUESTCODE_PASSCODE = 77;

    public static final int REQUESTCODE_RESET_AKEY = 82;

    public static final int REQUESTCODE_RESET_AKEY_PASSWORD = 83;

    public static final int REQUESTCODE_COUNTRY_CODE_SELECTOR = 84;

    private Lock mLock = new ReentrantLock();
    private boolean mIsPause = false;
    private Condition mCondition = mLock.newCondition();
    private boolean mIsDestroy = false;
    private boolean mIsRegister = false;
    // Restarts the MCU ping thread
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_PINGMCU:
                    Log.e(TAG, "WHAT_PINGMCU");
                    mPingMcuThread = new PingMcuThread();
                    mPingMcuThread.start();
                    break;
            }
        }
    };
    private static final int COUNTDOWN_END = 1;
    private TextView mTvKeyCountdown;

    private PingMcuThread mPingMcuThread;
    private ABKey mAbKey;
    private void init() {
        mTvKeyCountdown = (TextView) findViewById(R.id.key_countdown_name);
        mTvKeyCountdown.setText("10");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.abkey_keyfeedback);

        Bundle bundle  = getIntent().getExtras();

        if(bundle != null){
            String mPath = bundle.getString("abkey_key", "");
            // A missing "abkey_key" extra falls back to the path "", and a path the manager cannot
            // resolve leaves mAbKey null.
            mAbKey = (ABKey) AKeyManager.getInstance().getAKey(mPath);
        }

        // With no key the screen finishes straight away, before anything is started. onDestroy
        // still runs afterwards, which is why the receiver registration is guarded by mIsRegister.
        if(mAbKey == null || !(mAbKey instanceof ABKey)){
            finish();
        }
        else {

            init();
            // The first WHAT_PINGMCU message starts the ping cycle. After that, each PingMcuThread
            // schedules the next one itself.
            mHandler.sendEmptyMessage(WHAT_PINGMCU);
            mIsDestroy = false;
            // Pause starts as true so the countdown thread blocks in its second wait until
            // onResume clears the flag and signals the condition.
            mIsPause = true;
            mCountdownThread.start();
            registerAllReceiver();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsPause = false;
        // Signals the condition so a countdown thread blocked while paused wakes and carries on
        // counting.
        LockUtil.notifyThread(mLock, mCondition);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping pauses the countdown, so time spent in the background does not count.
        mIsPause = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyThread();
        unregisterAllReceiver();
    }

    @Override
    public void onBackPressed() {
        // Returns the launching intent unchanged with RESULT_CANCELED.
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                // Pressing HOME pauses the countdown the same way onStop does.
                mIsPause = true;
                break;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Thread mCountdownThread = new Thread(TAG + " the CountdownThread!") {

        private int i = 10;

        @Override
        public void run() {
            // Each pass waits on the condition for up to 1000 ms, then shows the current value.
            // The passes show 10, 9, … down to 1, which is ten in all. When i reaches 0 the loop
            // exits and the screen closes as cancelled. Setting mIsDestroy also ends the loop, and
            // the same cancel-and-finish lines still run.
            while (i >= 1 && !mIsDestroy) {
                LockUtil.waitThread(mLock, mCondition, 1000L);
                if (mIsPause) {// wait until resumed
                    LockUtil.waitThread(mLock, mCondition);
                }
                // The value is copied into a final local because the UI runnable runs later on the
                // main thread, after i has already been decremented.
                final int count = i;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mTvKeyCountdown.setText(count + "");
                    }
                });

                i--;
            }
            setResult(RESULT_CANCELED, getActiviyIntent());
            finish();
        }
    };

    public static void startABKeyKeyInputActiviy(Activity context, int requestcode,
                                                 String passcode, ABKey abkey) {
        // A null key launches nothing. The passcode extra is added only when it is non-null.
        if (abkey != null) {
            Intent intent = new Intent(context, ABKeyKeyInputActiviy.class);
            intent.putExtra("abkey_key", abkey.getPath());
            if (passcode != null) {
                intent.putExtra("passcode", passcode);
            }
            context.startActivityForResult(intent, requestcode);
        }
    }

    public static void startABKeyKeyInputActiviy(Activity context, int requestcode, ABKey abkey) {
        startABKeyKeyInputActiviy(context, requestcode, null, abkey);
    }

    private Intent getActiviyIntent() {
        return getIntent();
    }

    private void destroyThread() {
        // The handler is cleared before the interrupt so a ping thread that wakes from its sleep
        // finds no handler and does not start another cycle.
        mHandler = null;
        if(mPingMcuThread != null){
            mPingMcuThread.destroy();
        }

        mIsPause = false;
        mIsDestroy = true;
        // Wakes the countdown thread from either wait so it sees mIsDestroy and exits.
        LockUtil.notifyThread(mLock, mCondition);
    }


    /**
     * ping mcu.
     */
    private class PingMcuThread extends Thread {

        public PingMcuThread() {
            super(PingMcuThread.class.getName());
        }

        @Override
        public void run() {
            // The cycle continues only while the key reports itself connected. A disconnected or
            // null key ends it without rescheduling.
            if (mAbKey != null && mAbKey.isConnected()) {
                try {
                    mAbKey.setLowBatteryWarningLimit(10);
                } catch (BaseABKey.NotAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // An interrupt from destroy() cuts the 4900 ms sleep short. The exception is
                    // only logged, and control still reaches the handler check below.
                    sleep(4900);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The field is read once into a local so the null check and the send use the same
                // reference even if destroyThread clears the field on another thread.
                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendEmptyMessage(WHAT_PINGMCU);
                }
            }
            Log.i(TAG, "PingMcuThread destroy");
        }

        public void destroy() {
            try {
                this.interrupt();
            } catch (Exception e) {
                Log.e(TAG, " " + e.getMessage());
            }
        }

    }

    private void registerAllReceiver() {
        // The flag keeps the receiver from being registered twice, and unregisterAllReceiver skips
        // the unregister call when registration never happened.
        if (!mIsRegister) {
            // Registering with Constant.ABKEY_BROADCAST_PERMISSION means only senders holding that
            // permission reach this receiver.
            registerReceiver(mReceiver, new ABKeyKeyInputFilter(), Constant.ABKEY_BROADCAST_PERMISSION, null);
            mIsRegister = true;
        }
    }

    private void unregisterAllReceiver() {
        if (mIsRegister) {
            unregisterReceiver(mReceiver);
            mIsRegister = false;
        }
    }


    // 接收按键和连接状态广播，返回结果并关闭页面
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_KEY_DOWN.equals(action)) {// 按钮点击事件
                ABKeyKeyInputActiviy.this.setResult(Activity.RESULT_OK, getActiviyIntent());
                finish();
                // Aborting the ordered key-down broadcast keeps receivers of lower priority from
                // also handling the press. Disconnect-type actions are not aborted and continue on
                // to other receivers.
                abortBroadcast();
            } else if (ACTION_STATE_DISCONNECT.equals(action)) {// "状态改变为DISCONNECT"
                ABKeyKeyInputActiviy.this.setResult(Activity.RESULT_CANCELED, getActiviyIntent());
                finish();
            } else if (ACTION_STATE_RECONNECTIONEXCEPTION.equals(action)) {// 重新连接断开
                ABKeyKeyInputActiviy.this.setResult(Activity.RESULT_CANCELED, getActiviyIntent());
                finish();
            } else if (ACTION_STATE_NOSCANTO.equals(action)) {
                ABKeyKeyInputActiviy.this.setResult(Activity.RESULT_CANCELED, getActiviyIntent());
                finish();
            } else if (Constant.ABKEY_BLUETOOTH_CLOSE.equals(action)) {
                ABKeyKeyInputActiviy.this.setResult(Activity.RESULT_CANCELED, getActiviyIntent());
                finish();
            }
            else {
                Log.i(TAG, "other action is " + action);
            }
        }
    };


    private static class ABKeyKeyInputFilter extends IntentFilter {

        public ABKeyKeyInputFilter() {
            super(ACTION_KEY_DOWN);
            addAction(ACTION_STATE_DISCONNECT);
            addAction(ACTION_STATE_RECONNECTIONEXCEPTION);
            addAction(ACTION_STATE_NOSCANTO);
            addAction(Constant.ABKEY_BLUETOOTH_CLOSE);
            // Priority is one below Integer.MAX_VALUE, so for an ordered broadcast this receiver
            // runs ahead of most others and can abort the key-down event.
            setPriority(Integer.MAX_VALUE - 1);
        }
    }

}
