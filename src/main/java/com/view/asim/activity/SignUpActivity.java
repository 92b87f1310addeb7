/*
 * Registers an account with a phone number in two stages. First the SMS request through
 * SmsCodeSendHandler stores the server's request id in mReqId and the matching account name in
 * mReqUsername. Then checkInput insists on that request id and on an unchanged phone before
 * sign-up is allowed. signUp saves the credentials in AppConfigManager and runs SignUpTask, which
 * reports back through notifySignUpSucc or notifyUserIsExist. An enterprise row is shown unless
 * the app type is 1, and its label follows ChooseEnterpriseEvent from EventBus.
 */
package com.view.asim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;
import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.event.ChooseEnterpriseEvent;
import com.view.asim.event.SignUpEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.EnterpriseManager;
import com.view.asim.model.EnterpriseInfo;
import com.view.asim.model.User;
import com.view.asim.task.SignUpTask;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.StringUtil;
import com.view.asim.utils.ValidateUtil;
import com.view.asim.view.ClearEditText;
import com.view.asim.view.CountryRelativeLayout;
import com.view.asim.worker.CommonResultListener;
import com.view.asim.worker.SmsCodeSendHandler;

import de.greenrobot.event.EventBus;

/**
 * 注册界面：手机号取短信验证码(SmsCodeSendHandler 得到 reqid)，填写验证码、昵称、性别和密码后
 * 由 SignUpTask 注册；成功后发 SignUpEvent，启动页随即登录。
 */
public class SignUpActivity extends ActivitySupport {
	private static final String TAG = "SignUpActivity";

	/**
	 * Request code for the country picker, matched in onActivityResult.
	 */
	protected static final int COUNTRY_CODE_SELECTOR = 0;

	private CountryRelativeLayout mCountryLayout;
	private ClearEditText mUsernameText;
	private Button mGetSmsCodeBtn;
	private EditText mSmsCodeText;
	private EditText mNicknameText;
	private RadioButton mFemaleBtn;
	private EditText mPasswordText;
	private EditText mPasswordAgainText;
	private View mEnterpriseLayout;
	private TextView mEnterpriseName;

