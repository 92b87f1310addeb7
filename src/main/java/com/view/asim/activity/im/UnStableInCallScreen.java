/*
 * Shows one ad hoc call between the local user and a contact, either as an outgoing call with a
 * cancel button or as an incoming call with accept and reject buttons. onCreate and onNewIntent
 * both route the intent's UnStableCallInfo through initData, which wakes the screen, unlocks the
 * keyguard, chooses the layout from the call state string and finishes the screen for ended
 * states. Accept and hang-up go to the bound core service and use the active chat ID held by
 * NewUnStableChatManager. For incoming invites, a background timer hangs up after 30 seconds if
 * the call is still unanswered.
 */
package com.view.asim.activity.im;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.model.User;
import com.view.asim.service.AsimCoreService;
import com.view.asim.service.IAsimCoreService;
import com.view.asim.utils.keyguard.KeyguardWrapper;
import com.view.asim.view.CircleImageView;

import java.util.ArrayList;

public class UnStableInCallScreen extends ActivitySupport {
	private static final String TAG = "UnStableInCallScreen";
	private Button calling_cancel_btn = null;
	private LinearLayout comingcallinglayout = null;
	private Button reject_btn = null;
	private Button accept_btn = null;
	private TextView call_status_txt = null;
	private CircleImageView user_avatar_img = null;
	private CircleImageView me_avatat_img = null;
	private TextView user_nickname_txt = null;
	private User mUser = null;

	/**
	 * Latest call state string from the intent; it decides which buttons show and what status text
	 * appears.
	 */
	private String state = null;
	/**
	 * ID of the call this instance shows; set by the first valid intent and compared against later
	 * ones.
	 */
	private String unStableChatID = null;
	private int count = 0;

	private PowerManager.WakeLock wakeLock;
	private KeyguardWrapper keyguardManager;

