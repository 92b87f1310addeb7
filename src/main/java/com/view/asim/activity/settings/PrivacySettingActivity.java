/*
 * Shows the user's privacy toggles and saves each change: most toggles store the new value locally
 * and then push it to the server, rolling the toggle back if that fails. The read-receipt,
 * burn-receipt, receipt-label and public toggles write through MyPrivateInfoManager and then start
 * a MyPropertiesToServerThread, whose CallBack runs on the UI thread only when saving fails. The
 * show-phone and screenshot-punish toggles edit the current User and hand it to UpdateUserMeTask,
 * which saves it in the background and reverts the field and toggle on failure. The two search
 * toggles are handed to SetSearchPhoneOrAsimIdTask. While the activity is resumed, a broadcast
 * receiver recolours the title bar whenever the key status changes.
 */
package com.view.asim.activity.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.asim.protobuf.Akeychat;
import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.PresenceEvent;
import com.view.asim.event.UpdateMyInfoEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MyPrivateInfoManager;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.sip.api.ISipService;
import com.view.asim.task.SetSearchPhoneOrAsimIdTask;

import de.greenrobot.event.EventBus;

public class PrivacySettingActivity extends SwipeBackActivity {

	private ToggleButton mCommonMsgRecepitsToggleBtn;
	private ToggleButton mReadBurnMsgRecepitsToggleBtn;
	private ToggleButton mShowRecepitsToggleBtn;
	private ToggleButton mShowPhoneNumberSwitch;
	private ToggleButton mSearchAsimIdSwitch;
	private ToggleButton mSearchPhoneNumSwitch;
	private ToggleButton mScreenShotSwith;
	private ToggleButton mPublicSwith;
	private TextView mExploreFind;
	private TextView mBackTxtBtn;

	private AlertDialog alertDg = null;
	protected ISipService service;

	private SharedPreferences mShPf;

	public static final String TAG = "SettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before any content is set, so it comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.privacy_settings);

