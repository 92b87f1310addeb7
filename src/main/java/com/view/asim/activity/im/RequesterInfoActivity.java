/*
 * Shows the profile of the user named by the "aim_user" extra, with the verification text of the
 * notice named by "notice_id", and lets the viewer allow, reject or ignore that join-group
 * request. init reads these extras and picks the friend or stranger layout by whether the contact
 * list holds the jid. It loads the user locally, or else posts DownloadUserInfoEvent and queues a
 * second lookup on mHandler; both redraw through UPDATE_END on the main thread. Button presses
 * show a blocking dialog and post DoHandleJoinGroupRequestEvent, and
 * HandleJoinGroupRequestFinishEvent closes it. Receivers refresh the view on presence or
 * key-status changes and close the screen when the jid leaves the roster.
 */
package com.view.asim.activity.im;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.DoHandleJoinGroupRequestEvent;
import com.view.asim.event.DownloadUserInfoEvent;
import com.view.asim.event.FinishDisplayUserInfoEvent;
import com.view.asim.event.HandleJoinGroupRequestFinishEvent;
import com.view.asim.event.StartHandleJoinGroupRequestEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.Notice;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.task.AddUserNicknameRemarkTask;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.MakeCallsWithChoosen;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.StretchScrollView;

import de.greenrobot.event.EventBus;

/**
 * Also implements the stretch scroll callback, so onScroll grows the avatar background while the
 * list is pulled at its top.
 */
public class RequesterInfoActivity extends SwipeBackActivity implements StretchScrollView.OnScrollListener {

	public static final String TAG = "RequesterInfoActivity";
    
    /**
     * Only FRIEND_MODE and STRANGER_MODE are used as show types. In init they are chosen from the
     * contact list, not read from this key.
     */
    public static final String modeKey = "show_mode";
    public static final String groupKey = "group_mode";
    
	/**
	 * Values of mShowType: FRIEND_MODE shows the id, phone and alias rows, while STRANGER_MODE
	 * hides them and blanks location, remark and phone.
	 */
	public static final int FRIEND_MODE = 0;
	public static final int STRANGER_MODE = 1;
	/**
	 * Copied from the incoming intent to UserAvatarActivity when present.
	 */
	public static final String GROUP_NAME_KEY = "group_name_key";
	
	
	private TextView mBackTxtBtn;
	private TextView mNameTxt;
	private TextView mNicknameTxt;
	private TextView mLocationTxt;

	private TextView mAsimIdTxt;
	private TextView mCellphoneTxt;
	private TextView mRemarkTxt;
	private TextView mNicknameRemarkTxt;
	private ImageView mAvatarImg,mAvatarBgTxt;
	private ViewGroup.LayoutParams para;
	private Button mAllowBtn;
	private Button mRejectBtn;
	private Button mIgnoreBtn;
	private TextView mVeryInfoTxt;
	private LinearLayout mVeryInfoLayout;
	private LinearLayout nickname_remark_layout;
	private User  mUser = null;
	private String mJid = null;

	private Notice notice = null;

	private StretchScrollView scrollView;
	private LinearLayout mphoneLayout,mAsimidLayout;
	private ImageView mLine_phone,mLine_under,mLine_asimid;

