/*
 * Shows the friend-category notices stored in the database as a paged list, marks them read as
 * they load, and lets the user open the sender's profile or accept a friend request. The list
 * first loads when the tab becomes visible through setUserVisibleHint. It is then reloaded by
 * refresh on resume, after an accept, and on the broadcasts registered in onResume while the tab
 * is visible. Scrolling to the bottom rereads every page up to the next one via getMoreData.
 * Accepting sends subscription presences at once, or queues doAdd when the network check fails,
 * and an AddFriendCompleteEvent flips a matching pending row to complete in memory.
 */
package com.view.asim.activity.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.BaseFragment;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.AddFriendCompleteEvent;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.ReOperationManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Notice;
import com.view.asim.model.User;
import com.view.asim.task.CheckNetTask;
import com.view.asim.utils.DateUtil;
import com.view.asim.view.NoticeAdapter;
import com.view.asim.worker.BaseHandler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

/**
 * @Description: 消息-朋友类
 */
public class NoticeContactsFragment extends BaseFragment {
	
	private static final String TAG = "NoticeContactsFragment";
	/**
	 * Rows per database page; refresh reads one page, and getMoreData derives its page count from
	 * this value.
	 */
	private static int pageSize = 8;
	private Context context;
	private View 			  noticeListFragment; 
	private ListView          noticeList = null;
	private NoticeAdapter     noticeAdapter = null;
	/**
	 * Rows behind the adapter; refresh replaces this with the page-1 result, while getMoreData
	 * clears and refills whatever list it holds in place.
	 */
	private List<Notice>      inviteNotices = new ArrayList<Notice> ();
	private LinearLayout      noNoticeLayout; 
	private TextView          noNoticeTips;
	private NoticeManager 	  noticeManager;
	private ContacterReceiver receiver = null;
	private IUserNoticeActivity mListener;
	private int                 mCurrentPage=1;
	
