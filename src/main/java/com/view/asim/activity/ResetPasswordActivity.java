/*
 * Lets a user ask for a password reset by cellphone number, then hands the server's request id to
 * the screen where the new password is entered. init pre-fills the number and country from saved
 * config and wires up the confirm button, the country selector and the enterprise chooser. A
 * confirm click validates the number and, for app types other than 1, requires a chosen
 * enterprise. It then builds the username and runs GetRequestIdTask off the UI thread. That task
 * fetches a reqid, posts it back with the username, and in onPostExecute either opens
 * InputNewPasswordActivity or shows a toast and re-enables input. EventBus registration in init
 * and unregistration in onDestroy keep the enterprise label current.
 */
package com.view.asim.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.event.ChooseEnterpriseEvent;
import com.view.asim.event.ToastEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.EnterpriseManager;
import com.view.asim.model.EnterpriseInfo;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.HttpURLTools;
import com.view.asim.utils.ImageUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.utils.ValidateUtil;
import com.view.asim.view.ClearEditText;
import com.view.asim.view.CountryRelativeLayout;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ResetPasswordActivity extends ActivitySupport {

	private String TAG = "ResetPasswordActivity";
	private Context mContext;
	private ClearEditText mUsernameText;
	private Button mEnsureSetBtn = null;
	private ImageView mWaitVeriCodeImg = null;
	private CountryRelativeLayout country_relative_layout;

	private View mEnterpriseLayout;
	private TextView mEnterpriseName;

	/**
	 * Request code passed to startActivityForResult for the country picker; onActivityResult
	 * switches on the same value.
	 */
	protected static final int COUNTRY_CODE_SELECTOR = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reset_password_layout);
		// Replaces the short TAG with the fully qualified class name for every later log line.
		TAG = this.getClass().getName();
		init();
	}

	protected void init() {
		mUsernameText = (ClearEditText) findViewById(R.id.reset_user_name);
		mEnsureSetBtn = (Button) findViewById(R.id.ensure_reset_psd_btn);
		mWaitVeriCodeImg = (ImageView) findViewById(R.id.waiting_veri_code_img);
		country_relative_layout = (CountryRelativeLayout) findViewById(R.id.country_relative_layout);
		String username = null;
		// The number is pre-filled only when both a saved username and a saved country code exist;
		// otherwise username stays null.
		if ((AppConfigManager.getInstance().getUsername() != null) && AppConfigManager.getInstance().getCountryCode() != null) {
			if ("86".equals(AppConfigManager.getInstance().getCountryCode())) {
				username = StringUtil.getCellphoneByName(AppConfigManager.getInstance().getUsername());
			} else {
				// Outside code 86, every "00"+code substring is removed from the saved name before
				// conversion; with code 44, "0044" is stripped.
				username = StringUtil.getCellphoneByName(AppConfigManager.getInstance().getUsername().replace("00" + AppConfigManager.getInstance().getCountryCode(), ""));
			}
			if (AppConfigManager.getInstance().getCountryName() != null) {
				String currCountry = AppConfigManager.getInstance().getCountryName() + "(+" + AppConfigManager.getInstance().getCountryCode() + ")";
				country_relative_layout.setmCountryCurrentText(currCountry);
			}
		}

		mUsernameText.setText(username);
		mEnsureSetBtn.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				if (!checkCellphone()) {
					return;
				}
				// 专网版必须选择一个企业。
				int appType = AppConfigManager.getAppType();
				// App type 1 skips the enterprise requirement entirely; the other types must have
				// a current enterprise before the request is sent.
				if (appType != 1) {
					EnterpriseInfo info = AppConfigManager.getInstance().getmEnterpriseCfg().getmCurrentEnterpriseInfo();
					if (info == null) { // 请选择一个企业/政府
						if (appType == 2) {
							EventBusUtils.sendEvent(new ToastEvent(getString(R.string.pls_choose_a_enterprise)));
							return;
						} else if (appType == 3) {
							EventBusUtils.sendEvent(new ToastEvent(getString(R.string.pls_choose_a_gov)));
							return;
						}
						// A type other than 2 or 3 with no enterprise also aborts, but without any
						// toast.
						return;
					}
				}

				String countryCode = country_relative_layout.getCountryCode();
				String username = null;
				// Mirrors init: code 86 converts the bare number, while any other code prepends
				// "00"+code, so code 44 and number 7700 become "00447700" before
				// getNameByCellphone.
				if ("86".equals(countryCode)) {
					username = StringUtil.getNameByCellphone(mUsernameText.getText().toString().trim());
				} else {
					username = StringUtil.getNameByCellphone("00" + countryCode + mUsernameText.getText().toString().trim());
				}
				mWaitVeriCodeImg.setVisibility(View.VISIBLE);
				GetRequestIdTask getReqIdTask = new GetRequestIdTask((AnimationDrawable) mWaitVeriCodeImg.getBackground());

				getReqIdTask.execute(username);
				// Button and field stay disabled until onPostExecute restores them, which blocks a
				// second concurrent task.
				mEnsureSetBtn.setBackgroundResource(R.drawable.green_button_frame_pressed);
				mEnsureSetBtn.setClickable(false);
				mUsernameText.setEnabled(false);
				mUsernameText.setClearDrawableVisible(false);

			}

		});
		
		country_relative_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ResetPasswordActivity.this, CountrySelectorActivity.class);
				startActivityForResult(intent, COUNTRY_CODE_SELECTOR);
			}
		});

		mEnterpriseLayout = findViewById(R.id.choose_enterprise_layout);
		mEnterpriseName = (TextView) findViewById(R.id.enterprise_name_txt);
		// This activity is started without a result; the chosen enterprise instead reaches
		// onEventMainThread as a ChooseEnterpriseEvent.
		mEnterpriseLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ResetPasswordActivity.this, ChooseEnterpriseActivity.class);
				startActivity(intent);
			}
		});

		if (AppConfigManager.getAppType() != 1) {
			mEnterpriseLayout.setVisibility(View.VISIBLE);
			EnterpriseInfo info = EnterpriseManager.getInstance().getmCurrentEnterpriseInfo();
			if (info != null) {
				mEnterpriseName.setText(info.enterpriseName);
			} else {
				mEnterpriseName.setText(getString(R.string.choose_enterprise));
			}
		} else {
			mEnterpriseLayout.setVisibility(View.GONE);
		}

		// Registered last in init so that onDestroy's unregister pairs with it.
		EventBus.getDefault().register(this);
	}

	// 判断是哪一种格式的手机号
	private boolean checkCellphone() {
		// The country code picks which validator checks the typed number.
		if ("86".equals(country_relative_layout.getCountryCode())) {
			return ValidateUtil.isMobileNumber(mUsernameText);
		} else {
			return ValidateUtil.isCountryMobileNumber(mUsernameText);
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leads to LoginActivity and closes this screen; the method returns false for every
		// key, so none is reported as handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		return false;
	}

	/**
	 * Result codes are 0 for success, 1 for a server-reported failure, 2 for the conn_excp reply
	 * and 3 for the empty-reply check. -1 covers an unreachable server or an unparseable reply.
	 * des, requestId and userName are written in doInBackground and read in onPostExecute.
	 */
	private class GetRequestIdTask extends AsyncTask<String, Integer, Integer> {
		AnimationDrawable sendRequestIdAnim = null;
		String des = null;
		String requestId = null;
		String userName = null;

		private GetRequestIdTask(AnimationDrawable animationDrawable) {
			mWaitVeriCodeImg.setVisibility(View.VISIBLE);
			sendRequestIdAnim = animationDrawable;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute runs on the UI thread, so the waiting animation starts before the
			// network work begins.
			sendRequestIdAnim.start();
		}

		@Override
		protected Integer doInBackground(String... params) {

			int result = -1;
			// A -1 from resolvServerSync ends the task before any request is built.
			int ret = AppConfigManager.getInstance().resolvServerSync(true);
			if (-1 == ret) {
				des = context.getString(R.string.server_cant_access);
				return -1;
			}
			String url = getReqIdUrl();
			String httpResult = null;
			// 先通过http获取一个reqId，再带给服务器。
			Log.i(TAG, "send http resqust socket:" + url + ",params[0]:" + params[0]);
			// getReqIdUrl always builds an https URL, so this branch is the one taken with the
			// current URL builder.
			if (url.startsWith("https")) {
				byte[] data = HttpURLTools.getBytesFromHttpsUrl(url, 5000);
				if (data == null) {

					des = context.getString(R.string.server_cant_access);
					return -1;
				}

				// Bytes are decoded with the platform default charset.
				httpResult = new String(data);
			} else {
				byte[] data = ImageUtil.getBytesFromUrl(url, 5000);
				if (data == null) {

					des = context.getString(R.string.server_cant_access);
					return -1;
				}

				httpResult = new String(data);
			}

			Log.i(TAG, "get request id result:" + httpResult);

			// If parsing or a key lookup fails, result stays -1 and requestId may remain null, so
			// the second request is skipped.
			JSONTokener jsonParser = new JSONTokener(httpResult);
			try {
				JSONObject jsonObject = (JSONObject) jsonParser.nextValue();

				result = jsonObject.getInt("return_code");

				requestId = jsonObject.getString("reqid");
				des = jsonObject.getString("description");

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			String reply = httpResult;

			// Any code other than 0 leaves reply holding the first response, so the parse below
			// returns that response's own code.
			if (result == 0) {

				StringBuilder request = new StringBuilder();
				// param
				userName = params[0];
				// The form body looks like "reqid=R1&username=U1", joining the first reply's reqid
				// with the username passed to execute.
				request.append("reqid=").append(requestId).append("&").append("username=").append(userName);
				String appServerIp = AppConfigManager.getInstance().getServer().getAppSrvHost();
				int port = AppConfigManager.getInstance().getServer().getAppSrvPort();

				// Scheme, host and port come from the server config, and the path matches the one
				// used for the reqid request.
				String theUrl = AppConfigManager.getInstance().getServer().getSvrUrltype() + appServerIp + ":" + port + "/app/reset_pwd_req";
				try {
					// 发送用户名和requestId

					Log.i(TAG, "send request id and user name:" + request.toString() + " url :" + theUrl);

					reply = HttpURLTools.sendHttpsPost(theUrl, request.toString());
					if (reply == "") {
						return 3;
					} else if (reply != null) {

						// A conn_excp reply returns 2, which onPostExecute turns into the
						// check-connection toast.
						if (reply.equals("conn_excp"))
							return 2;
					}

				} catch (Exception e) {
					e.printStackTrace();
					// "exception" is not JSON, so the parse below leaves result at -1.
					reply = "exception";
				}
				Log.i(TAG, "send request id and user name, result:" + reply);

			} else if (result == 1) {
				// Toast只能在主线程中显示
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, getString(R.string.server_error_try_later), Toast.LENGTH_SHORT).show();
					}
				});
			}

			// Reset so the final code comes only from the second reply. If that reply cannot be
			// parsed, the task returns -1 and the generic failure path runs. When the first
			// reply's code was 1, reply still holds the first reply, so it is parsed again here and
			// its code and description are kept.
			result = -1;
			JSONTokener jsonParser1 = new JSONTokener(reply);
			try {
				JSONObject jsonObject = (JSONObject) jsonParser1.nextValue();

				result = jsonObject.getInt("return_code");

				des = jsonObject.getString("description");

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread, so the view changes below are permitted.
			sendRequestIdAnim.stop();
			mWaitVeriCodeImg.setVisibility(View.GONE);

			// On success this screen closes and the reqid and username from doInBackground travel
			// as intent extras.
			if (result.intValue() == 0) {
				finish();
				showToast(getString(R.string.sms_verification_code_send_success));
				Intent intent = new Intent(mContext, InputNewPasswordActivity.class);
				intent.putExtra("request_id", requestId);
				intent.putExtra("user_name", userName);
				mContext.startActivity(intent);
			} else if (result.intValue() == 1) {
				// With no description, the controls are restored here and the method returns
				// early, skipping the shared restore at the end.
				if (des == null) {
					Log.i(TAG, "send fail,description is null");
					showToast(getString(R.string.server_error_try_later));
					mEnsureSetBtn.setBackgroundResource(R.drawable.green_button_frame);
					mEnsureSetBtn.setClickable(true);
					mUsernameText.setEnabled(true);
					return;
				} else {
					Log.i(TAG, "send fail,description is:" + des);
					// A server description containing "user is not registered" is replaced by the
					// localized not-registered message.
					if (des.contains("user is not registered")) {
						showToast(getString(R.string.user_do_not_register));
					} else {
						showToast(des);
					}
				}
			} else if (result.intValue() == 2) {
				showToast(getString(R.string.check_connection));
			} else if (result.intValue() == 3) {
				showToast(getString(R.string.varified_verf_code_fail));
			}
			else {
				// Covers -1 and any unexpected code; an empty or missing description falls back to
				// the generic try-later message.
				if (des == null || des.equals("")) {
					showToast(getString(R.string.server_error_try_later));
				} else if (des.contains("user is not registered")) {
					showToast(getString(R.string.user_do_not_register));
				} else {
					showToast("短信验证码发送失败,请检查手机号码是否正确");
				}
			}
			Log.i(TAG, "send request id result:" + result);
			mEnsureSetBtn.setBackgroundResource(R.drawable.green_button_frame);
			mEnsureSetBtn.setClickable(true);
			mUsernameText.setEnabled(true);
			super.onPostExecute(result);
		}
	}

	// 获取reqId的请求地址
	public String getReqIdUrl() {
		// The scheme is fixed to https and the URL ends in '?' with no query parameters after it.
		String appServerIp = AppConfigManager.getInstance().getServer().getAppSrvHost();
		int port = AppConfigManager.getInstance().getServer().getAppSrvPort();
		Log.w(TAG, "https://");
		return "https://" + appServerIp + ":" + port + "/app/reset_pwd_req?";

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are handled; the label becomes name(number), so any "+" must already be
		// in countryNumber, unlike init's "(+code)".
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case COUNTRY_CODE_SELECTOR:
				if (data != null) {
					String countryName = data.getStringExtra("countryName");
					String countryNumber = data.getStringExtra("countryNumber");
					country_relative_layout.setmCountryCurrentText(countryName + "(" + countryNumber + ")");
				}
				break;

			default:
				break;
			}
		}
	}
	
	/**
	 * greenrobot EventBus calls onEventMainThread methods on the main thread, so the label can be
	 * set directly; a null enterprise leaves it unchanged.
	 */
	public void onEventMainThread(ChooseEnterpriseEvent event) {
		EnterpriseInfo info = event.mEnterpriseInfo;
		if (info != null) {
			mEnterpriseName.setText(info.enterpriseName);
		}
	}
}
