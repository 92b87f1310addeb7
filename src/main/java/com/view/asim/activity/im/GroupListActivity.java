/*
 * Lists the user's groups sorted by pinyin and acts on a tapped group according to the "purpose"
 * and "message_forwarding" extras it was started with. A tap either returns the group name to the
 * caller, opens a group chat (optionally carrying a video to forward), or opens a preview of a
 * group found by search. init() builds the views, the adapter and the click handlers once.
 * onResume registers a receiver and reloads the list, and the receiver reloads it again on
 * key-status or group-refresh broadcasts until onPause unregisters it. A long press offers leaving
 * the group, and the create button sends the users picked in another screen to CreateGroupTask.
 */
package com.view.asim.activity.im;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
import com.view.asim.task.CreateGroupTask;
import com.view.asim.task.OperationAsyncTask;
import com.view.asim.utils.PinyinGroupComparator;
import com.view.asim.view.GroupsAdapter;
import com.view.asim.worker.BaseHandler;

import java.util.ArrayList;
import java.util.Collections;

public class GroupListActivity extends ActivitySupport {

	protected static final String TAG = "GroupListActivity";

	private ListView groups_list;

	private ImageButton createGroupBtn;

	private LinearLayout noGroupsLayout = null;

	/**
	 * Starts empty and is replaced by GroupManager's list on every refresh; the adapter is first
	 * built on this empty list.
	 */
	private ArrayList<Group> groups = new ArrayList<Group>();

	private TextView mBackTxt = null;

	private Context mContext;

	private String mMode;

	/**
	 * Read from the "purpose" extra in init; it decides tap behaviour, whether the create button
	 * shows and whether the search header is added.
	 */
	private String mPurpose;

	private View mHeaderView;

	private TextView mSearchText = null;

	/**
	 * Set by a long press and read later by the dialog item and the background handlers, so they
	 * act on the group of the most recent long press.
	 */
	private Group aGroup;

	private boolean isOwner;

	private GroupsAdapter mGroupsAdapter;

	/**
	 * Expects the clicked view's tag to be a Group and opens TipsInputActivity with request code
	 * 53, passing the group's simple name as aim_user for a join-verification message.
	 */
	private View.OnClickListener mRequestJoinGroupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Group g = (Group) v.getTag();
			if (g == null) {
				Log.w(TAG, "g is null");
			} else {
				Intent mIntent = new Intent(GroupListActivity.this, TipsInputActivity.class);
				mIntent.putExtra("ver_type", "join_group_ver");
				mIntent.putExtra("aim_user", g.getSimpleName());
				startActivityForResult(mIntent, 53);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.groupslist);
		mContext = this;
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(noGroupsLayout != null){
			Log.d(TAG , "noGroupsLayout visibility:" + (noGroupsLayout.getVisibility()==View.VISIBLE) + ",noGroupsLayout.getVisibility():" + noGroupsLayout.getVisibility());
		}
		if(groups_list != null){
			Log.d(TAG , "groups_list visibility:" + (groups_list.getVisibility()==View.VISIBLE) + ",groups_list.getVisibility():" + groups_list.getVisibility());
		}
		// Registered here and unregistered in onPause, so refresh broadcasts are handled only
		// while this screen is in the foreground and each register has a matching unregister.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.AKEY_STATUS_UPDATE);
		filter.addAction(Constant.RECV_REQUEST_GROUPLIST_REFRESH_ACTION);
		registerReceiver(receiver, filter);
		// Reloading on every resume picks up groups created or left in other screens.
		refreshGrouplist();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
	 * Depends on init having run, since it uses the adapter and both views. On an empty list only
	 * the visibility changes: the placeholder shows and the list view is hidden.
	 */
	private void refreshGrouplist() {
		groups = GroupManager.getInstance().getAllGroup();
		if(!groups.isEmpty()){
			// Sorts the list GroupManager returned in place, before it reaches the adapter.
			Collections.sort(groups, new PinyinGroupComparator());
			mGroupsAdapter.refreshList(groups);
			noGroupsLayout.setVisibility(View.GONE);
			groups_list.setVisibility(View.VISIBLE);
		}else{
			noGroupsLayout.setVisibility(View.VISIBLE);
			groups_list.setVisibility(View.GONE);
			Log.i(TAG , "groups_list is gone.");
		}
		// Re-applies the title colours on every refresh, so an AKEY_STATUS_UPDATE broadcast also
		// recolours the header.
		refreshViewOnAUKeyStatusChange();
	}
	
