/*
 * Handles a user's request to place a SIP call to a contact. showDialogandMakeCall records the
 * call type, starts a CheckNetThread and shows a progress dialog. Messages to the static handler
 * then close the dialog: what 1 runs makeCallProcess and what 0 shows a network error toast.
 * makeCallProcess asks ISipService whether an account is active and whether a call is in progress.
 * It then either dials the callee with extra headers or, when a live call to that callee exists,
 * broadcasts its session. Only the four-argument constructor builds the progress dialog that this
 * flow needs.
 */
package com.view.asim.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.activity.sip.InCallScreen;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.User;
import com.view.asim.sip.api.ISipService;
import com.view.asim.sip.api.SipCallSession;

//此类主要是对用户点击呼叫进行处理，
//makeCalls中检查网络，若通过则
//makeCallProcess进行呼叫
public class MakeCallsWithChoosen{
	private final int optionNormal = 0;
	private final int optionSecret = 1;
	private ISipService service ;
	private Context context;
	private User callee;
	private String callType;
	private String activityName;
	private AlertDialog mAlertDialog = null;
	/**
	 * Static, so each makeCalls call replaces the handler for every instance. Handler() with no
	 * arguments binds it to the looper of the thread that calls makeCalls.
	 */
	public static Handler handler; 
	CheckNetThread cnt;
	ProgressDialog pd;
	
	/**
	 * Leaves every field unset. The setters can supply service, context and callee, but only the
	 * other constructor creates the progress dialog.
	 */
	public MakeCallsWithChoosen (){
		
	}
	
	public MakeCallsWithChoosen (ISipService service, Context context, 
			User callee, String name){
		this.service = service;
		this.context = context;
		this.callee = callee;
		this.activityName = name;
		pd = new ProgressDialog(context);
		pd.setCancelable(true);
		pd.setTitle(context.getResources().getString(R.string.please_wait));
		pd.setMessage(context.getResources().getString(R.string.checknet_ing));
		pd.setOnCancelListener(cancelListener);
	}

	/**
	 * cnt is assigned in makeCalls before pd.show(), so by the time the dialog can be cancelled
	 * the thread exists. Cancelling sets both of the thread's state flags and tells the user the
	 * check was cancelled.
	 */
	private DialogInterface.OnCancelListener cancelListener = 
			new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			cnt.setOutTimeState(true);
			cnt.setSuccessState(true);
			showToast(context,context.getResources()
					.getString(R.string.initiative_cancel));
		}
	};

	public ProgressDialog getDialogInstance(){
		return pd;
	}
	
	/**
	 * Returns an intent only when the stored session's remote contact contains the callee name,
	 * trimmed and minus its first character, and the call is in one of the listed active states.
	 * Otherwise it returns null. For example, a name " a1001 " is matched as "1001".
	 */
	private Intent showCurrCalleeActivity(User mUser) {
		SipCallSession s = InCallScreen.CALLSTATE.get("callstate");
		
		if (s != null) {			
			if (s.getRemoteContact().contains(mUser.getName().trim().substring(1))){
				int callState = s.getCallState();
				
				// 通话仍在进行中的各个状态
				if (callState == SipCallSession.STATE_INCOMING ||
						callState == SipCallSession.STATE_CALLING ||
						callState == SipCallSession.STATE_CONNECTING || 
						callState == SipCallSession.STATE_CONFIRMED ||
						callState == SipCallSession.STATE_EARLY) {
					
					SipCallSession toSendInfo = new SipCallSession(s);
					Intent newIntent = new Intent( "progress_killed_hangup");
					
					newIntent.putExtra("call_info", toSendInfo);
					return newIntent;
				} 
			}
		}
		return null;
	}
	
	/**
	 * Only starts the network check; the call is placed later, from the handler.
	 */
	public void showDialogandMakeCall()
	{
		Log.e(activityName, "show dialog and make call!!" + callee );
		if(AKeyManager.isSecurity()){
			makeCalls("[\"security_phone\"]");		
        }else{
			makeCalls("[\"security_phone\"]");
        }
	}
	
	public void dismissChoosenDialog()
	{
		if(mAlertDialog != null)
		{
			mAlertDialog.dismiss();
		}
	}
	
	/**
	 * The header bundle goes under opt_call_extra_headers, the form that makeCallWithOptions
	 * receives.
	 */
	private Bundle optionBuilder(User callee, int option){
		Bundle opts = new Bundle();
		Bundle headers = new Bundle();	
		Log.e(activityName,"option: " + option);
		if(option == 0){	
			headers.putString("X-header-user-security-status", 
					"[\"security_phone\"]");	

		}else{
			headers.putString("X-header-user-security-status", 
					"[\"security_phone\"]");
		}		
		opts.putBundle("opt_call_extra_headers", headers);
		return opts;
	}
	
	/**
	 * The handler and the thread are set up before the dialog is shown, so a result or a cancel
	 * always finds both in place.
	 */
	private void makeCalls(String cType) {
		callType = cType;
		
		handler = new Handler(){
			public void handleMessage(Message msg) {
			// The dialog is dismissed for either result before acting on it.
			pd.dismiss();
			switch(msg.what){
			case 0:
				showToast(context,context.getResources()
						.getString(R.string.network_error_can_not_do_vocie_call));

				
				break;
			case 1:
				makeCallProcess();
				break;		
				}
			};
		};		

		cnt = new CheckNetThread();
		cnt.start();
		pd.show();
	}
	
	private void makeCallProcess(){
		try {
			Log.i(activityName,"hasSomeActiveAccount :" + service.hasSomeActiveAccount());
			// With no active SIP account the call cannot be routed, so the user gets the network
			// error instead.
			if (!service.hasSomeActiveAccount()) {
				showToast(context,context.getResources()
						.getString(R.string.network_error_can_not_do_vocie_call));
				Log.e(activityName, 
						"network status may be unavailable, cannot make call.");
			} else {
				boolean mycalling = service.isCalling();
				Log.i(activityName, "my sip is callling : " + mycalling);
				// The callee is recorded with NoticeManager before dialing, so the current call
				// user is already set when the call starts.
				if(!mycalling){
					NoticeManager.getInstance().setmCurrentCallUser(callee);
					//进入呼出界面	
					try {
						Bundle options = null;
						if ("[\"security_phone\"]".equals(callType)) {//加密
							options = optionBuilder(callee, optionSecret);//加密
 						}else{
 							options = optionBuilder(callee, optionNormal);//普通
 						}
						
						if(options != null){
							service.setCurrentCallType(callType);
							// The number dialed is derived from the callee's name, and the call
							// goes out from the current user's SIP account id cast to int.
							service.makeCallWithOptions(StringUtil.getCellphoneByName(callee.getName()), 
									(int)ContacterManager.getInstance().getUserMe().getSipAccountId(), options);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}else{
					//正在通话与该用户正在与该用户通话，进入通话界面，未与该用户通话，提示正在通话
					Intent intentCurr = showCurrCalleeActivity(callee);
					if(intentCurr != null){
						context.sendBroadcast(intentCurr);
					}else{
						showToast(context,context.getResources().getString(R.string.not_configured_multiple_calls_iscalling));
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private static void showToast(Context context, String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public ISipService getService() {
		return service;
	}

	public void setService(ISipService service) {
		this.service = service;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public User getCallee() {
		return callee;
	}

	public void setCallee(User callee) {
		this.callee = callee;
	}

	public String getCallType() {
		return callType;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
	
}
