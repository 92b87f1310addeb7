/*
 * Reacts to broadcasts carrying the state of an unstable chat call and opens screens for it. Each
 * broadcast should hold a parcelable call info under a key ending in the process id constant; its
 * state string is matched against the constants declared here. Fourteen of those states open the
 * in-call screen with the call info attached, and two of them, accept sent and accept received,
 * then also open the chat activity for that peer. A null intent, a missing call info or any other
 * state opens nothing.
 */
package com.view.asim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.view.asim.activity.im.NewUnStableChatActivity;
import com.view.asim.activity.im.UnStableInCallScreen;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.model.UnStableCallInfo;

/**
 * The state constants are plain strings compared with equals, so a sender must use exactly these
 * values, spellings included, or the state is ignored.
 */
public class UnStableChatStatusReceiver extends BroadcastReceiver {
	/**
	 * 正在请求call
	 */
	public static final String CALLSTATE_CALLING = "callstate_calling";

	/**
	 * 成功发送invite
	 */
	public static final String CALLSTATE_SENDINVITE_OK = "callstate_sendinvite_ok";
	/**
	 * 发送invite失败
	 */
	public static final String CALLSTATE_SENDINVITE_ERR = "callstate_sendinvite_err";
	/**
	 * 成功接受到ring
	 */
	public static final String CALLSTATE_RECVRING = "callstate_recvring";
	/**
	 * 发送ring
	 */
	public static final String CALLSTATE_SENDRING_OK = "callstate_sendring_ok";
	/**
	 * 发送ring失败
	 */
	public static final String CALLSTATE_SENDRING_ERR = "callstate_sendring_err";
	/**
	 * 接受invite成功，发送ring成功
	 */
	public static final String CALLSTATE_RECVINVITE_SENDRINGOK = "callstate_recvinvite_sendringok";
	/**
	 * 接受心跳
	 */
	public static final String CALLSTATE_RECVHEART = "callstate_heart";

	/**
	 * 发送心跳成功
	 */
	public static final String CALLSTATE_SENDHEART_OK = "callstate_sendheart_ok";

	/**
	 * 发送心跳失败
	 */
	public static final String CALLSTATE_SENDHEART_ERR = "callstate_sendheart_err";

	/**
	 * 接受到busy
	 */
	public static final String CALLSTATE_RECVABUSY = "callstate_recvbusy";

	/**
	 * 发送busy成功
	 */
	public static final String CALLSTATE_SENDBUSY_OK = "callstate_sendbusy_ok";
	/**
	 * 发送busy失败
	 */
	public static final String CALLSTATE_SENDBUSY_ERR = "callstate_sendbusy_err";

	/**
	 * 接受到refuse
	 */
	public static final String CALLSTATE_RECVREFUSE = "callstate_recvrefuse";

	/**
	 * 发送refuse成功
	 */
	public static final String CALLSTATE_SENDREFUSE_OK = "callstate_sendrefuse_ok";
	/**
	 * 发送refuse失败
	 */
	public static final String CALLSTATE_SENDREFUSE_ERR = "callstate_sendrefuse_err";

	/**
	 * 接受到invite
	 */
	public static final String CALLSTATE_RECVINVITE = "callstate_recvinvite";

	/**
	 * 发送accept成功
	 */
	public static final String CALLSTATE_SENDACCEPT_OK = "callstate_sendaccept_ok";
	/**
	 * 发送accept失败
	 */
	public static final String CALLSTATE_SENDACCEPT_ERR = "callstate_sendaccept_err";

	/**
	 * 接受到accept
	 */
	public static final String CALLSTATE_RECVACCEPT = "callstate_recvaccept";

	/**
	 * 发送destroy成功
	 */
	public static final String CALLSTATE_SENDDESTROY_OK = "callstate_senddestroy_ok";

	/**
	 * 发送destroy失败
	 */
	public static final String CALLSTATE_SENDDESTROY_ERR = "callstate_senddestroy_err";

	/**
	 * 接受到destroy
	 */
	public static final String CALLSTATE_RECVDESTROY = "callstate_destroy";

	/**
	 * 发送cancle成功
	 */
	public static final String CALLSTATE_SENDCANCLE_OK = "callstate_sendcancle_ok";
	/**
	 * 发送cancle失败
	 */
	public static final String CALLSTATE_SENDCANCLE_ERR = "callstate_sendcancle_err";

