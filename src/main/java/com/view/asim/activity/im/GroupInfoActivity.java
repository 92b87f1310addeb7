/*
 * Shows one chat group's settings screen and lets the current user change them. The group is
 * looked up from the "aim_group" intent extra in init, and setGroupInfoView, together with
 * initGroupElementData, fills the avatar, names, mode toggles and the member and special-attention
 * grids from that Group. Owner-only edits open editor or picker activities whose results come back
 * through onActivityResult by request code. Server writes run in UpdateGroupInfoTask or
 * UpdateRecvMessagePushSwitchTask, which roll the toggle back when the server does not answer
 * "success". A broadcast receiver registered from onResume to onPause, and EventBus handlers
 * registered for the activity's whole life, redraw the screen when group data, nicknames,
 * attention lists, the avatar upload or a sync change, with mGroup and isOwner as the shared state
 * they all read.
 */
package com.view.asim.activity.im;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONArray;
import com.view.asim.R;
import com.view.asim.activity.QRCodeActivity;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.AddSpecialAttentionListResultEvent;
import com.view.asim.event.CancelSpecialAttentionListResultEvent;
import com.view.asim.event.GMemNicknameChangedEvent;
import com.view.asim.event.GroupAvatarUploadFinishEvent;
import com.view.asim.event.RefreshGroupMemberEvent;
import com.view.asim.event.SetGroupAkeyIdFinishEvent;
import com.view.asim.event.StartSetGroupAliasEvent;
import com.view.asim.event.SyncAllFinishEvent;
import com.view.asim.event.UserExPrivateInfoEvent;
import com.view.asim.listener.GroupMemberLongClick;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SyncManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.AkeyMenuOperation;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.MessagePushSwitchExtension;
import com.view.asim.model.SetGroupAliasExtension;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.receiver.UnStableChatStatusReceiver;
import com.view.asim.task.OperationAsyncTask;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ImageUtil;
import com.view.asim.utils.OperationUtil;
import com.view.asim.utils.ShareToOut;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.CircleImageView;
import com.view.asim.view.GroupElementAdapter;
import com.view.asim.worker.BaseHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;

/**
 * The context and mProgressDialog fields used throughout are not declared in this class, so they
 * come from SwipeBackActivity or one of its ancestors.
 */
public class GroupInfoActivity extends SwipeBackActivity {
	public static final String TAG = "GroupInfoActivity";

	private GroupElementAdapter mAdapter;

	/**
	 * Cells of the member grid: GroupUser entries and, on the owner's screen, a trailing
	 * "invite_member" String that the click listener treats as the invite icon.
	 */
	private ArrayList<Object> elementList = new ArrayList<Object>();

	/**
	 * GroupUser entries for the special-attention grid, cleared and refilled in place by
	 * refreshSpecialAttentionList so mAttentionListAdapter keeps the same list object.
	 */
	private ArrayList<Object> specialAttenList = new ArrayList<Object>();

	private CircleImageView mGroupAvatar;

	/**
	 * Group shown on this screen; set in init, replaced when a
	 * RECV_REQUEST_GROUPINFO_REFRESH_ACTION broadcast arrives, and null only when the activity is
	 * finishing.
	 */
	private Group mGroup;

	private TextView mGroupNicknameTxt;
	private TextView mGroupOwnerTxt;
	private TextView mGroupDescriptionTxt;
	private TextView mGroupAkeyIdTxt;

	private ImageView mSecImg;

	private ToggleButton mRecvGroupMessageBtn;// 设置　群　接收消息开关
	private ToggleButton mSetGroupModeBannedBtn;// 设置群禁言开关

	private ToggleButton mSetGroupModeAudioBtn;// 设置群禁止文字发言，只允许发语音
	private ToggleButton mAllowSearchByAkeyId;
	private ToggleButton mPublicGroupBtn;
	private ToggleButton mScreenShotPunishBtn;

	private GridView mSpecialAttenGridView;

	private GridView mGroupElementGridView;// 群成员

	private TextView mAllGroupMemCountTxt;//群成员总数
	
	private TextView mExitGroupTxt;// 退出本群

	private TextView mEnterGroupChat;// 进入到群聊
	
	private TextView mGAliasTxtView;//显示 我 群内 昵称

	private View mQRCodeView;

	private View mTransferGroupOWnerView;

	private TextView mBackTxtBtn;

	/**
	 * Target file for a camera capture; its path is saved in onSaveInstanceState and restored in
	 * init, so request code 4 can still crop it after the activity is recreated.
	 */
	private File mTempCaptureAvatarImgFile;
	
	/**
	 * Whether the logged-in user owns mGroup; recomputed in init, on refresh broadcasts, in
	 * initGroupElementData and setGroupInfoView, and checked by every owner-only click handler.
	 */
	private boolean isOwner;

