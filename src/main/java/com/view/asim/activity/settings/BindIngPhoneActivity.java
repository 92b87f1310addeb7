/*
 * Runs a two-step phone binding screen: the user enters a number and requests an SMS code, then
 * submits that code. Button clicks validate the input and post GetSmsCode or SetSecurityPhone on
 * EventBus. The onEventAsync handlers run blocking XMPP IQ exchanges off the main thread and post
 * result objects, which the onEventMainThread handlers turn into toasts, button changes, or
 * finishing with RESULT_OK. mPhoneTempSave and securityPhone are filled by the request step and
 * read by the confirm step, so a code must be requested first. A TimerHandler on a Worker runs the
 * resend countdown and reports back through mHandler messages.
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
import com.view.asim.activity.CountrySelectorActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.RefreshSecurityPhoneEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MyPrivateInfoManager;
import com.view.asim.manager.SyncManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.SecurityPhone;
import com.view.asim.model.SetSecurityPhoneExtension;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.utils.ValidateUtil;
import com.view.asim.view.CountryRelativeLayout;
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

public class  BindIngPhoneActivity  extends SwipeBackActivity {
	public static final String TAG = "BindIngPhoneActivity";
	/**
	 * Seconds the Get code button stays locked after a successful send. It is also the first
	 * number shown by dontAllowResendSmsCode and the length given to the TimerHandler.
	 */
	private static final int SMS_CODE_RESEND_DURATION = 30;
	
	/**
	 * mHandler message codes. The tick message carries the remaining seconds in arg1; the over
	 * message re-enables resending.
	 */
	private static final int SMS_CODE_SEND_CODE = 1;
	private static final int SMS_CODE_SEND_CODE_OVER = 2;
    /**
     * Request code for the country picker, matched in onActivityResult.
     */
    protected static final int COUNTRY_CODE_SELECTOR = 3;
	


	private Button  mGetCodeBtn = null;
	private Button mConfirmBtn=null;
	private EditText mBindingPhoneText=null;
	private EditText mverificationCodeText=null;
	private CountryRelativeLayout country_relative_layout;
	private TextView mBackTxtBtn;
	private ProgressDialog mProgressDialog = null;
	private Worker mSmsCodeSendWorker ;
	/**
	 * Normalized number recorded by getSmsCodeForSecurityPhone: the raw digits for country 86,
	 * otherwise "00" + code + digits. The confirm click compares against it,
	 * SetSecurityPhoneBySmsCode sends it, and a successful bind returns it as the "SecurityPhone"
	 * extra.
	 */
	private String mPhoneTempSave = null;

	/**
	 * Replaced by the server's SecurityPhone when a code request succeeds. Confirm posts nothing
	 * until its request id is non-null, and after a successful bind its phone number is stored in
	 * MyPrivateInfoManager.
	 */
	private SecurityPhone securityPhone = new SecurityPhone();

	/**
	 * Timer callbacks post here instead of touching views, so label and button changes are applied
	 * by this Handler.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == SMS_CODE_SEND_CODE) {
				// Pads single digits to keep a two-digit count, e.g. arg1 = 7 gives "07" followed
				// by the suffix string, while 12 is shown as "12".
				if(msg.arg1<=9) {
					mGetCodeBtn.setText("0"+ msg.arg1 + getResources().getString(R.string.x_seconds_send_again_resetpassed));
				} else {
					mGetCodeBtn.setText( msg.arg1 + getResources().getString(R.string.x_seconds_send_again_resetpassed));		
				}
				}
			if (msg.what == SMS_CODE_SEND_CODE_OVER) {
				allowResendSmsCode();
			}

		}
	};
	
   /**
    * Recolors the title bar whenever an AKEY_STATUS_UPDATE broadcast arrives. It is registered
    * only between onResume and onPause.
    */
   private BroadcastReceiver receiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();

           if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
        	   refreshViewOnAUKeyStatusChange();
           }
       }
   };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Must come before setContentView, because Android rejects window features requested after
	    // content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_phonenumber_layout);
		// Lets the onEventAsync and onEventMainThread methods below receive events; onDestroy
		// undoes this.
		EventBus.getDefault().register(this);
		init();
	}
	
	@Override
    protected void onResume() {

        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.AKEY_STATUS_UPDATE);
        registerReceiver(receiver, filter);
        
        // Recolors on every resume, because broadcasts sent while paused were not received.
        refreshViewOnAUKeyStatusChange();

    }
	
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }
	
    /**
     * Picks the title bar color and back button background from AKeyManager.isSecurity(). It reads
     * mBackTxtBtn, which init sets, so it works only after onCreate has run.
     */
    private void refreshViewOnAUKeyStatusChange(){
    	View titleBar = findViewById(R.id.main_head_binding_phone);
    	if (AKeyManager.isSecurity()) {
    		titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
    		mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
    	} else {
    		titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
    		mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background);
    	}
    }

	private void init() {
		// Hosts the resend countdown handler added after a successful send; onDestroy tears it
		// down.
		mSmsCodeSendWorker = new Worker();
		mSmsCodeSendWorker.initilize("sms send worker for bind phone");
		
		mBackTxtBtn = ((TextView) findViewById(R.id.title_back_btn_for_binding_phone));
		mBackTxtBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mBindingPhoneText = (EditText) findViewById(R.id.binding_phone_input_txt);
		mverificationCodeText = (EditText) findViewById(R.id.binding_get_code_txt);
		country_relative_layout=(CountryRelativeLayout) findViewById(R.id.country_relative_layout);
		// The stored country is shown only when both its name and its code are non-null; otherwise
		// the layout keeps its default text.
		if((AppConfigManager.getInstance().getCountryName()!=null)&&(AppConfigManager.getInstance().getCountryCode()!=null)){
			country_relative_layout.setmCountryCurrentText(AppConfigManager.getInstance().getCountryName()+"(+"+AppConfigManager.getInstance().getCountryCode()+")");
		}
		country_relative_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(BindIngPhoneActivity.this, CountrySelectorActivity.class);
				startActivityForResult(intent, COUNTRY_CODE_SELECTOR);
			}
		});
		mGetCodeBtn=(Button) findViewById(R.id.get_bind_phone_btn);
		mConfirmBtn =(Button) findViewById(R.id.set_btn);
		// Confirm stays disabled until a code has been sent successfully;
		// onEventMainThread(GetSmsCodeResult) enables it.
		mConfirmBtn.setEnabled(false);
		mConfirmBtn.setBackgroundResource(R.drawable.green_button_frame_can_not_presse);

		mGetCodeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				View view = getCurrentFocus();
				if (view != null) {
					HideSoftInput(view.getWindowToken());
				}
				//检查文本框不为空,数字格式是否正确,检查是否为本人电话
				if (checkPhone()) {
					// start get smscode task
					// start progress dialog

					mProgressDialog = new ProgressDialog(context);
					mProgressDialog = new ProgressDialog(context);
					String message = getString(R.string.get_smscode_for_securityPhone);
					mProgressDialog.setTitle("" + message);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
					
					// onEventAsync(GetSmsCode) handles this on a background thread, and the dialog
					// is dismissed when GetSmsCodeResult comes back.
					EventBus.getDefault().post(new GetSmsCode());
				}
			}
		});
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View view = getCurrentFocus();
				if (view != null) {
					HideSoftInput(view.getWindowToken());
				}
				final String verificationCode = mverificationCodeText.getText().toString().trim();
				 Log.d(TAG, "start verification Code task");
					String phoneNum;
				 	// Builds the number the same way getSmsCodeForSecurityPhone does. For example,
				 	// country 44 and input 7700 give "00447700". Comparing that with
				 	// mPhoneTempSave catches a changed number or country since the code was
				 	// requested.
				 	String countryCode =  country_relative_layout.getCountryCode();
				 	if("86".equals(countryCode)){
				 		phoneNum = mBindingPhoneText.getText().toString().trim();
				 	} else {
				 		phoneNum = "00" + countryCode + mBindingPhoneText.getText().toString().trim();
				 	}
					Log.d(TAG, "checkPhone :" + checkPhone()
							+ "checksmscode:" + checkVerificationCode() + "reqId :" + securityPhone.getReqId());
					// mPhoneTempSave stays null until a code request has run, so in that case the
					// click only logs.
					if (mPhoneTempSave == null) {
						Log.d(TAG, "phone num is null");
					} else if (mPhoneTempSave .equals( phoneNum)) {
						Log.d(TAG, "phone num douable check is OK");
						// Nothing is sent and no dialog appears unless both fields pass and a
						// request id came back from a successful code request.
						if (checkPhone() && checkVerificationCode() && (securityPhone.getReqId() != null)) {
							// start progress dialog
							// start set security phone task
							mProgressDialog = new ProgressDialog(context);
							String message = getString(R.string.set_securityPhone_by_smsCode);
							mProgressDialog.setTitle("" + message);
							mProgressDialog.setCancelable(false);
							mProgressDialog.show();
							EventBus.getDefault().post(new SetSecurityPhone(verificationCode, securityPhone.getReqId()));
						}
					} else {
						Toast.makeText(context,  getString(R.string.phone_num_not_same), Toast.LENGTH_SHORT).show();
					}
			}
		});
	}

	// 检查文本框不为空,数字格式是否正确,检查是否为本人电话
	private boolean checkPhone() {
		// An empty field fails first. For country 86 the raw digits must pass isMobileNumber.
		// Other countries must pass isCountryMobileNumber and are compared in the "00" + code form
		// used elsewhere. In both branches the check passes only when isMyPhoneNumber returns
		// false.
		return !ValidateUtil.isEmpty(mBindingPhoneText, getResources().getString(R.string.modify_phonenumber_tips))
			&&
				( "86".equals(country_relative_layout.getCountryCode()) ?
						(ValidateUtil.isMobileNumber(mBindingPhoneText) && !ValidateUtil.isMyPhoneNumber(mBindingPhoneText,mBindingPhoneText.getText().toString().trim())):
						(ValidateUtil.isCountryMobileNumber(mBindingPhoneText) && !ValidateUtil.isMyPhoneNumber(mBindingPhoneText,"00" + country_relative_layout.getCountryCode() + mBindingPhoneText.getText().toString().trim())));
	}

	private boolean checkVerificationCode() {
		// Only emptiness is checked here; the server decides whether the code is correct.
		return !ValidateUtil.isEmpty(mverificationCodeText, getResources().getString(R.string.input_binding_code));
	}

	public  void onDestroy() {
		super.onDestroy();
		// Tears down the worker created in init and unregisters from EventBus, pairing the setup
		// done in onCreate.
		mSmsCodeSendWorker.destroy() ;
		EventBus.getDefault().unregister(this);


	}

	/**
	 * Called from the timer's onTick; the remaining seconds travel in arg1 to mHandler.
	 */
	private void notifyRefreshResendTimer(int sec) {
		mHandler.sendMessage(mHandler.obtainMessage(SMS_CODE_SEND_CODE, sec, 0));
	}

	private void notifyBottonEnable() {
		mHandler.sendMessage(mHandler.obtainMessage(SMS_CODE_SEND_CODE_OVER));
	}

	/**
	 * Runs when the countdown ends. It restores the button and unlocks the number field so the
	 * user can change the number and ask again.
	 */
	private void allowResendSmsCode(){
		mGetCodeBtn.setTextColor(Color.parseColor("#808080"));
		mGetCodeBtn.setText(getResources().getString( R.string.resend_btn));
		mGetCodeBtn.setBackgroundResource(R.drawable.button_solid_background);
		mGetCodeBtn.setClickable(true);
		mBindingPhoneText.setEnabled(true);
		mBindingPhoneText.setFocusableInTouchMode(true);  
		mBindingPhoneText.setFocusable(true);
	}


	/**
	 * Locks the number field while a code is outstanding, so the value recorded in mPhoneTempSave
	 * cannot be edited during the countdown. The label starts at SMS_CODE_RESEND_DURATION.
	 */
	private void dontAllowResendSmsCode(){
		mGetCodeBtn.setFocusable(false);
		mGetCodeBtn.setTextColor(Color.parseColor("#a4a4a4"));
		mGetCodeBtn.setBackgroundResource(R.drawable.button_solid_background);
		mGetCodeBtn.setText(SMS_CODE_RESEND_DURATION+getResources().getString(R.string.x_seconds_send_again_resetpassed));
		mGetCodeBtn.setClickable(false);
		mBindingPhoneText.setEnabled(false);  
		mBindingPhoneText.setFocusable(false);  
		mBindingPhoneText.setFocusableInTouchMode(false);  
	}

	/**
	 * Result events, posted from the background handlers to the main-thread handlers. A null
	 * result means failure with no message, "success" means success, and any other string is a
	 * server or network message shown as is.
	 */
	public class GetSmsCodeResult {
		private String result;

		public GetSmsCodeResult(String result) {
			this.result = result;
		}

		public String getResult() {
			return result;
		}
}
	public class SetSecurityPhoneResult {
		private String result;

		public SetSecurityPhoneResult(String result) {
			this.result = result;
		}

		public String getResult() {
			return result;
		}
	}
	/**
	 * Confirm-step event carrying the typed code and the request id from the code step to
	 * onEventAsync(SetSecurityPhone).
	 */
	public  class SetSecurityPhone {
		String smsCode;
		private String reqId;
		public SetSecurityPhone(String smsCode,String reqId) {
			this.smsCode = smsCode;
			this.reqId = reqId;
		}
		
		public String getSmsCode() {
			return smsCode;
		}

		public String getReqId() {
			return reqId;
		}

	}
	/**
	 * Has no fields; its type alone routes it to onEventAsync(GetSmsCode).
	 */
	public  class GetSmsCode {

	
	}
	
	/**
	 * EventBus runs this off the main thread because the IQ exchange blocks for up to the packet
	 * reply timeout. The result is posted even when null, so the progress dialog is always
	 * dismissed.
	 */
	public void onEventAsync(GetSmsCode getCode) {		
		String result = getSmsCodeForSecurityPhone();
		if (result == null) {
			Log.d(TAG, "get failed ...");
		} else if (result.equals("success")) {
			Log.d(TAG, "success , reqId :" + securityPhone.getReqId());
		} else { // 错误处理
			Log.d(TAG, "error happen :" + result);
		}
		EventBus.getDefault().post(new GetSmsCodeResult(result));
		
	}
	/**
	 * Same pattern for the confirm step; the code and request id come from the event, not from the
	 * views.
	 */
	public void onEventAsync(SetSecurityPhone setSecurityPhoneBySmsCode) {
		String result = SetSecurityPhoneBySmsCode(setSecurityPhoneBySmsCode.getSmsCode() ,setSecurityPhoneBySmsCode.getReqId());
		if (result == null) {
			Log.d(TAG, "set failed ...");
		} else if (result.equals("success")) {
			Log.d(TAG, "set security phone success");
		} else { // 错误处理
			Log.d(TAG, "error happen :" + result);
		}
		EventBus.getDefault().post(new SetSecurityPhoneResult(result));
		
	}
	
	/**
	 * On success, hands mPhoneTempSave back to the caller under "SecurityPhone" with RESULT_OK and
	 * closes. A null result shows a generic failure toast, and any other text is shown verbatim.
	 */
	public void onEventMainThread(SetSecurityPhoneResult result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (result.getResult() == null) {
			Toast.makeText(context, getString(R.string.set_security_phone_failed), Toast.LENGTH_SHORT).show();
		} else if ("success".equals(result.getResult())) {
			Toast.makeText(context, getString(R.string.set_security_phone_success), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("SecurityPhone",  mPhoneTempSave);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(context, result.getResult() , Toast.LENGTH_SHORT).show();
		}
	}
	public void onEventMainThread(GetSmsCodeResult result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (result.getResult() == null) {
			Toast.makeText(context, getString(R.string.server_excp_sms_send_fail_retry_later), Toast.LENGTH_SHORT).show();
		} else if ("success".equals(result.getResult())) {
			Toast.makeText(context, getString(R.string.sms_verification_code_send_success), Toast.LENGTH_SHORT).show();
			// Success starts the resend lock and enables confirm, since securityPhone now holds
			// the request id.
			dontAllowResendSmsCode();
			mConfirmBtn.setEnabled(true);
			mConfirmBtn.setBackgroundResource(R.drawable.green_button);
			// Ticks and the end are forwarded as mHandler messages. onCancel does nothing, so the
			// button keeps whatever state it had.
			BaseHandler handler = new TimerHandler(SMS_CODE_RESEND_DURATION,
					new ExpiryTimerListener() {

						@Override
						public void onTick(int sec) {
							notifyRefreshResendTimer(sec);
						}

						@Override
						public void onEnd() {
							notifyBottonEnable();
						}

						@Override
						public void onCancel() {
						}

					});
			mSmsCodeSendWorker.addHandler(handler);
		} else {
			Toast.makeText(context, result.getResult() , Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Records mPhoneTempSave before any network step, so confirm compares against it even when the
	 * request fails. It then sends a request-code IQ with no code and no request id and a final
	 * true. It returns "success" when the reply succeeds, a localized network error when sending
	 * throws, and null with no connection, on timeout, or when the reply is not successful.
	 */
	private String getSmsCodeForSecurityPhone() {
		String ret = null;

		String countryCode = country_relative_layout.getCountryCode();
		if("86".equals(countryCode)){
			mPhoneTempSave = mBindingPhoneText.getText().toString().trim();
		} else {
			mPhoneTempSave = "00" + countryCode +  mBindingPhoneText.getText().toString().trim();
		}
		SetSecurityPhoneExtension req = new SetSecurityPhoneExtension(ContacterManager
				.getInstance().getUserMe().getJID(), mPhoneTempSave, null, null, true);
		
		XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
		if (conn == null) {
			Log.w(TAG, "connection is null get sms code failed");
		} else {
				//connect success
				PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(
						req.getPacketID()));
				Packet response = null;
				// The collector is created before the packet is sent, so a fast reply is not
				// missed. Every exit path after its creation cancels it.
				try {
					//sendPacket:IOException; 
					//NotConnectedException 	- if the XMPP connection is not connected.
					conn.sendPacket(req);
				} catch (Exception excp) {
					collector.cancel();
					excp.printStackTrace();
					Log.w(TAG, "encounter excp(fail) when  get sms code");
		    		ret = ApplicationContext.get().getString(
							R.string.net_err_op_failed);
					return ret;
				}
			
				//nextResult:InterruptedException
				//InterruptedException - if the calling thread is interrupted while waiting 
				//for a packet to become available.
				SetSecurityPhoneExtension setSecurityPhoneExtension;
				try {
					// nextResult returns null on timeout. A null passes the cast and reaches the
					// null check below.
					response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
					setSecurityPhoneExtension = (SetSecurityPhoneExtension) response;
					collector.cancel();
				} catch (Exception e) {
					collector.cancel();
					e.printStackTrace();
					// an error IQ cannot be cast to the extension
					if(e instanceof ClassCastException){
						// A reply that is an error IQ cannot be cast to SetSecurityPhoneExtension,
						// so the ClassCastException marks a server refusal. For code 500 the error
						// message is a JSON object and its "description" field becomes the result.
						// For code 400 the raw message is used. Any other code, no error element or
						// a message that is not JSON leaves the result null.
						try {
						IQ error = (IQ) response ;
                        if (error.getError().getCode() == 500) {
                            String text = error.getError().getMessage();
                            Log.w(TAG, "get sms code error text:" + text);
                            JSONObject json = JSONObject.parseObject(text);
                            ret = json.getString("description");
                        } else if (error.getError().getCode() == 400) {
							ret  = error.getError().getMessage() ;
                        }
						} catch (Exception errorExcp) {
							errorExcp.printStackTrace();
						}
					} else {
						Log.w(TAG, "encounter excp(fail) when get sms code result");
					}
					return ret;
				}
				if (setSecurityPhoneExtension == null) {
					Log.w(TAG, "response is null when  get sms code");
				} else if (setSecurityPhoneExtension.isSuccess()) {
					// Keeps the server's record, whose request id the confirm step must send back.
					securityPhone = setSecurityPhoneExtension.getSecurityPhone();	
					ret = "success";
				}
			}
		

		return ret;
	}
	
	/**
	 * Sends the typed code and request id for mPhoneTempSave with a final false. Error replies are
	 * mapped as in getSmsCodeForSecurityPhone: a 500 message is parsed as JSON for "description",
	 * a 400 message is logged and used raw, and anything else yields null.
	 */
	private String SetSecurityPhoneBySmsCode(String smsCode, String reqId) {
		String ret = null;

		SetSecurityPhoneExtension req = new SetSecurityPhoneExtension(ContacterManager
				.getInstance().getUserMe().getJID(), mPhoneTempSave, smsCode, reqId, false);
		
		XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
		if (conn == null) {
			Log.w(TAG, "connection is null set security phone failed");
		} else {
				//connect success
				PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(
						req.getPacketID()));
				Packet response = null;
				try {
					//sendPacket:IOException; 
					//NotConnectedException 	- if the XMPP connection is not connected.
					conn.sendPacket(req);
				} catch (Exception excp) {
					collector.cancel();
					excp.printStackTrace();
					Log.w(TAG, "encounter excp(fail) when  set security phone");
		    		ret = ApplicationContext.get().getString(
							R.string.net_err_op_failed);
					return ret;
				}
			
				//nextResult:InterruptedException
				//InterruptedException - if the calling thread is interrupted while waiting 
				//for a packet to become available.
				SetSecurityPhoneExtension setSecurityPhoneExtension;
				try {
					response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
					setSecurityPhoneExtension = (SetSecurityPhoneExtension) response;
					collector.cancel();
				} catch (Exception e) {
					collector.cancel();
					e.printStackTrace();
					// an error IQ cannot be cast to the extension
					if(e instanceof ClassCastException){
						try {
						IQ error = (IQ) response ;
                        if (error.getError().getCode() == 500) {
                            String text = error.getError().getMessage();
                            Log.w(TAG, "set security phone error text:" + text);
                            JSONObject json = JSONObject.parseObject(text);
                            ret = json.getString("description");
                        } else if (error.getError().getCode() == 400) {
                        	 String text = error.getError().getMessage();
                             Log.w(TAG, "set security phone error text:" + text);
                             ret = text;
						}
						} catch (Exception errorExcp) {
							errorExcp.printStackTrace();
						}
					} else {
						Log.w(TAG, "encounter excp(fail) when set security phone result");
					}
					return ret;
				}
				if (setSecurityPhoneExtension == null) {
					Log.w(TAG, "response is null when  set security phone");
				} else if (setSecurityPhoneExtension.isSuccess()) {
					//返回成功
					//同时改变Asim内的数据
					MyPrivateInfoManager.getInstance().setSecurityPhone(securityPhone.getmPhoneNum());
					SyncManager.getSingleton().updateSyncInfo("my_private_info", setSecurityPhoneExtension.getVersionCode());
					ret = "success";
				}
			}
		
		
		return ret;
	}
	/**
	 * Hides the keyboard for the focused window; a null token is ignored.
	 */
	private void HideSoftInput(IBinder token) {
		if (token != null) {
			InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(token,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	/**
	 * Closes without setting a result once the current user has a non-blank security phone. A null
	 * user, a null phone or a blank one such as "  " keeps the screen open.
	 */
	public void onEventMainThread(RefreshSecurityPhoneEvent event) {
		User me = ContacterManager.getInstance().getUserMe();
		if (me != null) {
			if (me.getSecurityPhone() != null) {
				if (!me.getSecurityPhone().trim().isEmpty()) {
					finish();
				}
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the country picker is handled. A canceled pick or null data leaves
		// the label unchanged, and the new label is the name followed by the number in
		// parentheses.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case COUNTRY_CODE_SELECTOR:
				// 选择国家后设置
				if (data != null) {
					String countryName = data.getStringExtra("countryName");
					String countryNumber = data.getStringExtra("countryNumber");
					country_relative_layout.setmCountryCurrentText(countryName
							+ "(" + countryNumber + ")");
				}
				break;

			default:
				break;
			}
		}
	}
}