	/**
	 * 接受到cancle
	 */
	public static final String CALLSTATE_RECVCANCLE = "callstate_recvcancle";
	/**
	 * 本端取消
	 */
	public static final String CALLSTATE_CANNCLE = "callstate_canncle";

	/**
	 * 超过了维持周期，一直没有收到ring
	 */
	public static final String CALLSTATE_RECVRING_OUTTIME = "callstate_recvring_outtime";

	/**
	 * 不稳定聊天界面状态跳转
	 */
	private static final String TAG = "UnStableChatStatusReceiver";
	/**
	 * The broadcast extra is read only under this key, so the sender has to build it with the same
	 * process id suffix.
	 */
	public static final String CALLSTATEINFO_KEY = "callstateinfo_key_"
			+ Constant.ASIM_PID;

	@Override
	public void onReceive(Context contxt, Intent intent) {
		// A null intent, or one without the call info extra, is silently ignored.
		if (intent != null) {
			UnStableCallInfo mUnStableCallInfo = intent
					.getParcelableExtra(CALLSTATEINFO_KEY);
			if (mUnStableCallInfo != null) {
				Log.i(TAG, "state :" + mUnStableCallInfo.getState() + " jid:"
						+ mUnStableCallInfo.getJID() + " id:"
						+ mUnStableCallInfo.getUnStableChatID());

				// The check runs on the state string as sent; a null state matches none of the
				// constants and opens nothing.
				if (CALLSTATE_CALLING.equals(mUnStableCallInfo.getState())
						|| CALLSTATE_SENDINVITE_OK.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_RECVRING.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_RECVABUSY.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_RECVREFUSE.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_RECVINVITE.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_RECVACCEPT.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_RECVCANCLE.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_CANNCLE.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_RECVRING_OUTTIME.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_SENDCANCLE_OK.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_SENDCANCLE_ERR.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_SENDACCEPT_OK.equals(mUnStableCallInfo
								.getState())
						|| CALLSTATE_SENDACCEPT_ERR.equals(mUnStableCallInfo
								.getState())) {
					// The in-call screen receives the whole call info, built by buildIntent below.
					launchUnStableInCallScreen(contxt,
							buildIntent(contxt, mUnStableCallInfo));
				}
				// The two accept states are also in the list above, so for them the in-call screen
				// is started first and the chat activity second.
				if (CALLSTATE_SENDACCEPT_OK.equals(mUnStableCallInfo.getState())
						|| CALLSTATE_RECVACCEPT.equals(mUnStableCallInfo
								.getState())) {
					Intent chatintent = new Intent();
					chatintent.setClass(contxt, NewUnStableChatActivity.class);
					chatintent.putExtra("message.prop.chattype",
							"unstable");
					// The unstable key is looked up from our own JID and the peer's JID, so the
					// user's own contact record must already be loaded.
					chatintent
							.putExtra(
									"unstable.key",
									NewUnStableChatManager
											.getIntance()
											.getUnstableChatOwner(
													ContacterManager
															.getInstance()
															.getUserMe()
															.getJID(),
													mUnStableCallInfo.getJID()));
					chatintent.putExtra("aim_user",
							mUnStableCallInfo.getJID());
					// A receiver's context is not an activity, so NEW_TASK is needed to start one
					// from it; SINGLE_TOP reuses an instance already on top instead of stacking
					// another.
					chatintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Despite its name, the helper just starts whatever intent it is given, here
					// the chat activity.
					launchUnStableInCallScreen(contxt, chatintent);
				}
			}
		}
	}

	private void launchUnStableInCallScreen(Context contxt, Intent intent) {
		// Every screen opened by this receiver goes through this one call.
		contxt.startActivity(intent);
	}

	/**
	 * Builds the in-call screen intent; the call info is attached under a different key from the
	 * one the broadcast used.
	 */
	private Intent buildIntent(Context context, UnStableCallInfo data) {
		Intent intent = new Intent();
		intent.setClass(context, UnStableInCallScreen.class);
		intent.putExtra("unstablecallinfo_key", data);
		// setFlags replaces any earlier flags with NEW_TASK and SINGLE_TOP, as for the chat
		// intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
}