	/**
	 * AKeyManager.isSecurity() picks one of two palettes for the title bar, the back text and the
	 * create button.
	 */
	private void refreshViewOnAUKeyStatusChange(){
		View titleBar = findViewById(R.id.main_head);
		if(AKeyManager.isSecurity()){
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
			findViewById(R.id.create_group_btn).setBackgroundResource(R.drawable.title_clickable_background_black);
		}else{
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background);
			findViewById(R.id.create_group_btn).setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	private void init() {
		Intent intent = getIntent();
		if (intent != null) {
			// mPurpose stays null without a purpose extra; then no purpose string matches and a
			// tap falls through to the open-chat branch.
			mPurpose = intent.getStringExtra("purpose");
		}
		noGroupsLayout = (LinearLayout) findViewById(R.id.no_groups_layout);
		noGroupsLayout.setBackgroundColor(getResources().getColor(R.color.white6));
		mBackTxt = (TextView) findViewById(R.id.title_back_btn);
		mBackTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				setResult(RESULT_CANCELED);
			}
		});

		groupclick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Group is read from the tag of the row's group_name child, not from the row
				// itself.
				Group aGroup = (Group) v.findViewById(R.id.group_name).getTag();
				String type = getIntent().getStringExtra("message_type");
				Intent intoGroup = new Intent();
				// Both card-sending purposes return the group name at once, without checking any
				// group restriction.
				if ("select_a_target_send_card".equals(mPurpose)
						|| "send_card_select_a_target".equals(mPurpose)) {
					intoGroup.putExtra("aim_group", aGroup.getName());
					setResult(RESULT_OK, intoGroup);
					finish();
				} else if (getIntent().getBooleanExtra("message_forwarding", false)
						|| "outside_send".equals(mPurpose)) {
					if (aGroup.isOnlyOwnerVoice()) {
						Log.i(TAG, "group owner is:" + aGroup.getOwner() + ",is owner:" + aGroup.isOwner(AppConfigManager.getInstance().getUsername()));
						if (aGroup == null || aGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
							if(aGroup.isOnlyAudio()){
								if("audio".equals(type)){
									intoGroup.putExtra("aim_group", aGroup.getName());
									setResult(RESULT_OK, intoGroup);
									finish();
								}else{
									showToast(getString(R.string.group_audio_select_mode));
								}
							}else{
								intoGroup.putExtra("aim_group", aGroup.getName());
								setResult(RESULT_OK, intoGroup);
								finish();
							}
						} else {
							showToast(getString(R.string.group_banned_select_mode));
						}
					} else {
						if(aGroup.isOnlyAudio()){
							if("audio".equals(type)){
								intoGroup.putExtra("aim_group", aGroup.getName());
								setResult(RESULT_OK, intoGroup);
								finish();
							}else{
								showToast(getString(R.string.group_audio_select_mode));
							}
						}else{
							intoGroup.putExtra("aim_group", aGroup.getName());
							setResult(RESULT_OK, intoGroup);
							finish();
						}
					}
				} else {
					// mFlag separates groups the user belongs to from search results; a flag
					// matching neither constant does nothing.
					int grade = aGroup.getmFlag();
					if (grade == GroupsAdapter.VALUE_LOCAL_GROUP) {
						intoGroup.setClass(context, GroupChatActivity.class);
						intoGroup.putExtra("message.prop.chattype", "group");
						intoGroup.putExtra("aim_group", aGroup.getName());
						// With FLAG_ACTIVITY_CLEAR_TOP, an existing GroupChatActivity in the task
						// is brought forward and the activities above it are closed.
						intoGroup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intoGroup.putExtra("start_mode_key", AKeyManager.isSecurity());
						// For video sending, a ChatMessage of type video with never_burn and the
						// source and thumbnail paths is passed under message.im.key. This list
						// then finishes, so going back skips it.
						if ("select_a_user_sendvideo".equals(mPurpose)) {
							String videoPath = getIntent().getStringExtra("video.path");
							String thumbPath = getIntent().getStringExtra("video.thumb.path");
							ChatMessage mForwardMsg = new ChatMessage();
							mForwardMsg.setType("video");
							mForwardMsg.setDestroy("never_burn");
							Attachment att = new Attachment();
							att.setSrcUri(videoPath);
							att.setThumbUri(thumbPath);
							mForwardMsg.setAttachment(att);
							intoGroup.putExtra("message.im.key", mForwardMsg);
							startActivity(intoGroup);
							finish();
						} else {
							startActivity(intoGroup);
						}
					} else if (grade == GroupsAdapter.VALUE_SEARCHED_GROUP) {
						// Search results open GroupPreviewActivity keyed by the simple name
						// instead of the full name.
						intoGroup.setClass(context, GroupPreviewActivity.class);
						intoGroup.putExtra("aim_group", aGroup.getSimpleName());
						startActivity(intoGroup);
					}
				}
			}
		};

		// Returning true consumes the long press, so the row's click handler does not also fire.
		groupLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				aGroup = (Group) v.findViewById(R.id.group_name).getTag();
                    if (aGroup == null) {
                        Log.w(TAG, "owner is null");
                    } else {
                        isOwner = aGroup.isOwner(AppConfigManager.getInstance().getUsername());
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        // The dialog has a single item, so the which index is never checked.
                        String[] itemsId = { mContext.getResources().getString(R.string.exit_group_btn)};
                        builder.setItems(itemsId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.i(TAG, "onlongclick");
                                /** 群主解散群*/
                                if (isOwner) {
                                    // The owner's exit hides the group's messages and then
                                    // destroys the group, inside OperationAsyncTask with the
                                    // shared progress dialog.
                                    new OperationAsyncTask(GroupListActivity.this, new BaseHandler() {
                                        @Override
                                        public void execute() {
                                            MessageManager.getInstance().hideAllMessagesByGroup(aGroup.getName());
                                            GroupManager.getInstance().destroyOneGroup(aGroup.getName());
                                        }
                                    }, R.string.desing_group, true, mProgressDialog).execute(new String[]{"desgroup"});
                                } else {
                                    /**群员退群*/
                                    new OperationAsyncTask(GroupListActivity.this, new BaseHandler() {
                                        @Override
                                        public void execute() {
                                            // Stays null if quitting throws, which sends the flow
                                            // to the failure branch.
                                            String quitResult = null;
                                            try {
                                                quitResult = GroupManager.getInstance().quitFromExistGroup(aGroup.getName());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Only the exact "quit_success" result clears the
                                            // group's notices, adds a quit notice, hides its
                                            // messages and removes the group locally. Any other
                                            // result, including null, broadcasts SHOW_TOAST_ACTION
                                            // with the quit-failed text.
                                            if ("quit_success".equals(quitResult)) {
                                                NoticeManager.getInstance().delNoticeByWith(aGroup.getName());
                                                NoticeManager.getInstance().newGroupQuitNotice(aGroup);
                                                MessageManager.getInstance().hideAllMessagesByGroup(aGroup.getName());
                                                GroupManager.getInstance().quitGroup(aGroup.getName());
                                            } else {
                                                Intent intent = new Intent(Constant.SHOW_TOAST_ACTION);
                                                intent.putExtra("toast_content_string_key", context.getString(R.string.quit_group_failed));
                                                sendBroadcast(intent);
                                            }
                                        }
                                    }, R.string.quiting_group, true).execute(new String[]{"quitgroup"});
                                }
                            }
                        });
                        // Back or a touch outside closes the dialog and leaves the group
                        // unchanged.
                        final AlertDialog alertDialog = builder.create();
                        alertDialog.setCancelable(true);
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                    }
				return true;
			}
		};
		
		createGroupBtn = (ImageButton) findViewById(R.id.create_group_btn);
		// The create button shows only in the normal preview purpose, and never while forwarding.
		if (!getIntent().getBooleanExtra("message_forwarding", false)
				&& ("normal_group_list_preview".equals(mPurpose))) {
			createGroupBtn.setVisibility(View.VISIBLE);
		} else {
			createGroupBtn.setVisibility(View.GONE);
		}

		createGroupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, UserListActivity.class);
				intent.putExtra("purpose", "create_group");
				// Request code 20 is matched in onActivityResult to build the group from the
				// chosen users.
				startActivityForResult(intent, 20);
			}
		});

		groups_list = (ListView) findViewById(R.id.groups_list);
		
		// The header is always inflated but is attached only in preview mode, where both its text
		// and its container open the group search.
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.search_header, null);
		if("normal_group_list_preview".equals(mPurpose)){
			groups_list.addHeaderView(mHeaderView);
			mSearchText = (TextView)mHeaderView.findViewById(R.id.search_txt);
			mSearchText.setHint(getString(R.string.search_group));
			mSearchText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GroupListActivity.this , SearchActivity.class);
					intent.putExtra("search_type", "group_search");
					startActivity(intent);
				}
			});
			mHeaderView.findViewById(R.id.search_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(GroupListActivity.this , SearchActivity.class);
					intent.putExtra("search_type", "group_search");
					startActivity(intent);
				}
			});
		}

		// The listeners must be set after groupclick and groupLongClick are assigned above. The
		// adapter receives its real data from refreshGrouplist in onResume.
		mGroupsAdapter = new GroupsAdapter(mContext , groups);
		mGroupsAdapter.setOnClickListener(groupclick);
		mGroupsAdapter.setmRequestJoinGroupListener(mRequestJoinGroupListener);
		mGroupsAdapter.setOnLongClickListener(groupLongClick);
		groups_list.setAdapter(mGroupsAdapter);
	}

	private View.OnClickListener groupclick;

	private View.OnLongClickListener groupLongClick;

	/*
	 * receive broadcast
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both registered actions trigger the same full reload, re-reading groups and title
			// colours.
			refreshGrouplist();
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled. For code 20, the user names in aim_user_list go to
		// CreateGroupTask with a null Uri and the flag set to false.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 20:
				ArrayList<String> selectUsers = data.getStringArrayListExtra("aim_user_list");
				CreateGroupTask mCreateGroupTask = new CreateGroupTask(this , selectUsers , (Uri) null , false);
				mCreateGroupTask.execute(new String[] { "CreateGroup" });
				break;
			}
		}
	}
}
