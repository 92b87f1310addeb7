/*
 * Base activity that sets up shared state in onCreate: the context, the application object, a
 * progress dialog that ignores outside touches, and the secure-window flag from the start intent.
 * On every resume after login it asks AKeyManager to run the background-start lock, so coming back
 * from the background can bring up the lock screen. Subclasses use its helpers for toasts, network
 * checks, parsing the date in a version, key icons, closing the soft keyboard, checking media
 * files and stopping the voice call service.
 */
package com.view.asim.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.model.User;
import com.view.asim.sip.api.SipManager;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.PreferencesProviderWrapper;

import java.io.File;

/**
 * 界面的基类：提示、进度对话框、网络状态、版本号、应用对象，关闭输入法等公共操作。
 */
public class ActivitySupport extends FragmentActivity implements IActivitySupport {
	private static final String TAG = "ActivitySupport";

	protected Context context = null;
	protected AsimApplication eimApplication;
	protected ProgressDialog mProgressDialog;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/** 在安全模式下打开的界面(启动参数 start_mode_key)，锁屏或系统对话框弹出时自动关闭 */
	protected boolean mIsSecurityWindow = false;
	/** 界面被系统回收后重建(异常启动)时由子类置为 true */
	protected boolean mAbnormalStart = false;
	/**
	 * Set in onDestroy before the dialog is dismissed, so isDestroyOldVersion reports true from
	 * then on; it is never reset.
	 */
	private boolean mIsDestroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		eimApplication = (AsimApplication) getApplication();
		mProgressDialog = new ProgressDialog(this);
		// Only outside touches are blocked; the back key can still cancel the dialog, because
		// cancelable is left at the Dialog default.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mIsSecurityWindow = getIntent().getBooleanExtra("start_mode_key", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 登录后从后台回到前台时按设置的锁屏方式锁屏
		if (AsimApplication.isAppLogined()) {
			// Runs on every resume once logged in, not just after a return from the background;
			// AsimApplication sets AKeyManager's run-background flag when the last started
			// activity stops.
			AKeyManager.getInstance().runInBackgroundStartLock(this);
		}
	}

	@Override
	protected void onDestroy() {
		mIsDestroyed = true;
		// Dismissed before super.onDestroy, so a dialog that is still showing is not left attached
		// to a destroyed window.
		dismissmDialog();
		super.onDestroy();
	}

	/** 界面是否已销毁(低版本系统没有 isDestroyed) */
	public boolean isDestroyOldVersion() {
		return mIsDestroyed;
	}

	@Override
	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String text, int longint) {
		Toast.makeText(this, text, longint).show();
	}

	@Override
	public String getVersion() {
		return AppConfigManager.getInstance().getVersion();
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public boolean hasInternetConnected() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo network = manager.getActiveNetworkInfo();
			// A network that is still connecting counts as connected, so this returns true while a
			// connection is coming up.
			return network != null && network.isConnectedOrConnecting();
		}
		return false;
	}

	@Override
	public AsimApplication getEimApplication() {
		return eimApplication;
	}

	@Override
	public ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}

	public void dismissmDialog() {
		// Checks isShowing first, so calling this when nothing is shown, or calling it twice, does
		// nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/** 以网络时间校正过的当前时间 */
	public long getRightTime() {
		return DateUtil.getRightTime();
	}

	/**
	 * 版本号中的日期(yymmdd)：最后一段里的数字，例如 "2.1.0.150508b" 得到 150508；没有时为 0。
	 */
	protected long getVerTime(String version) {
		if (version == null) {
			return 0;
		}
		// Trace for "2.1.0.150508b": the last dot is at index 5, the substring is "150508b", and
		// stripping non-digits gives "150508", so the result is 150508. With no dot the whole
		// string is used. An empty digit string, or one too long for a long, makes parseLong
		// throw, and the catch returns 0.
		String last = version.substring(version.lastIndexOf('.') + 1).replaceAll("[^0-9]", "");
		try {
			return Long.parseLong(last);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 用户绑定的密钥类型对应的图标，安全模式关闭时为灰色；没有绑定时为 0。
	 */
	protected int getUserAKeyImage(User u) {
		String bindingId = u.getBindingID();
		if (bindingId == null) {
			return 0;
		}
		String secMode = AKeyManager.getInstance().getSecMode();
		// The Bluetooth key shows its normal icon only in mode "running_switch_on"; the other key
		// types turn gray only in mode "stop".
		boolean stopped = "stop".equals(secMode);
		// Checks run in order, so an id containing both "akey.bt" and "akey.tf" gets the Bluetooth
		// icon.
		if (bindingId.contains("akey.bt")) {
			return "running_switch_on".equals(secMode) ? R.drawable.bkey_normal : R.drawable.bkey_gray;
		} else if (bindingId.contains("akey.tf")) {
			return stopped ? R.drawable.tkey_gray : R.drawable.tkey_normal;
		} else if (bindingId.contains("akey.usb") || bindingId.contains("@")) {
			return stopped ? R.drawable.ukey_gray : R.drawable.ukey_normal;
		} else if (bindingId.contains("akey.sw")) {
			return stopped ? R.drawable.skey_gray : R.drawable.skey_normal;
		}
		return 0;
	}

	/** 关闭软键盘 */
	public void closeInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		// Nothing happens when no view has focus, because the window token comes from the focused
		// view.
		if (imm != null && focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 拍照等得到的文件不存在或为空时提示并返回 true，调用者不再继续处理。
	 */
	protected boolean checkMediaFile(File file) {
		// Note the polarity: true means the file is unusable. A null file, a missing file and a
		// zero-length file all count as unusable.
		if (file == null || !file.exists() || file.length() == 0) {
			Log.w(TAG, "media file invalid:" + file);
			showToast(getString(R.string.media_file_not_found));
			return true;
		}
		return false;
	}

	/**
	 * 断开语音通话服务；quit 为 true 时标记已退出并停止该服务。
	 */
	protected void sipDisconnect(boolean quit) {
		Log.i(TAG, "sip disconnect,quit:" + quit);
		// With quit false only the log line is written. On quit the has_been_quit preference is
		// saved before the service is stopped, and setPackage limits the intent to this app's
		// package.
		if (quit) {
			new PreferencesProviderWrapper(this).setPreferenceBooleanValue("has_been_quit", true);
			Intent sipIntent = new Intent(SipManager.INTENT_SIP_SERVICE);
			sipIntent.setPackage(getPackageName());
			stopService(sipIntent);
		}
	}
}