	protected IAsimCoreService asimcoreservice = null;
	/**
	 * Set once the service binding succeeds; hangUp and accept do nothing until it is true.
	 */
	protected boolean masimcoreServiceConnected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.unstablechat_call);
		initView();
		initData(getIntent());

		Intent asimcoreserviceIntent = new Intent();
		asimcoreserviceIntent.setClass(context, AsimCoreService.class);
		asimcoreserviceIntent.setPackage(getPackageName());
		bindService(asimcoreserviceIntent, asimcoreconnection, Context.BIND_AUTO_CREATE);
	}

	private void initAnimation() {
	}

	/**
	 * Builds three animators that scale 1 to 0.3 to 1 over 750 ms and repeat forever, with start
	 * delays of 120, 240 and 360 ms so they pulse in sequence.
	 */
	public ArrayList<ValueAnimator> onCreateAnimators() {
		ArrayList<ValueAnimator> animators = new ArrayList<ValueAnimator>();

		int[] delays = new int[] { 120, 240, 360 };
		for (int i = 0; i < 3; i++) {
			ValueAnimator scaleAnim = ValueAnimator.ofFloat(1f, 0.3f, 1f);
			scaleAnim.setDuration(750);
			scaleAnim.setRepeatCount(ValueAnimator.INFINITE);
			scaleAnim.setStartDelay(delays[i]);
			animators.add(scaleAnim);
		}

		return animators;
	}

	private void initView() {
		calling_cancel_btn = (Button) findViewById(R.id.calling_cancel_btn);
		comingcallinglayout = (LinearLayout) findViewById(R.id.called_layout);
		reject_btn = (Button) findViewById(R.id.reject_btn);
		accept_btn = (Button) findViewById(R.id.accept_btn);
		call_status_txt = (TextView) findViewById(R.id.call_status_txt);
		me_avatat_img = (CircleImageView) findViewById(R.id.me_avatar_img);
		user_avatar_img = (CircleImageView) findViewById(R.id.user_avatar_img);
		user_nickname_txt = (TextView) findViewById(R.id.user_nickname_txt);
		reject_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hangUp();
			}

		});
		calling_cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hangUp();
			}
		});
		accept_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});
	}

	/**
	 * Runs on creation and on every new intent, so each path below must release the wake lock
	 * itself or leave it to the final release.
	 */
	private void initData(Intent intent) {
		if (intent == null) {
			Log.i(TAG, "intent is null");
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			showToast(getResources().getString(R.string.unstablechatcall_state_null));
			this.finish();
		} else {
			if (wakeLock == null) {
				// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; it is not
				// reference counted, so repeated acquire calls need only one release.
				wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
						(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),
						TAG);
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
			} else {
				wakeLock.acquire();
			}
			if (keyguardManager == null) {
				keyguardManager = KeyguardWrapper.getKeyguardManager(this);
				keyguardManager.unlock();
			} else {
				keyguardManager.unlock();
			}

			UnStableCallInfo mUnStableCallInfo = null;
			mUnStableCallInfo = intent.getParcelableExtra("unstablecallinfo_key");
			// A call info with no JID or no state is dropped without finishing the screen.
			if (mUnStableCallInfo == null || (mUnStableCallInfo != null && mUnStableCallInfo.getJID() == null)
					|| (mUnStableCallInfo != null && mUnStableCallInfo.getState() == null)) {
				Log.i(TAG, "mUnStableCallInfo is null");
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
				return;
			}
			// Same ID means a state update for the call already shown; a different ID finishes
			// this instance and relaunches the screen so it shows only the new call.
			if (unStableChatID == null) {
				unStableChatID = mUnStableCallInfo.getUnStableChatID();
				Log.d(TAG, "when oncreate ,this code will be executed");
			} else if (unStableChatID.equals(mUnStableCallInfo.getUnStableChatID())) {
				Log.d(TAG, "when activity is exist,onNewIntent will be executed,unstableChatID is the same,"
						+ "this code will executed");
			} else {
				Log.d(TAG,
						"when activity is exist,onNewIntent will be executed,unstableChatID is not the same,"
								+ "this code will executed to make sure that the activity view is now unstableChatID's view");
				finish();
				Intent intent_new = new Intent();
				intent_new.setClass(context, UnStableInCallScreen.class);
				intent_new.putExtra("unstablecallinfo_key", mUnStableCallInfo);
				intent_new.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent_new);
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
				return;
			}

			state = mUnStableCallInfo.getState();
			mUser = ContacterManager.getInstance().getUserIncontacters(mUnStableCallInfo.getJID());
			// A caller not found among the contacts ends the screen at once and clears the call
			// notifications.
			if (state == null || mUser == null) {
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
				NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
				calling_cancel_btn.setVisibility(View.VISIBLE);
				comingcallinglayout.setVisibility(View.GONE);
				this.finish();
				return;
			}
			AvatarManager.getInstance().displayUserAvatar(mUser, user_avatar_img);
			AvatarManager.getInstance().displayUserAvatar(ContacterManager.getInstance().getUserMe(), me_avatat_img);
			call_status_txt.setText(getStringCallState(state, this));
			// A new incoming invite posts its notification and starts the 30-second
			// unanswered-call check.
			if ("callstate_recvinvite".equals(state)) {
				NoticeManager.getInstance().dispatchUnStableInCallNotify(mUnStableCallInfo);
				new Thread(new CheckAcceptOutTime(ContacterManager.getInstance().getUserMe().getJID(), mUnStableCallInfo
						.getJID(), mUnStableCallInfo.getUnStableChatID())).start();
			}

			if ("callstate_calling".equals(state) || "callstate_sendinvite_ok".equals(state)
					|| "callstate_recvring".equals(state)) {
				if ("callstate_calling".equals(state)) {
					NoticeManager.getInstance().dispatchUnStableInCallNotify(mUnStableCallInfo);
				}
				calling_cancel_btn.setVisibility(View.VISIBLE);
				comingcallinglayout.setVisibility(View.GONE);
			} else if ("callstate_recvbusy".equals(state) || "callstate_recvrefuse".equals(state)
					|| "callstate_recvcancle".equals(state) || "callstate_canncle".equals(state)
					|| "callstate_recvring_outtime".equals(state) || "callstate_sendcancle_ok".equals(state)
					|| "callstate_sendcancle_err".equals(state) || "callstate_recvaccept".equals(state)
					|| "callstate_sendaccept_ok".equals(state) || "callstate_sendaccept_err".equals(state)) {
				NoticeManager.getInstance().clearUnstableAndUCallMessageNotify();
				delayFinish(1000);
				if (wakeLock != null && wakeLock.isHeld()) {
					wakeLock.release();
				}
				return;
			} else if ("callstate_recvinvite".equals(state)) {
				calling_cancel_btn.setVisibility(View.GONE);
				comingcallinglayout.setVisibility(View.VISIBLE);
			}
			// The lock only lights the screen while the intent is handled; ON_AFTER_RELEASE keeps
			// it on a little longer after release.
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	private void hangUp() {
		// Uses the manager's active chat ID, not unStableChatID, so it ends whichever call the
		// manager currently tracks.
		if (masimcoreServiceConnected && asimcoreservice != null && mUser != null) {
			try {
				asimcoreservice.unstablechat_hangup(ContacterManager.getInstance().getUserMe().getJID(), mUser.getJID(),
						NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void accept() {
		if (masimcoreServiceConnected && asimcoreservice != null && mUser != null) {
			try {
				asimcoreservice.unstablechat_accept(ContacterManager.getInstance().getUserMe().getJID(), mUser.getJID(),
						NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
				asimcoreservice.unstablechat_heart(ContacterManager.getInstance().getUserMe().getJID(), mUser.getJID(),
						NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
				// Recording the activity time and the accepted flag makes the pending timeout
				// check skip its hang-up.
				NewUnStableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
				NewUnStableChatManager.getIntance().setAccpeted(true);

			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private final String getStringCallState(String state, Context context) {
		// Long names are cut to 8 characters plus "...", e.g. "abcdefghijk" becomes "abcdefgh...".
		String jid = mUser.getDisplayName();
		if (jid.length() > 8) {
			jid = jid.substring(0, 8) + "...";
		}
		if ("callstate_calling".equals(state)) {
			return context.getString(R.string.unstablechatcall_state_unstablechatcalling) + jid
					+ context.getString(R.string.unstablechatcall_state_unstablechatcalling1);
		} else if ("callstate_sendinvite_ok".equals(state)) {
			return context.getString(R.string.unstablechatcall_state_connecting);
		} else if ("callstate_canncle".equals(state)) {
			return context.getString(R.string.unstablechatcall_state_disconnected);
		} else if ("callstate_recvring".equals(state)) {
			return context.getString(R.string.unstablechatcall_state_wait_for_accept) + jid
					+ context.getString(R.string.unstablechatcall_state_wait_for_accept1);
		} else if ("callstate_recvinvite".equals(state)) {
			return jid + context.getString(R.string.unstablechatcall_state_incoming);
		} else if ("callstate_recvcancle".equals(state)) {
			return jid + context.getString(R.string.unstablechatcall_state_disconnected);
		} else if ("callstate_recvrefuse".equals(state)) {
			return jid + context.getString(R.string.unstablechatcall_state_refuse);
		} else if ("callstate_recvbusy".equals(state)) {
			return jid + context.getString(R.string.unstablechatcall_state_incall);
		} else if ("callstate_recvring_outtime".equals(state)) {
			return jid + context.getString(R.string.no_response);
		}
		// States with no message of their own, such as the send-cancel and accept states, give an
		// empty status line.
		return "";
	}

	protected ServiceConnection asimcoreconnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "connect asimcoreservice  OK");
			asimcoreservice = IAsimCoreService.Stub.asInterface(service);
			masimcoreServiceConnected = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			asimcoreservice = null;
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			Log.i(TAG, "onNewIntent");
			// Replacing the stored intent keeps getIntent in step with the call now being shown.
			setIntent(intent);
			initData(intent);
			super.onNewIntent(intent);
		} else {
			Log.i(TAG, "intent is null");
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			this.finish();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Locks the keyguard again once the screen is no longer visible, reversing the unlock done
		// in initData.
		if (keyguardManager != null) {
			keyguardManager.lock();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the service binding made in onCreate and stops any ringing tied to this call.
		unbindService(asimcoreconnection);
		NewUnStableChatManager.getIntance().stopRing();
	}

	/**
	 * Sleeps on a separate thread so the UI thread stays free while the final status is shown.
	 */
	private void delayFinish(final long delaytTime) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delaytTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				UnStableInCallScreen.this.finish();
			}
		}).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retVal = true;
		Log.d(TAG, "Key down : " + keyCode);

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back sends the task to the background instead of closing the screen, so the call
			// stays open; returning true consumes the key.
			moveTaskToBack(true);
			break;
		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		}

		return retVal;
	}

	class CheckAcceptOutTime implements Runnable {
		private String mejid = null;
		private String otherjid = null;
		private String callid = null;

		public CheckAcceptOutTime(String mejid, String otherjid, String id) {
			this.mejid = mejid;
			this.otherjid = otherjid;
			this.callid = id;
		}

		/**
		 * After 30 seconds, hangs up only if this same call is still the manager's active one
		 * between the two users and has not been accepted; answered, replaced or ended calls are
		 * left alone.
		 */
		@Override
		public void run() {
			try {
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (callid.equalsIgnoreCase(NewUnStableChatManager.getIntance().getmActiveUnstableChatID())
					&& NewUnStableChatManager.getIntance().hasActiveUnstableChat(mejid, otherjid)
					&& !NewUnStableChatManager.getIntance().isAccpeted()) {
				Log.i(TAG, "CheckAcceptOutTime hangUp ");
				hangUp();

			} else {
				Log.i(TAG, "do not need check CheckAcceptOutTime or is not AcceptOutTime");
			}
		}
	}
}
