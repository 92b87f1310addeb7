/*
 * Shows the profile of the user given as "aim_user" and lets the viewer message, call, rename or
 * befriend them depending on the mode. onCreate resolves the user and, if none is found, posts a
 * DownloadUserInfoEvent that this activity itself handles on a background thread and redraws from.
 * showUser decides which actions are visible and is re-run after every change to mUser: the
 * download, a presence broadcast or a saved remark. The SIP service binding supplies mService for
 * calls, and EventBus registration lets a newer profile screen close this one.
 */
package com.view.asim.activity.im;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.CheckActivityOnlyOneEvent;
import com.view.asim.event.DownloadUserInfoEvent;
import com.view.asim.event.FinishDisplayUserInfoEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.sip.api.ISipService;
import com.view.asim.sip.api.SipManager;
import com.view.asim.task.AddUserNicknameRemarkTask;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.MakeCallsWithChoosen;
import com.view.asim.utils.StringUtil;

import de.greenrobot.event.EventBus;

/**
 * A user's profile ("aim_user"). "show_mode" 0 is a contact (message, call, remark), 1 a stranger
 * (add as friend) and 2 the user himself. Only one profile screen stays open: a new one closes the
 * older.
 */
public class UserInfoActivity extends SwipeBackActivity {
	private static final String TAG = "UserInfoActivity";

	public static final int FRIEND_MODE = 0;
	public static final int STRANGER_MODE = 1;
	public static final int ME_MODE = 2;
	public static final String GROUP_NAME_KEY = "group_name_key";

	/**
	 * Request codes for the two sub-screens whose results onActivityResult handles.
	 */
	private static final int REQ_REMARK = 8;
	private static final int REQ_ADD_FRIEND = 50;

	private TextView mBackTxt;
	private ImageView mAvatarImg;
	private TextView mNicknameTxt;
	private TextView mNicknameRemarkTxt;
	private TextView mRemarkTxt;
	private TextView mLocationTxt;
	private TextView mCellphoneTxt;
	private TextView mAsimIdTxt;

