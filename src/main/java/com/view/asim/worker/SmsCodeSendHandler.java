/*
 * Requests an SMS verification code for a phone number from the app server on a background thread.
 * execute starts SendSmsVerifyCodeThread, which first resolves the server synchronously and only
 * on result 0 calls sendSmsCodeRequestToServer; any other result reports false. The request is an
 * HTTPS GET to /app/register_user. On return_code 0, the reqid from the JSON reply goes to
 * SmsVerificationCodeInterface; on any other code, the reply's description goes there instead. The
 * listener gets the boolean from the worker thread.
 */
package com.view.asim.worker;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.HttpURLTools;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SmsCodeSendHandler implements BaseHandler {
	private static final String TAG = "SmsCodeSendHandler";

	/**
	 * This is the default code when the reply cannot be parsed, so a parse failure takes the
	 * failure path.
	 */
	public static final int SERVER_ERROR = -1;
	public static final int SEND_SUCCESS = 0;// 向服务器发送短信验证码成功
	public static final int SEND_FAILTER = 1;// 向服务器发送短信验证码失败

	private final String mCellphone;
	private final CommonResultListener mListener;
	private final SmsVerificationCodeInterface mSmsInterface;

	public SmsCodeSendHandler(final String cellphone, final CommonResultListener listener, final SmsVerificationCodeInterface smsVerifyCodeInterface) {
		this.mCellphone = cellphone;
		this.mListener = listener;
		this.mSmsInterface = smsVerifyCodeInterface;
	}

	@Override
	public void execute() {
		SendSmsVerifyCodeThread sendSmsVerifyCodeThread = new SendSmsVerifyCodeThread();
		sendSmsVerifyCodeThread.start();
	}

	/**
	 * 
	 * 获取短信验证码
	 * 
	 * @return true 表示获取成功
	 * @return false 表示获取失败
	 */
	private boolean sendSmsCodeRequestToServer() {
		boolean returnsl = false;
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("https://");
		sBuilder.append(AppConfigManager.getInstance().getServer().getAppSrvHost());
		sBuilder.append(":");
		sBuilder.append(AppConfigManager.getInstance().getServer().getAppSrvPort());
		sBuilder.append("/app/register_user");
		sBuilder.append("?");
		// With cellphone 123 this yields username=u123; the number is appended as given, with no
		// URL encoding.
		sBuilder.append("username=u" + mCellphone);

		Log.d(TAG, "get sms verf reqid url:" + sBuilder.toString());

		// 5000 is passed as the timeout argument. A null result shows the retry-later string and
		// returns false.
		byte[] allBytes = HttpURLTools.getBytesFromHttpsUrl(sBuilder.toString(), 5000);

		if (allBytes == null) {
			Log.d(TAG, "get user:u" + mCellphone + " 's sms verf reqid failed,bytes is null");
			if (mSmsInterface != null) {
				mSmsInterface.setSmsVerificationCodeDescription(ApplicationContext.get().getString(R.string.server_excp_sms_send_fail_retry_later));
			}
			returnsl = false;
		} else {
			String jsonString = new String(allBytes);
			JSONTokener jsonParser = new JSONTokener(jsonString);
			int returnCode = SERVER_ERROR;
			String description = null;
			String requestId = null;
			try {

				// Keys are read in order, so when return_code parses but description or reqid is
				// missing, the parsed code is kept and the later values stay null.
				JSONObject person = (JSONObject) jsonParser.nextValue();
				returnCode = person.getInt("return_code");
				description = person.getString("description");
				requestId = person.getString("reqid");

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Success depends on return_code alone; true is returned even when no interface is set
			// to receive the reqid.
			if (returnCode == SEND_SUCCESS) {
				if (mSmsInterface != null) {
					Log.d(TAG, "we get return code  0 in getting sms verification code,return code:" + returnCode + ",des:" + description + ",reqid:" + requestId);
					mSmsInterface.setSmsVerificationCode(requestId);
				} else {
					Log.d(TAG, "mSmsInterface is null get sms verification code failed.");
				}
				returnsl = true;
			} else {
				if (mSmsInterface != null) {
					mSmsInterface.setSmsVerificationCodeDescription(description);
					Log.d(TAG, "mSmsInterface is not null");
					Log.d(TAG, "we get return code not 0 in getting sms verification code,return code:" + returnCode + ",des:" + description + ",reqid:" + requestId);
				} else {
					Log.d(TAG, "mSmsInterface is null");
					Log.d(TAG, "we get return code not 0 in getting sms verification code,return code:" + returnCode + ",des:" + description + ",reqid:" + requestId);
				}
			}
		}
		return returnsl;
	}

	private class SendSmsVerifyCodeThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The server is resolved on this thread before the request, so the listener is called
			// only after both steps finish.
			int resolResult = AppConfigManager.getInstance().resolvServerSync(true);
			if (resolResult == 0) {
				mListener.onResult(sendSmsCodeRequestToServer());
			} else {
				mListener.onResult(false);
			}
		}
	}

	/**
	 * Receives the reqid on success or a user-facing description on failure; both callbacks run on
	 * the worker thread.
	 */
	public interface SmsVerificationCodeInterface {
		void setSmsVerificationCode(String smsVerificationCode);

		void setSmsVerificationCodeDescription(String description);
	}
}
