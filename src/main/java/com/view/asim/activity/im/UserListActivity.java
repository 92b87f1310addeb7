/*
 * Shows a pinyin-sorted list of contacts or group members and lets the user pick one or more, then
 * acts according to the "purpose" string extra. Depending on that purpose, a pick starts a voice
 * call, single chat or temporary chat, sends a card, forwards a video, transfers group ownership,
 * or returns the chosen JIDs to the caller. init reads the intent, binds the SIP and core
 * services, registers with EventBus, wires the views and calls refreshUserListAndViews, which
 * fills mAllContacters and builds a fresh adapter. Taps add to or remove from mSelectedUsers, and
 * selection changes are followed by refreshIconSet so the confirm button and both lists stay in
 * step. A receiver registered while the activity is resumed reloads the list when presence or
 * group info changes.
 */
package com.view.asim.activity.im;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding.view.RxView;
import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.StartTransferGroupOwnerEvent;
import com.view.asim.event.TransferGroupOwnerFinishEvent;
import com.view.asim.listener.UserClickListener;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.CustomerService;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.service.AsimCoreService;
import com.view.asim.service.IAsimCoreService;
import com.view.asim.sip.api.ISipService;
import com.view.asim.sip.api.SipManager;
import com.view.asim.task.CheckNetTask;
import com.view.asim.task.CreateGroupTask;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.CallsUtils;
import com.view.asim.utils.CheckFastClick;
import com.view.asim.utils.OperationUtil;
import com.view.asim.utils.PinyinComparator;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.ContactsAdapter;
import com.view.asim.view.HorizontalListAdapter;
import com.view.asim.view.HorizontalListView;
import com.view.asim.view.SideBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.functions.Action1;

public class UserListActivity extends SwipeBackActivity {

	private static final String TAG = "UserListActivity";
	private long mExitTime = 0;
	private LinearLayout mEnsureBtnLayout = null;
	private TextView mBackTxt = null;

	//去到通讯录或者群组
	private TextView mGoToOtherTxt;
	private PinyinComparator mPinyinComparator;