	private String mJid;
	private int mShowMode;
	private User mUser;
	private MakeCallsWithChoosen mcwc;
	/**
	 * Set by mConnection once the SIP service binds and cleared if it disconnects; null before
	 * that.
	 */
	private ISipService mService;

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		EventBus.getDefault().register(this);
		// This instance is registered before posting, so it receives its own event and
		// onEventMainThread must skip itself.
		EventBus.getDefault().post(new CheckActivityOnlyOneEvent(this));
		AkeyChatUtils.bindSipServiceForActivity(new Intent(SipManager.INTENT_SIP_SERVICE).setPackage(getPackageName()), this, mConnection,
				Context.BIND_AUTO_CREATE);
		// Registration and binding happen before this check, so an early finish still leaves
		// onDestroy a matching unregister and unbind.
		mJid = getIntent().getStringExtra("aim_user");
		if (mJid == null) {
			finish();
			return;
		}
		// A missing show_mode is treated as a stranger.
		mShowMode = getIntent().getIntExtra("show_mode", STRANGER_MODE);
		if (mShowMode == FRIEND_MODE) {
			mUser = ContacterManager.getInstance().getUserIncontacters(mJid);
		} else if (mShowMode == ME_MODE) {
			mUser = ContacterManager.getInstance().getUserMe();
		}
		// Strangers, and contacts or self not found by the earlier lookups, fall back to a lookup
		// by the user name taken from the JID.
		if (mUser == null) {
			mUser = ContacterManager.getInstance().getUserInfoByName(StringUtil.getUserNameByJid(mJid), false, false);
		}
		// Still unknown: the profile shows only the name from the JID until onEventAsync fetches
		// the user.
		if (mUser == null) {
			EventBus.getDefault().post(new DownloadUserInfoEvent(mJid));
		}
		initView();
		showUser();
	}

	private void initView() {
		mBackTxt = (TextView) findViewById(R.id.title_back_btn);
		mBackTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mAvatarImg = (ImageView) findViewById(R.id.user_avatar_img);
		mNicknameTxt = (TextView) findViewById(R.id.user_nickname_txt);
		mNicknameRemarkTxt = (TextView) findViewById(R.id.nickname_remark_txt);
		mRemarkTxt = (TextView) findViewById(R.id.user_remark_txt);
		mLocationTxt = (TextView) findViewById(R.id.user_location_txt);
		mCellphoneTxt = (TextView) findViewById(R.id.user_cellphone_txt);
		mAsimIdTxt = (TextView) findViewById(R.id.user_asimid_txt);

		mAvatarImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a user or an avatar thumbnail there is nothing to enlarge.
				if (mUser == null || mUser.getHeadImgThumb() == null) {
					showToast(getString(R.string.not_set_avatar));
					return;
				}
				Intent intent = new Intent(context, UserAvatarActivity.class);
				intent.putExtra("aim_user", mJid);
				// The group name, when this screen was opened with one, is passed on to the avatar
				// screen.
				if (getIntent().getStringExtra(GROUP_NAME_KEY) != null) {
					intent.putExtra(GROUP_NAME_KEY, getIntent().getStringExtra(GROUP_NAME_KEY));
				}
				startActivity(intent);
				overridePendingTransition(R.anim.enter_avatar_anim, R.anim.enter_avatar_auxiliary_ainm);
			}
		});
		findViewById(R.id.nickname_remark_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserInfoModActivity.class);
				// The current remark is prefilled; an absent remark is sent as an empty string.
				intent.putExtra("mod_type", REQ_REMARK);
				intent.putExtra("nicknameremark", mUser.getRemarkNickName() == null ? "" : mUser.getRemarkNickName());
				startActivityForResult(intent, REQ_REMARK);
			}
		});
		findViewById(R.id.send_msg_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AkeyChatUtils.openChatView(UserInfoActivity.this, mJid, null, "single");
				// Opening a single chat closes the profile.
				finish();
			}
		});
		findViewById(R.id.voice_call_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept in a field so onStop can dismiss its dialog; mService is whatever the
				// binding has delivered so far.
				mcwc = new MakeCallsWithChoosen(mService, context, mUser, TAG);
				mcwc.showDialogandMakeCall();
			}
		});
		findViewById(R.id.add_friend_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TipsInputActivity.class);
				intent.putExtra("aim_user", mJid);
				startActivityForResult(intent, REQ_ADD_FRIEND);
			}
		});
	}

	/**
	 * Fills the profile; the phone number shows only when the user allows it. The remark, the
	 * message and call buttons are for contacts, the add button for strangers.
	 */
	private void showUser() {
		// Contact actions need both FRIEND_MODE and the JID still being in the contact list, e.g.
		// mode 0 for a just-deleted contact shows none of them; ME_MODE shows neither the contact
		// actions nor the add button.
		boolean friend = mShowMode == FRIEND_MODE && ContacterManager.getInstance().contactersContainsKey(mJid);
		findViewById(R.id.nickname_remark_layout).setVisibility(friend ? View.VISIBLE : View.GONE);
		findViewById(R.id.send_msg_btn).setVisibility(friend ? View.VISIBLE : View.GONE);
		findViewById(R.id.voice_call_btn).setVisibility(friend ? View.VISIBLE : View.GONE);
		findViewById(R.id.add_friend_btn).setVisibility(mShowMode == STRANGER_MODE ? View.VISIBLE : View.GONE);
		if (mUser == null) {
			mNicknameTxt.setText(StringUtil.getUserNameByJid(mJid));
			return;
		}
		mNicknameTxt.setText(mUser.getNickName());
		mNicknameRemarkTxt.setText(mUser.getRemarkNickName());
		mRemarkTxt.setText(mUser.getRemark());
		mLocationTxt.setText(mUser.getRegion());
		mAsimIdTxt.setText(mUser.getAkeyId());
		// Strangers never see the number; contacts and self see it only with the user's show-phone
		// switch on.
		if (mShowMode != STRANGER_MODE && mUser.getShowPhoneSwitch()) {
			mCellphoneTxt.setText(StringUtil.getCellphoneByName(mUser.getName()));
		} else {
			mCellphoneTxt.setText(getString(R.string.hidephonenumber));
		}
		AvatarManager.getInstance().displayUserAvatar(mUser, mAvatarImg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result changes nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQ_REMARK) {
			String remark = data.getStringExtra("nicknameremark");
			// A null remark becomes the empty string so the unchanged check below also catches
			// clearing an already empty remark and skips the server task.
			final String nicknameRemark = remark == null ? "" : remark;
			if (nicknameRemark.equals(mUser.getRemarkNickName())) {
				return;
			}
			new AddUserNicknameRemarkTask(context, mUser.getJID(), nicknameRemark) {
				@Override
				protected void onPostExecute(Boolean result) {
					if (!result) {
						showToast(getString(R.string.nickname_remark_update_err));
					} else {
						// Only after the server accepts the remark is it written to the local
						// user, the database and a refresh broadcast, and then redrawn.
						mUser.setRemarkNickName(nicknameRemark);
						ContacterManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(mUser);
						ApplicationContext.sendRefreshUserInfo(mUser, "REQCODE_MOD_NICKNAMEREMARK");
						showUser();
					}
				}
			}.execute();
		} else if (requestCode == REQ_ADD_FRIEND && mUser != null) {
			String tips = data.getStringExtra("ver_tips_key");
			// An empty verification message is sent as null.
			if (tips != null && tips.length() == 0) {
				tips = null;
			}
			// A result of -1 from creating the local request notice skips the subscription; if
			// subscribing then throws, that notice is deleted so no pending request remains
			// without a sent one.
			if (NoticeManager.getInstance().newAddFriendRequestNotice(mUser) != -1) {
				try {
					ContacterManager.getInstance().createSubscriber(mJid, mUser.getDisplayName(), tips);
					showToast(getString(R.string.add_new_user));
				} catch (Exception e) {
					e.printStackTrace();
					showToast(getString(R.string.add_new_user_failure));
					NoticeManager.getInstance().delNoticeByWith(mJid);
				}
			}
			// The profile closes after an add attempt whatever its outcome, after posting a
			// FinishDisplayUserInfoEvent.
			EventBus.getDefault().post(new FinishDisplayUserInfoEvent());
			finish();
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A deletion of this JID closes the screen; a presence change for this JID replaces
			// mUser with the contact list's copy and redraws.
			String jid = intent.getStringExtra("aim_user");
			if (Constant.ROSTER_DELETED.equals(intent.getAction())) {
				if (mJid.equals(jid)) {
					finish();
				}
			} else if (Constant.ROSTER_PRESENCE_CHANGED.equals(intent.getAction())) {
				User u = ContacterManager.getInstance().getUserIncontacters(jid);
				if (u != null && u.getJID().equals(mJid)) {
					mUser = u;
					showUser();
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.ROSTER_DELETED);
		filter.addAction(Constant.ROSTER_PRESENCE_CHANGED);
		// Registered here and unregistered in onPause, so roster broadcasts are handled only while
		// the screen is in the foreground.
		registerReceiver(mReceiver, filter);
		View titleBar = findViewById(R.id.main_head);
		// The title colours are chosen on each resume so a change of security mode made elsewhere
		// shows on return.
		if (AKeyManager.isSecurity()) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onStop() {
		if (mcwc != null) {
			mcwc.dismissChoosenDialog();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		AkeyChatUtils.unbindSipServiceForActivity(this, mConnection);
		super.onDestroy();
	}

	/** A newer profile screen closes this one. */
	public void onEventMainThread(CheckActivityOnlyOneEvent event) {
		// Compared by identity: the posting activity, also registered, keeps itself open.
		if (event.getActivity() != this) {
			finish();
		}
	}

	/** A stranger unknown locally is fetched from the server off the main thread. */
	public void onEventAsync(DownloadUserInfoEvent event) {
		// The event reaches every registered profile screen; each fetches only for its own JID,
		// off the main thread, then switches to the UI thread to touch mUser and the views.
		if (!mJid.equals(event.mJid)) {
			return;
		}
		final User u = ContacterManager.getInstance().getOneStrangerFormServer(StringUtil.getUserNameByJid(mJid));
		if (u == null) {
			Log.w(TAG, "user info not found: " + mJid);
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mUser = u;
				showUser();
			}
		});
	}
}
