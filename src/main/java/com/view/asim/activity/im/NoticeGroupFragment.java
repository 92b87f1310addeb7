/*
 * Shows the group notices that NoticeManager stores for display, and lets the user handle pending
 * join requests. refresh() loads the first page of eight and marks unread entries read; scrolling
 * to the end reloads every page so far through getMoreData(). The first load waits until the
 * fragment is both visible and inflated. After that, refreshes come from onResume, the broadcast
 * receiver, or EventBus results. Allow, reject and ignore post StartHandleJoinGroupRequestEvent.
 * onEventAsync shows a progress dialog and forwards a DoHandleJoinGroupRequestEvent, and the
 * finish event dismisses the dialog and refreshes or shows a toast.
 */
package com.view.asim.activity.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.view.asim.activity.BaseFragment;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.DoHandleJoinGroupRequestEvent;
import com.view.asim.event.HandleGroupRequestSynResultEvent;
import com.view.asim.event.HandleJoinGroupRequestFinishEvent;
import com.view.asim.event.StartHandleJoinGroupRequestEvent;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.Group;
import com.view.asim.model.Notice;
import com.view.asim.utils.DateUtil;
import com.view.asim.view.NoticeAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NoticeGroupFragment extends BaseFragment {

    private static final String TAG = "NoticeGroupFragment";

    /**
     * Set from getActivity() in onCreateView, so receiver registration, toasts and intents work
     * only after the view has been created.
     */
    private Context context;
    private ListView noticeList = null;
    private NoticeAdapter noticeAdapter = null;
    /**
     * Backing list for the adapter. refresh() replaces it with a new first-page list, and
     * getMoreData() clears and refills whichever list refresh() last assigned.
     */
    private List<Notice> inviteNotices = new ArrayList<Notice>();
    private ContacterReceiver receiver = null;
    // 通知信息管理类
    private NoticeManager noticeManager;
    /**
     * Page size passed to every NoticeManager query; getMoreData() also divides by it to work out
     * the next page number.
     */
    private static int pageSize = 8;
    private LinearLayout noNoticeLayout;
    private TextView noNoticeTips;
    private View noticeListFragment;
    private IUserNoticeActivity mListener;
    /**
     * Highest page getMoreData() reloads, counted from 1. refresh() does not reset it.
     */
    private int mCurrentPage = 1;
    /**
     * Guards the lazy first load. onCreateView and setUserVisibleHint both check it, so the
     * initial refresh() runs once, whichever of the two runs last.
     */
    public boolean mHasLoadedOnce = false;
    /**
     * True while this tab is visible. The receiver refreshes the list only then; otherwise it just
     * notifies the activity.
     */
    private boolean isRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity();
        noticeListFragment = inflater.inflate(R.layout.notice_list_fragment, container, false);
        init(noticeListFragment);
        // The fragment may be created already visible, with no later setUserVisibleHint(true), so
        // the first load happens here in that case.
        if (getUserVisibleHint() && !mHasLoadedOnce) {
            refresh();
            mHasLoadedOnce = true;
        }
        return noticeListFragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mListener != null) {
                // Tells the host activity which notice tab is current. mListener is null before
                // onAttach, hence the check.
                mListener.setNotice(UserNoticeActivity.NOTICE_GROUP);
            }
            isRefresh = true;
            // The view can still be null if this is called before onCreateView. The load is then
            // left to onCreateView, which checks the same flag.
            if(!mHasLoadedOnce && noticeListFragment != null) {
            	refresh();
                mHasLoadedOnce = true;
            }
            
        } else {
            isRefresh = false;
        }
    }

    private void init(View v) {
        receiver = new ContacterReceiver();
        noNoticeLayout = (LinearLayout) v.findViewById(R.id.no_notices_layout);
        noticeList = (ListView) v.findViewById(R.id.my_notice_list);
        noticeList.setBackgroundColor(getResources().getColor(R.color.white));
        v.findViewById(R.id.no_notices_layout).setBackgroundColor(getResources().getColor(R.color.white6));
        v.findViewById(R.id.notice_activity_layout).setBackgroundColor(getResources().getColor(R.color.white6));
        v.findViewById(R.id.notice_list_parent_layout).setBackgroundColor(getResources().getColor(R.color.white6));
        noNoticeTips = (TextView) v.findViewById(R.id.no_notice_tips);
        noticeManager = NoticeManager.getInstance();
        // The adapter receives the allow and reject button listeners, so those buttons post
        // join-request events without going through the ListView.
        noticeAdapter = new NoticeAdapter(context, inviteNotices,
                mAllowBtn, mRejectBtn);
        noticeAdapter.setmItemListener(mItemListener);
        noticeAdapter.setmItemLongListener(mItemLongClickListener);
        noticeList.setAdapter(noticeAdapter);
        // 屏幕事件监听
        noticeList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // More data is loaded only when scrolling stops with the last row visible, and
                // only if the list holds more than one notice.
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (inviteNotices.size() > 1) {
                            getMoreData();
                            noticeAdapter.notifyDataSetChanged();
                            mListener.onNoticeGroupSelected();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        noticeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The Notice is read from the tag on the row's name view, not from inviteNotices
                // by position. The adapter must set that tag.
                final Notice notice = (Notice) view.findViewById(R.id.new_user_name_txt).getTag();
                String aimGroupInfo = notice.getWith();

                Log.w(TAG, "click item,status" + notice.getStatus());
                // Pending notices ("wait_handle") are skipped here; mItemListener sends those to
                // the requester screen instead.
                if (!"wait_handle".equals(notice.getStatus())) {
                    Group group;
                    try {
                        // The group is found by the part of the notice's "with" value before "@".
                        // Group info opens only if the group is known locally, and any exception,
                        // such as a null "with", is caught and logged.
                        group = GroupManager.getInstance().getGroupbySimplename(aimGroupInfo.split("@")[0]);
                        if (group != null) {
                            Intent intent = new Intent();
                            intent.putExtra("aim_group", aimGroupInfo);
                            intent.setClass(context, GroupInfoActivity.class);
                            startActivity(intent);
                        } else {
                            Log.w(TAG, "group is null can't enter into group chat");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        noticeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final Notice notice = (Notice) view.findViewById(R.id.new_user_name_txt).getTag();

                // Only notices that are no longer pending can be deleted; a pending request offers
                // "ignore" through mItemLongClickListener instead.
                if (!"wait_handle".equals(notice.getStatus())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String[] itemsId = new String[1];
                    itemsId[0] = NoticeGroupFragment.this.getString(R.string.delete);
                    builder.setItems(itemsId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the row by its ListView position and the stored notice by
                            // id. When the list becomes empty, the empty-state tips replace the
                            // list.
                            inviteNotices.remove(position);
                            noticeManager.delNoticeById(notice.getId());
                            if (inviteNotices.size() > 0) {
                                noticeAdapter.notifyDataSetChanged();
                                noNoticeLayout.setVisibility(View.GONE);
                                noticeList.setVisibility(View.VISIBLE);
                                noticeAdapter.notifyDataSetChanged();
                            } else {
                                noNoticeTips.setText(
                                        context.getResources().getString(R.string.no_notice_group_tips));
                                noNoticeLayout.setVisibility(View.VISIBLE);
                                noticeList.setVisibility(View.GONE);
                            }
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(true);
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                }
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribes the onEvent* methods below; it is paired with the unregister in onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("NoticeGroupFragment"); // 统计页面
        // Any of these four broadcast actions triggers ContacterReceiver while the fragment is
        // resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.ROSTER_SUBSCRIPTION);
        filter.addAction(Constant.ACTION_SYS_MSG);
        filter.addAction(Constant.AKEY_STATUS_UPDATE);
        filter.addAction(Constant.RECV_REQUEST_NOTICE_REFRESH_ACTION);
        context.registerReceiver(receiver, filter);
        // Before the first lazy load, nothing is refreshed here, so a tab that has never been
        // shown does not query the database.
        if (mHasLoadedOnce) {
            try {
                NoticeManager.getInstance().clearRosterMessageNotify();
                refresh();
            } catch (NullPointerException ex) {
                Log.d(TAG, "UserNoticeActivity onResume");
                ex.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "UserNoticeActivity onResume");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("NoticeGroupFragment");
    }

    /**
     * 广播接收器
     *
     */
    private class ContacterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // While hidden, the list is not reloaded, but the activity is still told, so it can
            // react to the new notice.
            if (isRefresh) {
                refresh();
            } else {
                mListener.onNoticeGroupSelected();
            }
        }
    }

    /**
     * Rebuilds the list from page 1 up to mCurrentPage, then points mCurrentPage at the page after
     * the last full one. Example: 8 notices on page 1 gives 8/8+1 = 2. Adding 5 on page 2 gives
     * 13/8+1 = 2 again, so a partly filled page is reloaded until it fills.
     */
    private void getMoreData() {
        inviteNotices.clear();
        for (int i = 1; i <= mCurrentPage; i++) {// 分页加载
            List<Notice> tempL = noticeManager.getAllNoticeListByDispStatus("display",
                    "group", i, pageSize);
            // 更新阅读状态
            updateReadStatus(tempL);
            inviteNotices.addAll(tempL);
        }
        mCurrentPage = (inviteNotices.size() / pageSize) + 1;
    }

    /**
     * Writes "read" only for entries whose status is "unread". The Notice objects in the list keep
     * their old status value.
     */
    private void updateReadStatus(List<Notice> noticeList) {
        for (Notice n : noticeList) {// 如果该消息为未读，将其状态置为已读
            if ("unread".equals(n.getReadStatus())) {
                NoticeManager.getInstance().updateReadStatusById(n.getId(), "read");
            }
        }
    }

    /**
     * 群通知列表的显示刷新
     */
    public void refresh() {
        Log.d(TAG, "get all notices from db start on " + DateUtil.getCurDateStr());
        // Always loads just page 1, so rows added by getMoreData() are dropped on every refresh.
        inviteNotices = noticeManager.getAllNoticeListByDispStatus("display",
                "group", 1, pageSize);
        Log.d(TAG, "get all notices from db end on " + DateUtil.getCurDateStr());
        // 更新阅读状态
        updateReadStatus(inviteNotices);

        // Toggles between the list and the empty-state tips, so only one of them is visible at a
        // time.
        if (inviteNotices.size() > 0) {
            noticeAdapter.setNoticeList(inviteNotices);
            noticeAdapter.notifyDataSetChanged();
            noNoticeLayout.setVisibility(View.GONE);
            noticeList.setVisibility(View.VISIBLE);

        } else {
            noNoticeTips.setText(context.getResources().getString(R.string.no_notice_group_tips));
            noNoticeLayout.setVisibility(View.VISIBLE);
            noticeList.setVisibility(View.GONE);
        }
        // mListener is null before onAttach; the resulting NullPointerException is swallowed so
        // refresh() still completes.
        try {
            mListener.onNoticeGroupSelected();
        } catch (NullPointerException e) {
            // do nothing
        }
    }

    @Override
    public void onStop() {
        try {
            // Unregistering fails if the receiver is not registered; the exception is caught and
            // printed so onStop carries on.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the fragment is destroyed would remain attached to the
        // window, so it is dismissed first.
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private View.OnClickListener mAllowBtn = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Allow and reject share mClickTimel, so the two buttons debounce each other. Example:
            // allow at 5000 ms, then reject at 5600 ms, is ignored because 600 is not more than
            // 1000.
            if (System.currentTimeMillis() - mClickTimel > 1000) {
                mClickTimel = System.currentTimeMillis();
                Log.i(TAG, "click accpet btn");

                // The button's tag must hold the Notice; the adapter sets it.
                Notice notice = (Notice) v.getTag();
                EventBus.getDefault().post(new StartHandleJoinGroupRequestEvent(notice, "allow"));
            }
        }
    };
    private View.OnClickListener mItemListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final Notice n = (Notice) v.findViewById(R.id.new_user_name_txt).getTag();
            String aimAkeyInfo = n.getSrc();
            String type = n.getType();
            // Only a pending request of type "group_request_notify_2" opens the requester's
            // profile, where it can be handled. aim_user is the notice source plus "@" and the
            // configured XMPP service name.
            if ("group_request_notify_2".equals(type)
                    && "wait_handle".equals(n.getStatus())) {
                Intent intent = new Intent();
                intent.putExtra("aim_user",
                        aimAkeyInfo + "@" + AppConfigManager.getInstance().getServer().getXmppServiceName());
                intent.putExtra("notice_id", n.getId());
                intent.setClass(context, RequesterInfoActivity.class);
                startActivity(intent);

            } else {
                // Any other notice goes through the same non-pending group lookup as the ListView
                // item click; pending notices of other types do nothing.
                final String aimGroupInfo = n.getWith();
                if (!"wait_handle".equals(n.getStatus())) {
                    Group group;
                    try {
                        group = GroupManager.getInstance().getGroupbySimplename(aimGroupInfo.split("@")[0]);
                        if (group != null) {
                            Intent intent = new Intent();
                            intent.putExtra("aim_group", aimGroupInfo);
                            intent.setClass(context, GroupInfoActivity.class);
                            startActivity(intent);
                        } else {
                            Log.w(TAG, "group is null can't enter into group chat");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        }
    };

    /**
     * Time of the last accepted allow or reject tap in milliseconds. It starts at 0, so the first
     * tap always passes.
     */
    private long mClickTimel;
    private View.OnClickListener mRejectBtn = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (System.currentTimeMillis() - mClickTimel > 1000) {
                mClickTimel = System.currentTimeMillis();
                Log.i(TAG, "click reject btn");

                Notice notice = (Notice) v.getTag();
                EventBus.getDefault().post(new StartHandleJoinGroupRequestEvent(notice, "reject"));
            }
        }
    };

    private View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            final Notice notice = (Notice) v.findViewById(R.id.new_user_name_txt).getTag();
            String type = notice.getType();
            // Offers "ignore" only for pending join requests of this type; ignore is posted
            // without the one-second debounce.
            if ("group_request_notify_2".equals(type)
                    && "wait_handle".equals(notice.getStatus())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String[] itemsId = new String[1];
                itemsId[0] = NoticeGroupFragment.this.getString(R.string.ignore);
                builder.setItems(itemsId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        EventBus.getDefault().post(new StartHandleJoinGroupRequestEvent(notice, "ignore"));
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
            return true;
        }
    };
    /**
     * Created on first use in onEventAsync and reused afterwards; it is dismissed by the finish
     * event and in onDestroy.
     */
    protected ProgressDialog mProgressDialog = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement IUserNoticeActivity; otherwise attaching fails with
            // a ClassCastException carrying the activity's name.
            mListener = (IUserNoticeActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnArticleSelectedListener");
        }
    }

    /**
     * greenrobot EventBus runs onEventAsync methods on a background thread, so the dialog is shown
     * through runOnUiThread. The forwarded DoHandleJoinGroupRequestEvent carries the same notice
     * and option: allow, reject or ignore.
     */
    public void onEventAsync(StartHandleJoinGroupRequestEvent event) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(getActivity());
                }
                mProgressDialog.setMessage(getString(R.string.please_wait));
                mProgressDialog.show();

            }
        });
        EventBus.getDefault().post(new DoHandleJoinGroupRequestEvent(event.mNotice, event.mOption));
    }

    /**
     * EventBus calls this on the main thread, so it can touch views directly. "success" reloads
     * the list, a null or empty result shows a generic network error, and any other text is shown
     * as the error message.
     */
    public void onEventMainThread(HandleJoinGroupRequestFinishEvent event) {
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        String result = event.mResult;
        if ("success".equals(result)) {
            refresh();
        } else if ((result == null) || (result.length() <= 0)) {
            Toast.makeText(context, getString(R.string.net_err_op_failed), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reloads the first page whenever a group request sync result arrives, whether or not the tab
     * is visible.
     */
    public void onEventMainThread(HandleGroupRequestSynResultEvent event) {

        refresh();
    }
}
