/*
 * Searches contacts, joined groups, chat messages and call logs on the device, and public users
 * and groups on the server, then shows the results as one sectioned list. The intent extras give
 * the search type, the search id, the keywords and optionally a conversation name; a known id
 * loads cached results from SearchManager for that type. Pressing Enter makes a new id from the
 * clock and posts SearchStartEvent, which onEventAsync handles off the main thread by filling
 * mResultModels; finish events then bring refreshSearchResult back on the main thread. The result
 * list is shared by both threads, so it is changed through synchronized helpers and the adapter
 * only receives copies. The AKeyManager security state decides whether the adapter gets the full
 * list or the filter built by removeEncryptionItem, and "more" rows reopen this activity with a
 * narrower type and the same id.
 */
package com.view.asim.activity.im;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.sip.UserCallLogsActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.JoinGroupFinishEvent;
import com.view.asim.event.LocalSearchFinishEvent;
import com.view.asim.event.RemoteSearchFinishEvent;
import com.view.asim.event.SearchStartEvent;
import com.view.asim.event.SendJoinGroupRequestEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SearchManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.CSearchResultModel;
import com.view.asim.model.Group;
import com.view.asim.model.MSearchResultModel;
import com.view.asim.model.SearchResultModel;
import com.view.asim.model.StgGSearchResultModel;
import com.view.asim.model.StgUSearchResultModel;
import com.view.asim.model.User;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.SearchResultAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SearchActivity extends SwipeBackActivity {
	protected static final String TAG = "SearchActivity";

	/** 搜索结果集适配器 */
	private SearchResultAdapter mAdapter;
	/** 无数据时布局 */
	private LinearLayout mEmptyLayout = null;
	/** 搜索结果集 */
	private ArrayList<SearchResultModel> mResultModels = new ArrayList<>();
	/** 返回按钮 */
	private TextView mBackTxt = null;
	/** standard lv list view */
	private ListView mSearchResultListView;
	/**
	 * Set to this activity in onCreate and used to build the adapter and the progress dialogs.
	 */
	private Context mContext;
	/** 本次搜索关键词 */
	private String mSearchKeyWords;
	/** 本次搜索类型 */
	private String mSearchType = "";
	/** 本次搜索id */
	private long mSearchId = -1;
	/** 搜索框 */
	private EditText mSearchText = null;
	/** 用户聊天记录 */
	private String mName = null;
	/**
	 * Set only for session_msg_search, to the group's full name or the user's JID. It is passed to
	 * searchDataBySearchType, and a non-null value makes onEventAsync narrow the message sections
	 * to one conversation titled by its nick.
	 */
	private String mWith = null;
	/**
	 * Re-applies the security-dependent styling and list filter on every AKEY_STATUS_UPDATE
	 * broadcast. It is registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshViewOnAUKeyStatusChange();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		mContext = this;
		init();
		// EventBus registration comes after init, so the async and main-thread handlers only
		// receive events once every view field is assigned.
		EventBus.getDefault().register(this);
		// 注册匿聊事件
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.AKEY_STATUS_UPDATE);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies colors and filtering each time the activity comes to the front, so a status
		// change while another screen was open still shows.
		refreshViewOnAUKeyStatusChange();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * A secure state gets the main title color and the full list through refreshAdapter. Otherwise
	 * the title turns blackish green and removeEncryptionItem hides messages and call logs that
	 * are not plain. mBackTxt must already be set by init.
	 */
	private void refreshViewOnAUKeyStatusChange() {
		final View titleBar = findViewById(R.id.main_head);
		if (AKeyManager.isSecurity()) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
			refreshAdapter();
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background);
			removeEncryptionItem();
		}
	}

	private void init() {
		Intent intent = getIntent();
		if (intent != null) {
			// A missing search_type leaves mSearchType null. Every comparison is written as
			// literal.equals(mSearchType), so null simply matches no branch.
			mSearchType = intent.getStringExtra("search_type");
			mSearchId = intent.getLongExtra("search_id", -1);
			mSearchKeyWords = intent.getStringExtra("search_key");
			mName = intent.getStringExtra("search_msg_with");
			// Defaulting to "" keeps the later length() and toLowerCase() calls from failing when
			// no keywords were passed.
			if (mSearchKeyWords == null) {
				mSearchKeyWords = "";
			}
		}
		mEmptyLayout = (LinearLayout) findViewById(R.id.empty_search_result_layout);
		mEmptyLayout.setBackgroundColor(getResources().getColor(R.color.white6));
		mBackTxt = (TextView) findViewById(R.id.title_back_btn);
		mBackTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeInput();
				finish();
			}
		});
		mSearchResultListView = (ListView) findViewById(R.id.search_result_list);
		// The adapter starts on the shared list itself. Later refreshes hand it snapshots from
		// copyModels instead.
		mAdapter = new SearchResultAdapter(mContext, getModels());
		mSearchResultListView.setAdapter(mAdapter);
		mSearchText = (EditText) findViewById(R.id.global_search_input);
		mSearchText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keycode, KeyEvent event) {
				// Only the key-down of Enter with non-empty text starts a search. Returning false
				// lets the EditText still process the key.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keycode == KeyEvent.KEYCODE_ENTER)) {
					if (!StringUtil.isEmptyString(mSearchText.getText().toString())) {
						mSearchKeyWords = mSearchText.getText().toString();
						// A fresh id marks this search. onEventAsync and refreshSearchResult
						// ignore events whose id differs, so results of an earlier search are
						// dropped once a new one starts.
						mSearchId = System.currentTimeMillis();

						mProgressDialog = new ProgressDialog(mContext);
						mProgressDialog.setMessage(getString(R.string.searching_pls_wait));
						mProgressDialog.setCancelable(false);
						mProgressDialog.show();
						Log.i(TAG, "start search,id:" + mSearchId);
						// Listeners are attached before results arrive, so the rows are clickable
						// as soon as they are shown.
						initAdapter();
						// EventBus delivers this to onEventAsync(SearchStartEvent) on a background
						// thread, which keeps the database and server queries off the UI thread.
						EventBus.getDefault().post(new SearchStartEvent(mSearchId, mSearchKeyWords));
					}
				}
				return false;
			}
		});
		// mResultModels is created empty and init runs once, so at this point the empty layout is
		// always shown. refreshSearchResult switches it to the list later.
		if (getModels() == null || getModels().size() == 0) {
			mEmptyLayout.setVisibility(View.VISIBLE);
			mSearchResultListView.setVisibility(View.GONE);
		}

		initSearchViewAndloadData();
		// An activity opened from a "more" row or a message row carries the parent's id. Its
		// cached results, loaded just above, are shown at once without a new query.
		if (mSearchId != -1) {
			initAdapter();
			refreshSearchResult(mSearchId);
		}
	}

	/**
	 * Installs the row click listener and the add-user and join-group button handlers. It runs on
	 * each new search and when an id is passed in, replacing the previous listeners.
	 */
	private void initAdapter() {
		mAdapter.setmItemListener(new SearchItemClickListener());
		mAdapter.setmAddUserListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's tag holds the stranger row. A name containing "_" is read as a
				// group simple name, any other name is converted to a user JID, and a null name
				// leaves jid null.
				StgUSearchResultModel model = (StgUSearchResultModel) v.getTag();
				String name = model.getName();
				String jid = null;
				if (name != null) {
					if (name.contains("_")) {
						jid = StringUtil.getGroupNameBySimpleName(name);
					} else {
						jid = StringUtil.getJidByName(name);
					}
				}
				User u = ContacterManager.getInstance().getUserInfoByJid(jid);
				AkeyChatUtils.addFriend(u, SearchActivity.this);
			}
		});
		mAdapter.setmJoinGroupListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StgGSearchResultModel model = (StgGSearchResultModel) v.getTag();
				String name = model.getName();
				// If the name is not found, the tap is only logged. Otherwise the tips screen
				// opens with request code 53, and its result is handled in onActivityResult.
				Group g = GroupManager.getInstance().getOneGroupFromTempGroup(name);
				if (g == null) {
					Log.w(TAG, "g is null");
				} else {
					Intent intent = new Intent(SearchActivity.this, TipsInputActivity.class);
					intent.putExtra("ver_type", "join_group_ver");
					intent.putExtra("aim_user", g.getSimpleName());
					startActivityForResult(intent, 53);
				}
			}
		});
	}

	/**
	 * Pre-fills the input with the keywords and sets a type-specific hint. When an id is known, it
	 * reads the cached results for that type, with a title row first. u_g_search and msg_search
	 * only set the hint, and global_search matches no branch.
	 */
	private void initSearchViewAndloadData() {
		if (mSearchKeyWords.length() > 0) {
			mSearchText.setText(mSearchKeyWords);
			mSearchText.setSelection(mSearchKeyWords.length());
		}
		ArrayList<SearchResultModel> list;
		String titleName;
		if ("user_search".equals(mSearchType)) {
			mSearchText.setHint(getString(R.string.search_user));
			if (-1 != mSearchId) {
				// 搜索本地联系人数据
				list = SearchManager.getInstance().getSearchedData(mSearchId, "user_search");
				titleName = getString(R.string.search_result_title_user);
				addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
				addModelList(list, -1);
			}
		} else if ("u_g_search".equals(mSearchType)) {
			mSearchText.setHint(getString(R.string.search_user_and_group));
		} else if ("group_search".equals(mSearchType)) {
			mSearchText.setHint(getString(R.string.search_group));
			if (-1 != mSearchId) {
				list = SearchManager.getInstance().getSearchedData(mSearchId, "group_search");
				titleName = getString(R.string.search_result_title_joined_group);
				addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
				addModelList(list, -1);
			}
		} else if ("msg_search".equals(mSearchType)) {
			mSearchText.setHint(getString(R.string.search_msg));
		} else if ("single_msg_search".equals(mSearchType)) {
			mSearchText.setHint(getString(R.string.search_single_msg));
			if (-1 != mSearchId) {
				list = SearchManager.getInstance().getSearchedData(mSearchId, "single_msg_search");
				// Message hits are collapsed per conversation by getMessageModelGroup, so one row
				// can stand for several messages.
				list = SearchManager.getInstance().getMessageModelGroup(list);
				titleName = ApplicationContext.get().getString(R.string.search_result_title_single_msg);
				addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
				addModelList(list, -1);
			}
		} else if ("group_msg_search".equals(mSearchType)) {
			mSearchText.setHint(getString(R.string.search_group_msg));
			if (-1 != mSearchId) {
				list = SearchManager.getInstance().getSearchedData(mSearchId, "group_msg_search");
				list = SearchManager.getInstance().getMessageModelGroup(list);
				titleName = getString(R.string.search_result_title_group_msg);
				addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
				addModelList(list, -1);
			}
		} else if ("session_msg_search".equals(mSearchType)) {
			mSearchText.setHint(getString(R.string.search_msg));
			// The conversation name is required. A name with "_" is a group and any other name is
			// a user. mSearchType is rewritten to the matching message type, so a later Enter
			// searches only messages of that kind, narrowed through mWith.
			if (-1 != mSearchId && null != mName && !"".equals(mName)) {
				String nick = "";
				if (mName.contains("_")) {
					list = SearchManager.getInstance().getSearchedData(mSearchId, "group_msg_search");
					mSearchType = "group_msg_search";
					Group group = GroupManager.getInstance().getGroupbySimplename(mName);
					if (null != group) {
						nick = group.getNickName();
						mWith = group.getName();
						mSearchText.setHint(getString(R.string.search_x) + nick + getString(R.string.x_msg));
					}
				} else {
					mSearchType = "single_msg_search";
					list = SearchManager.getInstance().getSearchedData(mSearchId, "single_msg_search");
					User user = null;
					// The user's own name maps to the private-cloud contact instead of a roster
					// lookup.
					if (AppConfigManager.getInstance().getUsername().equals(mName)) {
						user = ContacterManager.getInstance().getPrivateCloud();
					} else {
						user = ContacterManager.getInstance().getUserInfoByName(mName, false, false);
					}
					if (null != user) {
						mWith = user.getJID();
						nick = user.getDisplayName();
						mSearchText.setHint(getString(R.string.search_x) + nick + getString(R.string.x_msg));
					}
				}
				// Only messages belonging to mName survive. If neither lookup found the partner,
				// nick stays "" and the title is just the x_msg suffix.
				list = SearchManager.getInstance().filterMessageModel(mName, list);
				titleName = nick + getString(R.string.x_msg);

				addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
				addModelList(list, -1);
			}
		} else if ("calllog_search".equals(mSearchType)) {
			mSearchText.setHint(getString(R.string.search_calllog));
			if (-1 != mSearchId) {
				list = SearchManager.getInstance().getSearchedData(mSearchId, "calllog_search");
				titleName = getString(R.string.search_result_title_calllog);
				addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
				addModelList(list, -1);
			}
		} else if ("stg_user_search".equals(mSearchType)) {
			mSearchText.setHint(getString(R.string.search_user));
			if (-1 != mSearchId) {
				list = SearchManager.getInstance().getSearchedData(mSearchId, "stg_user_search");
				titleName = getString(R.string.search_result_title_stranger);
				addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
				addModelList(list, -1);
			}
		} else if ("stg_group_search".equals(mSearchType)) {
			mSearchText.setHint(getString(R.string.search_group));
			if (-1 != mSearchId) {
				list = SearchManager.getInstance().getSearchedData(mSearchId, "stg_group_search");
				titleName = getString(R.string.search_result_title_unjoin_group);
				addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
				addModelList(list, -1);
			}
		}
		Log.i(TAG, "search type:" + mSearchType + ",search id :" + mSearchId + ",size:" + mResultModels.size());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only accepted results are handled. Codes 50 and 51 come back from friend-request input
		// and 53 from the join-group input opened in initAdapter.
		if (resultCode == RESULT_OK) {
			String tips;
			String jid;
			switch (requestCode) {
			case 50:
				tips = data.getStringExtra("ver_tips_key");
				jid = data.getStringExtra("aim_user");
				Log.d(TAG, "modify user key,jid:" + jid);
				User u = ContacterManager.getInstance().getUserInfoByJid(jid);
				// An empty verification text becomes null, and the friend request is sent only
				// after the notice row is written, that is when newAddFriendRequestNotice does not
				// return -1.
				if (null == tips || tips.length() == 0) {
					tips = null;
				}
				if (NoticeManager.getInstance().newAddFriendRequestNotice(u) != -1) {
					AkeyChatUtils.addUser(u, tips, true);
				} else {
					Log.d(TAG, "The database did not write data");
				}
				break;
			case 51:
				tips = data.getStringExtra("ver_tips_key");
				jid = data.getStringExtra("aim_user");
				Log.i(TAG, "add user:" + jid + ",tips:" + tips);
				AkeyChatUtils.addUser(ContacterManager.getInstance().getUserInfoByJid(jid), tips, false);
				break;
			case 53:
				String simpleName = data.getStringExtra("aim_user");
				tips = data.getStringExtra("ver_tips_key");
				// Without a group name, or without an effective XMPP connection, nothing is sent.
				if (null == simpleName) {
					Log.w(TAG, "simple name is null");
					break;
				} else {
					Log.i(TAG, "my tips is :" + tips);
				}
				if (!XmppConnectionManager.getInstance().isEffective()) {
					Log.w(TAG, "net error op failed");
					showToast(getString(R.string.net_err_op_failed));
					break;
				}
				mProgressDialog = new ProgressDialog(context);
				String string = getString(R.string.sending_join_request);
				mProgressDialog.setTitle("" + string);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
				// The new id is stored in the field id so the join handlers react only to this
				// request.
				id = System.currentTimeMillis();
				EventBus.getDefault().post(new SendJoinGroupRequestEvent(id, simpleName, tips));
			}
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		unregisterReceiver(receiver);
		dismissmDialog();
		// Only the broad search types clear the cached results. The narrower pages they open read
		// the same id's cache, so those pages must not clear it.
		if ("global_search".equals(mSearchType) || "u_g_search".equals(mSearchType)
				|| "msg_search".equals(mSearchType)) {
			SearchManager.getInstance().clearSearchedData(mSearchId, mSearchType);
		}
		super.onDestroy();
	}

	/** 异步搜索 */
	public void onEventAsync(SearchStartEvent event) {
		// 表示是我自己的搜索请求,非其他搜索请求
		if (mSearchId == event.mSearchId) {
			// Locking mResultModels keeps two searches from filling the list at once. The inner
			// lock on this is the same monitor the synchronized helpers use, so the clear cannot
			// overlap an add or a copy. The first call fills SearchManager's cache for this id,
			// and each section below reads it back by its own type key.
			synchronized (mResultModels) {
				SearchManager.getInstance().searchDataBySearchType(event.mSearchKeyWord, event.mSearchId, mSearchType,
						mWith);
				synchronized (this) {
					getModels().clear();
				}
				boolean searchedData = false;

				ArrayList<SearchResultModel> temps;
				if ("global_search".equals(mSearchType) || "user_search".equals(mSearchType)
						|| "u_g_search".equals(mSearchType)) {
					temps = SearchManager.getInstance().getSearchedData(mSearchId, "user_search");
					if (null != temps && temps.size() > 0) {
						String titleName = getString(R.string.search_result_title_user);
						addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
						// A global search shows at most three rows per section plus a "more" row.
						// A narrower type shows every row.
						if ("global_search".equals(mSearchType)) {
							ArrayList<SearchResultModel> users = new ArrayList<>();
							generateUIData(users, temps, SearchResultModel.TYPE_MORE_USER, mSearchType, -1);
							addModelList(users, -1);
						} else {
							addModelList(temps, -1);
						}
						searchedData = true;
					}
				}

				if ("global_search".equals(mSearchType) || "group_search".equals(mSearchType)
						|| "u_g_search".equals(mSearchType)) {
					temps = SearchManager.getInstance().getSearchedData(mSearchId, "group_search");
					if (null != temps && temps.size() > 0) {
						String titleName = getString(R.string.search_result_title_joined_group);
						addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
						if ("global_search".equals(mSearchType)) {
							ArrayList<SearchResultModel> groups = new ArrayList<>();
							generateUIData(groups, temps, SearchResultModel.TYPE_MORE_GROUP, mSearchType, -1);
							addModelList(groups, -1);
						} else {
							addModelList(temps, -1);
						}
						searchedData = true;
					}
				}
				if ("global_search".equals(mSearchType) || "single_msg_search".equals(mSearchType)
						|| "msg_search".equals(mSearchType)) {
					temps = SearchManager.getInstance().getSearchedData(mSearchId, "single_msg_search");
					if (null != temps && temps.size() > 0) {
						String titleName;
						// A non-null mWith means one conversation is searched. Its messages are
						// filtered to mName and titled with the partner's nick, and without it
						// messages are grouped per conversation under the generic title.
						if (null != mWith) {
							String nick = "";
							temps = SearchManager.getInstance().filterMessageModel(mName, temps);
							mSearchType = "single_msg_search";
							User user = null;
							if (AppConfigManager.getInstance().getUsername().equals(mName)) {
								user = ContacterManager.getInstance().getPrivateCloud();
							} else {
								user = ContacterManager.getInstance().getUserInfoByName(mName, false, false);
							}
							if (null != user) {
								nick = user.getDisplayName();
							}
							titleName = nick + getString(R.string.x_msg);
							addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
						} else {
							temps = SearchManager.getInstance().getMessageModelGroup(temps);
							titleName = getString(R.string.search_result_title_single_msg);
							addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
						}
						if ("global_search".equals(mSearchType)) {
							ArrayList<SearchResultModel> singleChats = new ArrayList<>();
							// Flag 1 tags the "more" row as a single-chat row, so a tap on it
							// opens single_msg_search.
							generateUIData(singleChats, temps, SearchResultModel.TYPE_MORE_MESSAGE, mSearchType, 1);
							addModelList(singleChats, -1);
						} else {
							addModelList(temps, -1);
						}
						searchedData = true;
					}
				}

				if ("global_search".equals(mSearchType) || "group_msg_search".equals(mSearchType)
						|| "msg_search".equals(mSearchType)) {
					temps = SearchManager.getInstance().getSearchedData(mSearchId, "group_msg_search");
					if (null != temps && temps.size() > 0) {
						String titleName;
						if (null != mWith) {
							String nick = "";
							if (mName.contains("_")) {
								Group group = GroupManager.getInstance().getGroupbySimplename(mName);
								if (null != group) {
									nick = group.getNickName();
								}
							}
							titleName = nick + getString(R.string.x_msg);
							addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
							temps = SearchManager.getInstance().filterMessageModel(mName, temps);
						} else {
							temps = SearchManager.getInstance().getMessageModelGroup(temps);
							titleName = getString(R.string.search_result_title_group_msg);
							addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
						}
						if ("global_search".equals(mSearchType)) {
							ArrayList<SearchResultModel> groupChats = new ArrayList<>();
							generateUIData(groupChats, temps, SearchResultModel.TYPE_MORE_MESSAGE, mSearchType, 2);
							addModelList(groupChats, -1);
						} else {
							addModelList(temps, -1);
						}
						searchedData = true;
					}
				}

				if ("global_search".equals(mSearchType) || "calllog_search".equals(mSearchType)) {
					temps = SearchManager.getInstance().getSearchedData(mSearchId, "calllog_search");
					if (null != temps && temps.size() > 0) {
						String titleName = getString(R.string.search_result_title_calllog);
						addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), -1);
						if ("global_search".equals(mSearchType)) {
							ArrayList<SearchResultModel> calllogs = new ArrayList<>();
							generateUIData(calllogs, temps, SearchResultModel.TYPE_MORE_CALL, mSearchType, -1);
							addModelList(calllogs, -1);
						} else if ("calllog_search".equals(mSearchType)) {
							addModelList(temps, -1);
						}
						searchedData = true;
					}
				}

				// Posting the local finish before the server queries lets the main thread show
				// local hits while the remote search is still running. "empty" is sent when no
				// local section was added.
				if (searchedData) {
					closeInput();
					EventBus.getDefault().post(new LocalSearchFinishEvent(event.mSearchId, "success"));
				} else {
					EventBus.getDefault().post(new LocalSearchFinishEvent(event.mSearchId, "empty"));
					Log.i(TAG, "search result is empty");
				}

				// 在线搜索
				boolean searchRemoteHasData = false;
				// Remote sections are inserted at the top, before the local ones. offPosition is
				// where the stranger-group section starts: with 5 stranger users in a global
				// search, 3 rows plus a "more" row give 4 rows, the title sits at 0 and
				// offPosition is 5. With no user hits it stays 0.
				int offPosition = 0;
				if ("global_search".equals(mSearchType) || "stg_user_search".equals(mSearchType)
						|| "user_search".equals(mSearchType)
						|| "u_g_search".equals(mSearchType)) {
					temps = SearchManager.getInstance().searchPublicUserFromServer(mSearchKeyWords, mSearchId);
					if (null != temps && temps.size() > 0) {
						ArrayList<SearchResultModel> stgUsers = new ArrayList<>();
						String titleName = getString(R.string.search_result_title_stranger);
						addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), 0);
						if ("global_search".equals(mSearchType)) {
							generateUIData(stgUsers, temps, SearchResultModel.TYPE_MORE_STG_USER, mSearchType, -1);
							addModelList(stgUsers, 1);
							offPosition = stgUsers.size() + 1;
						} else {
							addModelList(temps, 1);
							offPosition = temps.size() + 1;
						}
						searchRemoteHasData = true;
					}
				}

				if ("global_search".equals(mSearchType) || "stg_group_search".equals(mSearchType)
						|| "group_search".equals(mSearchType)
						|| "u_g_search".equals(mSearchType)) {
					temps = SearchManager.getInstance().searchPublicGroupFromServer(mSearchKeyWords, mSearchId);
					if (null != temps && temps.size() > 0) {
						ArrayList<SearchResultModel> stgGroups = new ArrayList<>();
						String titleName = getString(R.string.search_result_title_unjoin_group);
						// The group title goes to offPosition and its rows to offPosition + 1.
						// Following the example above, those are indexes 5 and 6 onward.
						addOneModel(new SearchResultModel(SearchResultModel.TYPE_TITLE, null, 1, titleName), offPosition);
						if ("global_search".equals(mSearchType)) {
							generateUIData(stgGroups, temps, SearchResultModel.TYPE_MORE_STG_GROUP, mSearchType, -1);
							addModelList(stgGroups, offPosition + 1);
						} else {
							addModelList(temps, offPosition + 1);
						}
						searchRemoteHasData = true;
					}
				}

				// A second refresh is needed only when the server added rows. Otherwise the local
				// finish event already showed the final list.
				if (searchRemoteHasData) {
					EventBus.getDefault().post(new RemoteSearchFinishEvent(mSearchId, mSearchType));
				}

				// The dialog belongs to the UI thread, so it is dismissed there after both phases
				// finish.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (null != mProgressDialog && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				});
			}
		} else {
			Log.w(TAG, "other search-async,my id:" + mSearchId + ",other id:" + event.mSearchId + ",type:"
					+ mSearchType);
		}
	}

	/** 本地搜索完成 */
	public void onEventMainThread(LocalSearchFinishEvent event) {
		refreshSearchResult(event.mSearchId);
	}

	public void onEventMainThread(RemoteSearchFinishEvent event) {
		refreshSearchResult(event.mSearchId);
	}

	/** 刷新搜索结果UI */
	private void refreshSearchResult(long searchId) {
		if (null == mResultModels || mResultModels.size() == 0) {
			mEmptyLayout.setVisibility(View.VISIBLE);
			mSearchResultListView.setVisibility(View.GONE);
		} else {
			mEmptyLayout.setVisibility(View.GONE);
			mSearchResultListView.setVisibility(View.VISIBLE);
			if (mSearchId == searchId) {
				refreshAdapter();
				mSearchResultListView.setAdapter(mAdapter);
				Log.i(TAG, "my search,list size:" + mAdapter.getCount());
			} else {
				Log.w(TAG, "other search,my id:" + mSearchId + ",other id:" + searchId + ",type:" + mSearchType);
			}
		}
	}

	/**
	 * Only for global_search: copies the first min(3, size) rows and, when more than three exist,
	 * appends a row of the given type whose count is the total. For example, 7 users give 3 rows
	 * plus a "more" row with count 7, while exactly 3 give 3 rows and no extra row. Flag -1 makes
	 * a plain row, and 1 or 2 make a message row tagged single or group.
	 */
	private void generateUIData(ArrayList<SearchResultModel> target, ArrayList<SearchResultModel> source, int type,
			String searchType, int flag) {
		if ("global_search".equals(searchType) && null != target && null != source) {
			int threshold = 3;
			final int min = Math.min(threshold, source.size());
			for (int i = 0; i < min; ++i) {
				target.add(source.get(i));
			}
			if (source.size() > threshold) {
				if (-1 == flag) {
					target.add(new SearchResultModel(type, null, source.size(), null));
				} else if (1 == flag) {
					MSearchResultModel m = new MSearchResultModel(type, null, null, source.size(), null);
					m.setmChatType("single");
					target.add(m);
				} else if (2 == flag) {
					MSearchResultModel m = new MSearchResultModel(type, null, null, source.size(), null);
					m.setmChatType("group");
					target.add(m);
				}
			}
		}
	}

	/**
	 * Id of the pending join-group request, -1 before any. Both join handlers compare events
	 * against it.
	 */
	private long id = -1;

	/** 请求加入群 */
	public void onEventAsync(SendJoinGroupRequestEvent event) {
		// The request runs on a background thread. Its result string and the group name are posted
		// for the main-thread handler below.
		if (id == event.id) {
			String res = GroupManager.getInstance().sendJoinGroupRequest(event.mSimpleName, event.mTips);
			EventBus.getDefault().post(new JoinGroupFinishEvent(id, res, event.mSimpleName));
		} else {
			Log.w(TAG, "other event-async");
		}
	}

	public void onEventMainThread(JoinGroupFinishEvent event) {
		// Only this activity's request closes the dialog and is passed to GroupManager. The
		// success toast appears only when the result is exactly "success".
		if (id == event.id) {
			dismissmDialog();
			GroupManager.getInstance().handleRequestJoinGroupResult(event);
			if ("success".equals(event.mResult)) {
				showToast(getString(R.string.join_group_req_suc));
			}
		} else {
			Log.w(TAG, "other event-main");
		}
	}

	/**
	 * Returns the live list, not a copy. The lock covers only the getter itself, so changes should
	 * go through the synchronized helpers.
	 */
	private synchronized ArrayList<SearchResultModel> getModels() {
		return mResultModels;
	}

	/**
	 * A snapshot taken under the lock, so the adapter's list does not change while background code
	 * keeps adding rows.
	 */
	private synchronized ArrayList<SearchResultModel> copyModels() {
		return new ArrayList<SearchResultModel>(mResultModels);
	}

	/**
	 * -1 appends. Any other value inserts at that index and shifts later rows down, so it must lie
	 * between 0 and the current size.
	 */
	private synchronized void addOneModel(SearchResultModel m, int position) {
		if (position == -1) {
			getModels().add(m);
		} else {
			getModels().add(position, m);
		}
	}

	/**
	 * Same position rule as addOneModel. The list must be non-null, because addAll throws
	 * NullPointerException on null.
	 */
	private synchronized void addModelList(ArrayList<SearchResultModel> list, int position) {
		if (position == -1) {
			getModels().addAll(list);
		} else {
			getModels().addAll(position, list);
		}
	}

	/** 刷新搜索结果集UI */
	private void refreshAdapter() {
		// In a non-secure state the filtered list is shown instead. A secure state passes the
		// lowercased keywords and a full snapshot to the adapter.
		if (!AKeyManager.isSecurity()) {
			removeEncryptionItem();
			return;
		}
		mAdapter.setmSearchKeyWords(mSearchKeyWords.toLowerCase());
		mAdapter.refreshList(copyModels());
	}

	/**
	 * Two passes over one snapshot. The first counts the message and call-log rows that stay
	 * visible, meaning security "plain" or a count above one. The second keeps those rows and
	 * drops the others; other row classes, including plain "more" rows, are kept, except section
	 * titles whose count is zero. For example, a single-message section holding only one non-plain
	 * row with count 1 loses both that row and its title.
	 */
	private void removeEncryptionItem() {
		ArrayList<SearchResultModel> plainItem = new ArrayList<SearchResultModel>();
		mAdapter.setmSearchKeyWords(mSearchKeyWords.toLowerCase());
		int singleMsgItemCount = 0;
		int groupMsgItemCount = 0;
		int calllogItemCount = 0;
		ArrayList<SearchResultModel> models = copyModels();
		for (SearchResultModel m : models) {
			if (m instanceof MSearchResultModel) {
				MSearchResultModel msgModel = (MSearchResultModel) m;
				if ("plain".equals(msgModel.getmSecurity()) || msgModel.getmMsgCount() > 1) {
					if ("group".equals(msgModel.getmChatType())) {
						++groupMsgItemCount;
					} else if ("single".equals(msgModel.getmChatType())) {
						++singleMsgItemCount;
					}
				}
			} else if (m instanceof CSearchResultModel) {
				CSearchResultModel msgModel = (CSearchResultModel) m;
				if ("plain".equals(msgModel.getmSecurity()) || m.getCount() > 1) {
					++calllogItemCount;
				}
			}
		}
		for (SearchResultModel m : models) {

			if (m instanceof MSearchResultModel) {
				MSearchResultModel msgModel = (MSearchResultModel) m;
				// "More message" rows are always kept, so a section that still has a "more" row
				// keeps its way to the full list.
				if (msgModel.getType() == SearchResultModel.TYPE_MORE_MESSAGE) {
					plainItem.add(m);
					continue;
				}
				if ("plain".equals(msgModel.getmSecurity()) || msgModel.getmMsgCount() > 1) {
					plainItem.add(m);
					continue;
				}
			} else if (m instanceof CSearchResultModel) {
				CSearchResultModel msgModel = (CSearchResultModel) m;
				if (msgModel.getType() == SearchResultModel.TYPE_MORE_MESSAGE) {
					plainItem.add(m);
					continue;
				}
				if ("plain".equals(msgModel.getmSecurity()) || m.getCount() > 1) {
					plainItem.add(m);
					continue;
				}
			} else {
				// Titles are matched by their display text, so they must use the same string
				// resources that onEventAsync and initSearchViewAndloadData put in the title rows.
				if (SearchResultModel.TYPE_TITLE == m.getType()) {
					if (m.getDisplayName().equals(getString(R.string.search_result_title_group_msg))
							&& 0 == groupMsgItemCount) {
						continue;
					} else if (m.getDisplayName().equals(getString(R.string.search_result_title_single_msg))
							&& 0 == singleMsgItemCount) {
						continue;
					} else if (m.getDisplayName().equals(getString(R.string.search_result_title_calllog))
							&& 0 == calllogItemCount) {
						continue;
					}
				}
				plainItem.add(m);
				continue;
			}
		}
		mAdapter.refreshList(plainItem);
	}

	/** 搜索结果项点击监听 */
	public class SearchItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The row's tag holds its model, and the name becomes a JID by the same "_" rule as
			// the add-user button. User and group rows open info pages only for existing friends
			// or joined groups, and all other taps on them do nothing. "More" rows reopen this
			// activity with a narrower type plus the same id and keywords, so the new page reads
			// the cached results.
			SearchResultModel model = (SearchResultModel) v.getTag();
			int type = model.getType();
			String name = model.getName();
			String jid = null;
			if (name != null) {
				if (name.contains("_")) {
					jid = StringUtil.getGroupNameBySimpleName(name);
				} else {
					jid = StringUtil.getJidByName(name);
				}
			}
			Intent intent = new Intent();
			switch (type) {
			case SearchResultModel.TYPE_USER: {
				// 先判断下是否是自己的好友
				if (ContacterManager.getInstance().contactersContainsKey(name)) {
					intent.putExtra("aim_user", jid);
					intent.putExtra("show_mode", UserInfoActivity.FRIEND_MODE);
					intent.setClass(context, UserInfoActivity.class);
					startActivity(intent);
				}
				break;
			}
			case SearchResultModel.TYPE_GROUP: {
				// 先判断下是否是自己的群
				if (null != GroupManager.getInstance().getGroupbySimplename(name)) {
					intent.putExtra("aim_group", jid);
					intent.setClass(context, GroupInfoActivity.class);
					startActivity(intent);
				}
				break;
			}
			case SearchResultModel.TYPE_MORE_GROUP: {
				intent.putExtra("search_type", "group_search");
				intent.putExtra("search_id", mSearchId);
				intent.putExtra("search_key", mSearchKeyWords);
				intent.setClass(context, SearchActivity.class);
				startActivity(intent);
				break;
			}
			case SearchResultModel.TYPE_MORE_USER: {
				intent.putExtra("search_type", "user_search");
				intent.putExtra("search_id", mSearchId);
				intent.putExtra("search_key", mSearchKeyWords);
				intent.setClass(context, SearchActivity.class);
				startActivity(intent);
				break;
			}
			case SearchResultModel.TYPE_MORE_MESSAGE: {
				MSearchResultModel mModel = (MSearchResultModel) model;
				String chatType = mModel.getmChatType();
				if ("single".equals(chatType)) {
					intent.putExtra("search_type", "single_msg_search");
				} else if ("group".equals(chatType)) {
					intent.putExtra("search_type", "group_msg_search");
				}
				intent.putExtra("search_id", mSearchId);
				intent.putExtra("search_key", mSearchKeyWords);
				intent.setClass(context, SearchActivity.class);
				startActivity(intent);
				break;
			}
			case SearchResultModel.TYPE_MESSAGE: {
				MSearchResultModel mModel1 = (MSearchResultModel) model;
				String uName = mModel1.getName();
				int count = mModel1.getmMsgCount();
				String chatType1 = mModel1.getmChatType();
				// A conversation with one hit opens the chat at that message's unique id, with 1
				// for a single chat and 2 for a group chat. More hits open a session_msg_search
				// page for that conversation.
				if (count == 1) {
					if ("single".equals(chatType1)) {
						AkeyChatUtils.startAChatActivity(uName, 1,
								new String[] { mModel1.getUniqueId(), }, SearchActivity.this);
					} else if ("group".equals(chatType1)) {
						AkeyChatUtils.startAChatActivity(uName, 2,
								new String[] { mModel1.getUniqueId(), }, SearchActivity.this);
					}
				} else {
					intent.putExtra("search_type", "session_msg_search");
					intent.putExtra("search_id", mSearchId);
					intent.putExtra("search_key", mSearchKeyWords);
					intent.putExtra("search_msg_with", uName);
					intent.setClass(context, SearchActivity.class);
					startActivity(intent);
				}
				break;
			}
			case SearchResultModel.TYPE_CALL: {
				intent.putExtra("aim_user", jid);
				intent.setClass(context, UserCallLogsActivity.class);
				startActivity(intent);
				break;
			}
			case SearchResultModel.TYPE_MORE_CALL: {
				intent.putExtra("search_type", "calllog_search");
				intent.putExtra("search_id", mSearchId);
				intent.putExtra("search_key", mSearchKeyWords);
				intent.setClass(context, SearchActivity.class);
				startActivity(intent);
				break;
			}
			case SearchResultModel.TYPE_STG_GROUP: {
				intent.setClass(context, GroupPreviewActivity.class);
				// Unlike the other branches, the preview gets the raw row name rather than the
				// converted JID.
				intent.putExtra("aim_group", name);
				startActivity(intent);
				break;
			}
			case SearchResultModel.TYPE_STG_USER: {
				intent.putExtra("aim_user", jid);
				intent.putExtra("show_mode", UserInfoActivity.STRANGER_MODE);
				intent.setClass(context, UserInfoActivity.class);
				startActivity(intent);
				break;
			}
			case SearchResultModel.TYPE_MORE_STG_USER: {
				intent.putExtra("search_type", "stg_user_search");
				intent.putExtra("search_id", mSearchId);
				intent.putExtra("search_key", mSearchKeyWords);
				intent.setClass(context, SearchActivity.class);
				startActivity(intent);
				break;
			}
			case SearchResultModel.TYPE_MORE_STG_GROUP: {
				intent.putExtra("search_type", "stg_group_search");
				intent.putExtra("search_id", mSearchId);
				intent.putExtra("search_key", mSearchKeyWords);
				intent.setClass(context, SearchActivity.class);
				startActivity(intent);
				break;
			}
			}
		}
	}
}
