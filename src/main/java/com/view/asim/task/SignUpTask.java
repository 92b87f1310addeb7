/*
 * Registers the current user with the app server. onPreExecute shows the activity's own progress
 * dialog. doInBackground resolves the server, then posts a form body over HTTPS. onPostExecute
 * dismisses the dialog and turns the numeric result into a toast or a callback on the activity.
 * The request takes the username, password, version and server from the AppConfigManager singleton
 * and the remaining fields from a caller-built SignUpBuilder. The activity is cast to
 * SignUpActivity for results 0 and 5, so it must be one in those cases.
 */
package com.view.asim.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.activity.SignUpActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.HttpURLTools;
import com.view.asim.utils.MD5;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Registers the current user with the app server off the UI thread. The result codes are 0 signed
 * up, 2 rejected by the server, 6 server unavailable and 7 unreadable reply.
 */
public class SignUpTask extends AsyncTask<String, Integer, Integer> {
	private static final String TAG = "SignUpTask";
	private Context context;
	private ActivitySupport activity;
	private ProgressDialog pd;
	private SignUpBuilder mSignUpBuilder;

	public SignUpTask(ActivitySupport as, SignUpBuilder signUpBuilder) {
		super();
		// The dialog belongs to the activity, so this task shows and dismisses a dialog it does
		// not create.
		pd = as.getProgressDialog();
		activity = as;
		// The application context is used only to read the dialog strings. Toasts use the activity
		// instead.
		context = ApplicationContext.get();
		mSignUpBuilder = signUpBuilder;
	}

	@Override
	protected void onPreExecute() {
		pd.setTitle(context.getResources().getString(R.string.please_wait));
		pd.setMessage(context.getResources().getString(R.string.in_resister));
		pd.show();
		super.onPreExecute();
	}

	/**
	 * The varargs are ignored, because every request value comes from the builder and the config.
	 * Server resolution runs first, so a failed lookup returns 6 without any HTTP request.
	 */
	@Override
	protected Integer doInBackground(String... arg0) {
		// 6: server unavailable
		if (AppConfigManager.getInstance().resolvServerSync(true) == -1)
			return 6;
		return signUp();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

	}

	@Override
	protected void onPostExecute(Integer result) {
		// The dialog is dismissed before the switch, so it closes whatever the result is.
		pd.dismiss();
		// SignUpActivity set the password before the server answered. Only an accepted sign-up keeps
		// it, so the launcher does not log in by itself with an account that was never made.
		if (result != 0)
			AppConfigManager.getInstance().setPassword(null);
		switch (result) {
		// signed up
		case 0:
			// This runs only for result 0, after signUp has already called setSignUp(true) on the
			// background thread.
			AppConfigManager.getInstance().saveLoginConfig();
			SignUpActivity signup = (SignUpActivity) activity;
			signup.notifySignUpSucc();
			break;
		// refused (the SMS code is wrong)
		case 2:
			Toast.makeText(activity, activity.getResources().getString(R.string.varified_verf_code_fail),
			        Toast.LENGTH_SHORT).show();
			break;
		// user already exists
		case 5:
			SignUpActivity su = (SignUpActivity) activity;
			su.notifyUserIsExist();
			break;
		// server unavailable
		case 6:
			Toast.makeText(activity, activity.getResources().getString(R.string.message_server_unavailable),
			        Toast.LENGTH_SHORT).show();
			break;
		// unknown error
		case 7:
			Toast.makeText(activity, activity.getResources().getString(R.string.unrecoverable_error),
			        Toast.LENGTH_SHORT).show();
			break;
		}

		super.onPostExecute(result);
	}

