/*
 * Shows the user's recent call logs in a list with a search header, and reloads them whenever
 * contacts, presence or call logs change. Every trigger goes through prepareCalllogsData, which
 * posts a PrepareCalllogsDataEvent. onEventAsync handles it off the main thread: it loads the map
 * from CallLogManager, swaps it into mCallogsMap under the fragment's lock and posts a
 * RefreshCalllogsEvent. onEventMainThread then drops entries for non-contacts, rebuilds the
 * adapter's list and toggles the empty-state layout. The broadcast receiver and the EventBus
 * subscription are registered in onResume and removed in onPause, so refreshes only arrive while
 * the fragment is resumed.
 */
package com.view.asim.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.view.asim.R;
import com.view.asim.activity.im.SearchActivity;
import com.view.asim.activity.sip.UserCallLogsActivity;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.PrepareCalllogsDataEvent;
import com.view.asim.event.RefreshCalllogsEvent;
import com.view.asim.event.SyncAllFinishEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.CallLogManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.model.CallLogs;
import com.view.asim.model.IMMessage;
import com.view.asim.model.User;
import com.view.asim.view.CallLogsAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class CalllogsFragment extends FragmentSuport{

	private static final String TAG = "CalllogsFragment";
	
	private Context context;
	private View mMainCalllogsView;
	private ListView mCalllogsListView = null;
	private CallLogsAdapter mCalllogsAdapter = null;
	/**
	 * The same list instance is given to the adapter and passed to refreshList, so it is cleared
	 * and refilled in place rather than replaced.
	 */
	private List<CallLogs> mCalllogsList = new ArrayList<CallLogs>();
	
	private View mHeaderView;
	private TextView mSearchTxt;
	private LinearLayout mNoCalllogsLayout = null;
	
	/**
	 * Written on the EventBus background thread and read on the main thread; both sides hold the
	 * lock on this fragment.
	 */
	private LinkedHashMap<String  , CallLogs> mCallogsMap;
	
	/**
	 * Set once the views exist and cleared in onDestroy; the async loader checks it so it never
	 * loads data for a fragment without views.
	 */
	private boolean isFragmentInit = false;
	private ContacterReceiver receiver = null;
	
	/**
	 * The null check keeps a second resume from registering a second receiver; onPause nulls the
	 * field so the next onResume registers again.
	 */
	private void init(){
		if(receiver == null){
			receiver = new ContacterReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Constant.ROSTER_DELETED);
			filter.addAction(Constant.ROSTER_PRESENCE_CHANGED);
			filter.addAction(Constant.ACTION_SYS_MSG);
			filter.addAction(Constant.AKEY_STATUS_UPDATE);
			filter.addAction(Constant.RECV_REQUEST_CALLLOGS_REFRESH_ACTION);
			context.registerReceiver(receiver, filter);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		mMainCalllogsView = inflater.inflate(R.layout.main_calllogs, container, false);
		
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.search_header, null);
		
		mCalllogsListView = (ListView) mMainCalllogsView.findViewById(R.id.calllogs_list);
		mNoCalllogsLayout = (LinearLayout) mMainCalllogsView.findViewById(R.id.no_calllogs_layout);
		
		// The header becomes adapter position 0, so data rows start at position 1 in the click
		// handlers below.
		mCalllogsListView.addHeaderView(mHeaderView);
		mCalllogsAdapter = new CallLogsAdapter(context,
				mCalllogsList);
		mCalllogsListView.setAdapter(mCalllogsAdapter);
		
		mCalllogsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the search header, which has no call-log tag.
				if(position == 0){
					return;
				}
				// The CallLogs entry is read from the tag on the row's name view rather than
				// looked up by position, which would be off by one because of the header.
				CallLogs logs = (CallLogs) view.findViewById(R.id.contact_calllog_name_txt).getTag();
				showUserCallLogs(logs.getName());
			}
		});
		
		mCalllogsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position == 0){
					// Returning true consumes the long press on the header so nothing else reacts
					// to it.
					return true;
				}
				CallLogs logs = (CallLogs) view.findViewById(R.id.contact_calllog_name_txt).getTag();
				onLongClickDialog(logs);
				return true;
			}
		});
		
		mSearchTxt = (TextView) mHeaderView.findViewById(R.id.search_txt);
		mSearchTxt.setHint(getString(R.string.search_calllog));
		mHeaderView.findViewById(R.id.search_view).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(),
						SearchActivity.class);
				intent.putExtra("search_type", "calllog_search");
				startActivity(intent);
			}
		});
		mSearchTxt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(),
						SearchActivity.class);
				intent.putExtra("search_type", "calllog_search");
				startActivity(intent);
			}
		});
		isFragmentInit = true;
		return mMainCalllogsView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		Log.i(TAG, "onResume");
		MobclickAgent.onPageStart(TAG);
		init();
		// Loading is skipped until either the whole config or the contact list is complete; later
		// broadcasts and SyncAllFinishEvent trigger the load instead.
		if(AppConfigManager.getInstance().isComplete()
				|| AppConfigManager.getInstance().isContactersComplete()){
			prepareCalllogsData("onResume");
		}
	}
	
    @Override  
    public void onPause() {  
        super.onPause();
        MobclickAgent.onPageEnd(TAG); 
        // Unregistering here pairs with the register in onResume; EventBus rejects registering the
        // same subscriber twice.
        EventBus.getDefault().unregister(this);
       if(receiver!=null){
    	   context.unregisterReceiver(receiver);	
       }
		 receiver=null;
        
    }
    
    @Override
	public void onStop() {
		super.onStop();
	}
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		isFragmentInit = false;
	}
	

	private void onLongClickDialog(final CallLogs logs) {
		View view = LayoutInflater.from(context).inflate(R.layout.delview,null);
		TextView title = (TextView) view.findViewById(R.id.Title);
		User user = ContacterManager.getInstance().getContacterByUserName(logs.getName());
		// Logs for a name with no matching contact get no dialog at all, so they cannot be deleted
		// from here.
		if(user == null){
			return;
		}
		title.setText(user.getDisplayName());
		Button delbtn = (Button)view.findViewById(R.id.del_btn);
		Button sessionDel = (Button)view.findViewById(R.id.del_session_all_msg_btn);
		ImageView beforeSessionDel = (ImageView)view.findViewById(R.id.before_session_del);
		delbtn.setText(getResources().getString(R.string.delete_call_log));
		// The shared delete layout is reused; the session-delete and mark-read controls are hidden
		// so only the delete button remains, and INVISIBLE keeps the spacer's room in the layout.
		sessionDel.setVisibility(View.GONE);
		beforeSessionDel.setVisibility(View.INVISIBLE);
		((ImageView)view.findViewById(R.id.before_allread)).setVisibility(View.GONE);
		((Button)view.findViewById(R.id.all_msg_read_btn)).setVisibility(View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		final AlertDialog mAlertDialog = builder.create();
		mAlertDialog.setCanceledOnTouchOutside(true);
		mAlertDialog.setCancelable(true);
		mAlertDialog.show();
		delbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallLogManager.getInstance()
				.delCallLogsByName(logs.getName());

				mAlertDialog.dismiss();
				// Reloads the list so the deleted entry disappears.
				prepareCalllogsData("delete-btn");
			}
		});
	}
	
	protected void showUserCallLogs(String name) {
		User u = ContacterManager.getInstance().getContacterByUserName(name);
		if (u != null) {
			Intent intent = new Intent(context,
					UserCallLogsActivity.class);
			intent.putExtra("aim_user", u.getJID());
			startActivity(intent);
		} else {
			Log.e(TAG, "create chat with unknow name " + name);
		}
	}
	

	@Override
	protected void addUserReceive(User user) {
		prepareCalllogsData("addUserReceive");
	}

	@Override
	protected void deleteUserReceive(String jid) {
		// Keeps the part of the JID before '@', e.g. "alice@host" gives "alice", which is the key
		// call logs are stored under.
		String otherName = jid.split("@")[0];
		CallLogManager.getInstance().delCallLogsByName(otherName);
		prepareCalllogsData("deleteUserReceive");
	}

	@Override
	protected void msgReceive(IMMessage msg) {
	}

	@Override
	protected void changePresenceReceive() {
		prepareCalllogsData("changePresenceReceive");
	}

	@Override
	protected void updateUserReceive() {
		prepareCalllogsData("updateUserReceive");
	}
	
	/**
	 * Runs on an EventBus background thread, so the database read does not block the UI.
	 */
	public void onEventAsync(PrepareCalllogsDataEvent event){
    	Log.i(TAG, "run in thread:"+Thread.currentThread().getName());
    	if(isFragmentInit){
    		LinkedHashMap<String  , CallLogs> callogsMap = CallLogManager.getInstance()
					.getRecentCallLogs();
    		// Only the reference swap is locked; the main-thread handler is synchronized on the
    		// same object, so it never sees the map change mid-iteration.
    		synchronized (this) {
    			mCallogsMap = callogsMap;
    		}
    		EventBus.getDefault().post(new RefreshCalllogsEvent());
    	}
    }
    
    /**
     * Synchronized on the fragment so the async loader cannot replace mCallogsMap while it is
     * filtered and copied.
     */
    public synchronized void onEventMainThread(RefreshCalllogsEvent event){
    	mCalllogsList.clear();
		if (mCallogsMap != null) {
			int size = mCallogsMap.size();
			Iterator<String> keyIterator = mCallogsMap
					.keySet().iterator();
			// Keys are collected first and removed afterwards, because removing from the map while
			// its key iterator is open would throw ConcurrentModificationException.
			ArrayList<String> needHide = new ArrayList<String>();
			while (keyIterator != null && keyIterator.hasNext()) {
				String key = keyIterator.next();
				CallLogs logs = mCallogsMap.get(key);
				// Logs whose name is no longer a contact are removed from the map itself, not just
				// skipped.
				if(!ContacterManager.getInstance().contactersContainsKey(key)){
					needHide.add(key);
				}
			}
			for(String name : needHide){
				mCallogsMap.remove(name);
			}
			keyIterator = mCallogsMap
					.keySet().iterator();
			// The list follows the map's iteration order, so whatever order getRecentCallLogs
			// produced is kept on screen.
			while (keyIterator != null && keyIterator.hasNext()) {
				CallLogs calllog = mCallogsMap.get(keyIterator.next());
				if(calllog != null){
					mCalllogsList.add(calllog);
				}
			}
		}
		
		mCalllogsAdapter.refreshList(mCalllogsList);
		// An empty result, including a null map, hides the list and shows the no-call-logs layout.
		if (mCalllogsList.size() == 0) {
			mCalllogsListView.setVisibility(
					View.GONE);
			mNoCalllogsLayout.setVisibility(
					View.VISIBLE);
		} else {
			mNoCalllogsLayout.setVisibility(
					View.GONE);
			mCalllogsListView.setVisibility(
					View.VISIBLE);
		}
    }
    
    /**
     * The come argument is only logged to trace which trigger asked for the reload.
     */
    private void prepareCalllogsData(String come){
    	Log.i(TAG, "start prepare call-logs data,come:"+come);
    	EventBus.getDefault().post(new PrepareCalllogsDataEvent());
    }


	/**
	 * ACTION_SYS_MSG is in the filter but has no branch here, so it is ignored. Presence changes
	 * and refresh requests are handled only once MessageManager reports it is initialised.
	 */
	private class ContacterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				Log.i(TAG, "action:" + action);
			}
			if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
				// The status update also refreshes the main title through the inherited
				// mainActivityinterface before the reload.
				mainActivityinterface.refreshMainTitleView();
				prepareCalllogsData("AKEY_STATUS_UPDATE");
			} else if (Constant.ROSTER_DELETED.equals(action)) {
				deleteUserReceive("");
			} else if (Constant.ROSTER_PRESENCE_CHANGED.equals(action)) {
				if (MessageManager.getInstance()
						.isInit()) {
					changePresenceReceive();
				}
			} else if (Constant.RECV_REQUEST_CALLLOGS_REFRESH_ACTION.equals(action)) {
				if (MessageManager.getInstance().isInit()) {
					prepareCalllogsData("RECV_REQUEST_CALLLOGS_REFRESH_ACTION");
				}
			}
		}
	}
	
	/**
	 * A finished full sync reloads the call logs; the handler only posts the event, so the load
	 * itself still happens in the PrepareCalllogsDataEvent handler.
	 */
	public void onEventAsync(SyncAllFinishEvent event){
		prepareCalllogsData("sync-all-finish-in-call-log");
	}
}
