/*
 * Shows recent chat sessions so the user can pick a target, either to hand the choice back to the
 * calling screen or to send shared media directly. init reads the purpose from the launch intent,
 * falling back to the intent's MIME type. It then wires the back button, the "select a user or
 * group" button and list clicks, and starts loadRecentChatData. That load filters sessions on an
 * IO thread and refills the shared mRecentChatList on the main thread. The purpose string picks
 * every branch: card and forwarding picks end with setResult and finish, while outside-send
 * purposes call AkeyChatUtils.sendMediaMessage with mOuterUri.
 */
package com.view.asim.activity.im;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.task.CreateGroupTask;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.view.RecentChatListAdapter;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RecentChatListActivity extends SwipeBackActivity {
    private static final String TAG = "RecentChatListActivity";
	private Intent mIntent;
	/**
	 * Purpose of this launch: the "purpose" extra, or the intent type when that extra is empty,
	 * and null when there is no intent. Comparisons put the literal first, so null falls through
	 * to the default branches.
	 */
	private String mPurpose;
	private TextView mBackTxt;
	private TextView mSelectATargetTxt;
	/**
	 * Backing list shared with chatListAdapter; it is changed in place with clear and addAll
	 * rather than replaced, so the adapter always sees the same instance.
	 */
	private List<ChatHisBean> mRecentChatList;
	private RecentChatListAdapter chatListAdapter;
    private ListView recentChatList;
    /**
     * Stream URI of shared content, read only for outside-send purposes and passed to every
     * sendMediaMessage and CreateGroupTask call.
     */
    private Uri mOuterUri;
    /**
     * Current load subscription, kept so that a reload or onDestroy can unsubscribe before a late
     * onNext touches the adapter.
     */
    private Subscriber mLoadRecentChatSessionSubscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_chat_list);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the title styling each time the screen returns, since the security mode
        // reported by AKeyManager may have changed meanwhile.
        refreshViewOnAUKeyStatusChange();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mLoadRecentChatSessionSubscriber != null) {
            mLoadRecentChatSessionSubscriber.unsubscribe();
        }
        super.onDestroy();
    }

    private void init() {
        mIntent = getIntent();
        if(mIntent != null) {
            mPurpose = mIntent.getStringExtra("purpose");
            if(TextUtils.isEmpty(mPurpose)) {
                // Share intents carry no purpose extra, so the MIME type stands in and
                // isOutsideSend decides on that value.
                mPurpose = mIntent.getType();
            }
        }
        Log.i(TAG, "we get purpose:" + mPurpose);
        if (AkeyChatUtils.isOutsideSend(mPurpose)) {
            mOuterUri = mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            // While contacts are not fully loaded, the shared intent is passed on to the main
            // activity and this screen closes before any view or load is set up. The toast appears
            // only when the XMPP connection is also not effective.
            if (!AppConfigManager.getInstance().isContactersComplete()) {
                if (!XmppConnectionManager.getInstance().isEffective()) {
                    showToast(getString(R.string.login_does_not_complete));
                }
                AkeyChatUtils.startMainActivityIntent(mIntent, this);
                finish();
                return;
            }
            Log.i(TAG, "get data:" + mOuterUri);
        }

        mBackTxt = (TextView) findViewById(R.id.title_back_btn);
        mBackTxt.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
         
        mSelectATargetTxt = (TextView) findViewById(R.id.select_a_user_or_group);
        mSelectATargetTxt.setOnClickListener(new View.OnClickListener() {
			// Opens UserListActivity to pick from all contacts. The request code tells
			// onActivityResult what to do: 27 sends the shared media here, while 26 and 20 are
			// passed back to the caller unchanged.
			public void onClick(View v) {
				Intent intent = new Intent();
		        intent.setClass(context, UserListActivity.class);
				
				if("select_a_target_send_card".equals(mPurpose)){
					intent.putExtra("purpose", "select_a_target_send_card");
					startActivityForResult(intent, 26);
				}else if(AkeyChatUtils.isOutsideSend(mPurpose)){
					intent.putExtra("purpose", "outside_send");
					startActivityForResult(intent, 27);
				}else if("send_card_select_a_target".equals(mPurpose)){
					String messageType = null;
					String sndContent = null;
					if (mIntent != null) {
						messageType = mIntent.getStringExtra("message_type");
						sndContent = mIntent.getStringExtra("current_card");
					}
					if (sndContent == null) {
						showToast(getString(R.string.snd_card_msg_failed));
						return;
					}
					intent.putExtra("message_type", messageType);
					intent.putExtra("purpose", "send_card_select_a_target");
					// Only the part before the first "@" is forwarded, e.g. "u1@host" becomes
					// "u1"; a value with no "@" is passed whole.
					intent.putExtra("current_card", sndContent.split("@")[0]);
					startActivityForResult(intent, 20);
				}else{
					String messageType = null;
					if(mIntent != null){
						messageType = mIntent.getStringExtra("message_type");
					}
					// Card forwarding gets its own purpose, while other message types only carry
					// the message_forwarding flag.
					if("card".equals(messageType)){
						intent.putExtra("purpose", "forward_card_select_a_target");
					}
					intent.putExtra("message_type", messageType);
					intent.putExtra("message_forwarding", true);
					startActivityForResult(intent,
							20);
				}
			}
		});

        recentChatList = (ListView) findViewById(R.id.recent_chat_list);
        // Keeps one list instance for the adapter to wrap; each later load clears and refills it.
        if(mRecentChatList == null){
            mRecentChatList = new ArrayList<ChatHisBean>();
        }else {
            mRecentChatList.clear();
        }
		chatListAdapter = new RecentChatListAdapter(context, mRecentChatList);
		recentChatList.setAdapter(chatListAdapter);
		recentChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position indexes mRecentChatList directly, which matches the rows because the
				// adapter wraps that same list.
				ChatHisBean chatHisBean = mRecentChatList.get(position);
				String messageType = null;
				String sndContent = null;
				if (mIntent != null) {
					messageType = mIntent.getStringExtra("message_type");
					sndContent = mIntent.getStringExtra("current_card");
				}
				Intent intent = new Intent();

				if ("group".equals(chatHisBean
						.getChatType())) {
					// For card selection no group rules are checked. Otherwise the group must be
					// known locally and its speaking mode must allow this message type.
					if ("select_a_target_send_card".equals(mPurpose)) {
						handleClickGroupSessionEvent(chatHisBean, sndContent);
					} else {
						Group aGroup = GroupManager.getInstance().getGroupbySimplename(
								GroupManager.getInstance().getSimpleNameByGroupname(chatHisBean.getWith()));
						if (aGroup == null) {
							Toast.makeText(
									context,
									getResources().getString(
											R.string.not_in_this_chat),
									Toast.LENGTH_SHORT).show();
						} else {
							// If only the owner may speak, non-owners are refused. Owners, like
							// members of open groups, are then checked against audio-only mode,
							// where only the "audio" message type passes. Example: an owner
							// sending "image" to an audio-only group gets the audio toast.
							if(aGroup.isOnlyOwnerVoice()) {
								if (aGroup != null
										&& !aGroup.isOwner(AppConfigManager
												.getInstance().getUsername())) {
									showToast(getString(R.string.group_banned_select_mode));
								} else if(aGroup.isOnlyAudio()){
									if(!"audio".equals(messageType)){
										showToast(getString(R.string.group_audio_select_mode));
									}else{
										handleClickGroupSessionEvent(chatHisBean, sndContent);
									}
								} else {
									handleClickGroupSessionEvent(chatHisBean, sndContent);
								}
							} else {
								if(aGroup.isOnlyAudio()){
									if(!"audio".equals(messageType)){
										showToast(getString(R.string.group_audio_select_mode));
									}else{
										handleClickGroupSessionEvent(chatHisBean, sndContent);
									}
								} else {
									handleClickGroupSessionEvent(chatHisBean, sndContent);
								}
							}

						}
					}
				} else if ("single"
						.equals(chatHisBean.getChatType())) {
					if("select_a_target_send_card".equals(mPurpose)) {
						// Strips the domain from the peer JID to get the contact key. The toast
						// needs the assistant's User for its display name, so a missing contact
						// lets the selection through.
						String aimUserJid = chatHisBean.getWith().split("@")[0];
						User user = ContacterManager.getInstance().getUserIncontacters(aimUserJid);
						if (AkeyChatUtils.isAkeyAssistant(aimUserJid) && user != null) {
							showToast(String.format(
									getString(R.string.unsupport_send_card_to_akey_assistant),
									user.getDisplayName()));
						} else {
							intent.putExtra("u_g_name_key", aimUserJid);
							intent.putExtra("select_a_chat",
									"single");
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					} else if (AkeyChatUtils.isOutsideSend(mPurpose)) {
						// Sends at once and leaves this screen open, unlike the card branches,
						// which finish.
						AkeyChatUtils.sendMediaMessage(RecentChatListActivity.this,
								chatHisBean.getWith(), mOuterUri, "single");
					} else if ("send_card_select_a_target".equals(mPurpose)) {
						String aimUserJid = chatHisBean.getWith().split("@")[0];
						User user = ContacterManager.getInstance().getUserIncontacters(aimUserJid);
						if (AkeyChatUtils.isAkeyAssistant(aimUserJid) && user != null) {
							showToast(String.format(
									getString(R.string.unsupport_send_card_to_akey_assistant),
									user.getDisplayName()));
						} else {
							if (sndContent != null) {
								intent.putExtra("current_card", sndContent.split("@")[0]);
								intent.putExtra("u_g_name_key", chatHisBean.getWith());
								intent.putExtra("select_a_chat",
										"single");
								setResult(Activity.RESULT_OK, intent);
							} else {
								showToast(getString(R.string.snd_card_msg_failed));
							}
							// finish runs whether or not a result was set; with no card, the
							// caller gets the default cancelled result.
							finish();
						}
					} else {
						// Plain forwarding accepts only peers still in contacts or the user's own
						// JID. They are returned as a one-item aim_user_list, the same extra
						// onActivityResult reads from UserListActivity.
						if (ContacterManager.getInstance().contactersContainsKey(
								chatHisBean.getWith())
								|| ContacterManager.getInstance().isUserMebyJID(
										chatHisBean.getWith())) {
							ArrayList<String> jidList = new ArrayList<String>();
							jidList.add(chatHisBean.getWith());
							intent.putExtra("aim_user_list", jidList);
							setResult(Activity.RESULT_OK, intent);
						} else {
							Toast.makeText(
									context,
									getResources().getString(
											R.string.not_in_this_chat),
									Toast.LENGTH_SHORT).show();
							setResult(Activity.RESULT_CANCELED);
						}
						finish();
					}
				}
			}
		});
        loadRecentChatData();
    }

	/**
	 * Completes a click on a group session according to mPurpose, mirroring the single-chat
	 * branches. Card selection returns the short name plus the full group name. Outside send posts
	 * mOuterUri to the group without closing. Card sending needs sndContent, and any other purpose
	 * returns aim_group for forwarding.
	 */
	private void handleClickGroupSessionEvent(ChatHisBean chatHisBean,
			String sndContent) {
		Intent intent = new Intent();
		String fullGroupName = chatHisBean.getWith();
		if ("select_a_target_send_card".equals(mPurpose)) {
			intent.putExtra("u_g_name_key", fullGroupName.split("@")[0]);
			intent.putExtra("select_a_chat",
					"group");
			intent.putExtra("aim_group", fullGroupName);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (AkeyChatUtils.isOutsideSend(mPurpose)) {
			AkeyChatUtils.sendMediaMessage(RecentChatListActivity.this,
					chatHisBean.getWith(), mOuterUri, "group");
		} else if ("send_card_select_a_target".equals(mPurpose)) {
			if (sndContent != null) {
				intent.putExtra("current_card", sndContent.split("@")[0]);
				intent.putExtra("u_g_name_key", fullGroupName.split("@")[0]);
				intent.putExtra("select_a_chat",
						"group");
				intent.putExtra("aim_group", fullGroupName);
				setResult(Activity.RESULT_OK, intent);
			} else {
				Toast.makeText(
						context,
						getResources().getString(
								R.string.snd_card_msg_failed),
						Toast.LENGTH_SHORT).show();
			}
			finish();
		} else {
			intent.putExtra("message_forwarding", true);
			intent.putExtra("aim_group", fullGroupName);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is acted on; a cancelled pick leaves this screen open so the user can
		// still choose from the recent list.
		if (resultCode == Activity.RESULT_OK) {
            if (27 == requestCode) {
                // UserListActivity answers with either a JID list or a group name, and the list is
                // checked first.
                ArrayList<String> myJids = data.getStringArrayListExtra("aim_user_list");
                String groupName = data.getStringExtra("aim_group");
                if (myJids != null) {
                    int size = myJids.size();
                    // Outside security mode only the first JID is tested, so a list led by the
                    // assistant passes even when it holds more entries.
                    if (!AKeyManager.isSecurity() && size > 0) {
                        Log.w(TAG, "plain mode forbidden send chat message");
                        if (!AkeyChatUtils.isAkeyAssistant(myJids.get(0))) {
                            showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                            return;
                        }
                    }
                    // One recipient gets a direct send. Any other size goes to CreateGroupTask
                    // with the same URI and the "outside-send-file" argument; e.g. size 3 creates
                    // a group.
                    if (size == 1) {
                        String with = myJids.get(0);
                        AkeyChatUtils.sendMediaMessage(RecentChatListActivity.this, with,
                                mOuterUri, "single");
                    } else {
                        CreateGroupTask createGroupTask = new CreateGroupTask(this, myJids,
                                mOuterUri, true);
                        createGroupTask.execute(new String[] {
                            "outside-send-file"
                        });
                    }
                } else if (!TextUtils.isEmpty(groupName)) {
                    if (!AKeyManager.isSecurity()) {
                        showToast(getString(R.string.no_sec_mode_forbidden_send_msg));
                    } else {
                        AkeyChatUtils.sendMediaMessage(RecentChatListActivity.this, groupName,
                                mOuterUri, "group");
                    }
                }
            } else {
                // Other request codes (20, 26) relay the picked target unchanged to whoever
                // started this screen.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
	}

    /**
     * Security mode gets the black title drawables; plain mode gets a green title colour with the
     * normal back drawable. mBackTxt must already be set by init.
     */
    private void refreshViewOnAUKeyStatusChange() {
        View titleBar = findViewById(R.id.main_head);
        if(AKeyManager.isSecurity()) {
            titleBar.setBackgroundResource(R.drawable.title_clickable_background_black);
            mBackTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
        } else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            mBackTxt.setBackgroundResource(R.drawable.title_clickable_background);
        }
    }


    /**
     * Reloads the list: cancels any earlier load, filters sessions off the main thread, then
     * places the result into mRecentChatList on the UI thread.
     */
    private void loadRecentChatData() {
        if (mLoadRecentChatSessionSubscriber != null) {
            mLoadRecentChatSessionSubscriber.unsubscribe();
        }
        mLoadRecentChatSessionSubscriber = new Subscriber<List<ChatHisBean>>() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "load chat session complete");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.w(TAG, "load recent chat session error:" + e.getMessage());
            }

            @Override
            public void onNext(List<ChatHisBean> items) {
                // Runs on the main thread because of observeOn, so the adapter may be touched
                // here.
                mRecentChatList.clear();
                mRecentChatList.addAll(items);
                chatListAdapter.notifyDataSetChanged();
            }
        };
        Observable.create(new Observable.OnSubscribe<List<ChatHisBean>>() {
            @Override
            public void call(Subscriber<? super List<ChatHisBean>> subscriber) {
                List<ChatHisBean> chatSessions = MessageManager.getInstance().getRecentChat();
                // Holds the indices to drop in ascending order, since they are appended during one
                // forward pass; unused slots keep -1 as a marker.
                int[] needRemove = new int[chatSessions.size()];
                for (int i = 0; i < needRemove.length; i++) {
                    needRemove[i] = -1;
                }

                int removNum = 0;
                for (int index = 0; index < chatSessions.size(); index++) {
                    ChatHisBean sessionInfo = chatSessions.get(index);
                    // Null entries are dropped first, so the later checks can call methods on
                    // sessionInfo.
                    if (sessionInfo == null) {
                        Log.w(TAG, "chat his bean is null" + index);
                        needRemove[removNum++] = index;
                        continue;
                    }
                    String with = sessionInfo.getWith();
                    String chatType = sessionInfo.getChatType();
                    // When picking a card target, sessions whose peer contains the fixed number
                    // string are removed, and so is the user's own session.
                    if ("select_a_target_send_card".equals(mPurpose)
                            || "forward_card_select_a_target".equals(mPurpose)) {
                        if (with.contains("10000000000") ||
                                ContacterManager.getInstance().isUserMebyJID(with)) {
                            Log.w(TAG, "filter customer service" + with);
                            needRemove[removNum++] = index;
                            continue;
                        }
                    }
                    // Single chats must still be contacts or the user's own JID, and group chats
                    // must still exist locally; other chat types skip both checks.
                    if ("single".equals(chatType)) {
                        if (!ContacterManager.getInstance().contactersContainsKey(with)
                                && !ContacterManager.getInstance().isUserMebyJID(with)) {
                            Log.w(TAG, "filter not in friends list user:" + with);
                            needRemove[removNum++] = index;
                            continue;
                        }
                    } else if ("group".equals(chatType)) {
                        if (!GroupManager.getInstance().groupExists(with)) {
                            Log.w(TAG, "filter not in groups list group:" + with);
                            needRemove[removNum++] = index;
                            continue;
                        }
                    }
                    // Outside security mode, only sessions whose peer contains that number string
                    // remain.
                    if (!AKeyManager.isSecurity() && !with.contains("10000000000")) {
                        needRemove[removNum++] = index;
                        continue;
                    }
                }

                // each earlier removal shifts the remaining indices down by one
                removNum = 0;
                // Example: needRemove [1, 3, -1, -1] removes index 1, then 3 - 1 = 2 in the
                // shortened list, and the -1 slots are skipped.
                for (int ai = 0; ai < needRemove.length; ai++) {
                    if (-1 != needRemove[ai]) {
                        chatSessions.remove(needRemove[ai] - removNum);
                        removNum++;
                    }
                }
                // Emits one filtered list, then completes. An exception thrown above reaches
                // onError, which only logs it and leaves the shown list as it was.
                subscriber.onNext(chatSessions);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mLoadRecentChatSessionSubscriber);
    }

}
