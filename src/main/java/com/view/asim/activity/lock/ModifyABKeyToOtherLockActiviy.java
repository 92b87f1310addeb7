/*
 * Lock screen used when the configured lock mode is 0. It plays an animation and listens for a
 * permission-protected key-down broadcast; that key press, or a correct password from
 * ValidationPasswordActivity, runs pressButton, which applies the pending new mode and closes the
 * screen. While it is open, a chain of PingMcuThread instances runs, each starting the next one
 * through mHandler about every 4.9 s. onDestroy breaks the chain by nulling mHandler before
 * interrupting the current thread, then unregisters the receiver that onCreate registered.
 */
package com.view.asim.activity.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.view.asim.R;
import com.view.asim.abkey.model.BaseABKey;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.model.ABKey;
import com.view.asim.model.AKey;

public class ModifyABKeyToOtherLockActiviy extends BaseLockActivity {

	public int getKeyBroadcastPriority() {
		return mPriority;
	}

	public int setKeyBroadcastPriority(int priority) {
		mPriority = priority;
		return priority;
	}

	private static final String TAG = "ModifiedABKeyLockActiviy";

	private class PingMcuThread extends Thread {
		public PingMcuThread() {
			super(PingMcuThread.class.getName());
		}

		@Override
		public void run() {
			// The cast is taken only when the working key reports type "akey.bt". Any other key,
			// or no key, skips the battery-limit call, but the thread still sleeps and
			// reschedules.
			AKey akey = AKeyManager.getInstance().getWorkingAKey();
			ABKey abKey = null;
			if (akey != null && "akey.bt".equals(akey.getType())) {
				abKey = (ABKey)akey;
			}

			if (abKey != null && abKey.isConnected()
					&& abKey.isCanAccess()) {
				try {
					abKey.setLowBatteryWarningLimit(10);
				} catch (BaseABKey.NotAccessException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// This sleep sets the loop period. An interrupt from destroy ends it early, and run
			// then goes on to the handler check below.
			try {
				Thread.sleep(4900L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			//循环
			Handler handler = mHandler;
			if (handler != null) {
				handler.sendEmptyMessage(WHAT_PINGMCU);
			}
			Log.i(TAG, "PingMcuThread destroy");
		}


		public void destroy() {
			try {
				interrupt();
			} catch (Exception e) {
				Log.e(TAG, " " + e.getMessage());
			}
		}
	}

	private boolean mIsRegister = false;
	public static final String ACTION_KEY_DOWN = "action_key_down"
			+ Constant.ASIM_PID;

	/*
	 * 循环启动给MCU发送信息的线程
	 */
	public static final int WHAT_PINGMCU = 997;

	/**
	 * The priority sits just below Integer.MAX_VALUE, so this receiver is near the front of the
	 * ordered key-down broadcast and can abort it before lower-priority receivers see it.
	 */
	private int mPriority = Integer.MAX_VALUE - 1;

	// 给mcu发送信息的线程
	private PingMcuThread mPingMcuThread;

	private Button mBottomButton;

	/**
	 * Each WHAT_PINGMCU overwrites mPingMcuThread with a new thread, so only the latest thread can
	 * be interrupted by destroyThread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_PINGMCU:
				Log.i(TAG, "WHAT_PINGMCU");
				mPingMcuThread = new PingMcuThread();
				mPingMcuThread.start();
				break;

			default:
				break;
			}
		};
	};

	private class ABKeyLockInputFilter extends IntentFilter {
		public ABKeyLockInputFilter() {
			// 添加的action
			addAction(ACTION_KEY_DOWN);
			setPriority(getKeyBroadcastPriority());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With any other lock mode the activity closes without registering the receiver or
		// starting the thread. mIsRegister stays false, so the unregister in onDestroy does
		// nothing.
		if (!checkMode()) {
			normalClose();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			registerAllReceiver();
			View main = generate(R.layout.abkey_lock);
			setContentView(main);
			init();
			
			//开启线程
			mHandler.sendEmptyMessage(WHAT_PINGMCU);
		}
	}

	private void init() {
		initView();
		initListener();
	}

	private void initView() {
		View v = findViewById(R.id.abkey_lock_anim);
		AnimationDrawable ad = (AnimationDrawable)v.getBackground();
		ad.start();
		mBottomButton = (Button)findViewById(R.id.bottom_btn);
	}

	private void initListener() {
		mBottomButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFragmentManager.startFrame(R.id.lock_front_content,
						ValidationPasswordActivity.class,
						ValidationPasswordActivity.TAG, null);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyThread();
		unregisterAllReceiver();
	}

	private void destroyThread() {
		mHandler = null;
		if (mPingMcuThread != null) {
			mPingMcuThread.destroy();
		}
	}

	private void registerAllReceiver() {
		//解锁广播
		if (!mIsRegister) {
			// Only senders holding Constant.ABKEY_BROADCAST_PERMISSION can deliver the key-down
			// action. mIsRegister blocks a second registration of the same receiver.
			registerReceiver(mReceiver, new ABKeyLockInputFilter(), Constant.ABKEY_BROADCAST_PERMISSION, null);
			mIsRegister = true;
		}
	}

	private void unregisterAllReceiver() {
		if (mIsRegister) {
			unregisterReceiver(mReceiver);
			mIsRegister = false;
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_KEY_DOWN.equals(action)) {
				pressButton();
				// 截断广播
				abortBroadcast();
			} else {
				Log.i(TAG, "other action is " + action);
			}
		}
	};

	/**
	 * Reached from the key-down broadcast and from a successful password check. A new mode of -1
	 * skips the switch, 1 starts the pattern setup activity, 3 closes the lock switch and any
	 * other value changes nothing; the activity closes in every case.
	 */
	protected void pressButton() {
		int nextMode = getNewMode();
		if (nextMode != -1) {
			switch (nextMode) {
			case 1:
				AKeyManager.getInstance().startSetPatternActivity(context);
				break;

			case 3:
				AppConfigManager.getInstance().closeLockSwitch();
				break;

			default:
				break;
			}
		}
		normalClose();
	}

	@Override
	protected boolean checkMode() {
		return AppConfigManager.getInstance().getLockMode() == 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Only RESULT_OK, which ValidationPasswordActivity.setResult sends after a matching
		// password, applies the new mode.
		case ValidationPasswordActivity.REQUESTCODE_VALIDATION_PASSWORD:
			if (resultCode == RESULT_OK) {
				pressButton();
			}
			break;

		default:
			Log.i(TAG, "ther requestCode is " + requestCode);
			break;
		}
	}
}