	/**
	 * Chooses the behaviour of the whole screen; null means a plain contact list built from every
	 * contact.
	 */
	private String mPurpose;
	/**
	 * Set only for purposes tied to a group, looked up by the "aim_group" simple name; stays null
	 * otherwise.
	 */
	private Group mGroup;
	/**
	 * Static, so it is shared across instances; onStop dismisses it when it is set.
	 */
	private static AlertDialog mAlertDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, otherwise requesting a window feature fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_list_layout);
		init();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes at once and returns false, so the key is not reported as handled and the
		// superclass handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		// Releases in the reverse order of init: lists, click subscriptions, both service
		// bindings, then the EventBus registration.
		super.onDestroy();
		if (null != mSelectedUsers) {
			mSelectedUsers.clear();
			mSelectedUsers = null;
		}
		if (null != mAllContacters) {
			mAllContacters.clear();
			mAllContacters = null;
		}

		// Each throttled click subscription holds an Action1 that refers to this activity;
		// unsubscribing stops any late callbacks.
		if (mCfmBtnSub != null && !mCfmBtnSub.isUnsubscribed())
			mCfmBtnSub.unsubscribe();
		if (mGoToOtherSub != null && !mGoToOtherSub.isUnsubscribed())
			mGoToOtherSub.unsubscribe();
		 
		AkeyChatUtils.unbindSipServiceForActivity(this, connection);
		// Pairs with the bindService call in init for the core service.
		unbindService(asimcoreconnection);

		// Pairs with register in init; without it EventBus would keep delivering
		// TransferGroupOwnerFinishEvent to a destroyed activity.
		EventBus.getDefault().unregister(this);
	}
	
	private void init() {

		// The purpose and the "more button" flag are read first because every later step of view
		// setup branches on them.
		Intent comeIntent = getIntent();
		if (null != comeIntent) {
			mPurpose = comeIntent.getStringExtra("purpose");
			isFromMoreBtn = comeIntent.getBooleanExtra("select_a_group_from_more", false);
		} 

		// The SIP binding completes asynchronously in connection; until then makeCall sees no
		// service and shows the busy toast.
		Intent serviceIntent = new Intent(SipManager.INTENT_SIP_SERVICE);
        serviceIntent.setPackage(this.getPackageName());
        AkeyChatUtils.bindSipServiceForActivity(serviceIntent, this, connection, 0x01);
        
        EventBus.getDefault().register(this);
 
        // The core service is created on demand; makeUnStableChat only sends an invitation once
        // asimcoreconnection has reported it connected.
        Intent asimcoreserviceIntent = new Intent();
 		asimcoreserviceIntent.setClass(context, AsimCoreService.class);
 		asimcoreserviceIntent.setPackage(this.getPackageName());
 		bindService(asimcoreserviceIntent, asimcoreconnection, BIND_AUTO_CREATE);
 		
		mBackTxt = (TextView) findViewById(R.id.title_back_btn);
		mBackTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mEnsureBtnLayout = (LinearLayout) findViewById(R.id.ensure_btn_layout);
		// The video paths are kept for two uses: building the forwarded message on confirm, and
		// handing them on to the group list.
		if ("select_a_user_sendvideo".equals(mPurpose)) {
			videoPath = getIntent().getStringExtra("video.path");
			thumbPath = getIntent().getStringExtra("video.thumb.path");
		}
		// These purposes act on a single tap, so the confirm bar is hidden; the other purposes,
		// such as transfer or "send_card_select_a_target", keep it visible.
		if ("select_a_user_makecall".equals(mPurpose) || "select_a_user_unstablechat".equals(mPurpose)
				|| "select_a_target_send_card".equals(mPurpose) || "display_whole_group_member".equals(mPurpose)||"select_a_user_singlechat".equals(mPurpose)) {
			mEnsureBtnLayout.setVisibility(View.GONE);
		} else {
			mEnsureBtnLayout.setVisibility(View.VISIBLE);
		}
		mGoToOtherTxt = (TextView) findViewById(R.id.go_to_other);
		// For adding group members the link opens the address book with request code 24; its
		// RESULT_OK data is passed straight back by the default branch of onActivityResult.
		if ("add_group_member".equals(mPurpose)) {
			// 根据不同的应用类型来添加从探索和发现选择或者是从通讯录选择
			if (AppConfigManager.getAppType() == 1) {
				mGoToOtherTxt.setText(getString(R.string.select_from_explore_and_find));
			} else {
				mGoToOtherTxt.setText(getString(R.string.select_from_address));
			}

			// throttleFirst lets the first click of each 500 ms window through and drops the rest,
			// so a double tap opens one screen.
			mGoToOtherSub = RxView.clicks(mGoToOtherTxt).throttleFirst(500L, TimeUnit.MILLISECONDS)
					.subscribe(new Action1<Void>() {

						@Override
						public void call(Void aVoid) {
							// mGroup is null when refreshUserListAndViews could not find the group
							// by its simple name.
							if (null == mGroup) {
								Log.w(TAG, "group is null");
								return;
							}
							Intent intent = new Intent(UserListActivity.this, AddressBookActivity.class);
							intent.putExtra("purpose", mPurpose);
							intent.putExtra("group_simplename", mGroup.getSimpleName());

							startActivityForResult(intent, 24);
						}
					});

		} else {
			// Otherwise the link opens GroupListActivity. Request code 22 comes back through the
			// case 22 branch of onActivityResult, which turns "aim_group" into this screen's
			// result; code 27 falls into the default branch and is passed through unchanged.
			mGoToOtherSub = RxView.clicks(mGoToOtherTxt).throttleFirst(500L, TimeUnit.MILLISECONDS)
					.subscribe(new Action1<Void>() {

						@Override
						public void call(Void aVoid) {
							String type = getIntent().getStringExtra("message_type");
							Intent intoGroupList = new Intent();
							intoGroupList.setClass(context, GroupListActivity.class);
							// The forwarding flag is checked before the purpose, so a forwarding
							// intent always takes this branch whatever its purpose.
							if (getIntent().getBooleanExtra("message_forwarding", false)) {
								intoGroupList.putExtra("message_forwarding", true);
								intoGroupList.putExtra("message_type", type);
								startActivityForResult(intoGroupList, 22);
							} else if ("select_a_user_sendvideo".equals(mPurpose)) {
								intoGroupList.putExtra("video.path", videoPath);
								intoGroupList.putExtra("video.thumb.path", thumbPath);
								intoGroupList.putExtra("purpose", "select_a_user_sendvideo");
								startActivity(intoGroupList);
								UserListActivity.this.finish();
							} else if ("select_a_target_send_card".equals(mPurpose)) {
								intoGroupList.putExtra("purpose", "select_a_target_send_card");
								startActivityForResult(intoGroupList, 22);
							} else if ("outside_send".equals(mPurpose)) {
								intoGroupList.putExtra("purpose", "outside_send");
								startActivityForResult(intoGroupList, 27);
							} else if ("send_card_select_a_target".equals(mPurpose)) {
								intoGroupList.putExtra("purpose", "send_card_select_a_target");
								startActivityForResult(intoGroupList, 22);
							} else {
								// Opened from the more button, this screen stays open beneath the
								// group list so the user can come back; otherwise it is replaced.
								startActivity(intoGroupList);
								if (!isFromMoreBtn) {
									finish();
								}
							}

						}
					});

		}
		// The button starts disabled and dimmed; refreshIconSet enables it once something is
		// selected, or always for "create_group".
		mCfmBtn = (Button) findViewById(R.id.confirm_btn);
		mCfmBtn.setClickable(false);
		mCfmBtn.setAlpha(0.7f);
		// A 2000 ms throttle stops a repeated tap from running the handler twice, for example
		// starting a second CreateGroupTask.
		mCfmBtnSub = RxView.clicks(mCfmBtn).throttleFirst(2000L, TimeUnit.MILLISECONDS)
				.subscribe(new Action1<Void>() {

					@Override
					public void call(Void aVoid) {
						// Only "create_group" may confirm with nothing selected.
						if (!"create_group".equals(mPurpose) && 0 == mSelectedUsers.size()) {
							return;
						}

						// When checkisConnected reports no connection, the tap does nothing at
						// all.
						if (OperationUtil.checkisConnected()) {
							if ("select_a_user_sendvideo".equals(mPurpose)) {
								// The forwarded video is sent as a "never_burn" message whose
								// attachment carries the source and thumbnail paths.
								ChatMessage mForwardMsg = new ChatMessage();
								mForwardMsg.setType("video");
								mForwardMsg.setDestroy("never_burn");
								Attachment att = new Attachment();
								att.setSrcUri(videoPath);
								att.setThumbUri(thumbPath);

								mForwardMsg.setAttachment(att);
								// One target opens its chat with the message attached; two or more
								// targets create a group from all their JIDs and send the message
								// there, for example three picks give a three-JID group.
								if (1 == mSelectedUsers.size()) {
									Intent intent = new Intent(context, ChatActivity.class);
									Log.i(TAG, "ChatActivity jid "+mSelectedUsers.get(0).getJID());
									intent.putExtra("aim_user", mSelectedUsers.get(0).getJID());
									intent.putExtra("message.im.key", mForwardMsg);
									intent.putExtra("start_mode_key", AKeyManager.isSecurity());
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								} else {
									ArrayList<String> jidlist = new ArrayList<String>();
									for (User u : mSelectedUsers) {
										jidlist.add(u.getJID());
									}

									CreateGroupTask mCreateGroupTask = new CreateGroupTask(UserListActivity.this,
											jidlist, mForwardMsg, true);
									mCreateGroupTask.execute("CreateGroup");
								}
							} else if ("select_a_user_transfer".equals(mPurpose)) {
								// Ownership can go to exactly one member; with two or more
								// selected, only a toast is shown.
								if (mSelectedUsers.size() > 1) {
									showToast(getString(R.string.transfer_target_too_much));
								} else if (1 == mSelectedUsers.size()) {
									User u = mSelectedUsers.get(0);
									// The selection holds User objects, so the pick is mapped back
									// to its GroupUser by name, which transferGroupOwner requires.
									transferGroupOwner(mGroup.getMemberByName(u.getName()));
								}
							} else {
								// All other purposes work on the list of selected JIDs, kept in
								// selection order.
								ArrayList<String> jidlist = new ArrayList<String>();
								for (User u : mSelectedUsers) {
									jidlist.add(u.getJID());
								}
								// From the more button, confirming creates a new group with no
								// starting message.
								if (isFromMoreBtn) {
									CreateGroupTask mCreateGroupTask = new CreateGroupTask(UserListActivity.this,
											jidlist, (ChatMessage) null, true);
									mCreateGroupTask.execute("CreateGroup");
								} else {
									// For outside sends, a multi-recipient list may not include
									// the customer service account. For example, two JIDs where
									// one is that account show a toast and keep the screen open,
									// while that account alone is allowed.
									if (AkeyChatUtils.isOutsideSend(mPurpose)) {
										User akeyAssistant = ContacterManager.getInstance().getContacterByUserName("customerservice");
										if (jidlist != null && jidlist.size() > 1 && akeyAssistant != null && jidlist.contains(akeyAssistant.getJID())) {
											showToast(getString(R.string.multiple_forward_exclude_xiaomi));
											Log.w(TAG, "can't contain akey assistant in multiple user transform");
											return;
										}
									}
									// Returns the JIDs to the caller as the "aim_user_list" string
									// list.
									Intent intent = new Intent();
									intent.putExtra("aim_user_list", jidlist);
									setResult(RESULT_OK, intent);
									finish();
								}
							}
						}

					}
				});

		mContacters = (ListView) findViewById(R.id.contacts_list);

		// Each tap toggles one entry in mSelectedUsers and may trigger the purpose's single-tap
		// action.
		mContacters.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int p, long arg3) {

				// Fast repeat taps are ignored only for calls, and for transfers once someone is
				// already selected; other purposes accept every tap.
				if ((CheckFastClick.isFastDoubleClick() && "select_a_user_makecall".equals(mPurpose))
						|| ((CheckFastClick.isFastDoubleClick() && "select_a_user_transfer".equals(mPurpose)) && mSelectedUsers
								.size() >= 1)) {
					Log.w(TAG, "is fast click");
				} else {
					Log.i(TAG, "item click");
					// Entries are User objects or GroupUser objects depending on how the list was
					// filled; u ends up as the User in either case, or null for anything else.
					Object object = mContactListAdapter.getItem(p);

					User u = null;
					if (object instanceof User) {
						u = (User) object;
					} else if (object instanceof GroupUser) {
						u = ((GroupUser) object).getUser();
					}

					// 查看群成员时点击不做处理
					if ("display_whole_group_member".equals(mPurpose)) {
						// The member overview is read-only; clicks there are handled by the
						// adapter's own listeners.
						return;
					}
					
					// Set once a result has been returned from a child screen, so taps made while
					// finishing change nothing.
					if (hasChoose) {
						Log.w(TAG, "has choose");
						return;
					}

					// The adapter tags each row's selection image; a "forbidden" tag only blocks
					// selecting a row, and deselecting stays possible.
					String status = (String) v.findViewById(R.id.is_select_img).getTag();

					// Membership relies on User equality, so the same user reached through a
					// GroupUser is found as well.
					if (mSelectedUsers.contains(u)) {
						mSelectedUsers.remove(u);
						mContactListAdapter.updateSelection(p, false);

					} else {
						// 限制组织没有选中权限
						if ("forbidden".equals(status)) {
							Log.i(TAG, "status is:" + status);
							return;
						}

						// 容错
						if (null != u && CustomerService.isCustomerServiceJid(u.getJID())) {
							// Picking the customer service account clears all other picks first,
							// so it is always selected alone.
							mSelectedUsers.clear();
							mContactListAdapter.setFalse();
						}
						mSelectedUsers.add(u);
						mContactListAdapter.updateSelection(p, true);
						// Single-tap actions fire only when this tap brings the selection to
						// exactly one. For example, the first tap in a call picker gives size 1
						// and dials at once.
						if ("select_a_user_makecall".equals(mPurpose) && (1 == mSelectedUsers.size())) {
							makeCall(u);
						} else if (("select_a_user_unstablechat".equals(mPurpose) || "select_a_group_user_unstablechat"
								.equals(mPurpose))
								&& (1 == mSelectedUsers.size())) {
							makeUnStableChat(u);
						} else if ("select_a_user_singlechat".equals(mPurpose) && (1 == mSelectedUsers.size())) {
							makeSingleChat(u);
						} else if ("select_a_user_transfer".equals(mPurpose) && (1 == mSelectedUsers.size())) {
							// Passes the raw list item, which is a GroupUser here because transfer
							// lists are built from group members.
							transferGroupOwner(object);
						} else if ("select_a_target_send_card".equals(mPurpose) && (1 == mSelectedUsers.size())) {
							sendCardInfo(u);
						} else if ("send_card_select_a_target".equals(mPurpose) && (1 == mSelectedUsers.size())) {
							sendCardInfo(u);
						}

					}
					// 处理有人在选择列表了，去选择客服小米
					if (null == mPurpose && (mSelectedUsers.size() > 1)) {
						// With no purpose, once a second user is picked the customer service
						// account is dropped. The cast holds because a null purpose fills the list
						// from the contact list only.
						for (Object user : mAllContacters) {
							if (CustomerService.isCustomerServiceJid(((User) user).getJID())) {
								mSelectedUsers.remove(user);
								mContactListAdapter.updateSelection(0, false);
								break;
							}
						}
					}

					refreshIconSet();

				}

			}

		});

		// The strip shows the current picks and is refreshed with the main list in refreshIconSet.
		mSelectedUserList = (HorizontalListView) findViewById(R.id.selected_user_list);
		mSelectedUserAdapter = new HorizontalListAdapter(this, mSelectedUsers);
		mSelectedUserList.setAdapter(mSelectedUserAdapter);
		mSelectedUserList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int p, long arg3) {
				if (hasChoose) {
					Log.w(TAG,"has choose");
					return;
				}
				// Each strip item stores its User on the avatar view under the key
				// "aim_user".hashCode().
				User u = (User) v.findViewById(R.id.avatar_img).getTag("aim_user".hashCode());
				if (mSelectedUsers.contains(u)) { 
					mSelectedUsers.remove(u);
					   
					// In group mode the main list holds GroupUser objects, so both the GroupUser
					// and the User are cleared to match whichever form the adapter tracks.
					if (null != mGroup) {
						GroupUser gu = mGroup.getMemberByName(u.getName());
						mContactListAdapter.updateSelection(gu, false);
						mContactListAdapter.updateSelection(u, false);
					} else {
						mContactListAdapter.updateSelection(u, false);
					}
				}  else {
					Log.w(TAG,"rubbish branch");
				} 
				refreshIconSet();

			}
		});

		mPinyinComparator = new PinyinComparator();
		refreshUserListAndViews();
	}

	/**
	 * Rebuilds mAllContacters for the purpose, sorts it, creates a new adapter, sets visibility
	 * and clears the selection. It is also run from the receiver, so a presence or group change
	 * drops any current picks.
	 */
	private void refreshUserListAndViews() {
		if (null != mPurpose) {
			// The temporary-chat group picker lists only members who are also in the contact list.
			if ("select_a_group_user_unstablechat".equals(mPurpose)) {
				mGroup = GroupManager.getInstance().getGroupbySimplename(getIntent().getStringExtra("aim_group"));
				mAllContacters.clear();
				String name;
				for (Iterator<String> iterator = mGroup.getMemberMap().keySet().iterator(); iterator.hasNext();) {
					name = iterator.next();
					GroupUser u = mGroup.getMemberMap().get(name);
					if (ContacterManager.getInstance().contactersContainsKey(u.getUser().getJID())) {
						mAllContacters.add(u);
					}
				}
			} else if ("select_a_user_at".equals(mPurpose) || "select_a_user_transfer".equals(mPurpose)) {
				// 拿到当前群组，根据不同需求添加内容
				mGroup = GroupManager.getInstance().getGroupbySimplename(getIntent().getStringExtra("aim_group"));

				// Mentions and transfers list every member except the current user.
				addGroupUserToObjectList(mGroup.getMemberMap());

				removeMeFromContacters();
			} else if ("display_whole_group_member".equals(mPurpose)) {

				// 展示群详情功能
				mGroup = GroupManager.getInstance().getGroupbySimplename(getIntent().getStringExtra("aim_group"));
				addGroupUserToObjectList(mGroup.getMemberMap());
				// The title shows the member count, for example a group of 12 shows the "all
				// members" text followed by (12) in the bracket strings.
				mBackTxt.setText(context.getString(R.string.all_group_member) + context.getString(R.string.left_bracket)+mAllContacters.size()+context.getString(R.string.right_bracket));
			} else if ("select_a_target_send_card".equals(mPurpose)) {
				
				// Card targets come from the filtered contact list, as do the default purposes
				// below.
				addUserToObjectList(ContacterManager.getInstance().getFilterContacterList());
			}else if ("send_card_select_a_target".equals(mPurpose)) {
				
				addUserToObjectList(ContacterManager.getInstance().getFilterContacterList());
			}else if ("forward_card_select_a_target".equals(mPurpose)) {
				
				addUserToObjectList(ContacterManager.getInstance().getFilterContacterList());
			} else if ("outside_send".equals(mPurpose)) {
				// Outside sends use the full contact list.
				addUserToObjectList(ContacterManager.getInstance().getContacterList());
			} else {
				if ("add_group_member".equals(mPurpose)) {
					mGroup = GroupManager.getInstance().getGroupbySimplename(getIntent().getStringExtra("aim_group"));
				}
				addUserToObjectList(ContacterManager.getInstance().getFilterContacterList());
			}

		} else {
			// With no purpose the full contact list is used, so every entry is a User.
			addUserToObjectList(ContacterManager.getInstance().getContacterList());
		}

		mSideBar = (SideBar) findViewById(R.id.sidebar_view);

		// Sorting happens before the adapter is built so list positions match the sidebar's
		// section lookup.
		Collections.sort(mAllContacters, mPinyinComparator);

		//是否添加群成员 根据group 来进行判断
		if (null != mGroup && "add_group_member".equals(mPurpose)) {
			// The group's member names go into the adapter's last argument, the same slot the
			// mention picker fills with "forbidden_list".
			ArrayList<String> memberNameList = mGroup.getMemberListName();
			mContactListAdapter = new ContactsAdapter(this, mAllContacters, ContactsAdapter.MODE_SELECT, null, memberNameList);
		}
		//是@某人的情况  限制有些人不能  被点击
		else if ("select_a_user_at".equals(mPurpose)) {
			// The caller decides which names cannot be mentioned through the "forbidden_list"
			// extra.
			ArrayList<String> forbiddenList = getIntent().getStringArrayListExtra("forbidden_list");
			mContactListAdapter = new ContactsAdapter(this, mAllContacters, ContactsAdapter.MODE_SELECT, null, forbiddenList);
		} 
		// 展示群成员
		else if (null != mGroup && ("display_whole_group_member".equals(mPurpose))) {
			// Display mode selects nothing; long press opens member operations and a plain click
			// goes to UserClickListener for this group.
			mContactListAdapter = new ContactsAdapter(this, mAllContacters, ContactsAdapter.MODE_DISPLAY, null, null);
			mContactListAdapter.setmGroupMemberLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return OperationUtil.hanldeGroupMemberLongClick(view.findViewById(R.id.contact_name_txt), mGroup, UserListActivity.this);
				}
			});
			mContactListAdapter.setOnClickListener(new UserClickListener(this, mGroup.getName()));

		} 
		// 通讯录或者一对一单聊皆使用
		else {
			mContactListAdapter = new ContactsAdapter(this, mAllContacters, ContactsAdapter.MODE_SELECT, null, null);
		}
		// 选择通话对象
		if(null != mGroup && "select_a_group_user_unstablechat".equals(mPurpose)){
			mContactListAdapter = new ContactsAdapter(this, mAllContacters, ContactsAdapter.MODE_SELECT, null, null);
		}

		// 群选择也可以转发
		if (getIntent().getBooleanExtra("select_a_group", false) || getIntent().getBooleanExtra("message_forwarding", false) || "outside_send".equals(mPurpose)
				|| "select_a_target_send_card".equals(mPurpose)) {

			// 客服小米 只有一人的时候，不显示右边的字母索引
			if (mAllContacters.size() == 1) {
				// With exactly one entry, the letter index is hidden because it would offer a
				// single letter.
				mSideBar.setVisibility(View.GONE);
			} else {
				mSideBar.setVisibility(View.VISIBLE);
			}

			mGoToOtherTxt.setVisibility(View.VISIBLE);

		} else {
			noContactsLayout = (LinearLayout) findViewById(R.id.no_contacts_layout);
			// An empty list shows the placeholder layout and hides both the list and the letter
			// index.
			if (0 == mAllContacters.size()) {
				noContactsLayout.setVisibility(View.VISIBLE);
				mSideBar.setVisibility(View.GONE);
				mContacters.setVisibility(View.GONE);
			} else {
				noContactsLayout.setVisibility(View.GONE);
				mSideBar.setVisibility(View.VISIBLE);
				mContacters.setVisibility(View.VISIBLE);
			}
			if (isFromMoreBtn || "send_card_select_a_target".equals(mPurpose)) {
				mGoToOtherTxt.setVisibility(View.VISIBLE);
			} else if ("add_group_member".equals(mPurpose)) {
				if (AppConfigManager.getAppType() == 1) {
					mGoToOtherTxt.setVisibility(View.GONE);
				} else {
					mGoToOtherTxt.setVisibility(View.VISIBLE);
				}
			} else {
				mGoToOtherTxt.setVisibility(View.GONE);
			}
		}
        
        
		// The new adapter replaces the old one, which also drops any selection marks it held.
		mContacters.setAdapter(mContactListAdapter);
		mAlphabeticText = (TextView) findViewById(R.id.alphabetic_txt);
		mSideBar.setTextView(mAlphabeticText);
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// The touched letter maps to the first row of that section; -1 means no entry
				// starts with it, so the list does not move.
				int position = mContactListAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					mContacters.setSelection(position);
				}
			}
		});

		// Cleared to match the new adapter, which starts with nothing selected.
		mSelectedUsers.clear();

		refreshIconSet();
	}

	/**
	 * A null map leaves the previous list untouched; otherwise the list is replaced by every
	 * member, with refreshPY called on each before sorting.
	 */
	private void addGroupUserToObjectList(ConcurrentHashMap<String, GroupUser> map) {
		if (null != map) {
			mAllContacters.clear();
			String key;
			for (Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
				key = iterator.next();
				GroupUser u = map.get(key);
				u.refreshPY();
				if(StringUtil.isEmptyString(u.getDisplayName())){
					Log.w(TAG,"the user display name is empty:"+u.getUser().hashCode()+",u:"+u);
				}
				mAllContacters.add(u);
			}
		}

	}

	/**
	 * A null list leaves the previous contents in place; otherwise they are replaced.
	 */
	private void addUserToObjectList(List<User> list) {
		if (null != list) {
			mAllContacters.clear();
			for (User u : list) {
				mAllContacters.add(u);
			}
		}

	}

	/**
	 * The label carries the count, for example three picks show the confirm text followed by (3),
	 * and none shows the bare text.
	 */
	private void refreshIconSet() {
		mCfmBtn.setText(getResources().getString(R.string.confirm)
				+ (mSelectedUsers.size() > 0 ? "(" + mSelectedUsers.size() + ")" : ""));
		// Group creation may confirm with no picks, so its button is always enabled.
		if ("create_group".equals(mPurpose)) {
			mCfmBtn.setClickable(true);
			mCfmBtn.setAlpha(1.0f);
		} else {
			if (mSelectedUsers.size() == 0) {
				mCfmBtn.setClickable(false);
				mCfmBtn.setAlpha(0.7f);
			} else {
				mCfmBtn.setClickable(true);
				mCfmBtn.setAlpha(1.0f);
			}
		}
		mContactListAdapter.notifyDataSetChanged();
		mSelectedUserAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so list and title updates arrive only while this
		// screen is in front.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.AKEY_STATUS_UPDATE);
		filter.addAction(Constant.ROSTER_PRESENCE_CHANGED);
		filter.addAction(Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION);
		registerReceiver(receiver, filter);
		// The security status may have changed while paused, so the title colours are reapplied on
		// each resume.
		refreshViewOnAUKeyStatusChange();
		// 重新排序并刷新联系人列表
		if (null != mContactListAdapter) {
			// The list is resorted and refreshed on every resume to reflect names changed
			// elsewhere.
			Collections.sort(mAllContacters, mPinyinComparator);
			mContactListAdapter.refreshList(mAllContacters);
		}
	}


	@Override
	public void onPause() {
		super.onPause();
		// unregisterReceiver throws when the receiver is not registered; the exception is caught
		// and only printed.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The title bar and back button use one colour set in security mode and another outside it.
	 */
	private void refreshViewOnAUKeyStatusChange() {

		View titleBar = findViewById(R.id.main_head);

		if (AKeyManager.isSecurity()) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background_black);

		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	/**
	 * Every path finishes this screen: unknown contact, unstable connection, or a started chat.
	 */
	private void makeSingleChat(User u) {
		if (ContacterManager.getInstance().contactersContainsKey(u.getJID())) {
			// A chat is opened only while the XMPP connection reports itself effective; otherwise
			// the user gets a toast.
			if (!XmppConnectionManager.getInstance().isEffective()) {
				showToast(getString(R.string.net_con_unstable));
				finish();
				return;
			}
			String mJid = u.getJID();
			Intent intent = new Intent(context, ChatActivity.class);
			intent.putExtra("message.prop.chattype", "single");
			intent.putExtra("aim_user", mJid);
			intent.putExtra("start_mode_key", AKeyManager.isSecurity());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

		} else {
			Log.e(TAG, "create single chat with unknow name ");
			finish();
		}

	}

	// 转让群主
	private void transferGroupOwner(Object obj) {
		// obj must be a GroupUser or null; any other type makes this cast throw.
		final GroupUser u = (GroupUser) obj;
		if (null != u) {
			final String displayName = u.getDisplayName();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// The dialog cannot be dismissed by back or outside taps, so one of the two buttons
			// always runs.
			builder.setMessage(getString(R.string.ensure_transfer_to_x) + displayName + "?");
			builder.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The count is checked again on confirm; with more than one pick the marks are
					// cleared and the user must choose again.
					if (mSelectedUsers.size() > 1) {
						for (User us : mSelectedUsers) {
							mContactListAdapter.updateSelection(mGroup.getMemberByName(us.getName()), false);
						}
						mSelectedUsers.clear();
						refreshIconSet();
						showToast(getString(R.string.transfer_target_too_much));
					} else {
						dialog.cancel();
						if (null != mGroup) {

							// The spinner stays up until onEventMainThread receives the transfer
							// result and dismisses it.
							mProgressDialog = new ProgressDialog(getContext());
							mProgressDialog.setMessage(getResources().getString(R.string.transfering_group_owner) + displayName);

							mProgressDialog.setCancelable(false);
							mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

							mProgressDialog.setCanceledOnTouchOutside(false);
							mProgressDialog.show();
							 
							// The transfer itself runs in whatever subscriber handles this event,
							// given the group and the new owner's name.
							EventBus.getDefault().post(new StartTransferGroupOwnerEvent(mGroup.getSimpleName(),u.getName()));
						} else {
							showToast(getString(R.string.group_not_exist_transfer_failed));
						}
					}
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// 如果点了No 取消转让dialog 清空选中列表
					dialog.cancel();
					// Declining clears every mark, mapping each User back to its GroupUser because
					// the list holds group members.
					for (User us : mSelectedUsers) {
						mContactListAdapter.updateSelection(mGroup.getMemberByName(us.getName()), false);
					}
					mSelectedUsers.clear();
					refreshIconSet();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		} else {
			// A pick that is not a group member ends the screen with RESULT_CANCELED.
			Log.e(TAG, "@ somebody error with unknow name ");
			showToast(getString(R.string.mem_not_in_group_transfer_forbiden));
			finish();
			setResult(RESULT_CANCELED, null);
		}
	}

	/**
	 * Returns the user's name as a single-chat target; for the customer service account or null,
	 * no result is set, so the caller gets the default RESULT_CANCELED.
	 */
	private void sendCardInfo(User u) {
		if (null != u && !"customerservice".equals(u.getName())) {
			Intent intent = new Intent();
			intent.putExtra("u_g_name_key", u.getName());
			intent.putExtra("select_a_chat", "single");
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	/**
	 * Three outcomes: with no active temporary chat with this peer an invitation is sent, with an
	 * active but unaccepted one the in-call screen is shown, and with an accepted one the chat
	 * screen opens.
	 */
	private void makeUnStableChat(User u) {
		if (ContacterManager.getInstance().contactersContainsKey(u.getJID())) {
			if (!XmppConnectionManager.getInstance().isEffective()) {
				showToast(getString(R.string.net_con_unstable));
				finish();
				return;
			}
			// A peer without support, or a core service not yet connected, only skips the action;
			// the screen stays open.
			if (!u.isSupportNewUnStableChat()) {
				Log.w(TAG,"his version doesn't support new unstable session");
			}else if( masimcoreServiceConnected && asimcoreservice!=null ){
				String mJid = u.getJID();
				if ( !((NewUnStableChatManager.getIntance().hasActiveUnstableChat(
						ContacterManager.getInstance().getUserMe().getName(), StringUtil.getUserNameByJid(u.getJID()))))) {
					// The id is the hash of the two user names joined, for example names "a" and
					// "b" give "ab".hashCode() = 97*31+98 = 3105, so "3105".
					String id = Integer.toString(
							(ContacterManager.getInstance().getUserMe().getName() + StringUtil.getUserNameByJid(u.getJID()))
									.hashCode());
					Log.i(TAG, "make_unstablechat_call id:" + id);
					NewUnStableChatManager.getIntance().setmActiveUnstableChatID(id);
					NewUnStableChatManager.getIntance().setmActiveUnstableChatJID(u.getJID());
					NewUnStableChatManager.getIntance().setmInviteTime(System.currentTimeMillis());
					// 通过调用asimcoreservice的方法 发送sip消息
					try {
						Log.i(TAG, "make_unstablechat_call");
						asimcoreservice.make_unstablechat_call(ContacterManager.getInstance().getUserMe().getJID(), u.getJID(), NewUnStableChatManager.getIntance().getmActiveUnstableChatID());
					} catch (RemoteException e) {
						 e.printStackTrace();
					}
				} else if (NewUnStableChatManager.getIntance().hasActiveUnstableChat(
						ContacterManager.getInstance().getUserMe().getName(), StringUtil.getUserNameByJid(u.getJID())) && !NewUnStableChatManager.getIntance().isAccpeted()) {
					// Reached when the chat is active but not yet accepted, so the pending-call
					// screen is shown again.
					Intent mIntent = new Intent();
					mIntent.setClass(context, UnStableInCallScreen.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(mIntent);
				} else {
					// An accepted chat is reopened with its owner, looked up for the current user
					// and the peer.
					Intent chatintent = new Intent();
					chatintent.setClass(context, NewUnStableChatActivity.class);
					chatintent.putExtra("message.prop.chattype", "unstable");
					chatintent.putExtra("unstable.key", NewUnStableChatManager.getIntance().getUnstableChatOwner(
							ContacterManager.getInstance().getUserMe().getJID(), mJid));
					chatintent.putExtra("aim_user", mJid);
					chatintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(chatintent);
					Log.i(TAG, "startActivity unstablechat  owner:" + NewUnStableChatManager.getIntance().getUnstableChatOwner(
							ContacterManager.getInstance().getUserMe().getJID(), mJid));
				}
				// Reached after any of the three outcomes above, but not when the peer lacks
				// support or the service is missing.
				finish();
			}

		} else {
			Log.e(TAG, "create unstable chat with unknow name ");
			finish();
		}

	}

	/**
	 * The callee is kept in a static field so the asynchronous task in makeCalls can read it after
	 * this method returns.
	 */
	private void makeCall(User u) {
		if (mServiceConnected && null != service) {
			callee = u;
			showDialogandMakeCall();
			return;
		} else {
			showToast(getResources().getString(R.string.network_busy_do_voice_call_later));
			finish();
		}
	}

	/**
	 * In security mode the screen stays open during the network check; otherwise it finishes right
	 * after starting it.
	 */
	private void showDialogandMakeCall() {
		if (AKeyManager.isSecurity()) {
			makeCalls("[\"security_phone\"]"); 
		} else {
			makeCalls("[\"security_phone\"]");
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Intent intent;
			switch (requestCode) {
			// A picked group is turned into this screen's result; card purposes mark it as a
			// "group" target, other purposes as a forwarding target.
			case 22:
				intent = new Intent();
				if ("select_a_target_send_card".equals(mPurpose)) {
					intent.putExtra("u_g_name_key", data.getStringExtra("aim_group"));
					intent.putExtra("select_a_chat", "group");
					intent.putExtra("aim_group", data.getStringExtra("aim_group"));
					setResult(RESULT_OK, intent);
					finish();
				} else if("send_card_select_a_target".equals(mPurpose)){
					intent.putExtra("u_g_name_key", data.getStringExtra("aim_group"));
					intent.putExtra("select_a_chat", "group");
					intent.putExtra("aim_group", data.getStringExtra("aim_group"));
					setResult(RESULT_OK, intent);
					finish();
				}else {
					intent.putExtra("message_forwarding", true);
					intent.putExtra("aim_group", data.getStringExtra("aim_group"));
					setResult(RESULT_OK, intent);
					finish();
				}

				break;
			// Other codes, such as 24 and 27, pass the child's data straight back unchanged.
			default:
				// 将选择的数据 发给上一个页面
				hasChoose = true;
				// hasChoose is set first so any tap during finishing is ignored.
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		}

	}

	// 处理Listener逻辑
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// The three actions cover the security status, contact presence and group info; presence
		// changes always rebuild the list.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
				refreshViewOnAUKeyStatusChange();
			} else if (Constant.ROSTER_PRESENCE_CHANGED.equals(action)) {
				// A full rebuild also clears the current picks.
				refreshUserListAndViews();
			} else if (Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION.equals(action)) {

				if (null != mGroup) {
					// 群组信息发生了变化 刷新
					mGroup = GroupManager.getInstance().getGroupbySimplename(mGroup.getSimpleName());

					if (null == mGroup) {
						showToast(getString(R.string.you_not_in_group));
						finish();
					} else {
						refreshUserListAndViews();
					}
				}

			}

		}
	};

	/**
	 * Removes at most one entry, the first whose user name equals the configured username; the
	 * list is left unchanged when none matches.
	 */
	private void removeMeFromContacters() {
		int p = -1;
		User u = null;
		for (int i = 0; i < mAllContacters.size(); i++) {
			Object obj = mAllContacters.get(i);
			if (obj instanceof User) {
				u = (User) obj;
			} else if (obj instanceof GroupUser) {
				u = ((GroupUser) obj).getUser();
			}

			// Entries that are neither User nor GroupUser are compared using the user from an
			// earlier entry, since u is not reset between rows.
			if (null != u && u.getName().equals(AppConfigManager.getInstance().getUsername())) {
				p = i;
				break;
			}
		}

		if (-1 != p) {
			mAllContacters.remove(p);
		}
	}

	/**
	 * Puts the X-header-user-security-status header into a nested bundle under
	 * "opt_call_extra_headers", which makeCalls passes to makeCallWithOptions.
	 */
	private static Bundle optionBuilder(User callee, int option) {
		Bundle options = new Bundle();
		Bundle bundle = new Bundle();
		if (option == optionNormal) {
			bundle.putString("X-header-user-security-status", "[\"security_phone\"]");
		} else {
			bundle.putString("X-header-user-security-status", "[\"security_phone\"]");
		}
		options.putBundle("opt_call_extra_headers", bundle);
		return options;
	}

	/**
	 * Static so the values set before starting CheckNetTask are still there when its callback
	 * runs.
	 */
	private static String callType;
	private static User callee;
	private static int optionNormal = 0, optionSecret = 1;

	/**
	 * After the network check: with no active SIP account a toast is shown; when idle the callee
	 * is recorded in NoticeManager and dialled by the phone number taken from their name, using
	 * the current user's SIP account; when already in a call the current call screen is shown
	 * through a broadcast.
	 */
	private void makeCalls(final String cType) {
		callType = cType;
		new CheckNetTask(context) {
			@Override
			protected void onPostExecute(Boolean result) {
				// A failed network check only shows the voice call error toast.
				if (result == true) {
					try {
						if (service.hasSomeActiveAccount() == false) {
							showToast(context,
									context.getResources().getString(R.string.network_error_can_not_do_vocie_call));
						} else {
							// Checks for an existing call because a second outgoing call is not
							// started.
							boolean isCalling = service.isCalling();
							if (isCalling == false) {

								NoticeManager.getInstance().setmCurrentCallUser(callee);
								try {
									Bundle options;
									if ("[\"security_phone\"]".equals(callType)) {
										options = optionBuilder(callee, optionSecret);
									} else {
										options = optionBuilder(callee, optionNormal);
									}

									if (options != null) {
										service.setCurrentCallType(callType);

										// The call type is set on the service before dialling so
										// the call is tagged with it.
										service.makeCallWithOptions(
												StringUtil
														.getCellphoneByName(UserListActivity.callee.getName()),
												(int) ContacterManager.getInstance().getUserMe().getSipAccountId(),
												options);

									}
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							} else {
								// CallsUtils returns null when no current call screen can be
								// shown, so a toast is shown instead of the broadcast.
								Intent intentCurr = CallsUtils.showCurrCalleeActivity(UserListActivity.callee);
								if (null != intentCurr) {
									context.sendBroadcast(intentCurr);

								} else {
									showToast(context, context.getResources().getString(
											R.string.not_configured_multiple_calls_iscalling));
								}

							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {

					showToast(context, context.getResources().getString(R.string.network_error_can_not_do_vocie_call));
				}
			}

		}.execute();

	}

	/**
	 * Takes an explicit context so it can be used from the task callback.
	 */
	private static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onStop() {
		// The shared dialog is dismissed before stopping so it is not left attached to a screen
		// that is no longer visible.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}

		super.onStop();
	}

	/**
	 * Set only in the default branch of onActivityResult; both item click handlers return early
	 * once it is true.
	 */
	private boolean hasChoose = false;

	private Subscription mCfmBtnSub;
	private Subscription mGoToOtherSub;
 	/**
 	 * Under the EventBus naming convention this receives the transfer result on the main thread.
 	 * "success" toasts the new owner and finishes, any other non-null result is shown as the error
 	 * text itself, and null gives a generic failure message.
 	 */
 	public void onEventMainThread(TransferGroupOwnerFinishEvent event) {
  		String result = event.mResult;
 		GroupUser gu = mGroup.getMemberByName(event.mNewOwnerName);
		if (null != gu) {
			User u = gu.getUser();
			if (null != u) {
				if ("success".equals(result)) {
					showToast(getString(R.string.transfer_success) + gu.getDisplayName());
					finish();
				} else if (null != result) {
					showToast(result);
				} else {
					showToast(getString(R.string.unknow_err_transfer_failed));
				}
				// The new owner's marks are cleared in both forms the adapter may track, GroupUser
				// and User.
				if (mSelectedUsers.contains(u)) {
					mSelectedUsers.remove(u);
					mContactListAdapter.updateSelection(gu, false);
					mContactListAdapter.updateSelection(u, false);
				}
			} else {
				Log.w(TAG, " user is null,transfer excp,"+event.mNewOwnerName+",result:"+event.mResult);
			}
		} else {
			Log.w(TAG, "g user is null,transfer excp:"+event.mNewOwnerName+",result:"+event.mResult);
		}
		refreshIconSet();
		// Closes the spinner opened by transferGroupOwner, whatever the result.
		mProgressDialog.dismiss();
	}
     
 
	private ListView mContacters = null;
	private ContactsAdapter mContactListAdapter = null;

	private Button mCfmBtn = null;

	private TextView mAlphabeticText = null;

	private HorizontalListView mSelectedUserList = null;
	private HorizontalListAdapter mSelectedUserAdapter = null;
	// 记录选中成员
	private ArrayList<User> mSelectedUsers = new ArrayList<User>();
	/**
	 * Holds User or GroupUser objects depending on the purpose; sorted by pinyin before each
	 * adapter is built.
	 */
	private List<Object> mAllContacters = new ArrayList<Object>();

	private LinearLayout noContactsLayout;

	private SideBar mSideBar = null;

	private String thumbPath;
	private String videoPath;

	// from more btn
	private boolean isFromMoreBtn = false;

	protected ISipService service = null;
 	protected boolean mServiceConnected = false;

	/**
	 * Sets service and mServiceConnected when the SIP binding completes. A disconnect nulls only
	 * service, and since makeCall checks both, it still refuses to dial.
	 */
	protected ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			Log.i(TAG, "connect sip service OK");
			service = ISipService.Stub.asInterface(arg1);
 			mServiceConnected = true;
 		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service = null;
		}
	};
	// ASIMCORE 服务
	protected IAsimCoreService asimcoreservice = null;
	protected boolean masimcoreServiceConnected = false;
	/**
	 * Same pattern for the core service: makeUnStableChat needs both the flag and a non-null
	 * reference before sending an invitation.
	 */
	protected ServiceConnection asimcoreconnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			Log.i(TAG, "connect asimcoreservice  OK");
			asimcoreservice = IAsimCoreService.Stub.asInterface(arg1);
			masimcoreServiceConnected = true;
 		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
 			asimcoreservice = null;
		}
	};
  
}