	private View mSetGAliasView;
	private View mAllGroupMemLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is added, so this call
		// comes before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_info);
		init(savedInstanceState);
	}

	private void init(Bundle savedInstanceState) {
		// Restores the camera target saved in onSaveInstanceState, for the case where the system
		// destroyed this activity while the camera app was in front.
		if (savedInstanceState != null && savedInstanceState.getString("temp_capture_avatar_img_file") != null) {
			mTempCaptureAvatarImgFile = new File(savedInstanceState.getString("temp_capture_avatar_img_file"));
		}
		// Registering before the group check gives onDestroy's unregister a matching register even
		// when the group is missing and finish is called below.
		EventBus.getDefault().register(this);
		// The intent carries the full group name; it is mapped to the simple name, which is the
		// key GroupManager looks groups up by.
		mGroup = GroupManager.getInstance().getGroupbySimplename(
				GroupManager.getInstance().getSimpleNameByGroupname(
						getIntent().getStringExtra("aim_group")));

		// All view lookups and listeners are set up only for an existing group; the else branch at
		// the end closes the screen instead.
		if (mGroup != null) {
			isOwner = mGroup.isOwner(AppConfigManager.getInstance()
					.getUsername());
			
			mBackTxtBtn = (TextView) findViewById(R.id.title_back_btn);
			mBackTxtBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			mSecImg = (ImageView) findViewById(R.id.security_img);
			mGroupAvatar = (CircleImageView) findViewById(R.id.group_avatar_img);
			mGroupNicknameTxt = (TextView) findViewById(R.id.group_nick_text);
			
			mAllGroupMemLayout = findViewById(R.id.all_group_mem_layout);
			mAllGroupMemCountTxt = (TextView)findViewById(R.id.group_member_count);
			mAllGroupMemLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mGroup != null){
						Intent intent = new Intent();
						intent.setClass(GroupInfoActivity.this.context, UserListActivity.class);
						intent.putExtra("purpose", "display_whole_group_member");
						intent.putExtra("aim_group", mGroup.getSimpleName());
						GroupInfoActivity.this.startActivity(intent);
					}
				}
			});
			mGroupOwnerTxt = (TextView) findViewById(R.id.group_owner_text);
			mGroupDescriptionTxt = (TextView) findViewById(R.id.group_description_text);
			mGroupAkeyIdTxt = (TextView) findViewById(R.id.group_akey_id);
			mSpecialAttenGridView = (GridView)findViewById(R.id.special_attn_list_g_view);
			mRecvGroupMessageBtn = (ToggleButton) findViewById(R.id.groupchat_msg_push_toggle_btn);
			mScreenShotPunishBtn = (ToggleButton) findViewById(R.id.groupchat_screenshotpunish_toggle_btn);
			
			mSetGroupModeBannedBtn = (ToggleButton) findViewById(R.id.groupchat_msg_banned_toggle_btn);
			mSetGroupModeAudioBtn = (ToggleButton) findViewById(R.id.groupchat_msg_audio_toggle_btn);
			mAllowSearchByAkeyId = (ToggleButton) findViewById(R.id.allow_search_by_akey_id);
			mPublicGroupBtn = (ToggleButton) findViewById(R.id.groupchat_public_group_toggle_btn);
			
			mQRCodeView = findViewById(R.id.group_qr_code_layout);
			mQRCodeView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mGroup != null){
						String akeyid = mGroup.getAkeyId();
						Intent intent = new Intent(GroupInfoActivity.this, QRCodeActivity.class);
						intent.putExtra("type", "groupinfo");
						intent.putExtra("info", akeyid);
						intent.putExtra("name",mGroup.getSimpleName());
						GroupInfoActivity.this.startActivity(intent);
					}
				}
			});

			mTransferGroupOWnerView = findViewById(R.id.transfer_group_owner_layout);
			mTransferGroupOWnerView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only the owner may hand the group over; UserListActivity is opened in
					// "select_a_user_transfer" mode for this group's simple name.
					if(isOwner && mGroup != null){
						Intent intent = new Intent();
						intent.setClass(GroupInfoActivity.this.context, UserListActivity.class);
						intent.putExtra("purpose", "select_a_user_transfer");
						intent.putExtra("aim_group", mGroup.getSimpleName());
						GroupInfoActivity.this.startActivity(intent);
					}
				}
			});
			
			mSetGAliasView = findViewById(R.id.set_group_nickname_layout);
			mGAliasTxtView = (TextView) findViewById(R.id.my_group_nick_txt);
			// Fills the "my nickname in this group" row now; it is filled again after a successful
			// alias change in onEventAsync.
			setGAliasTxt();
			mSetGAliasView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					responseSetGAliasClickEvent();
				}
			});
			
			mExitGroupTxt = (TextView) findViewById(R.id.exit_group_btn);

			mExitGroupTxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaving needs a live connection, and nothing happens when
					// OperationUtil.checkisConnected returns false. An owner is not allowed to
					// just quit: the owner gets the transfer-or-dissolve dialog, any other member
					// the plain quit confirmation.
					if (OperationUtil.checkisConnected()) {
						if (isOwner) {
							showTransferGroupDialog();
						} else {
							showExitGroupDialog();
						}
					}
				}
			});
			mEnterGroupChat = (TextView) findViewById(R.id.group_chat_btn);
			mEnterGroupChat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intoGroup = new Intent();
					intoGroup.setClass(GroupInfoActivity.this.context,
							GroupChatActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP brings a GroupChatActivity already in this task to
					// the top and closes the activities above it, instead of stacking a second
					// chat screen.
					intoGroup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intoGroup.putExtra("message.prop.chattype",
							"group");
					intoGroup.putExtra("aim_group",
							mGroup.getName());
					intoGroup.putExtra("start_mode_key",
							AKeyManager.isSecurity());
					GroupInfoActivity.this.startActivity(intoGroup);
				}
			});
			if (mGroup != null) {
				mRecvGroupMessageBtn.setChecked(mGroup.getPushStatus());
				mRecvGroupMessageBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The new state is written to the group before the server call, because
						// UpdateRecvMessagePushSwitchTask reads it to build the request and
						// restores it from the toggle if the call fails.
						mGroup.setPushStatus(mRecvGroupMessageBtn.isChecked());
						UpdateRecvMessagePushSwitchTask recvMessagePushSwitchTask = new UpdateRecvMessagePushSwitchTask();
						recvMessagePushSwitchTask.execute();
					}
				});
				
				mScreenShotPunishBtn.setChecked(mGroup.isScreenShotPunish());
				mScreenShotPunishBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Type 6 maps to the server property screenshot_punish; the value sent is
						// the toggle's new state as the string "true" or "false". Non-owners
						// cannot reach this because setGroupInfoView disables the toggle, and the
						// isOwner check guards it as well.
						if (isOwner) {
							if (mScreenShotPunishBtn.isChecked()) {
								new UpdateGroupInfoTask(6, "true").execute();
							} else {
								new UpdateGroupInfoTask(6, "false").execute();
							}
						}
					}
				});

				mSetGroupModeBannedBtn
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Type 3 maps to the server property only_owner_voice, where
								// "true" means only the owner may speak.
								if (isOwner) {
									if (mSetGroupModeBannedBtn.isChecked()) {
										new UpdateGroupInfoTask(
												3,
												"true").execute();
									} else {
										new UpdateGroupInfoTask(
												3,
												"false").execute();
									}
								}
							}
						});

				// 设置群只接收语音消息
				mSetGroupModeAudioBtn
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Type 4 maps to the server property only_audio.
								if (isOwner) {
									if (mSetGroupModeAudioBtn.isChecked()) {
										new UpdateGroupInfoTask(
												4,
												"true").execute();
									} else {
										new UpdateGroupInfoTask(
												4,
												"false").execute();
									}
								}
							}
						});

				mAllowSearchByAkeyId.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Type 5 maps to the server property akeyidsearchswitch, which
								// controls whether the group can be found by its id.
								if (isOwner && mGroup != null) {
									if (mAllowSearchByAkeyId.isChecked()) {
										new UpdateGroupInfoTask(
												5,
												"true").execute();
									} else {
										new UpdateGroupInfoTask(
												5,
												"false").execute();
									}
								}
							}
						});

				mPublicGroupBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Type 7 maps to the server property public_group.
						if(isOwner && mGroup != null){
							if(mPublicGroupBtn.isChecked()){
								new UpdateGroupInfoTask(7, "true").execute();
							}else{
								new UpdateGroupInfoTask(7, "false").execute();
							}
						}
					}
				});

				// The id text is set here only once an id exists; for non-owners setGroupInfoView
				// later writes getAkeyId unconditionally.
				if (mGroup.hadSetAkeyId()) {
					mGroupAkeyIdTxt.setText(mGroup.getAkeyId());
				}
			}

			mGroupElementGridView = (GridView) findViewById(R.id.group_element_grid);
			// The adapter is built on elementList itself, so initGroupElementData can clear and
			// refill that list and then call refreshList.
			mAdapter = new GroupElementAdapter(elementList);
			mGroupElementGridView.setAdapter(mAdapter);
			// A transparent selector removes the grid's default pressed highlight.
			mGroupElementGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

			mAttentionListAdapter = new GroupElementAdapter(specialAttenList);
			mSpecialAttenGridView.setAdapter(mAttentionListAdapter);
			mSpecialAttenGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			
			mSpecialAttenGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {				       
					// Each cell's avatar view carries its GroupUser as a tag under the int key
					// "aim_user".hashCode(), the same key the member grid's click listener reads.
					GroupUser user = (GroupUser) view.findViewById(R.id.group_element_avatar_img).getTag(
							"aim_user".hashCode());
					if(user == null){
						Log.w(TAG,"group user is null");
					}else{
						User u = user.getUser();
						if(u == null){
							Log.w(TAG,"group user is null");
						}
						else{
							ArrayList<AkeyMenuOperation> operations = new ArrayList<AkeyMenuOperation>();
							// The operation list starts empty; OperationUtil decides from the user
							// and group whether to add or cancel special attention.
							OperationUtil.doAddOrCancelSpecialAttentionOperation(
									operations, u, GroupInfoActivity.this,mGroup);
						}
					}
					
					// Returning true consumes the long press, so no ordinary item click follows
					// it.
					return true;
				}
			});
			
			// Long presses on member cells are handled by GroupMemberLongClick for this group.
			mAdapter.mMemberLongClickListener = new GroupMemberLongClick(this,mGroup);

			mAdapter.mMemberClickListener = new OnClickListener() {

				@Override
				public void onClick(View view) {
					final Intent intent = new Intent();
					// The tag is a GroupUser for a member cell or a String for the invite cell
					// that initGroupElementData appends on the owner's screen.
					Object obj = view.findViewById(R.id.group_element_avatar_img).getTag("aim_user".hashCode());
					if (obj instanceof GroupUser) {
						final User u = ((GroupUser) obj).getUser();
						// Picks how UserInfoActivity shows the member: FRIEND_MODE for a contact,
						// ME_MODE when the JID starts with the logged-in username (for example
						// username "u1" and JID "u1@host"), otherwise STRANGER_MODE.
						if (ContacterManager.getInstance().contactersContainsKey(
								u.getJID())) {
							intent.putExtra("show_mode",
									UserInfoActivity.FRIEND_MODE);
						} else {// 给通讯录所有的陌生人都分配一个显示方案
							if (u.getJID().startsWith(
									AppConfigManager.getInstance().getUsername())) {
								intent.putExtra("show_mode",
										UserInfoActivity.ME_MODE);
							} else {
								intent.putExtra("show_mode",
										UserInfoActivity.STRANGER_MODE);
							}
						}
						intent.putExtra("aim_user", u.getJID());
						// group_mode 1 and the group's simple name tell UserInfoActivity which
						// group the member was opened from.
						intent.putExtra("group_mode", 1);
						intent.putExtra("group_name_key",
								mGroup.getSimpleName());
						intent.setClass(GroupInfoActivity.this,
								UserInfoActivity.class);
						GroupInfoActivity.this.startActivity(intent);
					} else if (obj instanceof String) {//邀请成员图标
						intent.setClass(GroupInfoActivity.this.context,
								UserListActivity.class);
						intent.putExtra("purpose",
								"add_group_member");
						intent.putExtra("aim_group",
								mGroup.getSimpleName());
						// Request code 20 comes back in onActivityResult with the chosen names in
						// "aim_user_list".
						GroupInfoActivity.this.startActivityForResult(intent, 20);
					}
				}
			};

			mGroupAvatar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the owner gets the picker; item 0 starts the camera with request code
					// 4, item 1 the gallery picker with request code 3, and both results go
					// through crop.
					if (isOwner) {
						String title = getResources().getString(
								R.string.mod_avatar);
						String item1 = getResources()
								.getString(R.string.shooting);
						String item2 = getResources().getString(
								R.string.get_picture_from_album);

						new AlertDialog.Builder(GroupInfoActivity.this)
								.setTitle(title)
								.setCancelable(true)
								.setItems(
										new String[] { item1, item2 },
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (which == 0) {

													Intent intent = new Intent(
															MediaStore.ACTION_IMAGE_CAPTURE);
													// 指定开启系统相机的Action
													String tmpImgfile = FileUtil
															.getUserTempPath()
															+ FileUtil
																	.genAvatarTempImageName();
													// Kept in a field because onActivityResult for
													// request code 4 receives no image data and must
													// crop this file; onSaveInstanceState also saves its
													// path.
													mTempCaptureAvatarImgFile = new File(
															tmpImgfile);
													Uri uri = Uri
															.fromFile(mTempCaptureAvatarImgFile);
													intent.putExtra(
															MediaStore.EXTRA_OUTPUT,
															uri);
													startActivityForResult(
															intent,
															4);
												} else {

													Intent intent = new Intent(
															Intent.ACTION_PICK);
													intent.setType("image/*");
													startActivityForResult(
															intent,
															3);
												}
											}
										}).show();

					}
				}
			});

			mGroupNicknameTxt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the editor in mod_type 6 with the current name; the edited value
					// returns as "group_name" under request code 6.
					if (isOwner) {
						Intent intent = new Intent();
						intent.setClass(GroupInfoActivity.this.context,
								UserInfoModActivity.class);
						intent.putExtra("mod_type",
								6);
						intent.putExtra("group_name",
								mGroup.getNickName());
						GroupInfoActivity.this.startActivityForResult(intent,
								6);
					}
				}
			});
			mGroupDescriptionTxt.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the editor in mod_type 7 with the current description; the edited text
					// returns as "group_description" under request code 7.
					if (isOwner) {
						Intent intent = new Intent();
						intent.setClass(GroupInfoActivity.this.context,
								UserInfoModActivity.class);
						intent.putExtra("mod_type",
								7);
						intent.putExtra("group_description",
								mGroup.getNews());
						GroupInfoActivity.this.startActivityForResult(intent,
								7);
					}
				}
			});

			mGroupAkeyIdTxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mGroup != null) {
						String akeyid = mGroup.getAkeyId();
						// The owner may tap even when no id is set, so that one can be created;
						// others only when an id exists. An id of at least 4 characters is shared
						// through ShareToOut, and anything shorter opens ModifyAsimIdActivity with
						// type 1 for this group.
						if (isOwner
								|| !StringUtil.isEmptyString(akeyid)) {// 群主可设置群AkeyId
							if (akeyid != null && akeyid.length() >= 4) {
								Log.w(TAG, "had set akey id,akeyid:" + akeyid);
								ShareToOut shareToOut = new ShareToOut(
										GroupInfoActivity.this,
										GroupInfoActivity.this.context);
								shareToOut.startShare(false, akeyid);
							} else {
								Intent intent = new Intent();
								intent.setClass(GroupInfoActivity.this.context,
										ModifyAsimIdActivity.class);
								intent.putExtra("set_akey_id_type_key",
										1);
								intent.putExtra("set_akey_id_group_key",
										mGroup.getSimpleName());
								GroupInfoActivity.this.startActivity(intent);
							}
						}
					}
				}
			});

		} else {
			// Without a group there is nothing to show, so the screen closes; onResume finishes as
			// well when mGroup is null.
			Log.w(TAG, "group is null");
			finish();
		}
	}

	/**
	 * Adapter of the special-attention grid, created in init on specialAttenList.
	 */
	private GroupElementAdapter mAttentionListAdapter;
	
	/**
	 * Rebuilds specialAttenList from the attention names, keeping only names that resolve to a
	 * current member. A null array leaves the previous list and grid untouched. Example: attention
	 * list ["a","b"] where only "a" is still a member gives one cell.
	 */
	private void refreshSpecialAttentionList(){
		JSONArray array = mGroup.getmAttentionList();
		if (array != null) {
			specialAttenList.clear();
			for (int i = 0; i < array.size(); i++) {
				String name = array.getString(i);
				GroupUser groupUser = mGroup.getMemberByName(name);
				if (groupUser != null) {
					specialAttenList.add(groupUser);
				}
			}
			mAttentionListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds the member grid preview: owner first, then attention members, then other members in
	 * map order, up to a cap of 8 cells. Example for an owner of a 12-member group with 2
	 * attention members: owner (1), both attention members (3), four more members (7), then the
	 * invite cell, 8 cells in all, while the count label still says 12.
	 */
	private void initGroupElementData() {
		isOwner = mGroup.isOwner(AppConfigManager.getInstance().getUsername());
		ConcurrentHashMap<String, GroupUser> allMembers = mGroup.getMemberMap();
		GroupUser gUser = null;
		
		if (isOwner) {//群主登陆
			// Seven member cells plus the invite cell keeps the owner's grid at 8 cells, the same
			// total as the non-owner branch.
			final int GROUP_MAX_SIZE = 7;//不包括邀请成员图标

			int currentDisplayCount = 0;

			elementList.clear();

			gUser = mGroup.getMemberByName(mGroup.getOwner());
			if (gUser != null) {
				elementList.add(gUser);
				currentDisplayCount++;
			}

			JSONArray attenArray = mGroup.getmAttentionList();
			if (attenArray != null && attenArray.size() > 0) {
				for (int i = 0; i < attenArray.size()
						&& currentDisplayCount < GROUP_MAX_SIZE; i++) {
					String name = attenArray.getString(i);
					Log.i(TAG, "atten member:" + name);
					gUser = mGroup.getMemberByName(name);
					// The contains check stops a member from appearing twice, for example when the
					// owner is also on the attention list.
					if (!elementList.contains(gUser) && gUser != null) {
						elementList.add(gUser);
						currentDisplayCount++;
					}
				}
			}

			// ConcurrentHashMap iteration order is not sorted, so which ordinary members fill the
			// free slots can differ between refreshes. Attention members are skipped in this loop,
			// so one cut off by the cap above does not come back here.
			Iterator<String> iterator = allMembers.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				GroupUser gu = allMembers.get(name);
				if (elementList.contains(gu)) {
					continue;
				}
				if (currentDisplayCount >= GROUP_MAX_SIZE) {
					break;
				}
				if(!mGroup.isMemberInAttentionList(gu.getUser().getName())){
					elementList.add(gu);
					currentDisplayCount++;
				}
			}
			// The invite marker is always the last cell on the owner's screen; the member click
			// listener and setGroupInfoView both rely on that position or type.
			elementList.add("invite_member");
		} else {//非群主登陆

			int currentDisplayCount = 0;

			elementList.clear();
			gUser = mGroup.getMemberByName(mGroup.getOwner());
			if (gUser != null) {
				elementList.add(gUser);
				currentDisplayCount++;
			}

			// Non-owners see the owner first and themselves second, before any attention members.
			gUser = mGroup.getMemberByName(AppConfigManager.getInstance()
					.getUsername());
			if (gUser != null) {
				elementList.add(gUser);
				currentDisplayCount++;
			}
			
			JSONArray attenArray = mGroup.getmAttentionList();
			if (attenArray != null && attenArray.size() > 0) {
				// The non-owner cap is 8 member cells with no invite cell.
				for (int i = 0; i < attenArray.size()
						&& currentDisplayCount < 8; i++) {
					String name = attenArray.getString(i);
					Log.i(TAG, "atten member:" + name);
					gUser = mGroup.getMemberByName(name);
					if (!elementList.contains(gUser) && gUser != null) {
						elementList.add(gUser);
						currentDisplayCount++;
					}
				}
			}
			
			Iterator<String> iterator = allMembers.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				GroupUser gu = allMembers.get(name);
				if (elementList.contains(gu)) {
					continue;
				}
				if (currentDisplayCount >= 8) {
					break;
				}
				if(!mGroup.isMemberInAttentionList(gu.getUser().getName())){
					elementList.add(gu);
					currentDisplayCount++;
				}
			}
		}

		// The member grid is refreshed first, then the special-attention grid is rebuilt from the
		// same group state.
		mAdapter.refreshList(elementList);
		refreshSpecialAttentionList();
		
		// The label counts every entry in the member map, not just the cells shown, wrapped in the
		// left and right bracket string resources.
		mAllGroupMemCountTxt.setText(this.context.getString(R.string.all_group_member) + this.context.getString(R.string.left_bracket) + 
				allMembers.size() + this.context.getString(R.string.right_bracket));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Closes the screen when the group is missing or no longer exists in GroupManager, for
		// example after it was dissolved or left while this activity was paused.
		if (mGroup == null) {
			Log.w(TAG, "object group is null");
			finish();
		} else if (!GroupManager.getInstance().isGroupExist(
				mGroup.getSimpleName())) {
			Log.w(TAG, " group is destroyed:" + mGroup.getSimpleName());
			finish();
		} else {
			// The receiver is registered only while the screen is in the foreground, and only for
			// an existing group.
			IntentFilter filter = new IntentFilter();
			filter.addAction(Constant.AKEY_STATUS_UPDATE);
			filter.addAction(Constant.ROSTER_PRESENCE_CHANGED);
			filter.addAction(Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION);
			filter.addAction(Constant.UNSTABLECHAT_CALL_STATE);
			registerReceiver(receiver, filter);

			// Redraws everything on each resume, so edits made in the editor, user list or id
			// activities show up on return.
			setGroupInfoView();
			refreshViewOnAUKeyStatusChange();
			refreshUserSecurityStatus();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// onResume skips registration when it finishes early, so this unregister can meet a
			// receiver that was never registered; the catch absorbs the IllegalArgumentException
			// Android throws in that case.
			unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handles call-state, AKey status, roster presence and group-refresh broadcasts. Every action
	 * that does not return early ends in the same full redraw.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A call state of "callstate_destroy" closes this screen; other call states fall
			// through to the redraw.
			if (action.equals(Constant.UNSTABLECHAT_CALL_STATE)) {
				UnStableCallInfo callInfo = intent
						.getParcelableExtra(UnStableChatStatusReceiver.CALLSTATEINFO_KEY);
				if (callInfo == null) {
					return;
				}
				String currentStatus = callInfo.getState();
				if ("callstate_destroy"
						.equals(currentStatus)) {
					finish();
					return;
				}
			}
			// On a refresh request the group is looked up again from the original intent extra,
			// because GroupManager may now hold a different Group object; a group that has
			// disappeared closes the screen.
			if (action.equals(Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION)) {
				mGroup = GroupManager.getInstance().getGroupbySimplename(
						GroupManager
								.getInstance()
								.getSimpleNameByGroupname(
										getIntent().getStringExtra(
												"aim_group")));
				if (mGroup == null) {
					finish();
					return;
				}
				isOwner = mGroup.isOwner(AppConfigManager.getInstance()
						.getUsername());
			}
			refreshViewOnAUKeyStatusChange();
			setGroupInfoView();
			refreshUserSecurityStatus();
		}
	};

	/**
	 * getCompoundDrawables returns left, top, right and bottom in that order, so this removes the
	 * nickname's left icon and keeps only the right one at index 2.
	 */
	private void refreshUserSecurityStatus() {
		Drawable leftIcon = null;
		Drawable icons[] = mGroupNicknameTxt.getCompoundDrawables();

		mGroupNicknameTxt.setCompoundDrawables(leftIcon, null, icons[2], null);
	}

	@Override
	public void onDestroy() {
		dismissmDialog();
		// Pairs with the register in init.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the camera target needs saving; every other field is rebuilt from GroupManager in
		// init.
		if (mTempCaptureAvatarImgFile != null) {
			outState.putString("temp_capture_avatar_img_file", mTempCaptureAvatarImgFile.getAbsolutePath());
		}
	}

	/**
	 * Confirmation for a non-owner leaving the group; the quit itself runs through
	 * OperationAsyncTask with a progress message.
	 */
	protected void showExitGroupDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.group_exit));
		builder.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								OperationAsyncTask task = new OperationAsyncTask(
										GroupInfoActivity.this,
										new BaseHandler() {
											public void execute() {
												String quitResult = null;
												// The group is captured once so every later step
												// works on the same group even if a refresh
												// broadcast replaces mGroup while the quit is
												// running.
												Group g = mGroup;
												try {
													quitResult = GroupManager
															.getInstance()
															.quitFromExistGroup(
																	g.getName());
												} catch (Exception e) {
													e.printStackTrace();
												}
												// On "quit_success" the local state is cleaned up in
												// order: the group's notices are removed, a quit
												// notice is added, its messages are hidden and the
												// group is dropped from GroupManager. Any other
												// result, including null after an exception, shows
												// the failure toast.
												if ("quit_success"
														.equals(quitResult)) {
													NoticeManager
															.getInstance()
															.delNoticeByWith(
																	g.getName());
													NoticeManager.getInstance()
															.newGroupQuitNotice(
																	g);
													MessageManager
															.getInstance()
															.hideAllMessagesByGroup(
																	g.getName());
													GroupManager.getInstance()
															.quitGroup(
																	g.getName());
												} else {
													// Failure is reported by a SHOW_TOAST_ACTION
													// broadcast carrying the message text, not by a
													// Toast made here.
													Intent intent = new Intent(
															Constant.SHOW_TOAST_ACTION);
													intent.putExtra(
															"toast_content_string_key",
															GroupInfoActivity.this.context.getString(R.string.quit_group_failed));
													GroupInfoActivity.this.sendBroadcast(intent);
												}
											}
										},
										R.string.quiting_group, true);
								task.execute("quitgroup");
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		// This later setCancelable(true) overrides the earlier false, so the back key can close
		// the dialog.
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * An owner leaving must choose between transferring ownership and dissolving the group.
	 */
	protected void showTransferGroupDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_group_hint_for_transfer_group));
		builder.setPositiveButton(getResources().getString(R.string.transfer),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Reuses the transfer row's click listener, which checks isOwner
								// again and opens UserListActivity in transfer mode.
								mTransferGroupOWnerView.performClick();
							}
						})
				.setNegativeButton(getResources().getString(R.string.dissolve),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Dissolving runs through OperationUtil.destoryGroup in the
								// background, with mProgressDialog passed to the task.
								OperationAsyncTask task = new OperationAsyncTask(
										GroupInfoActivity.this, new BaseHandler() {
											public void execute() {
												OperationUtil.destoryGroup(mGroup
														.getName());
											}
										},R.string.desing_group,true,mProgressDialog);
								task.execute("desgroup");
							}
						});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void refreshViewOnAUKeyStatusChange() {
		View titleBar = findViewById(R.id.main_head);
		String securityState = AKeyManager.getInstance().getSecMode();
		// The secure title colors are used only when the group is a secure one and the AKey mode
		// is "running_switch_on"; any other mode or a non-secure group gets the normal colors.
		if (mGroup.isSecurity() && // 安全环境
				("running_switch_on"
						.equals(securityState) || "running_switch_on"
						.equals(securityState))) {
			titleBar.setBackgroundColor(getResources()
					.getColor(R.color.newmaincolor));
			mBackTxtBtn
					.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(
					R.color.blackish_green));
			mBackTxtBtn
					.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	/**
	 * Full redraw of the screen from mGroup; initGroupElementData runs first and also recomputes
	 * isOwner before the owner-dependent parts below.
	 */
	protected void setGroupInfoView() {
		initGroupElementData();
		isOwner = mGroup.isOwner(AppConfigManager.getInstance().getUsername());

		AvatarManager.getInstance().displayGroupAvatar(mGroup, mGroupAvatar);

		if (mGroup.isOnlyOwnerVoice()) {
			mSetGroupModeBannedBtn.setChecked(true);
		} else {
			mSetGroupModeBannedBtn.setChecked(false);
		}

		if (mGroup.isOnlyAudio()) {
			mSetGroupModeAudioBtn.setChecked(true);
		} else {
			mSetGroupModeAudioBtn.setChecked(false);
		}

		if (mGroup.isScreenShotPunish()) {
			mScreenShotPunishBtn.setChecked(true);
		} else {
			mScreenShotPunishBtn.setChecked(false);
		}

		if (mGroup.getAllowSearchByAkeyId()) {
			mAllowSearchByAkeyId.setChecked(true);
		} else {
			mAllowSearchByAkeyId.setChecked(false);
		}

		if(mGroup.isPubilcGroup()) {
			mPublicGroupBtn.setChecked(true);
		} else {
			mPublicGroupBtn.setChecked(false);
		}

		// Owners get darker editable-looking name and description text, the transfer row, and
		// fully opaque enabled toggles; non-owners get disabled toggles dimmed to 0.4 alpha.
		if (isOwner) {
			mGroupNicknameTxt.setTextColor(getResources().getColor(
					R.color.darkgray));
			mGroupDescriptionTxt.setTextColor(getResources().getColor(
					R.color.darkgray));
			mTransferGroupOWnerView.setVisibility(View.VISIBLE);
			mSetGroupModeBannedBtn.setEnabled(true);
			mSetGroupModeBannedBtn.setAlpha(1.0f);
			mSetGroupModeAudioBtn.setEnabled(true);
			mSetGroupModeAudioBtn.setAlpha(1.0f);
			mScreenShotPunishBtn.setEnabled(true);
			mScreenShotPunishBtn.setAlpha(1.0f);
			mAllowSearchByAkeyId.setEnabled(true);
			mAllowSearchByAkeyId.setAlpha(1.0f);
			mPublicGroupBtn.setEnabled(true);
			mPublicGroupBtn.setAlpha(1.0f);

		} else {
			mGroupAkeyIdTxt.setText(mGroup.getAkeyId());
			mTransferGroupOWnerView.setVisibility(View.GONE);
			mSetGroupModeBannedBtn.setEnabled(false);
			mSetGroupModeBannedBtn.setAlpha(0.4f);
			mSetGroupModeAudioBtn.setEnabled(false);
			mSetGroupModeAudioBtn.setAlpha(0.4f);
			mScreenShotPunishBtn.setEnabled(false);
			mScreenShotPunishBtn.setAlpha(0.4f);
			mAllowSearchByAkeyId.setEnabled(false);
			mAllowSearchByAkeyId.setAlpha(0.4f);
			mPublicGroupBtn.setEnabled(false);
			mPublicGroupBtn.setAlpha(0.4f);

			// Drops a trailing invite marker, so a user who is not the owner never sees the invite
			// cell, for example after ownership moved away.
			Object invite = elementList.isEmpty() ? null : elementList.get(elementList.size() - 1);
			if (invite instanceof String) {
				elementList.remove(invite);
				mAdapter.notifyDataSetChanged();
			}
		}

		mGroupNicknameTxt.setText(mGroup.getNickName());
		mGroupDescriptionTxt.setText(mGroup.getNews());

		String owner = mGroup.getOwner();

		if (mGroup.isSecurity()) {
			mSecImg.setVisibility(View.VISIBLE);
		} else {
			mSecImg.setVisibility(View.GONE);
		}
		// The owner's display name is shown only once the group is complete and the owner is found
		// among the members; otherwise the text is cleared.
		if (mGroup.getOwner() != null) {
			GroupUser gOwner = mGroup.getMemberByName(mGroup.getOwner());
			if (mGroup != null && mGroup.isComplete() && gOwner != null) {
				mGroupOwnerTxt.setText(gOwner.getDisplayName());
			} else {
				mGroupOwnerTxt.setText("");
			}
		}

		if (mGroup != null) {
			Log.d(TAG,"audio banned status 3 :" + mGroup.isOnlyOwnerVoice() + " " + mGroup.isOnlyAudio());
			if (mGroup.isOnlyOwnerVoice()) { // 禁言模式
				if (mGroup.isOnlyAudio()) {
					mSetGroupModeAudioBtn.setChecked(true);
					mSetGroupModeBannedBtn.setChecked(true);
				} else {
					mSetGroupModeAudioBtn.setChecked(false);
					mSetGroupModeBannedBtn.setChecked(true);
				}
			} else {
				if (mGroup.isOnlyAudio()) {
					mSetGroupModeAudioBtn.setChecked(true);
					mSetGroupModeBannedBtn.setChecked(false);
				} else {
					mSetGroupModeAudioBtn.setChecked(false);
					mSetGroupModeBannedBtn.setChecked(false);
				}
			}
		}

	}

	private void setAkeyIdSearchSwtich() {
		boolean isGroupOwner = mGroup.isOwner(AppConfigManager.getInstance().getUsername());
		String akeyid = mGroup.getAkeyId();
		boolean akeyIdSwitch = mGroup.getAllowSearchByAkeyId();
		if (isGroupOwner) {
			if (StringUtil.isEmptyString(akeyid)) {
				mAllowSearchByAkeyId.setEnabled(false);
				mAllowSearchByAkeyId.setAlpha(0.4f);
				mAllowSearchByAkeyId.setChecked(false);

			} else {
				mAllowSearchByAkeyId.setEnabled(true);
				mAllowSearchByAkeyId.setAlpha(1.0f);
				mAllowSearchByAkeyId.setChecked(akeyIdSwitch);
			}
		} else {
			if (StringUtil.isEmptyString(akeyid)) {
				mAllowSearchByAkeyId.setEnabled(false);
				mAllowSearchByAkeyId.setAlpha(0.4f);
				mAllowSearchByAkeyId.setChecked(false);
			} else {
				mAllowSearchByAkeyId.setEnabled(false);
				mAllowSearchByAkeyId.setAlpha(0.4f);
				mAllowSearchByAkeyId.setChecked(akeyIdSwitch);
			}
		}
	}

	/**
	 * Dispatch by request code: 3 gallery pick, 4 camera capture, 5 crop result, 6 group name, 7
	 * description, 20 member invite, 25 own alias. Cancelled results are ignored.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 6) {
				final String newNick = data
						.getStringExtra("group_name");

				// A request is sent only when the name actually changed.
				if (!mGroup.getNickName().equals(newNick)) {
					new UpdateGroupInfoTask(
							1, newNick)
							.execute();
				}
			} else if (requestCode == 7) {
				final String desc = data
						.getStringExtra("group_description");

				// A description that was null before counts as changed.
				if (mGroup.getNews() == null
						|| !mGroup.getNews().equals(desc)) {
					new UpdateGroupInfoTask(
							2, desc)
							.execute();
				}
			} else if (requestCode == 3) {// 头像选择

				// The gallery result carries the picked image's URI in data; without it nothing is
				// cropped.
				if (data != null) {
					Uri uri = data.getData();
					crop(uri);
				}

			} else if (requestCode == 4) {

				// The camera wrote into mTempCaptureAvatarImgFile through EXTRA_OUTPUT, so the
				// file, not the result intent, is cropped.
				crop(Uri.fromFile(mTempCaptureAvatarImgFile));
			} else if (requestCode == 5) {

				// Without a usable XMPP connection the cropped image is not applied and a failure
				// toast is shown, leaving the old avatar.
				if (XmppConnectionManager.getInstance().isEffective()) {
					if (data != null) {

						boolean flag = data.getBooleanExtra("FLAG", false);

						// crop flag true means does crop
						String avatarPath = null;
						// When "FLAG" is true the image path comes in the "data" extra; otherwise
						// the path that crop passed as EXTRA_OUTPUT is used.
						if (flag) {
							avatarPath = data.getStringExtra("data");
							Log.i(TAG, "avatar path:" + avatarPath);
						} else {
							avatarPath = ImageUtil
									.generateGroupAvatarAbsolutePath(mGroup
											.getSimpleName());
						}

						Bitmap bitmap = FileUtil
								.readBitmapFromLocalFile(avatarPath);
						Log.w(TAG, "group avatar path is :" + avatarPath + ",flag:" + flag);
						// If the file cannot be read as a bitmap nothing is saved and no upload
						// dialog is shown.
						if (bitmap == null) {
							Log.w(TAG,
									"set group avatar get null bitmap so return:"
											+ avatarPath);
							return;
						}
						// The new avatar is stored on the group in memory and in the database
						// before redrawing, so setGroupInfoView can show it right away.
						mGroup.setHeadImg(bitmap);
						GroupManager.getInstance().addGroupIntoRamAndDB(mGroup);
						setGroupInfoView();// 更新头像

						Log.i(TAG, "crop new group avatar for "
								+ mGroup.getName() + " , save on " + avatarPath);

						mProgressDialog
								.setMessage(getString(R.string.uploading_avatar_pls_wait));
						mProgressDialog.setCancelable(false);
						// This dialog stays up until a GroupAvatarUploadFinishEvent dismisses it.
						mProgressDialog.show();
						// 先把群组头像变更信息广播出去，以更新界面
						Intent intent = new Intent();
						intent.setAction(Constant.GROUP_UPDATE_ACTION);
						intent.putExtra("immessage.group.key.group.name", mGroup.getName());
						intent.putExtra("immessage.group.key.group.info", avatarPath);
						sendBroadcast(intent);

					}

				} else {
					Toast.makeText(
							context,
							context.getString(R.string.update_avatar_fail),
							Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == 20) {
				final ArrayList<String> selectUsers = data
						.getStringArrayListExtra("aim_user_list");
				// An empty selection sends no invitation.
				if (selectUsers.size() == 0) {
					return;
				}

				// Invites the selected names into this group in the background; exceptions are
				// only printed.
				OperationAsyncTask task = new OperationAsyncTask(this,
						new BaseHandler() {
							public void execute() {

								try {
									GroupManager
											.getInstance()
											.inviteMemberIntoExistGroup(
													mGroup.getName(),
													selectUsers);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}, R.string.inviteing_group, false);
				task.execute("invitememb");

			} else if(requestCode == 25){//群 组昵称设置
				// The alias returns as "group_alias"; a progress dialog is shown and
				// StartSetGroupAliasEvent is posted, whose handler below dismisses the dialog.
				String alias = data
						.getStringExtra("group_alias");
				if (mGroup != null) {
					mProgressDialog = new ProgressDialog(
					this);
					mProgressDialog.setMessage(getString(R.string.setting_group_alias));
					mProgressDialog.show();
					EventBus.getDefault().post(new StartSetGroupAliasEvent(mGroup.getSimpleName(),alias));
				}
			}
		}
	}

	/**
	 * Starts the system crop activity for the given image.
	 *
	 * @param uri
	 */
	private void crop(Uri uri) {
		// The intent to call the system crop
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Requests a square crop scaled to 250 by 250 as JPEG, with face detection turned off.
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true);
		// With return-data false the crop activity writes the image to EXTRA_OUTPUT instead of
		// putting a bitmap in the result intent.
		intent.putExtra("return-data", false);
		// This output path is the same one request code 5 falls back to when the result has no
		// "FLAG".
		intent.putExtra(
				MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(ImageUtil
						.generateGroupAvatarAbsolutePath(mGroup
								.getSimpleName()))));
		startActivityForResult(intent, 5);
	}

	/**
	 * Sends one group property to the server and updates or rolls back the UI. Types: 1 subject, 2
	 * news, 3 only_owner_voice, 4 only_audio, 5 akeyidsearchswitch, 6 screenshot_punish, 7
	 * public_group.
	 */
	class UpdateGroupInfoTask extends AsyncTask<Void, Void, Boolean> {
		private int updateType;

		private String data;

		private String hint;

		private ProgressDialog pd;

		/**
		 * Values read in doInBackground before the change and used in onPostExecute to put the
		 * group back when the update fails.
		 */
		private boolean beforeChange_banned;
		private boolean beforeChange_audio;
		private boolean beforeChange_publicgroup;
		private boolean beforeChange_screenshot_punish;

		private UpdateGroupInfoTask(int type, String data) {
			this.updateType = type;
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be dismissed by the user; onPostExecute closes it when the request
			// is done.
			pd = new ProgressDialog(context);
			pd.setCancelable(false);
			pd.setCanceledOnTouchOutside(false);
			pd.setTitle(context.getString(R.string.please_wait));
			// Types 1, 2, 5 and 6 have their own message; 3, 4 and 7 share the generic one.
			if (1 == updateType) {
				pd.setMessage(context.getString(R.string.updateing_group));
			} else if (2 == updateType) {
				pd.setMessage(context.getString(R.string.updateing_group_description));
			} else if (5 == updateType) {
				pd.setMessage(context.getString(R.string.setting_akey_id));
			} else if (6 == updateType) {
				pd.setMessage(context.getString(R.string.setting_screenshot_punish));
			} else {
				pd.setMessage(context.getString(R.string.changeing_group));
			}
			if (pd != null) {
				pd.show();
			}
			super.onPreExecute();
		}

		/**
		 * Returns true only when GroupManager answers "success". When no request is made, result
		 * stays null and the task reports failure.
		 */
		protected Boolean doInBackground(Void... params) {
			String result = null;
			String[] properties = null;
			if (1 == updateType) {
				String beforeChange = mGroup.getNickName();
				properties = new String[] { "subject"};
				// A name equal to the current one sends nothing, so result stays null and the
				// failure toast is shown.
				if (!data.equals(beforeChange)) {
					String[] values = new String[] { data };
					result = GroupManager.getInstance().updateGroupInfoToServer(mGroup,
									properties, values);
				}
			} else if (2 == updateType) {
				String beforeChange = mGroup.getNews();
				properties = new String[] { "news"};
				// A null or empty description is never sent.
				if (data != null && !"".equals(data)
						&& !data.equals(beforeChange)) {
					String[] values = new String[] { data };
					result = GroupManager.getInstance().updateGroupInfoToServer(
							mGroup, properties, values);
				}
			} else if (3 == updateType) {// 禁言模式
				beforeChange_banned = mGroup.isOnlyOwnerVoice();
				properties = new String[] { "news" };
				if (!data.equals(beforeChange_banned)) {
					String[] values = new String[] { beforeChange_banned + "" };
					properties = new String[] { "only_owner_voice" };
					values = new String[] { data };// true表示禁言
					result = GroupManager.getInstance().updateGroupInfoToServer(
							mGroup, properties, values);
				}
			} else if (4 == updateType) {
				beforeChange_audio = mGroup.isOnlyAudio();
				properties = new String[] { "news" };
				if (!data.equals(beforeChange_audio)) {
					String[] values = new String[] { beforeChange_audio + "" };
					properties = new String[] { "only_audio" };
					values = new String[] { data };
					result = GroupManager.getInstance().updateGroupInfoToServer(
							mGroup, properties, values);
				}
			} else if (5 == updateType) {

				properties = new String[] { "akeyidsearchswitch" };
				if (!data.equals(mGroup.getAllowSearchByAkeyId())) {
					String[] values = new String[] { data };
					result = GroupManager.getInstance().updateGroupInfoToServer(
							mGroup, properties, values);
				}
			} else if (6 == updateType) {
				beforeChange_screenshot_punish = mGroup.isScreenShotPunish();
				properties = new String[] {"screenshot_punish"};
				if (!data.equals(beforeChange_screenshot_punish)) {
					String[] values = new String[] { data };
					result = GroupManager.getInstance().updateGroupInfoToServer(
							mGroup, properties, values);
				}
			} else if (7 == updateType) {
				beforeChange_publicgroup = mGroup.isPubilcGroup();
				properties = new String[] { "public_group" };
				if (!data.equals(beforeChange_publicgroup)) {
					String[] values = new String[] { data };
					result = GroupManager.getInstance().updateGroupInfoToServer(
							mGroup, properties, values);
				}
			}

			// Any answer other than "success", including null when nothing was sent, counts as
			// failure.
			if ("success".equals(result)) {
				Log.i(TAG, "update group " + properties[0] + " success");
				return true;
			} else {
				// properties stays null only when updateType matches none of the branches above.
				if (properties != null) {
					Log.i(TAG, "update group " + properties[0] + " failed");
				}
				return false;
			}
		}

		protected void onPostExecute(Boolean result) {
			if (pd != null) {
				pd.dismiss();
			}
			// On success, types 1 and 2 write the new text; toggle types keep their new state
			// because the toggle already shows it.
			if (updateType == 1) {
				if (result) {
					mGroupNicknameTxt.setText(data);
				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.update_group_name_fail),
							Toast.LENGTH_SHORT).show();
				}
			} else if (updateType == 2) {
				if (result) {
					mGroupDescriptionTxt.setText(data);
				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.update_group_desc_fail),
							Toast.LENGTH_SHORT).show();
				}
			} else if (updateType == 3) {
				// On failure the banned flag is restored from the saved value and the toggle is
				// set to match, followed by a failure toast.
				if (!result) {
					mGroup.setOnlyOwnerVoice(beforeChange_banned);
					if (mGroup.isOnlyOwnerVoice()) {
						mSetGroupModeBannedBtn.setChecked(true);
					} else {
						mSetGroupModeBannedBtn.setChecked(false);
					}

					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.update_group_mode_fail),
							Toast.LENGTH_SHORT).show();
				}
			} else if (updateType == 4) {
				// Same rollback for the audio-only flag.
				if (!result) {
					mGroup.setOnlyAudio(beforeChange_audio);
					if (mGroup.isOnlyAudio()) {
						mSetGroupModeAudioBtn.setChecked(true);
					} else {
						mSetGroupModeAudioBtn.setChecked(false);
					}

					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.update_group_mode_fail),
							Toast.LENGTH_SHORT).show();
				}
			} else if (updateType == 5) {
				// On failure the toggle is flipped back to the state it had before the tap.
				if (!result) {
					if (mAllowSearchByAkeyId.isChecked()) {
						mAllowSearchByAkeyId.setChecked(false);
					} else {
						mAllowSearchByAkeyId.setChecked(true);
					}
					if (hint != null && hint.length() > 4) {
						showToast(hint);
					}
				}
			} else if (updateType == 6) {
					// Restores the saved screenshot flag on the group and flips the toggle back to
					// its previous state.
					if (!result) {
						mGroup.setScreenShotPunish(beforeChange_screenshot_punish);
						if (mScreenShotPunishBtn.isChecked()) {
							mScreenShotPunishBtn.setChecked(false);
						} else {
							mScreenShotPunishBtn.setChecked(true);
						}

						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.set_screenshot_punish_fail),
								Toast.LENGTH_SHORT).show();
					}
			} else if (updateType == 7) {
				// Restores the saved public flag on the group and flips the toggle back to its
				// previous state.
				if (!result) {
					mGroup.setPubilcGroup(beforeChange_publicgroup);
					if (mPublicGroupBtn.isChecked()) {
						mPublicGroupBtn.setChecked(false);
					} else {
						mPublicGroupBtn.setChecked(true);
					}

					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.update_group_mode_fail),
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * Only a successful result for this group is applied: the id is stored in memory and the
	 * database, shown, and the user is offered to share it through ShareToOut.
	 */
	public void onEventMainThread(final SetGroupAkeyIdFinishEvent event) {
		if (mGroup != null && mGroup.getSimpleName().equals(event.mSimpleName)) {
			if ("success".equals(event.mResult)) {
				mGroup.setAkeyId(event.mAkeyId);
				GroupManager.getInstance().addGroupIntoRamAndDB(mGroup);
				mGroupAkeyIdTxt.setText(event.mAkeyId);

				AlertDialog.Builder builder = new AlertDialog.Builder(
						GroupInfoActivity.this.context);
				builder.setMessage(getResources().getString(
						R.string.asimid_modify_success_and_send));
				builder.setPositiveButton(
						getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								ShareToOut shareToOut = new ShareToOut(
										GroupInfoActivity.this,
										GroupInfoActivity.this.context);
								shareToOut.startShare(false,
										mGroup.getAkeyId());
							}
						});
				builder.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		}
	}

	/**
	 * Events without a group name are ignored; for this group the member and attention grids are
	 * rebuilt.
	 */
	public void onEventMainThread(final RefreshGroupMemberEvent event) {
		if (event.mSimpName == null) {
			Log.w(TAG,"simple is null,ignore this event");
			return;
		}
		if (mGroup != null
				&& mGroup.getSimpleName().equals(event.mSimpName)) {
			initGroupElementData();
		}
	}

	/**
	 * EventBus runs onEventAsync handlers on a background thread, so the blocking setGroupAlias
	 * call can run here and every UI change goes through runOnUiThread.
	 */
	public void onEventAsync(StartSetGroupAliasEvent event) {//群昵称设置
		final String alias = event.mAlias;
		if (mGroup != null && mGroup.getSimpleName().equals(event.mSimpleName)) {
			
			SetGroupAliasExtension setAliasExt =
					GroupManager.getInstance().setGroupAlias(mGroup.getSimpleName(),alias);
			
			// The progress dialog is dismissed before the response is checked, so it closes even
			// when the server gives no answer.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					GroupInfoActivity.this.mProgressDialog.dismiss();
				}
			});
			
			if(setAliasExt == null){
				Log.w(TAG,"iq ext is null");
				return;
			}
			final String result = setAliasExt.mHint;
			final long versionCode = setAliasExt.getmGroupVersionCode();
			long listVersionCode = setAliasExt.getmListVersionCode();
			Log.i(TAG,"local g-ver-code:" + mGroup.getmVersionCode() + ",remote-ver-code:" +
					versionCode + ",list-ver-code:" + listVersionCode + ",result:" + result);
			if("success".equals(result)){
				// On success the user's own member entry gets the new alias at once, whatever the
				// version check below decides.
				mGroup.getMemberByName(AppConfigManager.getInstance().getUsername()).setmNickname(alias);
				// If the server's group version is exactly one above the local one, only this
				// change is missing, so it is applied locally: local 41 and remote 42 store 42 and
				// update the database. Local 40 and remote 42 means other changes were missed, so
				// the groups list is synced instead.
				if( (versionCode-1) == mGroup.getmVersionCode()){
					mGroup.setmVersionCode(versionCode);
					GroupManager.getInstance().updateGroupMembersInfoInDB(mGroup);
					GroupManager.getInstance().updateGroupsListSyncInfo(listVersionCode);
				}else{
					GroupManager.getInstance().syncGroupsListInfo(listVersionCode);
				}
			}
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// On success both the member grid and the alias row are redrawn, and the owner
					// row too when this user is the owner; otherwise the server's hint text is
					// shown as a toast.
					if("success".equals(result)){
						mAdapter.notifyDataSetChanged();
						setGAliasTxt();				
						if(mGroup.isOwner(AppConfigManager.getInstance().getUsername())){
							// An empty alias falls back to the owner's display name, using the
							// same completeness check as setGroupInfoView.
							if(!TextUtils.isEmpty(alias)){
								mGroupOwnerTxt.setText(alias);
							}else{
								GroupUser gOwner = mGroup.getMemberByName(mGroup.getOwner());
								if (mGroup != null && mGroup.isComplete() && gOwner != null) {
									mGroupOwnerTxt.setText(gOwner.getDisplayName());
								} else {
									mGroupOwnerTxt.setText("");
								}
							}
						}
					}else{
						showToast(result);
					}
				}
			});	
		}
	}

	/**
	 * A member's group nickname changed: both grids are redrawn, and the owner row is updated when
	 * that member is the owner.
	 */
	public void onEventMainThread(GMemNicknameChangedEvent event){
		if (mGroup != null
				&& mGroup.getSimpleName().equals(event.mSimpleName)) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			if(mAttentionListAdapter != null){
				mAttentionListAdapter.notifyDataSetChanged();
			}
			
			if (mGroup.isOwner(event.mName)) {
				mGroupOwnerTxt.setText(mGroup.getMemberByName(event.mName).getDisplayName());
			}
		}
	}
	
	/**
	 * Opens the editor in mod_type 25 with the user's current alias; the result comes back under
	 * request code 25. Nothing happens if the user is not found among the members.
	 */
	private void responseSetGAliasClickEvent(){
		if(mGroup != null && mGroup.getMemberByName(AppConfigManager.getInstance().getUsername()) != null){
			Intent intent = new Intent();
			intent.setClass(GroupInfoActivity.this.context, UserInfoModActivity.class);
			intent.putExtra("mod_type", 25);
			intent.putExtra("group_alias",
					mGroup.getMemberByName(AppConfigManager.getInstance().getUsername()).getmNickname());

			GroupInfoActivity.this.startActivityForResult(intent,25);
		}
	}

	/**
	 * Shows the user's alias in this group; a missing member entry or a null alias leaves the text
	 * unchanged.
	 */
	private void setGAliasTxt(){
		if(mGroup != null){
			GroupUser gu = mGroup.getMemberByName(AppConfigManager.getInstance().getUsername());
			if(gu == null){
				Log.w(TAG,"g is null ,may be group is not init finish,ignore");
			}else{
				String myGroupNick = gu.getmNickname();
				if(myGroupNick != null){
					mGAliasTxtView.setText(myGroupNick);
				}
			}
		}
	}

	/**
	 * The toast is shown only for operations started from this screen, identified by comes equal
	 * to "GroupInfoActivity"; a successful add rebuilds the grids either way.
	 */
	public void onEventMainThread(AddSpecialAttentionListResultEvent event){
		String result = event.getmAddResult();
		String hintContent = event.getmResultHintConet();
		String comes = event.getComes();
		// 只显示本界面发起的操作结果
		if(hintContent != null && "GroupInfoActivity".equals(comes)){
			showToast(hintContent);
		}
		if("success".equals(result)){
			initGroupElementData();
		}
	}

	/**
	 * Unlike the add handler, any hint is shown whatever screen started the cancel; a successful
	 * cancel rebuilds the grids.
	 */
	public void onEventMainThread(CancelSpecialAttentionListResultEvent event){
		String result = event.mAddResult;
		String hintContent = event.mResultHintConet;
		if(hintContent != null){
			showToast(hintContent);
		}
		if("success".equals(result)){
			initGroupElementData();
		}
	}

	/**
	 * Profile data for a user changed; the grids are redrawn only when that user belongs to this
	 * group, and the owner row as well when the user is the owner.
	 */
	public void onEventMainThread(UserExPrivateInfoEvent event){
		String userName = event.userName;
		if(mGroup != null && userName != null){
			boolean isInGroup = GroupManager.getInstance().isMemberInGroupByName(userName, mGroup.getName());
			if(isInGroup){
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				if(mAttentionListAdapter != null){
					mAttentionListAdapter.notifyDataSetChanged();
				}
				if (mGroup.isOwner(userName)) {
					mGroupOwnerTxt.setText(mGroup.getMemberByName(userName).getDisplayName());
				}
			}
		}
	}

	/**
	 * Shows the uploaded avatar and closes the upload dialog opened in onActivityResult for
	 * request code 5.
	 */
	public void onEventMainThread(GroupAvatarUploadFinishEvent event){
		AvatarManager.getInstance().displayGroupAvatar(mGroup, mGroupAvatar);
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}

	/**
	 * After a full sync the whole screen is redrawn from the group's current state.
	 */
	public void onEventMainThread(SyncAllFinishEvent event){
		setGroupInfoView();
	}

	/**
	 * Sends the group's message-push switch to the server over XMPP and returns "success",
	 * "failed", or null when there was no reply or an exception.
	 */
	public class UpdateRecvMessagePushSwitchTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
			String jid = mGroup.getName();
			String pushSwitch;
			// A push status of true sends "close" and false sends "open".
			if (mGroup.getPushStatus()) {
				pushSwitch = "close";
			} else {
				pushSwitch = "open";
			}
			MessagePushSwitchExtension req = new MessagePushSwitchExtension(jid, pushSwitch);
			// The collector is created before the packet is sent, so a reply with the same packet
			// ID cannot arrive before anything is listening for it.
			PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));
			String s;
			try {
				conn.sendPacket(req);
				MessagePushSwitchExtension pushSwitchExtension = (MessagePushSwitchExtension) collector
						.nextResult(SmackConfiguration.getPacketReplyTimeout());
				collector.cancel();
				if (pushSwitchExtension == null) {
					Log.i(TAG, "server_unavaiable");
					s = null;
				} else if (pushSwitchExtension.isSuccess()) {
					// A successful reply carries a version code that is recorded under
					// "my_private_info" in SyncManager.
					SyncManager.getSingleton().updateSyncInfo("my_private_info",
							pushSwitchExtension.getVersionCode());
					s = "success";
				} else {
					s = "failed";
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "exception");
				s = null;
			} finally {
				// Cancelling in finally also releases the collector when sending or waiting
				// throws.
				collector.cancel();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// On success the status is persisted through GroupManager. On failure the toggle is
			// set to the opposite of the stored status and the group copies it back: a tap to true
			// that fails leaves both the toggle and the group at false.
			if ("success".equals(result)) {
				Log.i(TAG, "result is success");
				GroupManager.getInstance().updateGroupPushStatus(
						mGroup.getPushStatus(), mGroup);
			} else {
				Log.i(TAG, "result is " + result);
				// 失败时恢复开关状态
				mRecvGroupMessageBtn.setChecked(!mGroup.getPushStatus());
				mGroup.setPushStatus(mRecvGroupMessageBtn.isChecked());
			}
			super.onPostExecute(result);
		}
	}
}
