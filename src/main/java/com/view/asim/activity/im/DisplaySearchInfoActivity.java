/*
 * Shows the users found by a search, taken from the shared ListAdapterData list with the current
 * account removed. Each row shows the name, an ASIM id or mobile number, and an Add button.
 * Tapping a row opens UserInfoActivity in friend, me or stranger mode. Add checks the XMPP roster
 * and opens TipsInputActivity with request code 50 for a new request or 51 for a pending one.
 * onActivityResult then updates or creates the friend-request notice and runs MyAsnyTask to send
 * the subscription, which finishes this screen. EventBus registration in onCreate and onDestroy
 * lets a FinishDisplayUserInfoEvent close it.
 */
package com.view.asim.activity.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.dbg.Log;
import com.view.asim.event.FinishDisplayUserInfoEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Notice;
import com.view.asim.model.User;
import com.view.asim.utils.DateUtil;
import com.view.asim.worker.ListAdapterData;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.RosterPacket;

public class DisplaySearchInfoActivity extends ActivitySupport {
	private static String TAG = "DisplaySearchInfoActivity";
	
	/**
	 * Set only when the roster shows a pending subscribe for the chosen user; cleared again once
	 * request code 51 is picked.
	 */
	private boolean isSendRequest = false;
	private List<ListAdapterData> list;
	private TextView mTextBack;
	private ListView mDisplayList;
	private Notice notice = null;
	private MyListAdapter adapter;
	/**
	 * The user whose Add button was tapped last, written by the row click and read back in
	 * onActivityResult.
	 */
	private User user_t;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.display_search_user_layout);
		EventBus.getDefault().register(this);
		init();
	}
	
	protected void init(){
		// 获取返回按钮
		mTextBack = (TextView) findViewById(R.id.title_back_display_btn);
		mDisplayList = (ListView) findViewById(R.id.list_display_user_list);
		list = ListAdapterData.getInstance().getList();
		// Drops entries whose JID equals the current user's JID, so the user is not offered to add
		// themselves.
		for(int i = 0; i < list.size();i++){
			if(list.get(i).getUser().getJID().equals(ContacterManager.getInstance().getUserMe().getJID())){
				list.remove(i);
			}
		}
		adapter = new MyListAdapter(this, list);
		mDisplayList.setAdapter(adapter);
		// 设置监听
		mTextBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// An empty intent with RESULT_CANCELED tells the caller that nothing was chosen.
				DisplaySearchInfoActivity.this.setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}
	
	public class MyListAdapter extends BaseAdapter{

		private Context context;  
		private TextView mUserName;
		private Button mAddUser;
	    private TextView mUserNum;
	    private List<ListAdapterData> list;
	    private LinearLayout mLinearLayout;
	    
	    public MyListAdapter(Context context, List<ListAdapterData> items) {  
	        this.context = context;  
	        this.list = items;  
	    } 
		@Override
		public int getCount() {
			// A null list shows zero rows instead of failing.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final ListAdapterData user = list.get(position);
			View view = LayoutInflater.from(context).inflate(R.layout.list_display_item, null);
			
			mLinearLayout = (LinearLayout)view.findViewById(R.id.item_display_user);
			mUserName = (TextView) view.findViewById(R.id.text_item_display);
			mUserNum = (TextView) view.findViewById(R.id.text_item_display_thumb);
			mAddUser = (Button) view.findViewById(R.id.btn_item_display);	
			mAddUser.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// Kept in the outer field because the result of TipsInputActivity comes back
					// to the activity, not to this row.
					user_t = user.getUser();
					addFriend(user_t);
				}
				});
			mLinearLayout.setOnClickListener(new View.OnClickListener(){
				

				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent();
					intent.putExtra("aim_user", user.getUser().getJID());
					// Checked in this order: an existing contact is mode 0 even if its JID is our
					// own username. Mode 2 covers our own username, and mode 1 covers everyone
					// else.
					if(ContacterManager.getInstance().contactersContainsKey(user.getUser().getJID())){
						intent.putExtra("show_mode", UserInfoActivity.FRIEND_MODE);
					} else if(user.getUser().getJID().startsWith(AppConfigManager.getInstance().getUsername() + "@")){
						intent.putExtra("show_mode", UserInfoActivity.ME_MODE);
					} else{
						intent.putExtra("show_mode", UserInfoActivity.STRANGER_MODE);
					}
					intent.setClass(DisplaySearchInfoActivity.this, UserInfoActivity.class);
					DisplaySearchInfoActivity.this.startActivity(intent); 
				}
				});
			
			
			mUserName.setText(user.getUser().getDisplayName());
			 // Rows for existing contacts get a disabled "added" button, and their remark nickname
			 // replaces the display name when it is not null or empty.
			 if(ContacterManager.getInstance().contactersContainsKey(user.getUser().getJID())){
			 	mAddUser.setText(getContext().getResources().getString(R.string.have_added));
			 	mAddUser.setEnabled(false);
			 	mAddUser.setTextColor(getResources().getColor(R.color.lightgray));
				mAddUser.setBackgroundColor(getResources().getColor(R.color.white4));

			 	User newUser = ContacterManager.getInstance().getUserIncontacters(user.getUser().getJID());
		        if( null != newUser.getRemarkNickName() && !newUser.getRemarkNickName().isEmpty()){
        		 com.view.asim.dbg.Log.d(TAG, "remarkNickName :" + newUser.getRemarkNickName()
 					+ " ,user info :" + newUser.toString());
 				mUserName.setText(newUser.getRemarkNickName());
		        }
		        
		      }
			        	 
			 // The label shows which field matched the search: the ASIM id or the mobile number.
			 if(user.isAsimIdSearch()){
				 mUserNum.setText(getContext().getResources().getString(R.string.asimid_t) + " " + user.getNum());
			 }else{
				 mUserNum.setText(getContext().getResources().getString(R.string.mobile_number) + " " + user.getNum());
			 }

			// This is the opposite test to the contact branch above, so every row ends with
			// exactly one button state.
			if (!ContacterManager.getInstance().contactersContainsKey(user.getUser().getJID())) {
				mAddUser.setText(getContext().getResources().getString(R.string.add));
				mAddUser.setEnabled(true);
				mAddUser.setTextColor(getResources().getColor(R.color.white));
				mAddUser.setBackgroundResource(R.drawable.green_button);
				mAddUser.setVisibility(View.VISIBLE);
			};
			
			return view;
		}
		
		private void addFriend(User u){
			Roster roster = null;
			// Without a connection the roster stays null and the method returns without opening
			// TipsInputActivity.
			if (XmppConnectionManager.getInstance().getConnection() != null) {
				roster = XmppConnectionManager.getInstance().getConnection().getRoster();
			}
			if (roster != null) {
				for (RosterEntry item : roster.getEntries()) {
					Log.i(TAG, "init roster entry:" + item.getUser()
							+ ", item status is " + item.getStatus()
							+ ", item type is " + item.getType());
					// For a matching roster entry, type both means the users are already mutual
					// friends, so the list is only refreshed. A pending subscribe status sets the
					// flag and stops the scan. Any other entry falls through to a new request.
					if (u.getJID().equals(item.getUser())) {
						if (RosterPacket.ItemType.both.equals(item.getType())) {
							// 双方互为好友。这个时候，不需要发送好友请求
							Log.d(TAG, "user had your friend");
							adapter.notifyDataSetChanged();
							return;
						} else if (item.getStatus() != null && "subscribe".equals(item.getStatus().toString())) {
							// 状态为申请添加好友，但是未确认
							isSendRequest = true;
							break;
						}
						// TODO not deal with from,to status here.
					}
				}

				// Both branches pass the JID to TipsInputActivity; only the request code differs,
				// 51 for a request still waiting and 50 for a new one.
				if (isSendRequest) {
					Log.e(TAG, "you have waited for the user " + u.getJID()
							+ " confirm, do not try to add it again.");
					isSendRequest = false;

					Intent intent = new Intent();
					intent.setClass(context, TipsInputActivity.class);
					intent.putExtra("aim_user", u.getJID());
					startActivityForResult(intent, 51);
				} else {
					Log.d(TAG, "add friend request for new user " + u.getJID());
					Intent intent = new Intent();
					intent.setClass(context, TipsInputActivity.class);
					intent.putExtra("aim_user", u.getJID());
					startActivityForResult(intent, 50);
				}
			}
		}
		
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the rows in case contacts changed while UserInfoActivity or TipsInputActivity
		// was in front, then sets the title colours.
		adapter.notifyDataSetChanged();
		refreshViewOnAUKeyStatusChange();
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
	private void refreshViewOnAUKeyStatusChange() {
		View titleBar = findViewById(R.id.main_head_display);
		String securityState = AKeyManager.getInstance().getSecMode();
		// The title bar uses newmaincolor only when the mode is "running_switch_on"; any other
		// value, including null, gives blackish_green.
		if ("running_switch_on".equals(securityState) ||
			"running_switch_on".equals(securityState)) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mTextBack.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mTextBack.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or other results are ignored.
		if (resultCode == android.app.Activity.RESULT_OK) {
			User u;
			switch (requestCode) {
			case 50:
				String tips = data.getStringExtra("ver_tips_key");	
				String aim_user = data.getStringExtra("aim_user");
				Log.d(TAG, "modify user key,jid:"+ aim_user);
				u = user_t;
				// An empty tip text is turned into null before it is sent.
				if(tips == null || tips.length() == 0){
					tips = null;
				}
				List<Notice> notices = NoticeManager.getInstance().
						getNoticeByWith(u.getJID());
				// With exactly one existing notice, its time is refreshed, it is shown again if
				// hidden, and the request is sent with isFrist false. Otherwise a new notice is
				// written; a return of -1 means the write failed and the screen closes.
				if(notices != null && notices.size() == 1){
					notice = notices.get(0);
					NoticeManager.getInstance().updateNoticeById(notice.getId(),
							DateUtil.getCurDateStr());
					if (notice.getDispStatus().equals("hide")){
						NoticeManager.getInstance().updateDispStatusById(
								notice.getId(), "display");
					}
					addUser(u, tips, false, this);
				} else if(NoticeManager.getInstance().
						newAddFriendRequestNotice(u) != -1){
					addUser(u, tips, true, this);
				} else {
					com.view.asim.dbg.Log.d(TAG, "The database did not write data");
					finish();
				}
				break;
			case 51:
				tips = data.getStringExtra("ver_tips_key");	
				aim_user = data.getStringExtra("aim_user");
				Log.d(TAG, "modify user key,jid:"+ aim_user);
				u = user_t;
				if(tips == null || tips.length() == 0){
					tips = null;
				}
				notices = NoticeManager.getInstance().
						getNoticeByWith(u.getJID());
				if(notices != null && notices.size() == 1){
					notice = notices.get(0);
					NoticeManager.getInstance().updateNoticeById(notice.getId(),
							DateUtil.getCurDateStr());
					if (notice.getDispStatus().equals("hide")){
						NoticeManager.getInstance().updateDispStatusById(
								notice.getId(), "display");
					}
					addUser(u, tips, false, this);
				} else if(notices == null || notices.size() == 0){
					if(NoticeManager.getInstance().
							newAddFriendRequestNotice(u) != -1){
						addUser(u, tips, true, this);
					} else {
						com.view.asim.dbg.Log.d(TAG, "The database did not write data");
						finish();
					}					
				}
				break;
			}
		}
	}
	
	private void addUser(User u, String reqTips, boolean isFrist,
			Activity activity) {
		// Runs on the shared thread pool, so it does not wait behind other AsyncTasks on the
		// serial executor.
		MyAsnyTask asnyTask = new MyAsnyTask(u, reqTips, isFrist, activity);
		asnyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public class MyAsnyTask extends AsyncTask<Void, Void, Boolean>{

		private boolean isFrist;
		private String reqTips;
		private Activity activity;
		private User u;
		private ProgressDialog mProgressDialog;
		
		public MyAsnyTask( User u,String reqTips,boolean isFrist,Activity activity){
			this.u = u;
			this.reqTips = reqTips;
			this.isFrist = isFrist;
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... voids) {
			// The result is true if isFrist and the subscription call succeeded, false if it
			// threw, and null for a repeat request that succeeded.
			try {
				ContacterManager.getInstance().createSubscriber( u.getJID(), 
						u.getDisplayName(), reqTips);
				if(isFrist){
					return true;
				}
			} catch (Exception xe) {
				xe.printStackTrace();
				return false;
			}
			if (isFrist){
				NoticeManager.getInstance().delNoticeByWith(u.getJID());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(mProgressDialog!= null){
				mProgressDialog.dismiss();
			}
			// A null result shows no toast; true shows success and false shows failure.
			if (result != null) {
				if(result){
					showToast(getResources().getString(R.string.add_new_user));
				} else if (!result) {
					showToast(getResources().getString(R.string.add_new_user_failure));
				}
			}
			// The activity passed in is finished in every outcome.
			if(activity!= null){
				activity.finish();
			}
		}
	};
	
	/**
	 * EventBus calls this on the main thread, so finish can be called directly.
	 */
	public void onEventMainThread(FinishDisplayUserInfoEvent event) {
		finish();
	}
}