	/**
	 * Set after the first load triggered by the tab becoming visible; onResume reloads only once
	 * this is true.
	 */
	public boolean 				mHasLoadedOnce=false;
	/**
	 * True while the tab is visible; ContacterReceiver reloads the list only then.
	 */
	private boolean 			isRefresh=false ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		context = getActivity();
		noticeListFragment = inflater.inflate(R.layout.notice_list_fragment, container, false);
		init(noticeListFragment);
		return noticeListFragment;

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){
    	super.setUserVisibleHint(isVisibleToUser);
    	// Each showing tells the host this tab is active, but only the first showing loads data.
    	if(isVisibleToUser==true){
    		if(mListener != null)
				mListener.setNotice(UserNoticeActivity.NOTICE_CONTACTS);
    		isRefresh=true;
    		if(mHasLoadedOnce==false){
	    		refresh();
	    		mHasLoadedOnce=true;
	    	}
    	}else
    		isRefresh=false;
    	
    }
	
	@SuppressWarnings("deprecation")
	private void init(View v) {
		receiver=  new ContacterReceiver();
		noNoticeLayout = (LinearLayout) v.findViewById(R.id.no_notices_layout);
		noticeList = (ListView) v.findViewById(R.id.my_notice_list);
		noticeList.setBackgroundColor(getResources().getColor(R.color.white));
		v.findViewById(R.id.no_notices_layout).setBackgroundColor(getResources().getColor(R.color.white6));
		v.findViewById(R.id.notice_activity_layout).setBackgroundColor(getResources().getColor(R.color.white6));
		v.findViewById(R.id.notice_list_parent_layout).setBackgroundColor(getResources().getColor(R.color.white6));
		noNoticeTips = (TextView)v.findViewById(R.id.no_notice_tips);
		noticeManager=NoticeManager.getInstance();
		// The adapter is given acceptClick, so accept buttons in the rows are handled by the
		// listener below.
		noticeAdapter=new NoticeAdapter(context,inviteNotices,acceptClick);
		noticeList.setAdapter(noticeAdapter);

		noticeList.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							// More rows are read only when scrolling stops with the last row in
							// view and more than one row is listed; the host is then told to
							// update.
							if(scrollState==SCROLL_STATE_IDLE 
									&& view.getLastVisiblePosition()==view.getCount()-1
									&& inviteNotices.size()>1){
										getMoreData();
										noticeAdapter.notifyDataSetChanged();
										mListener.onNoticeContactsSelected();
								}
						}
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
							
						}
					});
		
		noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's Notice comes from the tag on its name view, not from the position; a
				// null status makes the equals call below throw, and the catch only prints it.
				TextView nicknameView = (TextView)view.findViewById(R.id.new_user_name_txt);
				Notice n = (Notice)nicknameView.getTag();
				String jid = n.getWith();
				try{
					// Only notices with no type or a friend-notify type open a profile: a
					// completed request shows the user in friend mode, and any other status in
					// stranger mode.
					if (n.getType()==null
							||n.getType().length()==0
							||n.getType().equals("add_friend_notify")
							||n.getType().equals("acc_friend_notify")){
						Intent intent=new Intent();
						if(n.getStatus().equals("complete")){
							intent.putExtra("aim_user", jid);
							intent.putExtra("show_mode", UserInfoActivity.FRIEND_MODE);
						}else {
							intent.putExtra("aim_user", jid);
							intent.putExtra("show_mode", UserInfoActivity.STRANGER_MODE);
						}
						
						intent.setClass(context, UserInfoActivity.class);
						startActivity(intent);
						Log.i(TAG, "Notice :"+n.getContent());
					}
		
				}catch(Exception e){e.printStackTrace();}
			}
		});
	}

	//addFriend Click Event
	private View.OnClickListener acceptClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Without an effective connection the accept is refused with a toast before any
			// network task starts.
			if(!XmppConnectionManager.getInstance().isEffective()){
				Toast.makeText(context, context.getString(R.string.add_new_user_failure), Toast.LENGTH_SHORT).show();
				return;
			}
			if (v.getId()==R.id.accept_btn){
				final Notice n =  (Notice)v.getTag();
				Log.d(TAG, "accept the request of user "+n.getWith());
				new CheckNetTask(context){
					@Override
					protected void onPostExecute(Boolean result) {
						// Sends "subscribed" to approve the other user's request, then "subscribe"
						// to request their presence in return. A failure in either leaves the notice
						// pending and tells the user.
						if(result){
							try {
								ContacterManager.getInstance().sendSubscribe(Presence.Type.subscribed,n.getWith());
								ContacterManager.getInstance().sendSubscribe(Presence.Type.subscribe,n.getWith());

								NoticeManager noticeManager = NoticeManager.getInstance();
								noticeManager.updateStatusById(n.getId(), "complete");
								noticeManager.clearRosterMessageNotify();
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(context, context.getString(R.string.add_new_user_failure), Toast.LENGTH_SHORT).show();
							}
						}else{
							Log.i(TAG, "net err");
							// Offline, the whole add is queued as doAdd, which unlike the online
							// path also reloads the contact, broadcasts a contacts refresh and
							// writes a tips message.
							ReOperationManager.getIntance().addToReOperationList(new BaseHandler(){
								@Override
								public void execute() {
									doAdd(n);
								}
							});
							String toast = context.getString(R.string.net_err_while_lateradd);
							Toast t = Toast.makeText(context, toast, Toast.LENGTH_LONG);
							t.show();
						}
						// Runs on every outcome, rereading page 1 from the database.
						refresh();
					}
				}.execute();
			}

		}
	};
	
	
	//添加到联系人
	private void doAdd(Notice n){
		String with=n.getWith();
		// Subscription errors are printed and ignored, so the contact load, the broadcast and the
		// status update below still run.
		try{
			ContacterManager.getInstance().sendSubscribe(Presence.Type.subscribed,with);
			ContacterManager.getInstance().sendSubscribe(Presence.Type.subscribe,with);
		} catch (Exception e) {e.printStackTrace();}
		ContacterManager.getInstance().loadAndUpdateContacter(with);
		ApplicationContext.sendRefreshContactsBrocast();//通知联系人界面刷新
		NoticeManager noticeManager = NoticeManager.getInstance();
		noticeManager.updateStatusById(n.getId(), "complete");
		
		//生成tips消息
		User u=ContacterManager.getInstance().getUserIncontacters(with);
		// The notice is already marked complete here; without the contact in the local list, only
		// the tips message is skipped.
		if(u==null){
			Log.w(TAG, "user in null don not generate notice msg");
			return;
		}
		long rightTime=((AsimApplication)context.getApplicationContext()).getRightTime() ;
		// The text is the two resource strings placed around the contact's display name; the
		// peer's jid is passed as both of the first two arguments.
		String content=context.getString(R.string.you_had_add_x)+u.getDisplayName()+context.getString(R.string.x_as_your_friend);
		MessageManager.getInstance().generateOneTipsMessage(n.getWith(), n.getWith(), "single", "recv_message", rightTime, content, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// EventBus registration is paired with unregister in onPause, while the receiver
		// registered below is released in onStop.
		EventBus.getDefault().register(this);
		MobclickAgent.onPageStart(TAG);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.ROSTER_SUBSCRIPTION);		//roster订阅事件
		filter.addAction(Constant.ACTION_SYS_MSG);		//sys订阅事件
		filter.addAction(Constant.AKEY_STATUS_UPDATE);
		filter.addAction(Constant.RECV_REQUEST_NOTICE_REFRESH_ACTION);
		context.registerReceiver(receiver, filter);
		
		// Before the first visible load there is nothing to reload, so only later resumes clear
		// the roster notification and refresh.
		if (mHasLoadedOnce) {
			try{
				NoticeManager.getInstance().clearRosterMessageNotify();
				refresh();
			}catch(NullPointerException e){
				Log.d(TAG, "UserNoticeActivity onResume");
				e.printStackTrace();
			}catch(Exception e){
				Log.d(TAG, "UserNoticeActivity onResume");
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG); 
		EventBus.getDefault().unregister(this);
		
	}
	
/**
 *@Description: 重新加载到当前页为止的内容
 */
	private void getMoreData() { 
		// With 8 rows shown, 8/8+1 gives page 2, so pages 1 and 2 are read, up to 16 rows; with 5
		// rows, 5/8+1 is 1 and page 1 is simply read again.
		mCurrentPage = inviteNotices.size()/pageSize +1;
 		inviteNotices.clear();
		List<Notice> temp;
		for(int count=1;count<=mCurrentPage;count++){
			//从DB中获取page 页邀请列表
			temp=noticeManager.getAllNoticeListByDispStatus("display","friend",count,pageSize);
			updateReadStatus(temp);
			inviteNotices.addAll(temp);
		}
		// Recomputed from the rows actually read, so a short last page keeps the same value and
		// the next scroll rereads it.
		mCurrentPage = inviteNotices.size()/pageSize +1;
	}
	
/**
 * 更新状态为已读
 */
	private void updateReadStatus(List<Notice> list) {
		// A null page is logged and nothing is updated.
		if(list==null){
			Log.w(TAG, "some error happened do not update status");
			return;
		}
		for(Notice n:list){
			// Only the stored status is changed through NoticeManager; this method does not set
			// the status on the Notice objects themselves.
			if("unread".equals(n.getReadStatus())){
				NoticeManager.getInstance().updateReadStatusById(n.getId(), "read");
			}
		}
	}

	
	public void refresh(){
		Log.d(TAG, "get all notices from db start on "+DateUtil.getCurDateStr());
		// Reads only the first page from the database. A later scroll reloads up to the page after
		// the rows shown.
		inviteNotices=NoticeManager.getInstance().getAllNoticeListByDispStatus("display","friend",1,pageSize);
		Log.d(TAG, "get all notices from db end on "+DateUtil.getCurDateStr());
		
		updateReadStatus(inviteNotices);
		// The adapter receives the new list only when it has rows; an empty result shows the
		// empty-tips layout instead.
		if(inviteNotices.size()>0){
			noticeAdapter.setNoticeList(inviteNotices);
			noticeAdapter.notifyDataSetChanged();
			noNoticeLayout.setVisibility(View.GONE);
			noticeList.setVisibility(View.VISIBLE);
		}
		else{
			noNoticeTips.setText(context.getResources().getString(R.string.no_notice_content_tips));
			noNoticeLayout.setVisibility(View.VISIBLE);
			noticeList.setVisibility(View.GONE);
		}
				
		try{
			// With no host attached mListener is null, and the resulting NullPointerException is
			// swallowed.
			mListener.onNoticeContactsSelected();
		}catch(NullPointerException e){}
	}
	
	@Override
	public void onStop() {
		try{
			// Android throws when the receiver is not registered; that is caught and printed.
			context.unregisterReceiver(receiver);	
		}catch(Exception ex){ex.printStackTrace();}
		super.onStop();
	
	}
	
	private class ContacterUpdateThread extends Thread{
		private String user = null;
		public ContacterUpdateThread(String jid){
			user = jid;
		}
		@Override
		public void run() {
			Log.d(TAG, "ContacterUpdateThread");
			ContacterManager.getInstance().loadAndUpdateContacter(user);
		}
	}
	
	
	  //联系人信息变更
	private class ContacterReceiver extends BroadcastReceiver{
		 public void onReceive(Context context, Intent intent) {
			 // While the tab is hidden the list is not reloaded; the host is only told to update.
			 if(isRefresh)
				 refresh();
			 else
			 try{
			   mListener.onNoticeContactsSelected();
			 }catch(NullPointerException e){}

		 }
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (IUserNoticeActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnArticleSelectedListener");
        }
	}
	
	/* 查看信息变化，并处理 */
	public void onEventMainThread(AddFriendCompleteEvent event){
		// EventBus delivers this on the main thread because of the onEventMainThread method name.
		String with=event.with;
		if(TextUtils.isEmpty(with)){
			Log.w(TAG, "with is empty");
			return;
		}
		if(inviteNotices !=null){
			for( Notice n:inviteNotices){
				// Only the first pending row from the same user is marked complete, and only in
				// memory; the stored status is not written here.
				if(n!=null&&with.equals(n.getWith())&& "add_request".equals(n.getStatus())){
					n.setStatus("complete");
					noticeAdapter.notifyDataSetChanged();
					return;
				}
			}
		}else{
			Log.w(TAG, "invitenotices is null");
		}
	}
}
