/*
 * Shows one SIP call and closes itself when it ends. onCreate registers a receiver for call-change
 * broadcasts, binds the SIP service and renders the session from the starting intent. That intent,
 * later intents and matching broadcasts all go through showCall, which tracks the call's
 * direction, its first confirmation time and its move from active to inactive. On a disconnected
 * state it saves a call log, disables hang-up and finishes after one second. onDestroy undoes the
 * registration, the binding and the pending finish.
 */
package com.view.asim.activity.sip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.CallLogManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.CallLogs;
import com.view.asim.model.User;
import com.view.asim.sip.api.ISipService;
import com.view.asim.sip.api.SipCallSession;
import com.view.asim.sip.api.SipManager;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.CallsUtils;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.CircleImageView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 语音通话界面：显示对方和 "call_info" 中 SipCallSession 的通话状态，可挂断；
 * 之后的状态由 SipManager.ACTION_SIP_CALL_CHANGED 广播送来。通话结束时记一条通话记录
 * (calllogs)并通知通话记录列表刷新，一秒后关闭。
 */
public class InCallScreen extends ActivitySupport {
	private static final String TAG = "InCallScreen";

	/** 当前通话的最新状态，键为 "callstate"；由 SIP 服务在每次状态变化时写入。 */
	public static final Map<String, SipCallSession> CALLSTATE = new ConcurrentHashMap<String, SipCallSession>();

	private CircleImageView mAvatarImg;
	private TextView mNameTxt;
	private TextView mStatusTxt;
	private Button mHangupBtn;
	/**
	 * Latest session shown; its call id filters later broadcasts, and its previous value is what
	 * showCall compares against to detect the end of the call.
	 */
	private SipCallSession mCall;
	/** 呼出或呼入，按本界面看到的第一个状态 */
	private String mCallType;
	/** 接通的时刻，未接通为 0 */
	private long mConfirmedTime = 0;
	private final Handler mHandler = new Handler();

	private ISipService mService = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	private BroadcastReceiver mCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SipCallSession call = intent.getParcelableExtra(SipManager.EXTRA_CALL_INFO);
			// 只处理本界面这通电话
			if (call != null && (mCall == null || mCall.getCallId() == call.getCallId())) {
				// mCall is null only before the first showCall, so the first session accepted sets
				// the call id that every later broadcast must match.
				showCall(call);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_call_screen);
		mAvatarImg = (CircleImageView) findViewById(R.id.user_avatar_img);
		mNameTxt = (TextView) findViewById(R.id.user_nickname_txt);
		mStatusTxt = (TextView) findViewById(R.id.call_status_txt);
		mHangupBtn = (Button) findViewById(R.id.hangup_btn);
		mHangupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hangup();
			}
		});
		// Registered before the first showCall because a missing call makes onCreate finish and
		// onDestroy then unregisters it; unregistering a receiver that was never registered
		// throws.
		registerReceiver(mCallReceiver, new IntentFilter(SipManager.ACTION_SIP_CALL_CHANGED));
		AkeyChatUtils.bindSipServiceForActivity(new Intent(SipManager.INTENT_SIP_SERVICE).setPackage(getPackageName()), this, mConnection,
				Context.BIND_AUTO_CREATE);
		if (!showCall((SipCallSession) getIntent().getParcelableExtra(SipManager.EXTRA_CALL_INFO))) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showCall((SipCallSession) intent.getParcelableExtra(SipManager.EXTRA_CALL_INFO));
	}

	/**
	 * 按对方 SIP 地址中的号码找联系人，显示头像、名字和状态。返回 false 表示没有通话信息。
	 */
	private boolean showCall(SipCallSession call) {
		if (call == null) {
			Log.w(TAG, "no call info");
			return false;
		}
		// Computed before mCall is replaced, since it needs the previous session: previous active
		// and new one inactive. If the first session seen is already disconnected, mCall is null,
		// ended is false and no log is saved.
		boolean ended = mCall != null && mCall.isActive() && !call.isActive();
		if (mCall == null) {
			// Only the first session seen decides the direction; any first state other than
			// STATE_INCOMING counts as outgoing.
			mCallType = call.getCallState() == SipCallSession.STATE_INCOMING ? "incoming" : "outgoing";
		}
		// The zero check keeps the first confirmation time, so repeated CONFIRMED updates do not
		// shorten the recorded duration.
		if (call.getCallState() == SipCallSession.STATE_CONFIRMED && mConfirmedTime == 0) {
			mConfirmedTime = System.currentTimeMillis();
		}
		mCall = call;
		// The same name from getNameByCellphone finds the contact here and labels the saved call
		// log; with no contact the raw number is shown.
		String number = getRemoteNumber(call.getRemoteContact());
		User user = number == null ? null
				: ContacterManager.getInstance().getUserIncontacters(StringUtil.getNameByCellphone(number));
		if (user != null) {
			mNameTxt.setText(user.getDisplayName());
			AvatarManager.getInstance().displayUserAvatar(user, mAvatarImg);
		} else {
			mNameTxt.setText(number);
		}
		mStatusTxt.setText(CallsUtils.getStringCallState(call, this));
		if (call.getCallState() == SipCallSession.STATE_DISCONNECTED) {
			if (ended && number != null) {
				saveCallLog(StringUtil.getNameByCellphone(number));
			}
			mHangupBtn.setEnabled(false);
			// The one-second delay leaves the final status on screen before closing; onDestroy
			// removes this runnable if the activity goes away first.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 1000);
		}
		return true;
	}

	private void saveCallLog(String userName) {
		CallLogs log = new CallLogs();
		log.setName(userName);
		log.setType(mCallType);
		log.setTime(DateUtil.getCurDateStr());
		// Whole seconds, truncated: confirmed at 10,000 ms and saved at 75,500 ms gives 65; a call
		// never confirmed records 0.
		log.setDuration(mConfirmedTime == 0 ? 0 : (System.currentTimeMillis() - mConfirmedTime) / 1000);
		log.setSecurity(AKeyManager.isSecurity() ? "encryption" : "plain");
		CallLogManager.getInstance().saveCallLog(log);
		ApplicationContext.sendRefreshCalllogsBrocast();
	}

	/** "<sip:13800000000@host>" 中的号码 */
	private static String getRemoteNumber(String remoteContact) {
		if (remoteContact == null || !remoteContact.contains("sip:")) {
			return null;
		}
		// For "<sip:13800000000@host>" the text after "sip:" is "13800000000@host>" and the cut at
		// '@' leaves "13800000000"; without an '@' everything after "sip:" is kept, including a
		// trailing '>'.
		String number = remoteContact.substring(remoteContact.indexOf("sip:") + 4);
		int at = number.indexOf('@');
		return at < 0 ? number : number.substring(0, at);
	}

	private void hangup() {
		// After a successful request the screen waits for the disconnected broadcast to close it;
		// with no bound service or call, or on a RemoteException, it finishes at once.
		if (mService != null && mCall != null) {
			try {
				mService.hangup(mCall.getCallId(), 0);
				return;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键只把通话界面退到后台，不结束通话
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mCallReceiver);
		AkeyChatUtils.unbindSipServiceForActivity(this, mConnection);
		super.onDestroy();
	}
}
