/*
 * Login screen that checks the phone number and password, then lets ILoginPresenterImpl drive the
 * flow through the ILoginView callbacks here. refreshViewWhenStartLogin locks the inputs, starts
 * the spinner animation, registers a receiver for the core service's failure broadcasts, saves the
 * login config and broadcasts STARTLOGIN_ACTION. Any received broadcast, a ServerExpireEvent or a
 * LoginEvent hands a status to the presenter's endLogin. The success and failure callbacks both
 * stop the spinner and unregister the receiver. init also restores the saved number and country
 * and shows enterprise selection when the app type is not 1.
 */
package com.view.asim.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Pattern;

import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.ChooseEnterpriseEvent;
import com.view.asim.event.LoginEvent;
import com.view.asim.event.ServerExpireEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.EnterpriseManager;
import com.view.asim.model.EnterpriseInfo;
import com.view.asim.presenter.ILoginPresenter;
import com.view.asim.presenter.impl.ILoginPresenterImpl;
import com.view.asim.utils.StringUtil;
import com.view.asim.utils.ValidateUtil;
import com.view.asim.view.ClearEditText;
import com.view.asim.view.CountryRelativeLayout;
import com.view.asim.view.intfer.ILoginView;

import de.greenrobot.event.EventBus;

/**
 * 登录界面：输入手机号和密码，由 ILoginPresenterImpl 保存后交给核心服务登录；
 * 登录结果从服务的广播和 LoginEvent 得到，成功后由应用进入主界面。
 */
public class LoginActivity extends ActivitySupport implements ILoginView {
	private static final String TAG = "LoginActivity";

	/** CountrySelectorActivity 的请求码 */
	protected static final int COUNTRY_CODE_SELECTOR = 0;
	/** 核心服务广播的登录失败 */
	private static final int LOGIN_FAILED = -1;

	private CountryRelativeLayout mCountryLayout;
	private ClearEditText mUsernameText;
	private EditText mPasswordText;
	private Button mLoginBtn;
	private ImageView mLoginingImg;
	private View mEnterpriseLayout;
	private TextView mEnterpriseName;
	private ILoginPresenter mPresenter;
	/**
	 * Tracks registration so registering and unregistering happen at most once each; unregistering
	 * a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean mIsReceiverRegistered = false;

	private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG, "rcv :" + action);
			// Only these two actions show a toast; every other action, including
			// stop_relogin_action, just ends the login.
			if (Constant.ENTERPRISE_IP_UNACCESS.equals(action)) {
				showToast(getString(R.string.ensure_enterprise_is_right));
			} else if (Constant.CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE.equals(action)) {
				showToast(getString(R.string.message_server_unavailable));
			}
			// Every received action is reported as LOGIN_FAILED, whichever error it was.
			mPresenter.endLogin(LOGIN_FAILED);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_layout);
		init();
		mPresenter = new ILoginPresenterImpl(this);
		// Registered after mPresenter is created because the event handlers call it.
		EventBus.getDefault().register(this);
	}

	private void init() {
		mCountryLayout = (CountryRelativeLayout) findViewById(R.id.country_relative_layout);
		mUsernameText = (ClearEditText) findViewById(R.id.login_user_name);
		mPasswordText = (EditText) findViewById(R.id.login_password);
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mLoginingImg = (ImageView) findViewById(R.id.logining_img);

		String username = AppConfigManager.getInstance().getUsername();
		String countryCode = AppConfigManager.getInstance().getCountryCode();
		if (username != null && countryCode != null) {
			// 国外号码保存为 00+国家码+号码，显示时去掉前缀
			if (!"86".equals(countryCode)) {
				// Pattern.quote makes the prefix match literally; e.g. for country 44, the first
				// "0044" in the saved name is removed before display.
				username = username.replaceFirst(Pattern.quote("00" + countryCode), "");
			}
			mUsernameText.setText(StringUtil.getCellphoneByName(username));
			// The country label changes only when a username and country code were saved;
			// otherwise the layout keeps its own default.
			if (AppConfigManager.getInstance().getCountryName() != null) {
				mCountryLayout.setmCountryCurrentText(AppConfigManager.getInstance().getCountryName()
						+ "(+" + countryCode + ")");
			}
		}

		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkInput()) {
					closeInput();
					mPresenter.startLogin();
				}
			}
		});

		mCountryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, CountrySelectorActivity.class);
				startActivityForResult(intent, COUNTRY_CODE_SELECTOR);
			}
		});

		findViewById(R.id.forget_password_txt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重置密码界面返回时会重新打开登录界面
				startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class));
				finish();
			}
		});

		mEnterpriseLayout = findViewById(R.id.choose_enterprise_layout);
		mEnterpriseName = (TextView) findViewById(R.id.enterprise_name_txt);
		mEnterpriseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(LoginActivity.this, ChooseEnterpriseActivity.class));
			}
		});
		// Enterprise selection is hidden only for app type 1; otherwise it shows the current
		// enterprise name, or a prompt when none is chosen.
		if (AppConfigManager.getAppType() != 1) {
			mEnterpriseLayout.setVisibility(View.VISIBLE);
			EnterpriseInfo info = EnterpriseManager.getInstance().getmCurrentEnterpriseInfo();
			mEnterpriseName.setText(info != null ? info.enterpriseName : getString(R.string.choose_enterprise));
		} else {
			mEnterpriseLayout.setVisibility(View.GONE);
		}
	}

	/** 帐号、密码不能为空，帐号须是手机号 */
	private boolean checkInput() {
		if (mUsernameText.getText().toString().trim().length() == 0) {
			showToast(getString(R.string.layout_input_phone));
			return false;
		}
		if (mPasswordText.getText().toString().length() == 0) {
			showToast(getString(R.string.passwd_not_null));
			return false;
		}
		// Country 86 uses isMobileNumber and any other code uses isCountryMobileNumber; both get
		// the view itself rather than its text.
		if ("86".equals(mCountryLayout.getCountryCode())) {
			return ValidateUtil.isMobileNumber(mUsernameText);
		}
		return ValidateUtil.isCountryMobileNumber(mUsernameText);
	}