	/** 取验证码时服务器给的请求号，注册时带回 */
	private String mReqId = null;
	/** 取验证码时的手机号对应的用户名 */
	private String mReqUsername = null;
	/**
	 * Failure text supplied by SmsCodeSendHandler. When present it is shown instead of the generic
	 * failure toast.
	 */
	private String mSmsDescription = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup_layout);
		init();
		EventBus.getDefault().register(this);
	}

	private void init() {
		mCountryLayout = (CountryRelativeLayout) findViewById(R.id.country_relative_layout);
		mUsernameText = (ClearEditText) findViewById(R.id.signup_user_name);
		mGetSmsCodeBtn = (Button) findViewById(R.id.get_sms_code_btn);
		mSmsCodeText = (EditText) findViewById(R.id.signup_sms_code);
		mNicknameText = (EditText) findViewById(R.id.signup_nickname);
		mFemaleBtn = (RadioButton) findViewById(R.id.signup_sex_female);
		mPasswordText = (EditText) findViewById(R.id.signup_password);
		mPasswordAgainText = (EditText) findViewById(R.id.signup_password_again);

		mCountryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignUpActivity.this, CountrySelectorActivity.class);
				startActivityForResult(intent, COUNTRY_CODE_SELECTOR);
			}
		});
		mGetSmsCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkCellphone()) {
					sendSmsCode();
				}
			}
		});
		findViewById(R.id.signup_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkInput()) {
					closeInput();
					signUp();
				}
			}
		});

		mEnterpriseLayout = findViewById(R.id.choose_enterprise_layout);
		mEnterpriseName = (TextView) findViewById(R.id.enterprise_name_txt);
		mEnterpriseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(SignUpActivity.this, ChooseEnterpriseActivity.class));
			}
		});
		// Any app type other than 1 shows the enterprise chooser. With no enterprise chosen yet,
		// the label shows the choose prompt.
		if (AppConfigManager.getAppType() != 1) {
			mEnterpriseLayout.setVisibility(View.VISIBLE);
			EnterpriseInfo info = EnterpriseManager.getInstance().getmCurrentEnterpriseInfo();
			mEnterpriseName.setText(info != null ? info.enterpriseName : getString(R.string.choose_enterprise));
		} else {
			mEnterpriseLayout.setVisibility(View.GONE);
		}
	}

	private boolean checkCellphone() {
		// Country code "86" uses the domestic mobile check. Every other code uses the
		// international one.
		if ("86".equals(mCountryLayout.getCountryCode())) {
			return ValidateUtil.isMobileNumber(mUsernameText);
		}
		return ValidateUtil.isCountryMobileNumber(mUsernameText);
	}

	/** 手机号对应的帐号：国外号码前加 00 和国家码 */
	private String getCellphone() {
		String countryCode = mCountryLayout.getCountryCode();
		String cellphone = mUsernameText.getText().toString().trim();
		// For example, country "1" with "2025550100" gives "0012025550100", while "86" with
		// "13800000000" stays unchanged.
		return "86".equals(countryCode) ? cellphone : "00" + countryCode + cellphone;
	}

	private void sendSmsCode() {
		final String cellphone = getCellphone();
		// Disabled until the handler answers, so only one request runs at a time. It is re-enabled
		// whatever the outcome.
		mGetSmsCodeBtn.setEnabled(false);
		// Clearing these means a failed request cannot leave an older request id or message
		// usable.
		mReqId = null;
		mSmsDescription = null;
		new SmsCodeSendHandler(cellphone, new CommonResultListener() {
			@Override
			public void onResult(final boolean isSuccess) {
				// The result is posted to the UI thread because it updates the button and shows
				// toasts.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mGetSmsCodeBtn.setEnabled(true);
						if (isSuccess) {
							// The account name is recorded only on success. checkInput compares
							// the current phone against it.
							mReqUsername = StringUtil.getNameByCellphone(cellphone);
							showToast(getString(R.string.sms_verification_code_send_success));
						} else if (mSmsDescription != null) {
							showToast(mSmsDescription);
						} else {
							showToast(getString(R.string.server_excp_sms_send_fail_retry_later));
						}
					}
				});
			}
		}, new SmsCodeSendHandler.SmsVerificationCodeInterface() {
			@Override
			public void setSmsVerificationCode(String smsVerificationCode) {
				// The value stored here is the server's request id, which is sent back at sign-up.
				// It is not the code the user types in.
				mReqId = smsVerificationCode;
			}

			@Override
			public void setSmsVerificationCodeDescription(String description) {
				mSmsDescription = description;
			}
		}).execute();
	}

	private boolean checkInput() {
		if (!checkCellphone()) {
			return false;
		}
		// For example, if a code was requested for one number and the user then edits the phone
		// field, the derived names differ and a new code is required.
		if (mReqId == null || !StringUtil.getNameByCellphone(getCellphone()).equals(mReqUsername)) {
			showToast(getString(R.string.signup_get_sms_code_first));
			return false;
		}
		// An empty SMS code or an empty nickname stops sign-up.
		if (ValidateUtil.isEmpty(mSmsCodeText, getString(R.string.layout_input_sms_code))
				|| ValidateUtil.isEmpty(mNicknameText, getString(R.string.signup_input_nickname))) {
			return false;
		}
		String p1 = mPasswordText.getText().toString();
		String p2 = mPasswordAgainText.getText().toString();
		// The password is not trimmed and must be 6 to 15 characters long. "12345" is rejected and
		// a 15-character password is accepted.
		if (p1.length() == 0) {
			showToast(getString(R.string.passwd_not_null));
			return false;
		} else if (p1.length() < 6 || p1.length() > 15) {
			showToast(getString(R.string.pwd_length_less));
			return false;
		} else if (!p1.equals(p2)) {
			showToast(getString(R.string.twice_password_is_different));
			return false;
		}
		return true;
	}

	private void signUp() {
		// The credentials are saved before the task runs and stay saved even if sign-up fails.
		AppConfigManager.getInstance().setUsername(mReqUsername);
		AppConfigManager.getInstance().setPassword(mPasswordText.getText().toString());
		AppConfigManager.getInstance().setCountryCode(mCountryLayout.getCountryCode());
		AppConfigManager.getInstance().setCountryName(mCountryLayout.getCountryName());
		// The sex is sent as the name of the protobuf Sex constant.
		String sex = mFemaleBtn.isChecked() ? Akeychat.Sex.Female.name() : Akeychat.Sex.Male.name();
		SignUpTask.SignUpBuilder builder = SignUpTask.SignUpBuilder.newBuilder()
				.setReqid(mReqId)
				.setNickname(mNicknameText.getText().toString().trim())
				.setSex(sex)
				.setSN("")
				.setPasscode(mSmsCodeText.getText().toString().trim())
				.setKeydata("");
		Log.i(TAG, "sign up:" + mReqUsername);
		new SignUpTask(this, builder).execute();
	}

	/** SignUpTask：注册成功，交给启动页登录 */
	public void notifySignUpSucc() {
		Log.i(TAG, "sign up success:" + mReqUsername);
		// The user for the event is built from the registered account name, its derived JID and
		// the trimmed nickname.
		User user = new User();
		user.setName(mReqUsername);
		user.setJID(StringUtil.getJidByName(mReqUsername));
		user.setNickName(mNicknameText.getText().toString().trim());
		EventBusUtils.sendEvent(new SignUpEvent(user));
		finish();
	}

	/** SignUpTask：该手机号已注册 */
	public void notifyUserIsExist() {
		showToast(getString(R.string.signup_user_exist));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs only for an OK result from the country picker with data. The label text looks like
		// "name(number)".
		if (resultCode == RESULT_OK && requestCode == COUNTRY_CODE_SELECTOR && data != null) {
			mCountryLayout.setmCountryCurrentText(data.getStringExtra("countryName") + "("
					+ data.getStringExtra("countryNumber") + ")");
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEventMainThread(ChooseEnterpriseEvent event) {
		// A null enterprise leaves the current label unchanged.
		if (event.mEnterpriseInfo != null) {
			mEnterpriseName.setText(event.mEnterpriseInfo.enterpriseName);
		}
	}
}
