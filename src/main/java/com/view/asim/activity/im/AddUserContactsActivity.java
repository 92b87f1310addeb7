/*
 * Adds contacts in two ways. The search box runs QueryAsimIdTask, whose confirm callback opens
 * DisplaySearchInfoActivity when the shared ListAdapterData holds results. SearchContactsTask,
 * started in onCreate, fills the phone contact list through setContactUsers followed by refresh,
 * or through setNoneResults. Each list row passes its User as the view tag to one of three
 * listeners: invite by SMS, add, or view an existing friend. For add, the user is held in
 * mRequestUser until TipsInputActivity returns.
 */
package com.view.asim.activity.im;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.User;
import com.view.asim.task.QueryAsimIdTask;
import com.view.asim.task.SearchContactsTask;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.PhoneContactAdapter;
import com.view.asim.worker.ListAdapterData;
import com.view.asim.worker.SearchAsimIdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加好友：按手机号或 AsimID 搜索用户，或从手机通讯录中找已注册、未添加的联系人
 * (SearchContactsTask 查询后回填本界面)。
 */
public class AddUserContactsActivity extends ActivitySupport implements SearchAsimIdListener {

	/**
	 * Request code for TipsInputActivity, checked in onActivityResult.
	 */
	private static final int REQ_ADD_FRIEND = 50;

	private TextView mBackTxt;
	private EditText mSearchTxt;
	private ListView mContactsList;
	private TextView mNoContactsTxt;
	private PhoneContactAdapter mAdapter;
	private List<User> mContactUsers = new ArrayList<User>();
	private SearchContactsTask mSearchTask;
	/**
	 * Set when add is clicked and cleared after the result is handled.
	 */
	private User mRequestUser;

	/**
	 * 把服务器没有账号的手机号(账号名形式，如 "u13800000000")做成"邀请"行的用户：
	 * 手机号、通讯录里的名字，以及按名字算出的排序字母。
	 */
	public static List<User> filledUsers(List<String> names) {
		List<User> users = new ArrayList<User>();
		for (String name : names) {
			// For example, the name "u13800000000" gives its phone number, which is looked up in
			// the phone contacts map to find the address-book name.
			String phone = StringUtil.getCellphoneByName(name);
			String phoneName = ContacterManager.getInstance().getPhoneContacters().get(phone);
			User u = new User();
			u.setPhoneNumber(phone);
			u.setPhoneName(phoneName);
			// With no address-book name, the phone number itself is used for the nickname and sort
			// letters.
			u.loadNicknameAndNamePY(phoneName == null ? phone : phoneName, null, null, null, null, null);
			u.setContacFriend(User.PHONE_USER);
			users.add(u);
		}
		return users;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_user_contacts);
		mBackTxt = (TextView) findViewById(R.id.title_back_btn);
		mBackTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSearchTxt = (EditText) findViewById(R.id.search_key_txt);
		findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String key = mSearchTxt.getText().toString().trim();
				if (key.length() == 0) {
					showToast(getString(R.string.input_can_not_be_empty));
				} else {
					new QueryAsimIdTask(ContacterManager.getInstance().getUserMe().getJID(), key, context,
							AddUserContactsActivity.this).execute();
				}
			}
		});
		mNoContactsTxt = (TextView) findViewById(R.id.no_contacts_txt);
		mContactsList = (ListView) findViewById(R.id.phone_contacts_list);
		// The listener fields are set in field initializers, which run before onCreate, so they
		// are not null here.
		mAdapter = new PhoneContactAdapter(context, mContactUsers, mInviteListener, mAddListener, mAddedListener);
		mContactsList.setAdapter(mAdapter);
		// The task is kept so refresh can close its progress dialog.
		mSearchTask = new SearchContactsTask(this);
		mSearchTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		View titleBar = findViewById(R.id.main_head);
		// Title colours follow the security mode and are re-applied on every resume.
		if (AKeyManager.isSecurity()) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	public void setContactUsers(List<User> users) {
		// Only swaps the list. refresh must follow for the list to show it.
		mContactUsers = users;
	}

	/** 显示 SearchContactsTask 找到的联系人，并关掉它的进度框。 */
	public void refresh() {
		mSearchTask.stopProgress();
		mAdapter.setUserList(mContactUsers);
		mNoContactsTxt.setVisibility(mContactUsers.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** 手机通讯录为空。 */
	public void setNoneResults() {
		mContactUsers = new ArrayList<User>();
		mAdapter.setUserList(mContactUsers);
		mNoContactsTxt.setVisibility(View.VISIBLE);
	}

	/** QueryAsimIdTask 的结果：找到的用户在 ListAdapterData 里，由 DisplaySearchInfoActivity 显示。 */
	@Override
	public void confirm(String asimId, boolean exist) {
		// The parameters are not used. The result is read from the ListAdapterData singleton.
		if (ListAdapterData.getInstance().getList().isEmpty()) {
			showToast(getString(R.string.not_find_user));
		} else {
			startActivity(new Intent(context, DisplaySearchInfoActivity.class));
		}
	}

	private View.OnClickListener mAddListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mRequestUser = (User) v.getTag();
			Intent intent = new Intent(context, TipsInputActivity.class);
			intent.putExtra("aim_user", mRequestUser.getJID());
			startActivityForResult(intent, REQ_ADD_FRIEND);
		}
	};

	private View.OnClickListener mInviteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			User u = (User) v.getTag();
			// An smsto: URI with an sms_body extra opens a messaging app with the invitation text
			// filled in.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + u.getPhoneNumber()));
			intent.putExtra("sms_body", getString(R.string.invite_sms_text));
			startActivity(intent);
		}
	};

	private View.OnClickListener mAddedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			User u = (User) v.getTag();
			Intent intent = new Intent(context, UserInfoActivity.class);
			// The friend's JID is derived from the phone number, going phone, then account name,
			// then JID.
			intent.putExtra("aim_user", StringUtil.getJidByName(StringUtil.getNameByCellphone(u.getPhoneNumber())));
			intent.putExtra("show_mode", UserInfoActivity.FRIEND_MODE);
			startActivity(intent);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes, a cancel, or a missing pending user.
		if (requestCode != REQ_ADD_FRIEND || resultCode != RESULT_OK || mRequestUser == null) {
			return;
		}
		String tips = data.getStringExtra("ver_tips_key");
		// An empty tip becomes null, so no tip is passed to createSubscriber.
		if (tips != null && tips.length() == 0) {
			tips = null;
		}
		// A return of -1 means no notice was created, and then no subscription is attempted. If
		// the subscription fails, the notice is deleted again.
		if (NoticeManager.getInstance().newAddFriendRequestNotice(mRequestUser) != -1) {
			try {
				ContacterManager.getInstance().createSubscriber(mRequestUser.getJID(), mRequestUser.getDisplayName(), tips);
				showToast(getString(R.string.add_new_user));
			} catch (Exception e) {
				e.printStackTrace();
				showToast(getString(R.string.add_new_user_failure));
				NoticeManager.getInstance().delNoticeByWith(mRequestUser.getJID());
			}
		}
		// Cleared on every path after the early return, so a stale user is never reused.
		mRequestUser = null;
	}
}
