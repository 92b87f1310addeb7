package com.view.asim.sip.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.view.asim.activity.sip.InCallScreen;
import com.view.asim.dbg.Log;
import com.view.asim.sip.api.ISipService;
import com.view.asim.sip.api.SipCallSession;
import com.view.asim.sip.api.SipManager;
import com.view.asim.sip.api.SipProfile;

/**
 * Stand-in for the SIP voice service (a SIP engine with its media cannot be had here). It binds
 * and answers the app's calls: an account counts as active once SipManager.account is set; a call
 * is placed (state CALLING, the InCallScreen opens) and, with no SIP server or media to connect
 * to, ends after a short wait with status 503, or at once when hung up or when the contact goes
 * offline. Each state change is put in InCallScreen.CALLSTATE and broadcast as
 * SipManager.ACTION_SIP_CALL_CHANGED. The "progress_killed_hangup" broadcast brings the screen of
 * the current call back.
 */
public class SipService extends Service {
	private static final String TAG = "SipService";

	/** How long a placed call waits before it ends unanswered. */
	private static final long NO_SERVER_END_DELAY = 3000;

	private static volatile boolean sWishCancel = false;
	private static volatile SipService sSingleton = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SipCallSession mCurrentCall = null;
	private String mCurrentCallType = null;
	private int mNextCallId = 1;

	/** Set while the user is leaving the app, so that new invites are refused. */
	public static boolean isWishCancel_() {
		return sWishCancel;
	}

	public static void setWishCancel_(boolean wishCancel) {
		sWishCancel = wishCancel;
	}

	/** The running service, or null when it is not started. */
	public static SipService getSingleton() {
		return sSingleton;
	}

	public ISipService getBinder() {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sSingleton = this;
		registerReceiver(mShowCallReceiver, new IntentFilter("progress_killed_hangup"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A contact that went offline ends the call with it: "13800000000@host" ends the call with
		// "<sip:13800000000@...>".
		String user = intent == null ? null : intent.getStringExtra("user");
		SipCallSession call = mCurrentCall;
		if (user != null && call != null && call.isActive() && call.getRemoteContact() != null
				&& call.getRemoteContact().contains("sip:" + user.split("@")[0] + "@")) {
			Log.i(TAG, "peer offline, end call " + call.getCallId());
			endCall(call.getCallId(), 480);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mShowCallReceiver);
		if (mCurrentCall != null && mCurrentCall.isActive()) {
			endCall(mCurrentCall.getCallId(), 503);
		}
		mHandler.removeCallbacksAndMessages(null);
		sSingleton = null;
		super.onDestroy();
	}

	private void placeCall(String callee, int accountId) {
		SipProfile account = SipManager.account;
		SipCallSession call = new SipCallSession();
		call.setCallId(mNextCallId++);
		call.setAccId(accountId);
		call.setRemoteContact("<sip:" + callee + "@" + (account == null ? "" : account.getDomain()) + ">");
		call.setCallState(SipCallSession.STATE_CALLING);
		mCurrentCall = call;
		Log.i(TAG, "call " + call.getRemoteContact() + " as " + mCurrentCallType);
		publish(call);

		Intent screen = new Intent(this, InCallScreen.class);
		screen.putExtra(SipManager.EXTRA_CALL_INFO, new SipCallSession(call));
		screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(screen);

		final int callId = call.getCallId();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				endCall(callId, 503);
			}
		}, NO_SERVER_END_DELAY);
	}

	private void endCall(int callId, int statusCode) {
		SipCallSession call = mCurrentCall;
		if (call == null || call.getCallId() != callId || !call.isActive()) {
			return;
		}
		call.setCallState(SipCallSession.STATE_DISCONNECTED);
		call.setLastStatusCode(statusCode);
		mCurrentCall = null;
		mCurrentCallType = null;
		publish(call);
	}

	private void publish(SipCallSession call) {
		InCallScreen.CALLSTATE.put("callstate", new SipCallSession(call));
		Intent intent = new Intent(SipManager.ACTION_SIP_CALL_CHANGED);
		intent.putExtra(SipManager.EXTRA_CALL_INFO, new SipCallSession(call));
		sendBroadcast(intent);
	}

	private final BroadcastReceiver mShowCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SipCallSession call = intent.getParcelableExtra(SipManager.EXTRA_CALL_INFO);
			if (call != null && mCurrentCall != null && mCurrentCall.getCallId() == call.getCallId()) {
				Intent screen = new Intent(context, InCallScreen.class);
				screen.putExtra(SipManager.EXTRA_CALL_INFO, new SipCallSession(mCurrentCall));
				screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(screen);
			}
		}
	};

	private final ISipService.Stub mBinder = new ISipService.Stub() {
		@Override
		public boolean hasSomeActiveAccount() {
			return !SipProfile.getAllProfiles(SipService.this, true).isEmpty();
		}

		@Override
		public boolean isCalling() {
			return mCurrentCall != null && mCurrentCall.isActive();
		}

		@Override
		public void setCurrentCallType(String callType) {
			mCurrentCallType = callType;
		}

		@Override
		public void makeCallWithOptions(final String callee, final int accountId, Bundle options) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mCurrentCall != null && mCurrentCall.isActive()) {
						Log.w(TAG, "already in a call, " + callee + " not called");
					} else {
						placeCall(callee, accountId);
					}
				}
			});
		}

		@Override
		public void hangup(final int callId, final int status) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					endCall(callId, status);
				}
			});
		}
	};
}
