/*
 * Lets a user finish a password reset by entering an SMS verification code and the new password
 * twice, then submitting them to the app server. The reset request id and user name come from the
 * launching Intent. The resend button runs GetRequestIdTask, which asks for a new SMS code, and a
 * TimerHandler on a Worker counts down before resend is allowed again; ticks and results reach the
 * views as mHandler messages. The modify button validates the input, locks the form and runs
 * ModifyPasswordTask, which posts the code and password and then unlocks the form. isDoModifyPwd
 * and isResendTimerRunning together decide which finishing step, submit or countdown, re-enables
 * the resend button.
 */
package com.view.asim.activity;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.HttpURLTools;
import com.view.asim.view.ClearEditText;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.ExpiryTimerListener;
import com.view.asim.worker.TimerHandler;
import com.view.asim.worker.Worker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InputNewPasswordActivity extends ActivitySupport 
{
	private String TAG = "InputNewPasswordActivity";
	/**
	 * Countdown length in seconds for the resend button, passed to TimerHandler, whose onTick
	 * values are shown on the button.
	 */
	private final static int SMS_CODE_RESEND_DURATION = 30;

	private Context mContext;
	private ClearEditText mVarifyCodeText;
	private ClearEditText mPsdClearText1;
	private ClearEditText mPsdClearText2;
	private Button mResendBtn = null;
	private Button mModifyBtn = null;

	private ImageView mWaitModifyResultImg = null;

	/**
	 * Time of the last back press; a second press within 2000 ms exits the app.
	 */
	private long mExitTime = 0;
	private long mFirstClickTime = 0;
	/**
	 * Sent as reqid on submit, and replaced by the new id after a successful resend.
	 */
	private String mRequsetId = null;
	private String mUserName = null;
	private final static int SEND_SMSCODE_COMPLETE = 0x01;
	private final static int SEND_SMSCODE_FAILED = 0x02;
	private final static int RESEND_SMSCODE_OK = 0x03;
	private final static int REFRESH_SMSCODE_TIMER = 0x04;
	/**
	 * True while ModifyPasswordTask is in flight; it stops allowResendSmsCode from re-enabling
	 * resend during a submit.
	 */
	private boolean isDoModifyPwd = false;
	/**
	 * True during the countdown; it stops ModifyPasswordTask.onPostExecute from re-enabling resend
	 * early.
	 */
	private boolean isResendTimerRunning = false;
	/**
	 * Timer callbacks and GetRequestIdTask results reach the views through this handler as the
	 * message codes above.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case SEND_SMSCODE_COMPLETE:
					showToast(getResources().getString(R.string.sms_verification_code_send_success));
					break;
				case SEND_SMSCODE_FAILED:
					showToast(getResources().getString(R.string.sms_verification_code_send_failure));
					break;
				case RESEND_SMSCODE_OK:
					allowResendSmsCode();
					break;
				case REFRESH_SMSCODE_TIMER:
					// arg1 holds the remaining seconds from notifyRefreshResendTimer, for example
					// 25 placed in front of the resource text.
					mResendBtn.setText(msg.arg1 + getResources().getString(R.string.x_seconds_send_again));
					break;
				default:
					break;
			}
		}

	};
	/**
	 * Runs the countdown handlers queued by setResendBtn; it is created in init and destroyed in
	 * onDestroy.
	 */
	private Worker mSmsCodeSendWorker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.input_new_password_layout);
		init();

	}

	protected void init()
	{
		TAG = this.getClass().getName();
		mRequsetId = getIntent().getStringExtra("request_id");
		mUserName = getIntent().getStringExtra("user_name");
		// Without a request id, both fields become empty strings, so a submit sends an empty
		// reqid.
		if (mRequsetId == null)
		{
			mRequsetId = "";
			mUserName = "";
		}

		mContext = this;
		mVarifyCodeText = (ClearEditText) findViewById(R.id.verify_code_edit_text);
		mPsdClearText1 = (ClearEditText) findViewById(R.id.new_pwd_1);
		mPsdClearText2 = (ClearEditText) findViewById(R.id.new_pwd_2);
		mModifyBtn = (Button) findViewById(R.id.modify_btn);
		mResendBtn = (Button) findViewById(R.id.resend_btn);

		mWaitModifyResultImg = (ImageView) findViewById(R.id.waiting_mod_res_img);
		mResendBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The countdown restarts at once, whether or not the code request later succeeds.
				sendSmsVerificationCode(mUserName);
				setResendBtn();
			}
		});
		mModifyBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Because of the short circuit, the password is checked only after the code
				// passes, so only one error toast shows at a time.
				if (checkSMSVerifyCode(mVarifyCodeText)
						&& checkPassword(mPsdClearText1.getText().toString(), mPsdClearText2.getText().toString()))
				{
					// do modfiy
					mWaitModifyResultImg.setVisibility(View.VISIBLE);
					mVarifyCodeText.setEnabled(false);
					mPsdClearText1.setEnabled(false);
					mPsdClearText2.setEnabled(false);

					mVarifyCodeText.setClearDrawableVisible(false);
					mPsdClearText1.setClearDrawableVisible(false);
					mPsdClearText2.setClearDrawableVisible(false);

					mModifyBtn.setBackgroundResource(R.drawable.green_button_frame_pressed);
					mModifyBtn.setClickable(false);
					mResendBtn.setBackgroundResource(R.drawable.green_button_frame_pressed);
					mResendBtn.setClickable(false);
					// Set before the task starts, so a countdown that ends during the request
					// leaves resend disabled.
					isDoModifyPwd = true;
					// do http post
					StringBuilder strbuilder = new StringBuilder();
					strbuilder.append("reqid=");
					strbuilder.append(mRequsetId);
					strbuilder.append("&");

					strbuilder.append("smscode=");
					strbuilder.append(mVarifyCodeText.getText().toString().trim());
					strbuilder.append("&");
					try
					{
						strbuilder
								.append("password=" + URLEncoder.encode(mPsdClearText1.getText().toString(), "utf-8"));
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					Log.i(TAG, "modify password data");

					String appServerIp = AppConfigManager.getInstance().getServer().getAppSrvHost();
					int appServerPort = AppConfigManager.getInstance().getServer().getAppSrvPort();
					// The address is the server's prefix followed by host, colon, port and path,
					// for example prefix + "h:8080/app/reset_pwd_submit".
					String reqUrl = AppConfigManager.getInstance().getServer().getSvrUrltype() + appServerIp + ":"
							+ appServerPort + "/app/reset_pwd_submit";

					// The waiting image's background is cast to AnimationDrawable; the task starts
					// it before the request and stops it afterwards.
					ModifyPasswordTask task = new ModifyPasswordTask(
							(AnimationDrawable) mWaitModifyResultImg.getBackground());
					task.execute(new String[] { reqUrl, strbuilder.toString() });
				}
			}
		});

		mSmsCodeSendWorker = new Worker();
		mSmsCodeSendWorker.initilize("SMS Code Sender");
		// Resend starts disabled, with the countdown running from the moment the screen is
		// created.
		setResendBtn();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mSmsCodeSendWorker.destroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 如果是返回键,退出
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back never leaves the screen directly; it goes through the double-press check in
			// exit().
			exit();
			return false;
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * exit operation
	 */
	public void exit()
	{
		// A first press, or one more than 2 s after the last, only shows a toast and records the
		// time. A second press, say 1500 ms later, prepares the app for exit, finishes the
		// activity and stops the service.
		if ((System.currentTimeMillis() - mExitTime) > 2000)
		{
			showToast(getResources().getString(R.string.exit_app_click_again));
			mExitTime = System.currentTimeMillis();
		}
		else
		{
			AsimApplication app = ((AsimApplication) getApplication());
			app.doPreparedWorkBeforeExit(5, null);
			finish();
			ApplicationContext.sendStopService(false, false, true);
		}
	}

	/**
	 * The checks run in order: both fields non-empty, then both 6 to 15 characters inclusive, then
	 * equal. "abc12" fails on length (5); "abcdef" and "abcdeg" pass length but fail as different.
	 */
	private boolean checkPassword(String p1, String p2)
	{
		if (p1 == null || p1.equals("") || p2 == null || p2.equals(""))
		{
			showToast(getString(R.string.passwd_not_null));
			Log.i(TAG, "chcek password pass,brach:p1 == null || p1.equals(\"\") || p2 == null|| p2.equals(\"\")\\");
			return false;
		}
		else if (p1.length() < 6 || p2.length() < 6 || p1.length() > 15 || p2.length() > 15)
		{
			showToast(getString(R.string.pwd_length_less));
			Log.i(TAG, "chcek password pass,brach:p1.length() < 6 || p2.length() < 6");
			return false;
		}
		else if (!p1.equals(p2))
		{
			Log.i(TAG, "chcek password pass,brach:!p1.equals(p2)");
			showToast(getString(R.string.twice_password_is_different));
			return false;
		}
		else
		{
			Log.i(TAG, "chcek password pass");
			return true;
		}
	}

	/**
	 * Any code of four or more characters passes; there is no upper bound or digit check.
	 */
	private boolean checkSMSVerifyCode(ClearEditText pv) {

		if(pv.getText().toString().length() < 4){
			showToast(getString(R.string.sms_verify_code_innormal));
			return false;
		}
		Log.i(TAG, "chcek verify code pass");
		return true;
	}

	/**
	 * Returns "ok" when return_code is 0, the connection message on the "conn_excp" reply, and
	 * otherwise the server's description.
	 */
	private class ModifyPasswordTask extends AsyncTask<String, String, String>
	{
		AnimationDrawable sendRequestIdAnim = null;

		ModifyPasswordTask(AnimationDrawable animationDrawable)
		{
			sendRequestIdAnim = animationDrawable;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			sendRequestIdAnim.start();
		}

		@Override
		protected String doInBackground(String... params)
		{
			// If the post or the parse throws, returnCode stays -1 and description stays "".
			// onPostExecute then shows the generic server error.
			int returnCode = -1;
			String description = "";
			try
			{
				Log.i(TAG, "before send modify step 3");
				String result = HttpURLTools.sendHttpsPost(params[0], params[1]);
				Log.i(TAG, "after send modify step 3,result:" + result);

				// A null reply passes this check, fails in the JSONTokener below and ends as the
				// empty description.
				if (result != null && result.equals("conn_excp"))
				{
					return getString(R.string.check_connection);
				}
				JSONObject resultjson = (JSONObject) new JSONTokener(result).nextValue();
				returnCode = resultjson.getInt("return_code");

				description = resultjson.getString("description");

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (returnCode == 0)// success
			{
				return "ok";
			}
			else
			{
				return description;
			}

		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// An empty description, such as after a parse failure, is shown as the generic retry
			// message.
			if (result == null || result.equals(""))
			{
				result = getString(R.string.server_error_try_later);
			}
			Log.i(TAG, "reset password result:");
			sendRequestIdAnim.stop();
			mWaitModifyResultImg.setVisibility(View.GONE);
			mVarifyCodeText.setEnabled(true);
			mPsdClearText1.setEnabled(true);
			mPsdClearText2.setEnabled(true);

			mModifyBtn.setBackgroundResource(R.drawable.green_button_frame);
			mModifyBtn.setClickable(true);
			// Resend is re-enabled here only if the countdown has already ended; otherwise
			// allowResendSmsCode enables it when the countdown ends.
			if (!isResendTimerRunning)
			{
				mResendBtn.setBackgroundResource(R.drawable.green_button_frame);
				mResendBtn.setClickable(true);
			}
			isDoModifyPwd = false;
			// On success the server config is marked not effective, the screen finishes and the
			// user name is saved.
			if (result.equals("ok"))
			{
				showToast(getString(R.string.password_reset_success));
				AppConfigManager.getInstance().getServer().setEffective(false);
				finish();
				AppConfigManager.getInstance().setUsername(mUserName);
			}
			else
			{
				showToast(result);
			}

		}

	}

	/**
	 * Works in two steps: a GET for a new request id, then a POST of that id with the URL-encoded
	 * user name. It returns 0 on success, 1 if the first reply's return_code is 1, 2 for
	 * "conn_excp", 3 for an empty second reply, and otherwise the parsed return_code or -1.
	 */
	private class GetRequestIdTask extends AsyncTask<String, Integer, Integer>
	{
		String des = null;
		String requestId = null;
		String userName = null;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}

		@Override
		protected Integer doInBackground(String... params)
		{
			Log.i(TAG, "send http resqust socket:" + params[0]);
			String result = new String(HttpURLTools.getBytesFromHttpsUrl(params[0], 5000));

			Log.i(TAG, "get request id result:" + result);
			JSONTokener jsonParser = new JSONTokener(result);
			JSONObject requestIdReply;
			int returnCode = -1;
			try
			{
				requestIdReply = (JSONObject) jsonParser.nextValue();
				returnCode = requestIdReply.getInt("return_code");
				requestId = requestIdReply.getString("reqid");
				// The codeimage value is not used, but if it is missing getString throws, so des
				// is not set even though returnCode and requestId already are.
				requestIdReply.getString("codeimage");

				des = requestIdReply.getString("description");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}


			// Any other returnCode, including -1 after a parse failure, skips both branches, so
			// the first reply is parsed again below.
			if (returnCode == 0)// success
			{
				StringBuilder strbuilder = new StringBuilder();
				strbuilder.append("reqid=");
				strbuilder.append(requestId);
				strbuilder.append("&");
				strbuilder.append("username=");
				userName = params[1];
				try
				{
					strbuilder.append(URLEncoder.encode(userName, "utf-8"));
					Log.i(TAG, "send request id and user name:" + strbuilder.toString());
					String reqUrl;
					String appServerIp;
					int appServerPort;


					appServerIp = AppConfigManager.getInstance().getServer().getAppSrvHost();
					appServerPort = AppConfigManager.getInstance().getServer().getAppSrvPort();
					reqUrl = AppConfigManager.getInstance().getServer()
							.getSvrUrltype()
							+ appServerIp + ":" + appServerPort + "/app/reset_pwd_req";
					Log.i(TAG, "send request id and user name:" + strbuilder.toString() + " url :" + reqUrl);
					result = HttpURLTools.sendHttpsPost(reqUrl, strbuilder.toString());
					// A null reply throws on this call and is caught below as "exception".
					if (result.equals(""))
					{
						return 3;
					}
					if (result != null && result.equals("conn_excp"))
					{
						return 2;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// "exception" is not JSON, so the parse below fails and the task returns -1.
					result = "exception";
				}
				Log.i(TAG, "send request id and user name, result:" + result);
			}
			else if (returnCode == 1)
			{
				return 1;
			}

			// On the success path this parses the POST reply; on the fall-through path it parses
			// the first reply again.
			JSONTokener jsonParser1 = new JSONTokener(result);
			JSONObject resetReply;
			int icontrolcode = -1;
			try
			{
				resetReply = (JSONObject) jsonParser1.nextValue();
				icontrolcode = resetReply.getInt("return_code");
				des = resetReply.getString("description");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return icontrolcode;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// Only code 0 adopts the new request id, so after a failed resend the submit still
			// uses the earlier id.
			if (result == 0)
			{
				mRequsetId = requestId;
				notifySmsCodeSent();
			}
			else if (result == 1)
			{
				Log.i(TAG, "send fail,description is:" + des);
				if (des != null && !des.equals(""))
				{
					showToast(des);
				}
				else
				{
					showToast(getString(R.string.server_error_try_later));
				}

			}
			else if (result == 2)
			{
				showToast(getString(R.string.check_connection));

			}
			else if (result == 3)
			{
				showToast(getString(R.string.varified_verf_code_fail));
			}
			else
			{
				showToast(getString(R.string.server_error_try_later));
			}

			Log.i(TAG, "send request id result:" + result);

		}

	}

	/**
	 * Runs on the RESEND_SMSCODE_OK message when the countdown ends. The button is re-enabled only
	 * if no submit is in flight; otherwise ModifyPasswordTask.onPostExecute re-enables it.
	 */
	private void allowResendSmsCode()
	{

		mResendBtn.setText(getResources().getString(R.string.resend_btn));
		isResendTimerRunning = false;
		if (!isDoModifyPwd)
		{
			mResendBtn.setBackgroundResource(R.drawable.green_button);
			mResendBtn.setClickable(true);
		}

	}

	/**
	 * Builds the reset_pwd_req URL with a trailing "?" for the GET and passes it, together with
	 * mUserName, to GetRequestIdTask.
	 */
	public void sendSmsVerificationCode(String cellphone)
	{
		String appServerIp = AppConfigManager.getInstance().getServer().getAppSrvHost();
		int appServerPort = AppConfigManager.getInstance().getServer().getAppSrvPort();
		String reqUrl = AppConfigManager.getInstance().getServer().getSvrUrltype() + appServerIp + ":" + appServerPort
				+ "/app/reset_pwd_req?";

		GetRequestIdTask task = new GetRequestIdTask();

		task.execute(new String[] { reqUrl, mUserName });

	}

	public void notifySmsCodeSent()
	{
		mHandler.sendEmptyMessage(SEND_SMSCODE_COMPLETE);
	}

	public void notifySmsCodeSentFailed()
	{
		mHandler.sendEmptyMessage(SEND_SMSCODE_FAILED);
	}

	public void notifyCanResendSmsCode()
	{
		mHandler.sendEmptyMessage(RESEND_SMSCODE_OK);
	}

	/**
	 * Disables resend and queues a new TimerHandler on the worker. Its onTick and onEnd callbacks
	 * only post messages to mHandler and never touch views directly. Because resend stays disabled
	 * during the countdown, clicks normally queue one countdown at a time.
	 */
	private void setResendBtn()
	{
		mResendBtn.setBackgroundResource(R.drawable.green_button_frame_pressed);
		mResendBtn.setClickable(false);
		isResendTimerRunning = true;
		BaseHandler hdl = new TimerHandler(SMS_CODE_RESEND_DURATION, new ExpiryTimerListener()
		{
			public void onTick(int sec)
			{
				notifyRefreshResendTimer(sec);
			}

			public void onEnd()
			{
				notifyCanResendSmsCode();
			}

			public void onCancel()
			{
			}
		});

		mSmsCodeSendWorker.addHandler(hdl);
	}

	/**
	 * The seconds value travels in arg1 of a REFRESH_SMSCODE_TIMER message.
	 */
	public void notifyRefreshResendTimer(int sec)
	{
		mHandler.sendMessage(mHandler.obtainMessage(REFRESH_SMSCODE_TIMER, sec, 0));
	}

}