	/**
	 * Set by init from the contact list, then read by setUserInfoView on every redraw.
	 */
	private int mShowType;
	/**
	 * Looked up from the "notice_id" extra and may be null; it is passed unchanged into every
	 * join-request event and supplies the verification text.
	 */
	private Notice mNotice;
	private String mGroupName = null;
	private MakeCallsWithChoosen mcwc;
	/**
	 * Natural height of the avatar background, captured on the first onScroll; 0 means not yet
	 * captured.
	 */
	private int imgHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.requester_info_layout);
		init();
		// Enables onEventAsync and onEventMainThread; it is paired with the unregister in
		// onDestroy.
		EventBus.getDefault().register(this);
	}

	

	/**
	 * Also rerun by onNewIntent, so the views, listeners, show type and user are all rebuilt for
	 * the new intent's jid and notice.
	 */
	private void init() {
		mJid = getIntent().getStringExtra("aim_user");
		mNotice = NoticeManager.getInstance().getNoticeById(getIntent().getStringExtra("notice_id"));
		Log.d(TAG, "modify user key,jid:"+ mJid);
		// Without a jid the screen closes at once and nothing else is set up.
		if (mJid == null) {
			finish();
		} else { //other situation
			Log.i(TAG, "other situation");
			// FRIEND_MODE only when the jid is a key in the contact list; any other jid is a
			// stranger.
			if (ContacterManager.getInstance().contactersContainsKey(mJid)) {
				mShowType=FRIEND_MODE;
			} else {
				mShowType=STRANGER_MODE;
			}
			
			
			// Looks up by the part before '@', e.g. "u1@server" gives "u1".
			this.mUser = ContacterManager.getInstance().getUserInfoByName(mJid.split("@")[0], false, false);
			if (mUser == null) {
				// Handled by onEventAsync on a background thread, which replaces mUser only if the
				// server returns someone.
				EventBus.getDefault().post(new DownloadUserInfoEvent(mJid));
			}
			
			mBackTxtBtn = (TextView) findViewById(R.id.title_back_btn);
			mBackTxtBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			mAvatarImg = (ImageView) findViewById(R.id.user_avatar_img);
			// 初始化用户头像背景
			mAvatarBgTxt = (ImageView) findViewById(R.id.avatar_background_txt);
			// 获取图片的layoutparams设置拉伸所需
			para = mAvatarBgTxt.getLayoutParams();
			// 继承自定义的scrollview，目的是为了监听scroll时间拉伸头像
			scrollView = (StretchScrollView) findViewById(R.id.stretch_scrollView);
			// scrolllistener监听接口
			scrollView.setOnScrollListener(this);
			mLine_phone = (ImageView) findViewById(R.id.line_unphone);
			mLine_asimid = (ImageView) findViewById(R.id.line_unasimid);
			
			mAsimidLayout = (LinearLayout) findViewById(R.id.asimid_layout);
			mphoneLayout = (LinearLayout) findViewById(R.id.telephone_layout);
			mVeryInfoLayout = (LinearLayout) findViewById(R.id.very_info_layout);
			mVeryInfoTxt = (TextView) findViewById(R.id.very_info_txt);
			mNicknameRemarkTxt = (TextView) findViewById(R.id.nickname_remark_txt);
			mNicknameTxt = (TextView) findViewById(R.id.user_nickname_txt);
			mRemarkTxt = (TextView) findViewById(R.id.user_remark_txt);
			mAllowBtn = (Button) findViewById(R.id.allow_join_btn);
			mRejectBtn = (Button) findViewById(R.id.reject_join_btn);
			mIgnoreBtn = (Button) findViewById(R.id.ignore_btn);
			mLocationTxt = (TextView) findViewById(R.id.user_location_txt);
			mCellphoneTxt = (TextView) findViewById(R.id.user_cellphone_txt);
			mAsimIdTxt = (TextView) findViewById(R.id.user_asimid_txt);
			mLine_under = (ImageView) findViewById(R.id.line_undercellphone);
			if (mJid!=null && mUser != null) {
				mAsimIdTxt.setText(mUser.getAkeyId());
			}

			// Each button sends mNotice with the option string "allow", "reject" or "ignore".
			mAllowBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleJoinGroupRequest(new StartHandleJoinGroupRequestEvent(mNotice, "allow"));
				}
			});
			mRejectBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleJoinGroupRequest(new StartHandleJoinGroupRequestEvent(mNotice, "reject"));
				}
			});
			mIgnoreBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleJoinGroupRequest(new StartHandleJoinGroupRequestEvent(mNotice, "ignore"));
				}
			});
			mAvatarImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra("aim_user", mJid);
					String groupName = getIntent().getStringExtra(GROUP_NAME_KEY);
					if (groupName != null) {
						intent.putExtra(GROUP_NAME_KEY, groupName);
					}
					// The full avatar opens only when a thumbnail exists; otherwise a toast says
					// no avatar is set.
					if (!(mJid == null || mUser == null || mUser.getHeadImgThumb() == null)) {
						intent.setClass(context, UserAvatarActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.enter_avatar_anim, R.anim.enter_avatar_auxiliary_ainm);
					} else {
					    showToast(getString(R.string.not_set_avatar));
					}

				}
			});
			nickname_remark_layout = (LinearLayout) findViewById(R.id.nickname_remark_layout);
			// 设置别名的监听事件
			nickname_remark_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, UserInfoModActivity.class);
					// mod_type 8 and request code 8 pair with case 8 in onActivityResult; a null
					// alias is sent as "".
					intent.putExtra("mod_type", 8);
					intent.putExtra("nicknameremark",
							mUser.getRemarkNickName() == null ? "" : mUser.getRemarkNickName());
					startActivityForResult(intent, 8);
				}
			});
			// 备注点击不做处理
			mRemarkTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			// 头像背景设置
			if (mUser == null) {
				// Runs after init returns, since it is queued on the main-thread handler; it and
				// the download may both set mUser, and the later one wins.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mUser = ContacterManager.getInstance().getUserByName(
								StringUtil.getUserNameByJid(mJid), true);

						mHandler.sendEmptyMessage(UPDATE_END);
					}
				});
			} else {
				// A locally known user is drawn at once, with phone and avatar.
				setUserInfoView("update.avatar");
			}
		}
	}
	
	//获取返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored for every request code.
		if (resultCode == RESULT_OK) {
			String tips = null;
			switch (requestCode) {
			case 8://编辑别名的返回值
				String nicknameRemarks = data.getStringExtra("nicknameremark");
					// An empty alias becomes "", so clearing it still compares against and saves a
					// value.
					if (StringUtil.empty(nicknameRemarks)) {
						nicknameRemarks = "";
					}
				final String nicknameRemark = nicknameRemarks;
				// An unchanged alias skips the network task entirely.
				if (nicknameRemark == null
						|| nicknameRemark.equals(mUser.getRemarkNickName())) {
					return;
				}
				// onPostExecute runs on the main thread; only on success are the in-memory user,
				// its database copy and the refresh broadcast updated.
				new AddUserNicknameRemarkTask(context, mUser.getJID(), nicknameRemark){
					@Override
					protected void onPostExecute(Boolean result) {
						if (!result) {
							showToast(getString(R.string.nickname_remark_update_err));
						} else {
							mUser.setRemarkNickName(nicknameRemark);
							ContacterManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(mUser);
							ApplicationContext.sendRefreshUserInfo(mUser, "REQCODE_MOD_NICKNAMEREMARK");
						}
					}
				}.execute();
				break;

			case 50://添加好友请求
				tips = data
						.getStringExtra("ver_tips_key");
				// An empty verification message is sent as null.
				if (tips == null || tips.length() == 0) {
					tips = null;
				}
				// The subscription request goes out only when the notice insert returned an id
				// other than -1; the screen closes either way.
				long noticeId = NoticeManager.getInstance().newAddFriendRequestNotice(mUser);
				Log.d(TAG, "noticeId="+noticeId);
				if (noticeId != -1) {
					addUser(tips,true);
				}  else {
					Log.d(TAG, "The database did not write data");
				}
				EventBus.getDefault().post(new FinishDisplayUserInfoEvent());
				finish();
				break;

			case 51: // 允许订阅请求后添加好友
				tips = data.getStringExtra("ver_tips_key");
				Log.i("RequesterInfoActivity", "presence tips :" + tips);
				if (tips == null || tips.length() == 0) {
					tips = null;
				}
				// Moves the existing notice to now and unhides it, then subscribes with delNotice
				// false, so no notice is deleted on failure.
				NoticeManager.getInstance().updateTimeById(notice.getId(), DateUtil.getCurDateStr());
				if (notice.getDispStatus().equals("hide"))
				{
				    NoticeManager.getInstance().updateDispStatusById(notice.getId(), "display");
				}
				addUser(tips,false);
				EventBus.getDefault().post(new FinishDisplayUserInfoEvent());
				finish();
				break;
			}
		}
	}
	
	//广播接受界面更新
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every filtered action redraws; only ROSTER_PRESENCE_CHANGED may replace mUser, and
			// only with a contact whose name matches it, while an unknown jid stops the refresh.
			String action = intent.getAction();
			String type = null;
			if (action.equals(Constant.ROSTER_PRESENCE_CHANGED)) {
				String jid = intent.getStringExtra("aim_user");
				Log.d(TAG, "modify user key,jid:" + jid);
				User u = null;
				u = ContacterManager.getInstance().getUserIncontacters(jid);
				if (u == null) {
					Log.w(TAG, "receive some broadcast action,user is null,so return");
					return;
				} else if (mUser != null && u.getName().equals(mUser.getName())) {
					mUser = u;
					Log.i(TAG, "update user info: " + u.getName());
				} else {
					Log.i(TAG, "update other user info: " + u.getName());
				}  
			}
			
			// type is still null here, so the phone and avatar branch is skipped; the two calls
			// after it redraw those instead.
			setUserInfoView(type);
			refreshViewOnAUKeyStatusChange();
			refreshUserSecurityStatus();
			refreshViewAvatar(mUser);
			refreshViewOnCellPhoneShow(mUser);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// This receiver is paired with the unregister in onPause, so it only acts while the screen
		// is in front.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.AKEY_STATUS_UPDATE);
		filter.addAction(Constant.ROSTER_PRESENCE_CHANGED);
		registerReceiver(receiver, filter);
		IntentFilter rosterdelefilter = new IntentFilter();
		rosterdelefilter.addAction(Constant.ROSTER_DELETED);
		registerReceiver(rosterdelereceiver, rosterdelefilter);
		// Redone on every return, since key status or contacts may have changed while paused.
		refreshViewOnAUKeyStatusChange();
		refreshUserSecurityStatus();
	}
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
	 * 添加用户
	 * @param tips 验证请求
	 */
	private void addUser(String tips,boolean delNotice) {
		// With delNotice true (case 50), success shows a toast and failure deletes this jid's
		// notices; with false, success is silent and failure only shows the toast.
		try {
			Log.i(TAG, "adduser tips:"+tips);
			ContacterManager.getInstance().createSubscriber(mJid, mUser.getDisplayName(), tips);
			if(delNotice) {
				showToast(getResources().getString(R.string.add_new_user));
			}
		} catch (Exception xe) {
			xe.printStackTrace();
			showToast(getResources()
					.getString(R.string.add_new_user_failure));
			if(delNotice){
				NoticeManager.getInstance().delNoticeByWith(mJid);
			}
		}
	}

	/**
	 * 加载asimid图标
	 */
	private void refreshUserSecurityStatus() {
		// Drawn only for the viewer's own profile or a contact; the icon goes on the left and
		// keeps the existing right drawable (the gender icon).
		if (((mUser != null) && ContacterManager.getInstance().getUserMe().getName().equals(mUser.getName()))
				|| ContacterManager.getInstance().contactersContainsKey(mJid)) {
			Drawable d = null;
			Drawable[] drawables = mNicknameTxt.getCompoundDrawables();
			if (mUser != null && mUser.getBindingID() != null && mUser.getBindingID().length()>0) {
				int imgId = getUserAKeyImage(mUser);
				
				// 0 means no image, so d stays null and the left icon is cleared, as it is when no
				// binding id is set.
				if (imgId != 0) {
					
			        d = context.getResources().getDrawable(imgId);
					d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
				}
			}
			mNicknameTxt.setCompoundDrawables(d, null, drawables[2], null);
		}
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);		
		// This receiver is unregistered only here, so a roster deletion can still close the screen
		// while it is paused.
		unregisterReceiver(rosterdelereceiver);
		super.onDestroy();
	}
	private BroadcastReceiver rosterdelereceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constant.ROSTER_DELETED.equals(action)) {
				String jid = intent.getStringExtra("aim_user");
				// Closes only when the removed jid is the one shown.
				if (jid.equals(mJid)) {
					finish();
				}
			}
		}
	};
	/**
	 * 初始化标题的背景颜色
	 */
	private void refreshViewOnAUKeyStatusChange() {
		View titleBar = findViewById(R.id.main_head);
		// Title and back-button colors follow the key security state.
		if (AKeyManager.isSecurity()) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}
	/**
	 * The only message mHandler acts on; it is sent by init's queued lookup and by onEventAsync.
	 */
	private final int UPDATE_END = 2;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			if (UPDATE_END == m.what) {
				setUserInfoView("update.avatar");
			}
		}
	};
	private void refreshViewAvatar(User user) {
		AvatarManager.getInstance().displayUserAvatar(user, mAvatarImg);
	}
	/**
	 * Reads mUser rather than its parameter; the number shows only when the switch is "on" or
	 * "true".
	 */
	private void refreshViewOnCellPhoneShow(User user) {
		String cellphone = "";
		if (mUser != null) {
			// The shown text is the cellphone result plus " (contactName)" when a contact name
			// exists.
			cellphone = StringUtil.getCellphoneByName(mUser.getName());
			if (mUser.getContactName() != null) {
				cellphone += " (" + mUser.getContactName() + ")";
			}
		}
			if (mUser != null && ("on".equals(mUser.getShowPhoneSwitch())||"true".equals(mUser.getShowPhoneSwitch()))) { //telphone has showed
				mCellphoneTxt.setText(cellphone);
			} else {
				mCellphoneTxt.setText(getResources().getString(R.string.hidephonenumber));
			}
	}
	
	/**
	 * Only typeview "update.avatar" also sets the phone text and avatar; any other value,
	 * including null, leaves them.
	 */
	protected void setUserInfoView(String typeview) {
		if (mUser != null && mUser.getNickName() != null) {
			mNicknameTxt.setVisibility(View.VISIBLE);
			mNicknameTxt.setText(mUser.getNickName());
			mNicknameRemarkTxt.setText(mUser.getRemarkNickName());
		}else{
			mNicknameTxt.setVisibility(View.GONE);
		}
		if (mUser != null) {
			mAsimIdTxt.setText(mUser.getAkeyId());
		}
		// Picks a background by offset from splashup_bitmap_bg_0, which needs those drawables to
		// have consecutive ids.
		mAvatarBgTxt.setImageResource(R.drawable.splashup_bitmap_bg_0 + AppConfigManager.getInstance().getImgNumber());
	
		if (mUser != null && mUser.getGender() != null) {
			Drawable maleIcon = getResources().getDrawable(R.drawable.business_card_male_icon);
			maleIcon.setBounds(0, 0, maleIcon.getMinimumWidth(), maleIcon.getMinimumHeight());
			Drawable femaleIcon = getResources().getDrawable(R.drawable.business_card_female_icon);
			femaleIcon.setBounds(0, 0, femaleIcon.getMinimumWidth(), femaleIcon.getMinimumHeight());
			// Any gender other than "Male" gets the female icon.
			if (mUser.getGender().equals("Male")) {
				mNicknameTxt.setCompoundDrawables(null, null, maleIcon, null);
			} else {
				mNicknameTxt.setCompoundDrawables(null, null, femaleIcon, null);
			}
		} else {
			mNicknameTxt.setCompoundDrawables(null, null, null, null);
		}
		if (mUser != null) {
			mRemarkTxt.setText(mUser.getRemark());
		}
		if (mUser != null) {
			mLocationTxt.setText(mUser.getRegion());
		}
		String cellphone = "";
		if (mUser != null) {
			cellphone = StringUtil.getCellphoneByName(mUser.getName());
			if (mUser.getContactName() != null) {
				cellphone += " (" + mUser.getContactName() + ")";
			}
		}
		if ((typeview != null) && (typeview.equals("update.avatar"))) {
			if (mUser != null) {
				if ("on".equals(mUser.getShowPhoneSwitch())||"true".equals(mUser.getShowPhoneSwitch())) { //telphone has showed
					mCellphoneTxt.setText(cellphone);
				} else {
					mCellphoneTxt.setText(getResources().getString(R.string.hidephonenumber));
				}
			} else {
				mCellphoneTxt.setText(getResources().getString(R.string.hidephonenumber));
			}
			refreshViewAvatar(mUser);
		}
		if (mNotice != null) {
			String veryInfo = mNotice.getContent();
			// The text after the first colon is shown, e.g. "req:hello" gives "hello"; "req:" or
			// no colon shows nothing_veri_info.
			if (veryInfo != null && veryInfo.contains(":")) {
				int index = veryInfo.indexOf(":");
				if (index < veryInfo.length() - 1) {
					mVeryInfoTxt.setText(veryInfo.substring(index + 1));
				} else {
					mVeryInfoTxt.setText(getString(R.string.nothing_veri_info));
				}
			} else {
				mVeryInfoTxt.setText(getString(R.string.nothing_veri_info));
			}
		}
		// The stranger branch runs after the fields above and overwrites them, clearing icons,
		// phone, location and remark.
		if (mShowType == FRIEND_MODE) {
			nickname_remark_layout.setVisibility(View.VISIBLE);
			
			mLine_under.setVisibility(View.VISIBLE);
			mLine_phone.setVisibility(View.VISIBLE);
			mLine_asimid.setVisibility(View.VISIBLE);
			mAsimidLayout.setVisibility(View.VISIBLE);
			mphoneLayout.setVisibility(View.VISIBLE);
			nickname_remark_layout.setVisibility(View.VISIBLE);
		} else {
			
			mLine_under.setVisibility(View.GONE);
			mLine_phone.setVisibility(View.GONE);
			mLine_asimid.setVisibility(View.GONE);
			mAsimidLayout.setVisibility(View.GONE);
			mphoneLayout.setVisibility(View.GONE);
			mNicknameTxt.setCompoundDrawables(null, null, null, null);
			mCellphoneTxt.setText(getResources().getString(R.string.hidephonenumber));
			mLocationTxt.setText("");
			mRemarkTxt.setText("");
			nickname_remark_layout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onStop() {
		// Dismisses the call chooser dialog, if one exists, before the screen stops.
		if (mcwc != null) {
			mcwc.dismissChoosenDialog();
		}
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored first so that init reads the new extras.
		setIntent(intent);
		init();
	}

	@Override
	public void onScroll(boolean isTop) {
		// The first call captures the natural height used as the base below.
		if (imgHeight == 0) {
			imgHeight = mAvatarBgTxt.getHeight();
		}
		if (isTop) {
			// Each scroll event at the top grows by 20 px within 100 px of natural height, then 10
			// up to 200, then 5 below 1920 px; e.g. natural 400: 450 becomes 470, and 550 becomes
			// 560. Leaving the top snaps it back.
			if (mAvatarBgTxt.getHeight() <= imgHeight + 100)
				para.height = mAvatarBgTxt.getHeight() + 20;
			else if (mAvatarBgTxt.getHeight() <= imgHeight + 200)
				para.height = mAvatarBgTxt.getHeight() + 10;
			else if (mAvatarBgTxt.getHeight() < 1920)
				para.height = mAvatarBgTxt.getHeight() + 5;
			mAvatarBgTxt.setLayoutParams(para);
		} else {
			para.height = imgHeight;
			mAvatarBgTxt.setLayoutParams(para);
		}
	}
	/*在后台线程中从服务器获取陌生人信息，获取后通知主线程更新界面*/
	public void onEventAsync(DownloadUserInfoEvent event) {
		// Runs on an EventBus background thread; views are updated only through UPDATE_END, and a
		// null result leaves mUser as it was.
		User u  = ContacterManager.getInstance().getOneStrangerFormServer(mJid.split("@")[0]);
		Log.i(TAG, "test-log after get stranger ");
		if (u == null) {
			Log.w(TAG, "user info doesn't change.");
		} else {
			mUser = u;
			mHandler.sendEmptyMessage(UPDATE_END);
		}
	}
	
	private void handleJoinGroupRequest(StartHandleJoinGroupRequestEvent event) {
		// The dialog is reused across presses and cannot be cancelled, so it blocks further
		// presses until the finish event dismisses it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(RequesterInfoActivity.this);
				}
				mProgressDialog.setMessage(getString(R.string.please_wait));
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		});
		EventBus.getDefault().post(new DoHandleJoinGroupRequestEvent(event.mNotice, event.mOption));
	}
	
	/**
	 * "success" closes the screen, any other non-empty result is shown as given, and null or empty
	 * shows a generic network error.
	 */
	public void onEventMainThread(HandleJoinGroupRequestFinishEvent event) {
		String result = event.mResult;
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if ("success".equals(result)) {
			finish();
		} else if (result != null && result.length() > 0){
			Toast.makeText(context, result, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, getString(R.string.net_err_op_failed), Toast.LENGTH_LONG).show();
		}
	}
	

}