		// init() looks up views with findViewById, so it must run after setContentView; onResume
		// relies on mBackTxtBtn having been set here.
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered here and unregistered in onPause, so each register is paired
		// with one unregister and no broadcasts arrive while the activity is paused.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.AKEY_STATUS_UPDATE);
		registerReceiver(receiver, filter);
		// Refreshing on every resume catches key-status changes that happened while the receiver
		// was unregistered.
		refreshViewOnAUKeyStatusChange();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
	 * Picks the title bar colour and back-button background from AKeyManager.isSecurity(): one
	 * pair in secure mode and another pair otherwise.
	 */
	private void refreshViewOnAUKeyStatusChange() {
		View titleBar = findViewById(R.id.main_head);
		if (AKeyManager.isSecurity()) {

			titleBar.setBackgroundColor(getResources().getColor(
					R.color.newmaincolor));
			mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(
					R.color.blackish_green));
			mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	/**
	 * Reacts only to the AKEY_STATUS_UPDATE action; any other action it receives is ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String act = intent.getAction();
			if (Constant.AKEY_STATUS_UPDATE.equals(act)) {
				refreshViewOnAUKeyStatusChange();
			}
		}
	};

	private void init() {

		mShPf = getSharedPreferences("asim_im_settings_pref", Context.MODE_PRIVATE);

		mBackTxtBtn = (TextView) findViewById(R.id.title_back_btn);
		mBackTxtBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mCommonMsgRecepitsToggleBtn = (ToggleButton) findViewById(R.id.common_msg_recepits_toggle_btn);
		mCommonMsgRecepitsToggleBtn.setChecked(AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
		mCommonMsgRecepitsToggleBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The click has already flipped the toggle, so isChecked() is the new value, and
				// it is saved locally before the server write starts.
				MyPrivateInfoManager.getInstance().setPrivacySwitch(
						mCommonMsgRecepitsToggleBtn.isChecked(),
						"sendRecvReadReceipts");

				CallBack callBack = new CallBack() {
					@Override
					public void onSaveFailed() {
						Toast.makeText(PrivacySettingActivity.this.context,
								getResources().getString(R.string.server_error_try_later), Toast.LENGTH_SHORT)
								.show();

						// On failure the toggle is set to the opposite of the value
						// AppConfigManager now reports, and that state is saved locally again.
						mCommonMsgRecepitsToggleBtn.setChecked(!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
						MyPrivateInfoManager.getInstance().setPrivacySwitch(mCommonMsgRecepitsToggleBtn.isChecked(), "sendRecvReadReceipts");
					}
				};
				// The server call runs on its own thread; if it succeeds only a log line is
				// written, and the UI is left as it is.
				new MyPropertiesToServerThread(callBack,
						"sendRecvReadReceipts").start();
			}
		});

		// 是否发送阅后即焚消息的回执
		mReadBurnMsgRecepitsToggleBtn = (ToggleButton) findViewById(R.id.read_burn_msg_recepits_toggle_btn);
		mReadBurnMsgRecepitsToggleBtn.setChecked(AppConfigManager.getInstance().getPrivacyDestroySwitch());
		mReadBurnMsgRecepitsToggleBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						MyPrivateInfoManager.getInstance().setPrivacySwitch(mReadBurnMsgRecepitsToggleBtn.isChecked(), "sendDestroyReceipts");
						
						CallBack callBack = new CallBack() {
									@Override
									public void onSaveFailed() {
										Toast.makeText(PrivacySettingActivity.this.context,
												getResources().getString(R.string.server_error_try_later), Toast.LENGTH_SHORT).show();

										mReadBurnMsgRecepitsToggleBtn.setChecked(!AppConfigManager.getInstance().getPrivacyDestroySwitch());
										MyPrivateInfoManager.getInstance().setPrivacySwitch(mReadBurnMsgRecepitsToggleBtn.isChecked(), "sendDestroyReceipts");
									}
								};
						new MyPropertiesToServerThread(callBack,
						"sendDestroyReceipts").start();
			}
		});

		// 是否发送已读标记
		mShowRecepitsToggleBtn = (ToggleButton) findViewById(R.id.show_recepits_toggle_btn);
		mShowRecepitsToggleBtn.setChecked(AppConfigManager.getInstance().getPrivacyShowSwitch());
		mShowRecepitsToggleBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MyPrivateInfoManager.getInstance().setPrivacySwitch(
						mShowRecepitsToggleBtn.isChecked(),
						"showReceiptsLabel");

				CallBack callBack = new CallBack() {
					@Override
					public void onSaveFailed() {
						Toast.makeText(PrivacySettingActivity.this.context,
								getResources().getString(R.string.server_error_try_later), Toast.LENGTH_SHORT)
								.show();

						mShowRecepitsToggleBtn.setChecked(!AppConfigManager.getInstance().getPrivacyShowSwitch());
						MyPrivateInfoManager.getInstance().setPrivacySwitch(mShowRecepitsToggleBtn.isChecked(), "showReceiptsLabel");
					}
				};

				new MyPropertiesToServerThread(callBack,
						"showReceiptsLabel").start();
			}

		});

		// 是否显示手机号码
		mShowPhoneNumberSwitch = (ToggleButton) findViewById(R.id.show_phone_switch_btn);
		// The initial state comes from the cached User rather than from AppConfigManager, unlike
		// the receipt toggles above.
		mShowPhoneNumberSwitch.setChecked(ContacterManager.getInstance()
				.getUserMe().getShowPhoneSwitch());
		mShowPhoneNumberSwitch.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				User mUser = ContacterManager.getInstance().getUserMe();

				if (mShowPhoneNumberSwitch.isChecked()) {
					// The User stores this flag from a string, so "true" or "false" is passed,
					// while getShowPhoneSwitch() returns a boolean.
					mUser.setShowPhoneSwitch("true");
				} else {
					mUser.setShowPhoneSwitch("false");
				}

				// Type 1 tells UpdateUserMeTask to send the show-phone field and to revert that
				// field if the save fails.
				new UpdateUserMeTask(mUser, 1)
						.execute("update.info");

			}
		});

		// 是否允许通过ASIMID搜索
		mSearchAsimIdSwitch = (ToggleButton) findViewById(R.id.search_asim_btn_me);
		mSearchAsimIdSwitch.setChecked(AppConfigManager.getInstance().getSearchAsimId());

		String asimid = ContacterManager.getInstance().getUserMe().getAkeyId();
		// A user without an ASIM id can't be found by one, so the toggle is forced off, disabled
		// and drawn at 40% opacity.
		if (TextUtils.isEmpty(asimid)) {
			mSearchAsimIdSwitch.setChecked(false);
			mSearchAsimIdSwitch.setEnabled(false);
			mSearchAsimIdSwitch.setAlpha(0.4f);
		}

		mSearchAsimIdSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				String status;
				if (mSearchAsimIdSwitch.isChecked()) {
					status = "on";
				} else {
					status = "off";
				}

				// The third argument picks the search kind: false here for ASIM id, true in the
				// phone toggle below.
				SetSearchPhoneOrAsimIdTask task = new SetSearchPhoneOrAsimIdTask(
						ContacterManager.getInstance().getUserMe().getJID(),
						status, false, context);

				// The task is given the toggle it belongs to, so the click handler itself does
				// nothing after starting it.
				task.setCurrBtn(mSearchAsimIdSwitch);
				task.execute();
			}
		});

		// 是否允许通过手机号码搜索
		mSearchPhoneNumSwitch = (ToggleButton) findViewById(R.id.search_phone_btn_me);
		mSearchPhoneNumSwitch.setChecked(AppConfigManager.getInstance().getSearchPhoneNum());
		mSearchPhoneNumSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				String status;
				if (mSearchPhoneNumSwitch.isChecked()) {
					status = "on";
				} else {
					status = "off";
				}

				SetSearchPhoneOrAsimIdTask task = new SetSearchPhoneOrAsimIdTask(
						ContacterManager.getInstance().getUserMe().getJID(),
						status, true, context);

				task.setCurrBtn(mSearchPhoneNumSwitch);
				task.execute();
			}
		});

		// 是否开启截屏惩罚
		mScreenShotSwith = (ToggleButton) findViewById(R.id.signalchat_screenshot_toggle_btn);
		mScreenShotSwith.setChecked(ContacterManager.getInstance().getUserMe().isScreenShotPunish());
		mScreenShotSwith.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				User mUser = ContacterManager.getInstance().getUserMe();

				if (mScreenShotSwith.isChecked()) {
					mUser.setScreenShotPunish(true);
				} else {
					mUser.setScreenShotPunish(false);
				}

				// Type 2 selects the screenshot-punish field in UpdateUserMeTask.
				new UpdateUserMeTask(mUser, 2).execute("update.info");
			}

		});

		// 是否允许被找到
		mPublicSwith = (ToggleButton) findViewById(R.id.public_switch_toggle_btn);
		mExploreFind = (TextView) findViewById(R.id.explore_find_txt) ;
		// When the app type is 1, the label is replaced with the "allow explore and find" text.
		if (AppConfigManager.getAppType() == 1) {
			mExploreFind.setText(getString(R.string.allow_explore_and_find));
		} 

		mPublicSwith.setChecked(AppConfigManager.getInstance().getPublicSwitch());
		mPublicSwith.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyPrivateInfoManager.getInstance().setPrivacySwitch(mPublicSwith.isChecked(), "public_switch");

				CallBack callBack = new CallBack() {
					@Override
					public void onSaveFailed() {
						showToast(getString(R.string.server_error_try_later));
						// Unlike the other toggles, this one rolls back by inverting its own
						// current state, not by reading AppConfigManager.
						mPublicSwith.setChecked(!mPublicSwith.isChecked());
						MyPrivateInfoManager.getInstance().setPrivacySwitch(
								mPublicSwith.isChecked(), "public_switch");
					}
				};

				// The local switch is saved under "public_switch", but the server call here uses
				// the key "publicSwitch".
				new MyPropertiesToServerThread(callBack, "publicSwitch").start();

			}
		});

	}

	@Override
	public void onDestroy() {

		// Dialogs still showing when the activity is destroyed are dismissed first, so they don't
		// outlive their window.
		if (alertDg != null) {
			alertDg.dismiss();
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		super.onDestroy();
	}
	
	/**
	 * Saves one field of the current User to the server, selected by updateType (1 for show-phone,
	 * 2 for screenshot punish), and reverts that field and its toggle on the UI thread if the save
	 * fails.
	 */
	public class UpdateUserMeTask extends AsyncTask<String, Void, Boolean> {

		private ProgressDialog pd;
		private User updatingUser;
		private int updateType;

		public UpdateUserMeTask(User u, int type) {
			updatingUser = u;
			updateType = type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... actions) {

			Akeychat.UserPublicSetResponse updatePublicRsp = null;

			// Any updateType other than 1 or 2 leaves the response null, so the task reports
			// failure.
			if (1 == updateType) {
				updatePublicRsp = ContacterManager.getInstance().updateUserPublicInfo(updatingUser, UpdateMyInfoEvent.UPDATE_SHOW_PHONE_SWITCH, null);
			} else if (2 == updateType) {
				updatePublicRsp = ContacterManager.getInstance().updateUserPublicInfo(updatingUser, UpdateMyInfoEvent.UPDATE_SCREENSHOT_PUNISH, null);
			}

			if (updatePublicRsp == null) {
				Log.w(TAG, "set failed return");
				return false;
			}

			// The cached user is replaced only after the server has returned a response.
			ContacterManager.getInstance().setUserMe(updatingUser);

			Log.i(TAG, "user me :" + updatingUser.toString());

			// An exception while posting the presence event is swallowed; the save has already
			// succeeded, so the task still returns true.
			try {
				EventBus.getDefault().post(new PresenceEvent(actions[0]));
			} catch (Exception e) {
				return true;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			if (!success) {
				Toast.makeText(context, getString(R.string.add_new_user_failure),
						Toast.LENGTH_SHORT).show();
				// Reverting inverts the value the click stored: if the user turned show-phone on,
				// the field is true, so it is set to "false" and the toggle is unchecked.
				if (1 == updateType) {
					boolean isSwitchOn = updatingUser.getShowPhoneSwitch();
					updatingUser.setShowPhoneSwitch("" + !isSwitchOn);
					mShowPhoneNumberSwitch.setChecked(isSwitchOn ? false : true);
				} else if (2 == updateType) {
					boolean isSwitchOn = updatingUser.isScreenShotPunish();
					updatingUser.setScreenShotPunish(isSwitchOn ? false : true);
					mScreenShotSwith.setChecked(isSwitchOn ? false : true);
				}
			} else {
				Log.w(TAG, "other br,type:" + updateType);
			}
		}
	}

	/**
	 * Runs the server write for one property key off the main thread and reports only failure,
	 * through the CallBack.
	 */
	public class MyPropertiesToServerThread extends Thread {
		private CallBack callBack;
		private String key;

		public MyPropertiesToServerThread(CallBack callBack, String key) {
			this.callBack = callBack;
			this.key = key;
		}

		@Override
		public void run() {
			super.run();
			// A null key counts as failure without calling the server; any reply other than
			// "success" also counts as failure.
			if (key == null
					|| !"success".equals(ContacterManager.getInstance().setMyPropertiesToServer(key))) {
				// The callback changes toggles and shows toasts, so it is posted to the UI thread
				// instead of running on this worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.onSaveFailed();
					}
				});
			} else {
				Log.d(TAG, "setMyPropertiesToServer success");
			}
		}
	}

	/**
	 * Carries only the failure path; success is just logged by MyPropertiesToServerThread.
	 */
	public interface CallBack {
		public void onSaveFailed();
	}
}