	/**
	 * Builds a body such as
	 * reqid=R&password=P&name=N&app_plt=Android&app_ver=V&ver=2&nickname=K&sex=S&sn=X&passcode=H&keydata=D
	 * and posts it to the register path on the configured host and port. The method returns 6 for
	 * no reply, 7 for an unparsable reply, 0 when return_code is 0, and 2 otherwise.
	 */
	private Integer signUp() {
		String username = AppConfigManager.getInstance().getUsername();
		String pwd = AppConfigManager.getInstance().getPassword();
		String app_platform = "Android";
		String app_ver = AppConfigManager.getInstance().getVersion();
		String appSrvHost = AppConfigManager.getInstance().getServer().getAppSrvHost();
		String port = String.valueOf(AppConfigManager.getInstance().getServer().getAppSrvPort());

		// The password, name and nickname are URL encoded. Other values are appended without URL
		// encoding, so they must not contain '&' or '='. A null getter is appended as "null".
		StringBuilder postDataBuilder = new StringBuilder();
		postDataBuilder.append("reqid=");
		postDataBuilder.append(mSignUpBuilder.getReqId());
		postDataBuilder.append("&");
		postDataBuilder.append("password=");
		postDataBuilder.append(formEncode(pwd));
		postDataBuilder.append("&");
		postDataBuilder.append("name=");
		postDataBuilder.append(formEncode(username));
		postDataBuilder.append("&");
		postDataBuilder.append("app_plt=");
		postDataBuilder.append(app_platform);
		postDataBuilder.append("&");
		postDataBuilder.append("app_ver=");
		postDataBuilder.append(app_ver);
		postDataBuilder.append("&ver=2");
		postDataBuilder.append("&nickname=");
		postDataBuilder.append(formEncode(mSignUpBuilder.getNickname()));
		postDataBuilder.append("&sex=");
		postDataBuilder.append(mSignUpBuilder.getSex());
		postDataBuilder.append("&sn=");
		postDataBuilder.append(mSignUpBuilder.getSn());
		postDataBuilder.append("&passcode=");
		// Only the MD5 hash of the passcode is sent, never the passcode itself.
		postDataBuilder.append(MD5.MD5Encode(mSignUpBuilder.getPasscode()));
		postDataBuilder.append("&keydata=");
		postDataBuilder.append(mSignUpBuilder.getKeydata());

		StringBuilder urlBuilder = new StringBuilder();
		// The scheme is always https, and the port is the int from the server config turned into
		// text.
		urlBuilder.append("https://");
		urlBuilder.append(appSrvHost);
		urlBuilder.append(":");
		urlBuilder.append(port);
		String url = "/app/register_user";
		urlBuilder.append(url);

		String postData = postDataBuilder.toString();
		String urlString = urlBuilder.toString();
		int errorCode = 0;
		String des = null;
		String result = HttpURLTools.sendHttpsPost(urlString, postData);
		// An empty reply counts the same as an unresolvable server, so the user sees the same
		// server-unavailable toast.
		if (result == null || "".equals(result)) {
			Log.i(TAG, "get verify result failed,bytes is null");
			return 6;
		}
		Log.i(TAG, "get verify result success:" + result);
		try {
			JSONTokener jsonParser = new JSONTokener(result);
			// If the reply is a JSON array or a bare value, this cast throws ClassCastException,
			// which the generic catch turns into 7. A missing return_code or description throws
			// JSONException, which also gives 7.
			JSONObject json = (JSONObject) jsonParser.nextValue();
			errorCode = json.getInt("return_code");
			des = json.getString("description");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.w(TAG, "encounter excp," + e.getMessage());
			return 7;
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "unknow error," + e.getMessage());
			return 7;
		}
		// Any nonzero return_code becomes 2. The server's description is only logged, and the user
		// sees the wrong-verification-code toast.
		if (errorCode == 0) {
			AppConfigManager.getInstance().setSignUp(true);
			return 0;
		} else {
			Log.w(TAG, "signup excp,description:" + des);
			return 2;
		}
	}

	/**
	 * A null value becomes the literal text "null", matching what StringBuilder appends for the
	 * unencoded fields. If UTF-8 is unsupported, the raw value is used. Example: "a b&c" encodes
	 * to "a+b%26c", so the value cannot split the form.
	 */
	private static String formEncode(String value) {
		if (value == null)
			return "null";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * A fluent holder for the per-request sign-up fields. The private constructor means newBuilder
	 * is the only way to create one, and each setter returns this for chaining. No field is
	 * checked, so an unset field reaches the request as null.
	 */
	static public class SignUpBuilder {
		private String reqId;
		private String nickname;
		private String sex;
		private String sn;
		private String passcode;
		private String keydata;

		private SignUpBuilder() {
		}

		static public SignUpBuilder newBuilder() {
			return new SignUpBuilder();
		}

		public SignUpBuilder setReqid(String reqid) {
			reqId = reqid;
			return this;
		}

		public SignUpBuilder setNickname(String nickname) {
			this.nickname = nickname;
			return this;
		}

		public SignUpBuilder setSex(String sex) {
			this.sex = sex;
			return this;
		}

		public SignUpBuilder setSN(String sn) {
			this.sn = sn;
			return this;
		}

		public SignUpBuilder setPasscode(String passcode) {
			this.passcode = passcode;
			return this;
		}

		public SignUpBuilder setKeydata(String keydata) {

			this.keydata = keydata;
			return this;
		}

		public String getNickname() {
			return nickname;
		}

		public String getSex() {
			return sex;
		}

		public String getSn() {
			return sn;
		}

		public String getPasscode() {
			return passcode;
		}

		public String getKeydata() {
			return keydata;
		}

		public String getReqId() {
			return reqId;
		}

		@Override
		public String toString() {
			// The output includes every field, the passcode among them, in readable form.
			return "SignUpBuilder{" + "reqId='" + reqId + '\'' + ", nickname='" + nickname + '\'' + ", sex='" + sex
			        + '\'' + ", sn='" + sn + '\'' + ", passcode='" + passcode + '\'' + ", keydata='" + keydata + '\''
			        + '}';
		}
	}

}