	@Override
	public String getUsernameFromView() {
		String countryCode = mCountryLayout.getCountryCode();
		String cellphone = mUsernameText.getText().toString().trim();
		if ("86".equals(countryCode)) {
			return StringUtil.getNameByCellphone(cellphone);
		}
		// Mirrors the saved form that init strips: for code 44 and typed digits d,
		// getNameByCellphone receives "0044" + d, while for 86 it gets the digits alone.
		return StringUtil.getNameByCellphone("00" + countryCode + cellphone);
	}

	@Override
	public String getPasswordFromView() {
		return mPasswordText.getText().toString();
	}

	@Override
	public String getCountryCodeFromView() {
		return mCountryLayout.getCountryCode();
	}

	@Override
	public String getCountryNameFromView() {
		return mCountryLayout.getCountryName();
	}

	@Override
	public void refreshViewWhenStartLogin() {
		setInputEnabled(false);
		mLoginingImg.setVisibility(View.VISIBLE);
		((AnimationDrawable) mLoginingImg.getBackground()).start();
		// The receiver is registered before STARTLOGIN_ACTION is sent, so a failure broadcast from
		// the service cannot arrive before anyone listens.
		registerLoginReceiver();
		// The login config is saved before the start broadcast goes out.
		AppConfigManager.getInstance().saveLoginConfig();
		sendBroadcast(new Intent(Constant.STARTLOGIN_ACTION));
	}

	@Override
	public void refreshViewWhenLoginSuccess() {
		Log.i(TAG, "login success");
		stopLoginingView();
		// Only this screen is closed here; the main screen is opened by AsimApplication once
		// entering the main interface is allowed.
		finish();
	}

	@Override
	public void refreshViewWhenLoginFailed(int statusCode) {
		Log.i(TAG, "login failed:" + statusCode);
		stopLoginingView();
		// Inputs are re-enabled only on failure; on success the activity finishes instead.
		setInputEnabled(true);
	}

	private void stopLoginingView() {
		unregisterLoginReceiver();
		((AnimationDrawable) mLoginingImg.getBackground()).stop();
		mLoginingImg.setVisibility(View.GONE);
	}

	private void setInputEnabled(boolean enabled) {
		mLoginBtn.setEnabled(enabled);
		mUsernameText.setEnabled(enabled);
		mPasswordText.setEnabled(enabled);
	}

	private void registerLoginReceiver() {
		if (!mIsReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Constant.CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS);
			filter.addAction(Constant.CORESERVICE_LOGIN_ERROR_ACCOUNT_PASS_WITHLOCALDATA);
			filter.addAction(Constant.CORESERVICE_LOGIN_ERROR_DUPLICATED);
			filter.addAction(Constant.CORESERVICE_LOGIN_ERROR_DUPLICATED_WITHLOCALDATA);
			filter.addAction(Constant.CORESERVICE_LOGIN_ERROR_DISKFULL);
			filter.addAction(Constant.CORESERVICE_LOGIN_ERROR_UNKNOWN);
			filter.addAction(Constant.CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE);
			filter.addAction(Constant.CORESERVICE_LOGIN_ERROR_SERVER_UNAVAILABLE_WITHLOCALDATA);
			filter.addAction(Constant.ENTERPRISE_IP_UNACCESS);
			filter.addAction("stop_relogin_action");
			registerReceiver(mLoginReceiver, filter);
			mIsReceiverRegistered = true;
		}
	}

	private void unregisterLoginReceiver() {
		if (mIsReceiverRegistered) {
			unregisterReceiver(mLoginReceiver);
			mIsReceiverRegistered = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == COUNTRY_CODE_SELECTOR && data != null) {
			mCountryLayout.setmCountryCurrentText(data.getStringExtra("countryName") + "("
					+ data.getStringExtra("countryNumber") + ")");
		}
	}

	@Override
	protected void onDestroy() {
		// Also unregistered here because the activity can be destroyed mid-login while the
		// receiver is still registered.
		unregisterLoginReceiver();
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	// ///////////////////////// Event Bus /////////////////////////
	public void onEventMainThread(LoginEvent event) {
		// The status goes straight to the presenter; AsimApplication sends LoginEvent(0) when it
		// allows entering the main interface.
		mPresenter.endLogin(event.statusCode);
	}

	public void onEventMainThread(ServerExpireEvent event) {
		mPresenter.endLogin(LOGIN_FAILED);
	}

	public void onEventMainThread(ChooseEnterpriseEvent event) {
		if (event.mEnterpriseInfo != null) {
			mEnterpriseName.setText(event.mEnterpriseInfo.enterpriseName);
		}
	}
}
