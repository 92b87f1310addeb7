/*
 * Shows a screen that removes the user's security phone after checking an SMS verification code.
 * Button clicks post EventBus request events. The onEventAsync handlers run an XMPP IQ round-trip
 * off the main thread and post a result string: null, "success" or an error text. The
 * onEventMainThread handlers then dismiss the progress dialog and show a toast; after a successful
 * unbind they also clear the stored phone and close the screen. A TimerHandler queued on
 * mSmsCodeSendWorker drives the resend countdown through mHandler messages. The shared field
 * result_reqId first comes from the launching intent, is replaced when a new code is requested
 * successfully, and is sent with the unbind request.
 */
package com.view.asim.activity.settings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MyPrivateInfoManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.UnBindSecurityPhoneExtension;
import com.view.asim.model.User;
import com.view.asim.utils.ValidateUtil;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.ExpiryTimerListener;
import com.view.asim.worker.TimerHandler;
import com.view.asim.worker.Worker;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class UnBindIngPhoneActivity extends ActivitySupport{


	public static final String TAG = "UnBindIngPhoneActivity";

	/**
	 * Message codes for mHandler: SMS_CODE_SEND_CODE carries the remaining seconds in arg1, and
	 * SMS_CODE_SEND_CODE_OVER makes the resend button clickable again.
	 */
	private static final int  SMS_CODE_SEND_CODE = 0x01; 
	private static final int  SMS_CODE_SEND_CODE_OVER = 0x02; 


	private Button mGetCodeBtn;
	private Button mConfirmBtn;
	private TextView mDisplayUnbindText = null;
	private EditText mverificationCodeText;	

	/**
	 * Holds the countdown TimerHandlers added in init; it is created there and destroyed in
	 * onDestroy.
	 */
	private Worker mSmsCodeSendWorker;	
	private ProgressDialog mProgressDialog;

	/**
	 * Countdown length in seconds, also used for the button's first locked label, e.g. "30"
	 * followed by the x_seconds_send_again text.
	 */
	private static final int SMS_CODE_RESEND_DURATION = 30;
	private TextView mBackTxtBtn;

	
	/**
	 * Request id that pairs the typed code with the server's unbind request. It is written by the
	 * async handler after a successful resend and read on the main thread by the confirm button.
	 */
	private String result_reqId;

	/**
	 * Empty marker event; posting it starts onEventAsync(GetSmsCode).
	 */
	public class GetSmsCode {
	}
	
	/**
	 * Outcome of a code request: null for a failure with no message, "success", or an error text
	 * to show as-is.
	 */
	public class GetSmsCodeResult {
		private String result;
		public GetSmsCodeResult(String result) {
			this.result = result;
		}
		public String getResult() { return result; }
	}
	
	/**
	 * Carries the trimmed code and the request id to onEventAsync(SetUnbindSecurityPhone).
	 */
	public class SetUnbindSecurityPhone {
		private String reqId;
		String smsCode;
		public SetUnbindSecurityPhone(String smsCode, String reqId) {
			this.smsCode = smsCode;
			this.reqId = reqId;
		}

		public String getSmsCode() { return smsCode; }
		public String getReqId() { return reqId; }
	}
	
	public class SetUnbindSecurityPhoneResult {
		private String result;
		public SetUnbindSecurityPhoneResult(String result) {
			this.result = result;
		}
		public String getResult() { return result; }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.unbinding_phonenumber_layout);
		// Registration happens before init so the handlers exist before any button can post; it is
		// undone in onDestroy.
		EventBus.getDefault().register(this);
		init();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.AKEY_STATUS_UPDATE);
		// The receiver is registered only while resumed and unregistered in onPause, so the
		// refresh right after it catches any status change missed while paused.
		registerReceiver(receiver, filter);
		refreshViewOnAUKeyStatusChange();

	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
				refreshViewOnAUKeyStatusChange();
			}

		}

	};
	
	/**
	 * Picks the title bar colours from AKeyManager's secure mode: "running_switch_on" gets
	 * newmaincolor with the black clickable background, and any other value, null included, gets
	 * blackish_green.
	 */
	private void refreshViewOnAUKeyStatusChange(){
		View titleBar = findViewById(R.id.main_head_unbinding_phone);
		String _aKeyStatus = AKeyManager.getInstance().getSecMode();
		if("running_switch_on".equals(_aKeyStatus)){
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
		}
		else{
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	
	private void init(){
		
		// May be null if the extra is absent; the confirm button then does nothing until a resend
		// stores a new id.
		result_reqId = this.getIntent().getStringExtra("unbind_getsms_reqId");
		
		mSmsCodeSendWorker = new Worker();
		mSmsCodeSendWorker.initilize("sms send worker for bind phone");
		
		mBackTxtBtn = (TextView)findViewById(R.id.title_back_btn_for_unbinding_phone);
		mBackTxtBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				UnBindIngPhoneActivity.this.finish();
			}
		});
	
		mverificationCodeText = (EditText)findViewById(R.id.unbinding_phone_input_txt);
		mDisplayUnbindText = (TextView)findViewById(R.id.unbind_text);
		mDisplayUnbindText.setText(getString(R.string.sms_verification_code_had_send_to_security_phone) + ":" + ContacterManager.getInstance().getUserMe().getSecurityPhone());
		mGetCodeBtn = (Button)findViewById(R.id.resent_smsCode_btn);
		mGetCodeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				View view = UnBindIngPhoneActivity.this.getCurrentFocus();
				if (view != null) 
					HideSoftInput(view.getWindowToken());

				// The dialog cannot be cancelled by the user; onEventMainThread(GetSmsCodeResult)
				// dismisses it.
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog = new ProgressDialog(context);
				final String _message = getString(R.string.get_smscode_for_securityPhone);
				mProgressDialog.setTitle(_message + "");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				
				EventBus.getDefault().post(new GetSmsCode());
	
				// The button is locked before the timer starts; onTick relays each remaining
				// second and onEnd re-enables the button, both through mHandler so the view
				// changes run on its thread.
				dontAllowResendSmsCode();
				final BaseHandler _handler = new TimerHandler(SMS_CODE_RESEND_DURATION, new ExpiryTimerListener() {

					@Override
					public void onTick(int seconds) {
						notifyRefreshResendTimer(seconds);
					}

					@Override
					public void onEnd() {
						notifyBottonEnable();
					}

					@Override
					public void onCancel() {

					}
				});

				mSmsCodeSendWorker.addHandler(_handler);
			}
		});
		// the code was already sent before this screen opened, so start the resend countdown now
		dontAllowResendSmsCode();
		final BaseHandler _handler = new TimerHandler(SMS_CODE_RESEND_DURATION, new ExpiryTimerListener() {
			@Override
			public void onTick(int seconds) {
				notifyRefreshResendTimer(seconds);
			}

			@Override
			public void onEnd() {
				notifyBottonEnable();
			}

			@Override
			public void onCancel() {

			}
		});

		mSmsCodeSendWorker.addHandler(_handler);

		mConfirmBtn = (Button)findViewById(R.id.unbind_btn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = UnBindIngPhoneActivity.this.getCurrentFocus();
				if (view != null) 
					HideSoftInput(view.getWindowToken());
				final String _smscode = mverificationCodeText.getText().toString().trim();
						Log.d(TAG, "start verification Code task");
						// The code must pass checkVerificationCode and a request id must exist;
						// otherwise the click only hides the keyboard.
						if(checkVerificationCode() && (result_reqId != null)){
							mProgressDialog = new ProgressDialog(context);
							final String _message = getString(R.string.unbind_security_phone);
							mProgressDialog.setTitle(_message + "");
							mProgressDialog.setCancelable(false);
							mProgressDialog.show();
							
							EventBus.getDefault().post(new SetUnbindSecurityPhone(_smscode, result_reqId));
						}
			}
		});
	}
	
	
	/**
	 * Returns the negation of ValidateUtil.isEmpty for the code field, which also receives the
	 * input_binding_code string.
	 */
	private boolean checkVerificationCode(){
		if (ValidateUtil.isEmpty(mverificationCodeText, getResources().getString(R.string.input_binding_code))) {
			return false;
		}
		else{
			return true;
		}
		
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the countdown worker made in init, then stops receiving EventBus events.
		mSmsCodeSendWorker.destroy();
		EventBus.getDefault().unregister(this);
	}
	
	
	/**
	 * Created as a field during activity construction, so it is bound to the main looper and
	 * handleMessage can touch the button. For example, arg1 = 12 sets the label to "12" plus the
	 * x_seconds_send_again text.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == SMS_CODE_SEND_CODE){
				mGetCodeBtn.setText(msg.arg1 + getResources().getString(R.string.x_seconds_send_again));
			}
			if(msg.what == SMS_CODE_SEND_CODE_OVER){
				allowResendSmsCode();

			}
		}
	};
	private void notifyRefreshResendTimer(int seconds) {
		mHandler.sendMessage(mHandler.obtainMessage(SMS_CODE_SEND_CODE, seconds, 0));
	}
	private void notifyBottonEnable(){
		mHandler.sendMessage(mHandler.obtainMessage(SMS_CODE_SEND_CODE_OVER));
	}



	private void allowResendSmsCode() {

		mGetCodeBtn.setTextColor(Color.WHITE);
		mGetCodeBtn.setText(getResources().getString(R.string.resend_btn));
		mGetCodeBtn.setBackgroundResource(R.drawable.green_button);  
		mGetCodeBtn.setClickable(true);
	}

	private void dontAllowResendSmsCode() {

		mGetCodeBtn.setFocusable(false);
		mGetCodeBtn.setTextColor(Color.parseColor("#808080"));
		mGetCodeBtn.setBackgroundResource(R.drawable.green_button_frame_pressed);
		mGetCodeBtn.setText(SMS_CODE_RESEND_DURATION+ getResources().getString(R.string.x_seconds_send_again));
		
		mGetCodeBtn.setClickable(false);
	}

	/**
	 * EventBus runs this on a background thread, so the blocking network call stays off the UI. A
	 * result is posted even when it is null, so the progress dialog is always dismissed.
	 */
	public void onEventAsync(GetSmsCode event) {
		
		String result = getSmsCodeForUnBindSecurityPhone();
		if(result == null) {
			Log.d(TAG, "get failed ...");
		} else if(result.equals("success")) {
			Log.d(TAG, "success , reqId :"  + result_reqId);
		} else {
			Log.d(TAG, "error happen :" + result);
		}
		
		EventBus.getDefault().post(new GetSmsCodeResult(result));
	}
	
	public void onEventAsync(SetUnbindSecurityPhone request) {
		
		String result = SetUnbindSecurityPhoneBySmsCode(request.getSmsCode(),request.getReqId());
		if(result == null) {
			Log.d(TAG, "set failed ...");
		} else if(result.equals("success")) {
			Log.d(TAG, "set security phone success");
		} else {
			Log.d(TAG, "error happen :" + result);
		}
		
		EventBus.getDefault().post(new SetUnbindSecurityPhoneResult(result));
	}
	
	/**
	 * Only "success" clears the security phone, both on the user held by ContacterManager and in
	 * MyPrivateInfoManager, and then closes the screen. A null result shows the generic failure
	 * toast; any other text is shown as-is and the screen stays open.
	 */
	public void onEventMainThread(SetUnbindSecurityPhoneResult result) {
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		if (result.getResult() == null) {
			Toast.makeText(context, getString(R.string.set_unbind_security_phone_failed),Toast.LENGTH_SHORT).show();
		} else if ("success".equals(result.getResult())) {
			
			Toast.makeText(context, getString(R.string.set_unbind_security_phone_success), Toast.LENGTH_SHORT).show();
			User _userMe = ContacterManager.getInstance().getUserMe();
			_userMe.setSecurityPhone("");
			ContacterManager.getInstance().setUserMe(_userMe);
			MyPrivateInfoManager.getInstance().setSecurityPhone("");
			finish();
		} else {
			Toast.makeText(context, result.getResult(),Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onEventMainThread(GetSmsCodeResult result) {
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		
		if (result.getResult() == null) {
			Toast.makeText(context, getString(R.string.server_excp_sms_send_fail_retry_later),Toast.LENGTH_SHORT).show();
		} else if ("success".equals(result.getResult())) {
			
			Toast.makeText(context, getString(R.string.sms_verification_code_send_success), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, result.getResult(),Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Sends an UnBindSecurityPhoneExtension with no code or reqId and the last flag true, then
	 * waits for the reply carrying the same packet ID. It returns null when there is no
	 * connection, on a timeout, on a reply without success, or on error codes other than 500 and
	 * 400. It returns net_err_op_failed when sending throws, and "success" after storing the new
	 * request id.
	 */
	private String getSmsCodeForUnBindSecurityPhone() {

		String result = null;


		final UnBindSecurityPhoneExtension iq = new UnBindSecurityPhoneExtension(
				ContacterManager.getInstance().getUserMe().getJID(),
				null,
				null, true);

		final XMPPConnection con = XmppConnectionManager.getInstance().getConnection();

		if (con == null) {

			Log.w(TAG, "connection is null get sms code failed");
			return result;
		}

		// The collector is created before sending so a fast reply is still caught; it is cancelled
		// on every later path.
		final PacketCollector collector = con.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		try {
			con.sendPacket(iq);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when  get sms code");
			collector.cancel();
			result = ApplicationContext.get().getString(R.string.net_err_op_failed);

			return result;
		}

		Packet replyPacket = null;
		final UnBindSecurityPhoneExtension response;

		try {
			// On timeout nextResult returns null, and casting null does not throw, so a timeout
			// reaches the response == null branch.
			replyPacket = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			// an error reply is a plain IQ, so this cast fails for it
			response = (UnBindSecurityPhoneExtension)replyPacket;		
			collector.cancel();

		}catch (Exception ex) {
			ex.printStackTrace();
			collector.cancel();

			// A 500 error carries JSON in its message, and its "description" field becomes the
			// result, e.g. {"description":"x"} gives "x". A 400 error's message is used directly.
			if (ex instanceof ClassCastException) {

				IQ responseIQ = (IQ) replyPacket;		
				if (responseIQ.getError().getCode() == 500) {
					String error = responseIQ.getError().getMessage();
					Log.w(TAG, "get sms code error text:" + error);

					JSONObject errorJsonObject = JSONObject.parseObject(error);		
					result = errorJsonObject.getString("description");	
				}
				else if(responseIQ.getError().getCode() == 400){

					result = responseIQ.getError().getMessage();
				}
			} else{		
				Log.w(TAG, "encounter excp(fail) when get sms code result");
			}

			return result;
		}

		if (response == null) {	

			Log.w(TAG, "response is null when  get sms code");
		} else if (response.isSuccess()) {
			
			// Later unbind requests use the request id that goes with the most recently sent code.
			this.result_reqId = response.getResult_reqId();
			result = "success";
		}

		return result;
	}
	
	/**
	 * Same exchange as getSmsCodeForUnBindSecurityPhone, but it sends the typed code and request
	 * id with the flag false. On success it returns "success" and leaves result_reqId unchanged.
	 */
	private String SetUnbindSecurityPhoneBySmsCode(String smsCode, String reqId) {

		String result = null;


		final UnBindSecurityPhoneExtension iq = new UnBindSecurityPhoneExtension(
				ContacterManager.getInstance().getUserMe().getJID(),
				smsCode,
				reqId, false);

		final XMPPConnection con = XmppConnectionManager.getInstance().getConnection();

		if (con == null) {

			Log.w(TAG, "connection is null set security phone failed");
			return result;
		}

		final PacketCollector collector = con.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		try {
			con.sendPacket(iq);
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when  set security phone");
			collector.cancel();
			result = ApplicationContext.get().getString(R.string.net_err_op_failed);

			return result;
		}

		Packet replyPacket = null;
		final UnBindSecurityPhoneExtension response;

		try {
			replyPacket = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			// an error reply is a plain IQ, so this cast fails for it
			response = (UnBindSecurityPhoneExtension)replyPacket;		
			collector.cancel();

		}catch (Exception e) {
			e.printStackTrace();
			collector.cancel();

			if (e instanceof ClassCastException) {

				IQ responseIQ = (IQ) replyPacket;		
				if (responseIQ.getError().getCode() == 500) {
					String error = responseIQ.getError().getMessage();
					Log.w(TAG, "set security phone error text:" + error);

					JSONObject errorJsonObject = JSONObject.parseObject(error);		
					result = errorJsonObject.getString("description");	
				}
				else if(responseIQ.getError().getCode() == 400){

					result = responseIQ.getError().getMessage();
					Log.w(TAG, "set security phone error text:" + result);
				}
			} else{			
				Log.w(TAG, "encounter excp(fail) when set security phone result");
			}

			return result;
		}

		if (response == null) {	

			Log.w(TAG, "response is null when  set security phone");
		} else if (response.isSuccess()) {
			//success
			result = "success";
		}

		return result;
	}
	
	/**
	 * Does nothing for a null token; HIDE_NOT_ALWAYS asks the input method to hide only if it was
	 * not forced open.
	 */
	private void HideSoftInput(IBinder token)
	{
		if (token != null)
		{
			InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	
}
