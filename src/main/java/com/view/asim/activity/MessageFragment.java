package com.view.asim.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.view.asim.R;
import com.view.asim.activity.im.SearchActivity;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.BulkRemoteDestroyEvent;
import com.view.asim.event.DeleteSessionEvent;
import com.view.asim.event.GlobalRefreshEvent;
import com.view.asim.event.GroupRemoteDestroyEvent;
import com.view.asim.event.JIDRemoteDestroyEvent;
import com.view.asim.event.PrepareSessionDataEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.SessionSyncFinishEvent;
import com.view.asim.event.SetAllMesageEvent;
import com.view.asim.event.SingleSessionDestroyEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.CustomerService;
import com.view.asim.model.IMMessage;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.User;
import com.view.asim.task.DeleteSessionTask;
import com.view.asim.view.RecentChatAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MessageFragment extends FragmentSuport {
    private static final String TAG = "MessageFragment";

    private ListView mMessageThreadList = null;

    private RecentChatAdapter mNoticeAdapter = null;
    private List<Object> mInviteNotices = null;
    private LinearLayout mNoChatMessageLayout = null;
    private boolean isFragmentInit = false;

    private Context context;
    private ContacterReceiver receiver = null;
    private boolean mNeedRefreshUI = true;
    private int mUnreadMsgCount = 0;
    private AlertDialog mAlertDialog;
    private long mCreateTime = 0;
    private ProgressDialog pd;

    private TextView mSearchTxt;
    private View mHeaderView;
    private String sessionId = null;
    private ChatMessage chatMessage;

    private void registerReceiver() {
        if (null == receiver) {
            receiver = new ContacterReceiver();
            IntentFilter itFilter = new IntentFilter();
            itFilter.addAction(Constant.AKEY_STATUS_UPDATE);
            itFilter.addAction(Constant.RECV_REQUEST_MSG_REFRESH_ACTION);
            itFilter.addAction(Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION);
            context.registerReceiver(receiver, itFilter);
        }
    }

    private View mMainMessageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = MessageFragment.this.getActivity();

        mCreateTime = System.currentTimeMillis();
        Log.i(TAG, "MessageFragment onCreateView context");
        mMainMessageView = inflater.inflate(R.layout.main_message, container, false);
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.search_header, null);
        mMessageThreadList = (ListView) mMainMessageView.findViewById(R.id.message_thread_list);
        mMessageThreadList.addHeaderView(mHeaderView);
        mNoChatMessageLayout = (LinearLayout) mMainMessageView.findViewById(R.id.no_messages_layout);
        long start = System.currentTimeMillis();
        // The first list is read synchronously from the manager's cached session beans; later
        // loads go through prepareSessionData.
        mTempSessionData = MessageManager.getInstance().getmChatSessionBeans();
        Log.i(TAG, "load session data got time diff:" + (System.currentTimeMillis() - start));

        // Filtering runs before sorting, so hidden sessions never reach the list or the unread
        // total.
        this.cutChatSession();
        mInviteNotices = new ArrayList<Object>();

        if (mTempSessionData != null && mTempSessionData.size() > 0) {
            this.reSort4Cloud();
            mInviteNotices.clear();
            mInviteNotices.addAll(mTempSessionData);
            mNoChatMessageLayout.setVisibility(View.GONE);
        } else {
            Log.i(TAG, "chat session,session is null.");
            mMessageThreadList.setVisibility(View.GONE);
            mNoChatMessageLayout.setVisibility(View.VISIBLE);
        }

        Log.i(TAG, "chat session,size:" + mInviteNotices.size());
        mNoticeAdapter = new RecentChatAdapter(context, mInviteNotices);
        mMessageThreadList.setAdapter(mNoticeAdapter);
        mMessageThreadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int p, long id) {
                long starttime = System.currentTimeMillis();
                Log.i(TAG, "start click session item,p:" + p);
                /**
                 * 诊断速度的标志
                 */
                Log.i("ChatActivity", "start create chat activity,p:" + p + ",starttime:" + starttime);

                // The session bean is read from the tag on the row's name view; a row without a
                // tag is ignored.
                ChatHisBean bean = (ChatHisBean) view.findViewById(R.id.contact_name_txt).getTag();
                if (bean != null) {
                    createChat(bean.getWith(), bean.getChatType());
                }
            }
        });

        mMessageThreadList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ChatHisBean bean = (ChatHisBean) view.findViewById(R.id.contact_name_txt).getTag();
                if (bean != null) {
                    onLongClickDialog(bean);
                }
                // Returning true consumes the long press so the item click listener does not also
                // fire.
                return true;
            }
        });

        isFragmentInit = true;
        Log.i(TAG, "MessageFragment onCreateView isFragmentInit END:" + isFragmentInit);
        this.mSearchTxt = (TextView) this.mHeaderView.findViewById(R.id.search_txt);
        mSearchTxt.setHint(getString(R.string.search_msg));
        mSearchTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("search_type", "msg_search");
                startActivity(intent);
            }
        });
        mHeaderView.findViewById(R.id.search_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("search_type", "msg_search");
                startActivity(intent);
            }
        });
        return mMainMessageView;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.registerAsimEvent();
        MobclickAgent.onPageStart("MessageFragment");
        registerReceiver();
        register();
        // Set before prepareSessionData, which does nothing while the flag is false.
        mNeedRefreshUI = true;
        this.prepareSessionData("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        this.unregisterAsimEvent();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        // Cleared so registerReceiver creates and registers a fresh receiver on the next onResume.
        receiver = null;
        unregister();
        mNeedRefreshUI = false;
        MobclickAgent.onPageEnd("MessageFragment");

        // An open long-press menu is cancelled so it does not outlive the paused fragment.
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            mAlertDialog.cancel();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "MessageFragment onDestroy isFragmentInit :" + isFragmentInit);
        isFragmentInit = false;
        super.onDestroy();
    }

    private BroadcastReceiver mDesReceipReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent != null ? intent.getAction() : null;
            Log.i(TAG, "rec des unstable rereip");
            if (Constant.RECV_DESTROY_UNSTABLECHAT_RECEIPT_CMD_DEL_ACTION.equals(action)) {
                Log.i(TAG, "rec des unstable rereip");
                final String owner = intent != null ? intent.getStringExtra("unstable.key") : null;
                final String with = intent != null ? intent.getStringExtra("aim_user") : null;
                // Only receipts addressed to the signed-in user are handled; the dialog is
                // dismissed on the main thread through mHandler.
                if (owner != null && with != null
                        && owner.equals(ContacterManager.getInstance().getUserMe().getJID())) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dissmissProgressDialog(true, owner, with);
                        }
                    });
                }
            }

        }
    };

    boolean ismDesReceipReciverregisted = false;

    /**
     * The flag prevents registering twice and unregistering a receiver that is not registered,
     * which throws IllegalArgumentException.
     */
    private void register() {
        if (null != mDesReceipReciver && !ismDesReceipReciverregisted) {
            IntentFilter contacterfilter = new IntentFilter();
            contacterfilter.addAction(Constant.RECV_DESTROY_UNSTABLECHAT_RECEIPT_CMD_DEL_ACTION);
            context.registerReceiver(mDesReceipReciver, contacterfilter);
            ismDesReceipReciverregisted = true;
        }
    }

    private void unregister() {
        if (null != mDesReceipReciver && ismDesReceipReciverregisted) {
            context.unregisterReceiver(mDesReceipReciver);
            ismDesReceipReciverregisted = false;
        }
    }

    private void dissmissProgressDialog(boolean isRevDesOk, String owner, String with) {
        // Does nothing when no progress dialog is showing; the failure toast appears only when one
        // was dismissed.
        if (pd != null) {
            pd.dismiss();
            pd = null;
            if (!isRevDesOk) {
                showToast(getString(R.string.desed_unstablechat_fail), Toast.LENGTH_SHORT);
            }
        }
    }

    private void onLongClickDialog(final ChatHisBean b) {

        // Only single and group sessions get the menu; a long press on any other type still counts
        // as consumed.
        if (!("single".equals(b.getChatType()) || "group".equals(b.getChatType()))) {
            return;
        }
        final boolean isSingle = "single".equals(b.getChatType()) ? true : false;


        View longClickview = LayoutInflater.from(context).inflate(R.layout.delview, null);
        TextView title = (TextView) longClickview.findViewById(R.id.Title);
        if (isSingle) {
            User user = null;


            // 私有云会话显示私有云的名字
            if (ContacterManager.getInstance().isUserMebyJID(b.getWith()) && ContacterManager.getInstance().isUserMebyJID(b.getFrom())) {
                user = ContacterManager.getInstance().getPrivateCloud();
            } else {
                user = ContacterManager.getInstance().getUserIncontacters(b.getWith());
            }
            if (null != user) {
                // Customer service and own sessions show the nickname; others show the display
                // name.
                if (CustomerService.isCustomerServiceJid(b.getWith()) || ContacterManager.getInstance().isUserMebyJID(b.getWith())) {
                    title.setText(user.getNickName());
                } else {
                    title.setText(user.getDisplayName());
                }
            } else {
                Log.w(TAG, "user is null so nick name title may error");
            }
        } else {
            title.setText(
                    GroupManager.getInstance().getGroupbySimplename(
                            GroupManager.getInstance().getSimpleNameByGroupname(b.getWith())).getNickName());
        }
        Button delbtn = (Button) longClickview.findViewById(R.id.del_btn);
        delbtn.setText(getResources().getString(R.string.delete_session));

        final Button delSessionMsg = (Button) longClickview.findViewById(R.id.del_session_all_msg_btn);

        // The remote destroy option and its separator are hidden for customer service and own
        // sessions.
        if (CustomerService.isCustomerServiceJid(b.getWith()) || ContacterManager.getInstance().isUserMebyJID(b.getWith())) {
            longClickview.findViewById(R.id.before_session_del).setVisibility(View.GONE);
            delSessionMsg.setVisibility(View.GONE);
        }
        delSessionMsg.setText(getResources().getString(R.string.remote_destroy_session_msg));

        final Button allMessageRead = (Button) longClickview.findViewById(R.id.all_msg_read_btn);
        ImageView before_allread = (ImageView) longClickview.findViewById(R.id.before_allread);
        // The mark-all-read option and its separator are hidden when nothing is unread.
        if (b.getUnreadCount() == 0) {
            allMessageRead.setVisibility(View.GONE);
            before_allread.setVisibility(View.GONE);
        }
        allMessageRead.setText(getResources().getString(R.string.add_all_message_read));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(longClickview);
        mAlertDialog = builder.create();
        mAlertDialog.setCanceledOnTouchOutside(true);
        mAlertDialog.setCancelable(true);
        mAlertDialog.show();
        delbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single sessions whose peer contains this literal take the local-only path in the
                // else branch.
                if (("single".equals(b.getChatType()) && (!b.getWith().contains("10000000000"))) || "group".equals(b.getChatType())) {
                    SessionExtension session = SessionManager.getInstance().getSession(b.getWith());
                    long lastSeqNo = session.getLastMessageSeqNo();
                    long loadLastSeqNo = session.getLocalLastMessageSeq();
                    sessionId = session.getSessionId();
                    // A session without a stored id gets one generated from the peer JID, so the
                    // delete task always has an id.
                    if (TextUtils.isEmpty(sessionId)) {
                        sessionId = SessionManager.getInstance().generateSessionID(b.getWith());
                    }
                    Log.i(TAG, "delete-session Id:" + sessionId);
                    // When neither the server nor the local store holds a message sequence above
                    // 0, the session is cleared locally without a server request.
                    if (lastSeqNo < 1) {
                        // 最大的序列号为0
                        if (loadLastSeqNo < 1) {
                            Log.i(TAG,
                                    "directly delete-session, do not need to IQ.");

                            // Notices for another user are cleared through the contact's User
                            // object; the own session is cleared by its JID string.
                            if (isSingle && !ContacterManager.getInstance().isUserMebyJID(b.getWith())) {
                                NoticeManager.getInstance().clearIMMessageNotify(
                                        ContacterManager.getInstance().getUserIncontacters(b.getWith()));
                            } else {
                                NoticeManager.getInstance().clearIMMessageNotify(
                                        b.getWith());
                            }

                            MessageManager.getInstance().deleteSessionMessage(b.getWith());

                        } else {
                            DeleteSessionTask mDeleteSessionTask = new DeleteSessionTask(
                                    getActivity(), sessionId);
                            mDeleteSessionTask.execute(new String[]{
                                    "DeleteSession"
                            });
                        }
                    } else {
                        DeleteSessionTask mDeleteSessionTask = new DeleteSessionTask(
                                getActivity(), sessionId);
                        mDeleteSessionTask.execute(new String[]{
                                "DeleteSession"
                        });
                    }
                    mAlertDialog.dismiss();

                } else {

                    // Clears the current chat user before the notices and messages of this session
                    // are deleted.
                    AsimApplication.setmCurrentChatUser(null);
                    NoticeManager.getInstance().delNoticeByWith(b.getWith());

                    if (isSingle) {
                        NoticeManager.getInstance().clearIMMessageNotify(
                                ContacterManager.getInstance().getUserIncontacters(b.getWith()));
                    } else {
                        NoticeManager.getInstance().clearIMMessageNotify(
                                b.getWith());
                    }

                    MessageManager.getInstance().deleteSessionMessage(b.getWith());
                    mAlertDialog.dismiss();
                }

            }
        });

        delSessionMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Customer service sessions are not remotely destroyed here; only a hint is shown
                // and the menu closes.
                if (CustomerService.isCustomerServiceJid(b.getWith())) {
                    showToast(String.format(getString(R.string.dest_customerservice_hint), ContacterManager.getInstance().getUserIncontacters(b.getWith()).getNickName()));
                    if (mAlertDialog.isShowing()) {
                        mAlertDialog.cancel();
                    }
                } else if (isSingle) {


                    // Each message returned for this peer is rebroadcast as a remote-destroy
                    // request; ids whose message can no longer be found are skipped.
                    List<String> unsenddone = new ArrayList<String>();
                    unsenddone = MessageManager.getInstance().getUniqueIdForUnSendDone(b.getWith());
                    if (unsenddone.size() > 0) {
                        for (int i = 0; i < unsenddone.size(); i++) {
                            chatMessage = MessageManager.getInstance().getOneMessageByUniqueId(unsenddone.get(i));
                            if (null == chatMessage) {
                                Log.w(TAG, "unsend done:" + unsenddone.get(i) + ",error");
                                continue;
                            }
                            Intent fromIntent = new Intent();
                            fromIntent.setAction(Constant.REMOTE_DESTROY_ACTION);
                            fromIntent.putExtra("immessage.remotedestroy.key.message", chatMessage);
                            sendBroadcast(fromIntent);


                        }
                    }
                    Log.i(TAG, "DELETE SESSION");
                    Intent sendIntent = new Intent(Constant.DELETE_CONTACT_MSG_ACTION);
                    sendIntent.putExtra("delete_contact_msg_key", b.getWith());

                    mAlertDialog.dismiss();
                    // The list is reloaded before the delete broadcast is sent.
                    prepareSessionData("remote destroy");
                    context.sendBroadcast(sendIntent);
                } else {
                    // Group sessions are handed off by broadcast without reloading the list here.
                    Intent sendIntent = new Intent(Constant.DELETE_SESSION_ROOM_ACTION);
                    sendIntent.putExtra("delete_session_key", b.getWith());

                    mAlertDialog.dismiss();
                    context.sendBroadcast(sendIntent);
                    Log.i(TAG, "DELETE HOME SESSION");
                }

            }
        });

        allMessageRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.getInstance().cleanAllUnreadMsgRemoteAndLocalByWith(b, isSingle);
                mAlertDialog.dismiss();
            }
        });
    }

    private class ContacterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (null != action) {
                Log.i(TAG, "action:" + action);
            }

            // cutChatSession depends on the A-KEY state, so a status change refreshes both the
            // title and the list.
            if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
                mainActivityinterface.refreshMainTitleView();
                MessageFragment.this.prepareSessionData("AKEY_STATUS_UPDATE");
            } else if (Constant.RECV_REQUEST_MSG_REFRESH_ACTION.equals(action)) {
                MessageFragment.this.prepareSessionData("reques-refresh-msg");

            } else if (Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION.equals(action)) {
                MessageFragment.this.prepareSessionData("group-info-refresh");
            }
        }
    }

    private Handler mHandler = new Handler();

    public void onEventMainThread(SetAllMesageEvent event) {
        if (null != mAlertDialog) {
            mAlertDialog.dismiss();
        }
        // The event's intent is forwarded as a broadcast before the list is reloaded.
        if (event != null)
            sendBroadcast(event.getIntent());
        prepareSessionData("set read");
    }

    @Override
    protected void addUserReceive(User user) {

    }

    @Override
    protected void deleteUserReceive(String userName) {
        this.prepareSessionData("deleteUserReceive");
    }

    @Override
    protected void changePresenceReceive() {
        this.prepareSessionData("changePresenceReceive");
    }

    @Override
    protected void updateUserReceive() {

    }

    @Override
    protected void msgReceive(IMMessage msg) {
        this.prepareSessionData("msReceive");
    }

    // 获得新增sessionData;
    private List<ChatHisBean> mTempSessionData;

    /**
     * Drops sessions that must not be listed, working on mTempSessionData in place. An empty or
     * null list is left as it is.
     */
    private synchronized void cutChatSession() {

        ArrayList<Integer> position = new ArrayList<Integer>();

        if (null == mTempSessionData) {
            Log.w(TAG, "minvite notices is null,return some error.");
            return;
        }
        boolean isSecurity = AKeyManager.isSecurity();
        for (int index = 0; index < this.mTempSessionData.size(); index++) {
        /* 最近会话中出现群聊天记录时，先判断用户的A-KEY是否为密信版；
        然后再判断群对应的jid是否在群列表中存在 */
            ChatHisBean bean = this.mTempSessionData.get(index);
            // Null entries are removed too, so later steps can read fields without null checks.
            if (bean == null) {
                position.add(index);
                continue;
            }
            String chatType = bean.getChatType();
            String with = bean.getWith();
            // Only the part before "@" is used for contact and group lookups; a value without "@"
            // is used whole.
            String simpleJID = with.split("@")[0];
            // The "u10000000000" session and the session with oneself are always kept, whatever
            // the A-KEY state.
            if ("u10000000000".equals(simpleJID) || (ContacterManager.getInstance().isUserMebyJID(simpleJID) && ContacterManager.getInstance().isUserMebyJID(bean.getFrom()))) {
                continue;
            }
            Log.i(TAG, "session with:" + with);

            // Without a security A-KEY every group and single session is hidden.
            if (!isSecurity && "group".equals(chatType)) {
                position.add(index);
            } else if (!isSecurity && "single".equals(chatType)) {

                //对所有人的私聊都隐藏
                position.add(index);
            } else if ("group".equals(chatType)) {
                // Group sessions are hidden when the group is no longer in the group list.
                if (!GroupManager.getInstance().isGroupExist(simpleJID)) {
                    Log.i(TAG, "group :" + with + " doesn't exist so we need to hide its session.");
                    position.add(index);
                }
            } else if ("single".equals(chatType)) {

                // Single sessions with someone who is neither a contact nor the current user are
                // hidden.
                if (!ContacterManager.getInstance().contactersContainsKey(simpleJID)
                        && !ContacterManager.getInstance().isUserMebyJID(simpleJID)) {
                    Log.w(TAG, "hide his session:" + with);
                    //隐藏陌生人的单聊对话
                    position.add(index);
                }
            }

        }
        // Indices were collected in ascending order, and each earlier removal shifts later items
        // one place left, so the i-th index is reduced by i. Example: marks [1, 3, 4] remove index
        // 1, then 3-1=2, then 4-2=2.
        for (int i = 0; i < position.size(); i++) {
            this.mTempSessionData.remove(position.get(i) - i);
        }
        Log.i(TAG, "finish one cut");
    }

    public void onEventMainThread(RefreshMessageEvent event) {
        RefreshMessageEvent refreshEvent = event;
        ChatMessage msg = refreshEvent.mMsg;
        msgReceive(msg);
    }

    private void registerAsimEvent() {
        EventBus.getDefault().register(this);
    }

    private void unregisterAsimEvent() {
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(PrepareSessionDataEvent event) {
        Log.i(TAG, "run in thread:" + Thread.currentThread().getName() + ",come:" + event.mCome);
        this.prepareSessionData("prepare");
    }

    private void refreshSession() {

        if (mNeedRefreshUI) {
            Log.i(TAG, "before refresh message chat session:" + (mTempSessionData != null ? mTempSessionData.size() : 0));
            // mInviteNotices is the list the adapter was built with, so it is refilled in place
            // rather than replaced; notifyDataSetChanged only sees changes to that same list.
            mInviteNotices.clear();
            if (mTempSessionData != null) {
                mInviteNotices.addAll(mTempSessionData);
            }
            mNoticeAdapter.notifyDataSetChanged();

            Log.i(TAG, "after refresh message chat session:" + mInviteNotices.size() + ",adapter size:" + mNoticeAdapter.getCount());

            // The unread badge in the main activity takes the total computed by reSort4Cloud.
            mainActivityinterface.setMessagePaoPao_interface(mUnreadMsgCount);
            if (mInviteNotices.size() == 0) {

                mMessageThreadList.setVisibility(View.GONE);
                mNoChatMessageLayout.setVisibility(View.VISIBLE);
            } else {
                mNoChatMessageLayout.setVisibility(View.GONE);
                mMessageThreadList.setVisibility(View.VISIBLE);
            }
        } else {
            Log.w(TAG, "fragment is invisible,give up fresh ui");
        }

    }

    private void prepareSessionData(final String come) {
        Log.i(TAG, "start prepare session data,come:" + come);
        final long start = System.currentTimeMillis();
        // mNeedRefreshUI is false between onPause and onResume, so events arriving then are
        // dropped; onResume reloads to catch up.
        if (!mNeedRefreshUI) {
            Log.w(TAG, "recv refresh event,stop prepare");
        } else {
            // A load still in flight is not cancelled here; only onStop unsubscribes the current
            // subscriber.
            checkSubscribe(mLoadSessionSubscriber, come);
            mLoadSessionSubscriber = new Subscriber<List<ChatHisBean>>() {

                @Override
                public void onCompleted() {
                    Log.i(TAG, "load session complete");

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    Log.w(TAG, "load-session-error");

                }

                @Override
                public void onNext(List<ChatHisBean> chatHisBeen) {
                    // The IO task's result is stored in mTempSessionData here on the main thread,
                    // and the steps below work on that field. Filtering runs before reSort4Cloud so the
                    // unread total counts only sessions that stay visible.
                    mTempSessionData = chatHisBeen;
                    cutChatSession();
                    // reSort4Cloud adds to mUnreadMsgCount without clearing it, so it must be
                    // zeroed first or each load would add the same unread messages again.
                    mUnreadMsgCount = 0;
                    reSort4Cloud();
                    NoticeManager.getInstance().setNewNoticeCount(mUnreadMsgCount);
                    refreshSession();

                }
            };

            // The query runs on an IO thread and its result is delivered on the main thread, where
            // the list views may be touched.
            Observable.create(new Observable.OnSubscribe<List<ChatHisBean>>() {
                @Override
                public void call(Subscriber<? super List<ChatHisBean>> subscriber) {

                    Log.i(TAG, "start --task,recent chat,cur thread:" + Thread.currentThread().getName());
                    List<ChatHisBean> loaded = MessageManager.getInstance().getRecentContactsWithLastMsg();
                    Log.i(TAG, "end --task,recent chat");
                    if (loaded != null) {

                        Log.i(TAG, "before cut session,size:" + loaded.size());

                    } else {
                        Log.i(TAG, "before cut session is null");
                    }

                    subscriber.onNext(loaded);
                    subscriber.onCompleted();

                }
            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(mLoadSessionSubscriber);
        }
    }

    private Subscriber mLoadSessionSubscriber;

    private void checkSubscribe(Subscriber subscriber, String come) {
        if (null != subscriber && subscriber.isUnsubscribed()) {
            Log.i(TAG, "subscriber exited,so unsubscribe:" + come);
            subscriber.onCompleted();
            subscriber.unsubscribe();
        } else {
            Log.i(TAG, "go to subscribe:" + come);
        }

    }

    /**
     * Also sums every session's unread count into mUnreadMsgCount. Moves the session whose with
     * and from are both the current user to the top; if several match, the last one found is
     * moved. Example: that session at index 3 goes to 0 and items 0..2 move to 1..3.
     */
    private void reSort4Cloud() {
        if (mTempSessionData != null && mTempSessionData.size() > 0) {
            int position = -1;// 标记位置
            for (int i = 0; i < mTempSessionData.size(); i++) {
                ChatHisBean c = mTempSessionData.get(i);
                int countx = c.getUnreadCount();
                mUnreadMsgCount += countx;
                if (ContacterManager.getInstance().isUserMebyJID(c.getWith()) && ContacterManager.getInstance().isUserMebyJID(c.getFrom())) {
                    position = i;
                }
            }
            if (position != -1) {
                ChatHisBean privateCloud = mTempSessionData.get(position);
                mTempSessionData.remove(position);
                mTempSessionData.add(0, privateCloud);//放在最顶部
            }
        }
    }

    public void onEventMainThread(GlobalRefreshEvent event) {
        prepareSessionData("gloable-refresh-event,with:" + event.mWith + ",type" + event.mChatType);
    }

    public void onEventMainThread(GroupRemoteDestroyEvent event) {
        prepareSessionData("group-reomte-destroy-" + event.mGroupSimpleName + "-" + event.mGroupMemberJid);
    }

    public void onEventMainThread(JIDRemoteDestroyEvent event) {
        prepareSessionData("jid-reomte-destroy-" + event.mFrom);
    }

    public void onEventMainThread(SingleSessionDestroyEvent event) {
        prepareSessionData("single-session-reomte-destroy-" + event.with);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops delivery of a pending load's result once the fragment is stopped.
        if (this.mLoadSessionSubscriber != null) {
            this.mLoadSessionSubscriber.unsubscribe();
        }
    }

    public void onEventMainThread(SessionSyncFinishEvent event) {
        this.prepareSessionData("session-sync-finish");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void onEventMainThread(BulkRemoteDestroyEvent event) {
        this.prepareSessionData("bulk remote DestroyEvent finish");
    }

    public void onEventMainThread(DeleteSessionEvent event) {
        String with = event.mWith;
        int i = 0;
        // The loop breaks right after changing mInviteNotices; going on with a for-each over a
        // list just modified would throw ConcurrentModificationException.
        for (Object bean : mInviteNotices) {
            ChatHisBean b = (ChatHisBean) bean;
            if (b.getWith().equals(with)) {
                if (!ContacterManager.getInstance().isUserMebyJID(b.getWith())) {
                    // Index i counts the rows already visited, so it is the position of b in
                    // mInviteNotices.
                    mInviteNotices.remove(i);
                } else {
                    // For the own-JID session the whole list is reloaded and filtered on this
                    // thread instead of removing one row.
                    mInviteNotices.clear();
                    mTempSessionData = MessageManager.getInstance().getRecentContactsWithLastMsg();
                    cutChatSession();
                    mInviteNotices.addAll(mTempSessionData);
                }
                // The badge drops by the removed session's unread count; if no row matches with,
                // nothing changes at all.
                mUnreadMsgCount = mUnreadMsgCount - b.getUnreadCount();
                mNoticeAdapter.notifyDataSetChanged();
                mainActivityinterface.setMessagePaoPao_interface(mUnreadMsgCount);
                break;
            }
            i++;
        }
    }

}
