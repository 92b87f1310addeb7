/*
 * Base for lock-screen activities. It reads the modify-mode and back-allowed flags from the
 * launching intent before the parent's onCreate runs. On each create or new intent it stops
 * AKeyManager's background check, registers on the default EventBus and posts a
 * CloseOtherLockActivityEvent carrying itself. If the screen pauses without a normal close, it
 * turns that background check back on. A close counts as normal when normalClose is called or when
 * the intent flags mark the screen as a modify screen. The back key works only when back is
 * allowed.
 */
package com.view.asim.activity.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.view.asim.R;
import com.view.asim.activity.ActivityFragmentSupport;
import com.view.asim.dbg.Log;
import com.view.asim.event.CloseOtherLockActivityEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.utils.EventBusUtils;

import de.greenrobot.event.EventBus;

/**
 * 锁屏模块基类activity
 */
public abstract class BaseLockActivity extends ActivityFragmentSupport implements CanBack {
	public static final String TAG = "BaseLockActivity";

	protected LockFragmentManager mFragmentManager;
	protected boolean mIsNormalClose = false;
	protected boolean mIsCanBack = false;
	private int mNewMode = -1;

	@Override
	public void setCanBack(boolean isCanBcak) {
		mIsCanBack = isCanBcak;
	}

	@Override
	public boolean isCanBack() {
		return mIsCanBack;
	}

	public void setNormalClose(boolean isNormalClose) {
		this.mIsNormalClose = isNormalClose;
	}

	public int getNewMode() {
		return mNewMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getIntentExtra();
		super.onCreate(savedInstanceState);
		init();
	}

	private void getIntentExtra() {
		mNewMode = getIntent().getIntExtra("app_lock_activity_modify_new_mode", -1);
		mIsCanBack = getIntent().getBooleanExtra("app_lock_activity_is_can_back", false);

		// A mode other than -1, or back being allowed, marks a modify screen rather than an unlock
		// screen, so pausing it will not restart the background check.
		if ( mNewMode != -1 || mIsCanBack ) {
			// modifyActivity
			Log.i(TAG, "not unlock activity!");
			mIsNormalClose = true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		init();
	}

	private void init() {
		// AKeyManager init
		AKeyManager.getInstance().setRunBackground(false); // 停止后台判断 running app
		try {
			EventBus.getDefault().register(this); // 注册 EventBus，重复注册时忽略异常
		} catch (Exception e) {
		}
		// 关闭其他锁屏界面，避免多界面堆积
		CloseOtherLockActivityEvent event = new CloseOtherLockActivityEvent(this);
		EventBusUtils.sendEvent(event);

		// Kept across onNewIntent, so one activity keeps a single LockFragmentManager.
		if ( mFragmentManager == null ) {
			mFragmentManager = new LockFragmentManager(getSupportFragmentManager());
		}
	}

	@Override
	protected void onPause() {
		if ( !mIsNormalClose ) {
			AKeyManager.getInstance().setRunBackground(true); // 开启后台判断 running app
			Log.i(TAG, "setRunBackground onPause");
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Otherwise the back key is ignored, so the lock cannot be dismissed with it.
		if ( mIsCanBack ) {
			super.onBackPressed();
		}
	}

	// 生成子类需要的底层布局
	protected View generate(int coverId) {
		// The cover goes in first, so the empty front frame with id lock_front_content stacks
		// above it.
		FrameLayout main = new FrameLayout(context);
		View cover = LayoutInflater.from(context).inflate(coverId, null);
		View front = new FrameLayout(context);
		front.setId(R.id.lock_front_content);

		main.addView(cover);
		main.addView(front);
		return main;
	}

	public void normalClose() {
		mIsNormalClose = true;
		finish();
	}

	protected abstract boolean checkMode();
}
