/*
 * Shows the user's chat groups and contacts as two collapsible sections of an expandable list,
 * with a header of shortcut rows, a pinned section title and a letter side bar. Data loads in two
 * independent background jobs: contacts through an EventBus async event and groups through an
 * RxJava observable on the io scheduler. Each job stores its result in a temp field and sends
 * RefreshContactsEvent, whose main-thread handler copies both temp lists into the displayed lists
 * and rebuilds the sections. EventBus and a broadcast receiver are registered in onResume and
 * released in onPause, so reloads only happen while the fragment is resumed.
 */
package com.view.asim.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.view.asim.R;
import com.view.asim.activity.im.AddUserContactsActivity;
import com.view.asim.activity.im.AddressBookActivity;
import com.view.asim.activity.im.GroupChatActivity;
import com.view.asim.activity.im.UserInfoActivity;
import com.view.asim.activity.im.UserNoticeActivity;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.AddUserResultEvent;
import com.view.asim.event.PrepareContactsDataEvent;
import com.view.asim.event.RefreshContactsEvent;
import com.view.asim.event.RefreshNoticeRedPointEvent;
import com.view.asim.event.SyncFriendsFinishEvent;
import com.view.asim.event.UserDeletedEvent;
import com.view.asim.event.UserInfoChangedEvent;
import com.view.asim.listener.UserClickListener;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.model.CustomerService;
import com.view.asim.model.Group;
import com.view.asim.model.IMMessage;
import com.view.asim.model.Notice;
import com.view.asim.model.User;
import com.view.asim.newui.main.contacter.AnimatedExpandableListView;
import com.view.asim.newui.main.contacter.ExampleAdapter;
import com.view.asim.newui.main.contacter.GroupItem;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.OperationUtil;
import com.view.asim.utils.PinyinComparator;
import com.view.asim.utils.SystemTool;
import com.view.asim.view.SideBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactsFragment extends FragmentSuport {

    private final static String TAG = "ContactsFragment";

    /**
     * Its adapter holds the two sections built by initGrouping; header and footer views are added
     * around them.
     */
    private AnimatedExpandableListView mContacterList = null;        //群组和联系人列表
    private SideBar mSideBar = null;                                    // 侧边栏
    private TextView mAlphabeticText = null;                            // 侧边栏显示字母

    private ImageView mUserNewContacterImg = null;                        // 系统必要用户+推送通知
    private ImageView mNewUserNotifyImg = null;                        // 系统必要用户+推送通知
    private LinearLayout mNoContactsLayout = null;                            // 没有联系人的时候显示
    private LayoutInflater mInflater;
    private TextView mFooterView;

    /**
     * Lists shown on screen; only the main thread writes them, from the refresh, add, delete and
     * info-changed handlers.
     */
    private List<Object> mContacters = new ArrayList<>();//联系人
    private List<Object> mGroups = new ArrayList<>();//群组
    /**
     * Always holds exactly two entries after initGrouping: index 0 is the groups section and index
     * 1 the contacts section; the scroll listener indexes it by group position.
     */
    List<GroupItem> items = new ArrayList<GroupItem>();
    GroupItem itemGroup = new GroupItem();
    GroupItem itemSingle = new GroupItem();

    private ExampleAdapter adapter;

    private PinyinComparator mPinyinComparator;
    private View mMainContactsView;
    private boolean isFragmentInit = false;

    private ContacterReceiver receiver = null;
    private View mContactsHead = null;
    /**
     * Group position whose title the pinned indicator currently shows; -1 means none yet, and the
     * scroll handler stops before moving the indicator while it is -1.
     */
    private int indicatorGroupId = -1;//分组ID
    /**
     * Height of a section title row, measured when a title row is at the top of the list; stays 0
     * until then, which leaves the indicator unmoved.
     */
    private int indicatorGroupHeight;//分组布局高度
    private LinearLayout indicatorGroup;
    private TextView indicatorText;

    AlertDialog mAlertDialog;
    private View.OnClickListener contacterOnClickJ;
    private Context context;
    /**
     * Written by the two background loaders and read on the main thread by the
     * RefreshContactsEvent handler; null until the matching loader has run.
     */
    private List<Group> mTempGroups;
    private List<User> mTempContacters;
    /**
     * Replaced by a new subscriber on every group load.
     */
    private Subscriber mLoadGroupSubscriber;
    /**
     * Unread notice count from the last contacts load; drives the header red dot and the count
     * passed to the main activity.
     */
    private int unreadNewUserCount ;

    /**
     * Registers the receiver for roster, presence, subscription, system message, key status,
     * refresh and side bar reset broadcasts.
     */
    private void init() {
        // onPause unregisters and nulls the receiver, so each resume registers it exactly once and
        // a second call without a pause does nothing.
        if (receiver == null) {
            receiver = new ContacterReceiver();
            IntentFilter filter = new IntentFilter();

            filter.addAction(Constant.ROSTER_DELETED);
            filter.addAction(Constant.ROSTER_PRESENCE_CHANGED);
            filter.addAction(Constant.ROSTER_SUBSCRIPTION);
            filter.addAction(Constant.ACTION_SYS_MSG);
            filter.addAction(Constant.AKEY_STATUS_UPDATE);
            filter.addAction(Constant.RECV_REQUEST_CONTACTS_REFRESH_ACTION);
            filter.addAction(Constant.RESET_SIDEBAR_ACTION);

            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Builds the view tree once per view creation and sets isFragmentInit, which the async
     * contacts loader checks before touching any data.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("MainActivity", "ContactsFragment onCreateView");//现在还不是异步线程，需要写在主线程里面
        context = getActivity();
        contacterOnClickJ = new UserClickListener(getActivity(), null);
        mMainContactsView = inflater.inflate(R.layout.main_contacts, container, false);

        mPinyinComparator = new PinyinComparator();
        mContacterList = (AnimatedExpandableListView) mMainContactsView.findViewById(R.id.contacts_list);
        mContacterList.setGroupIndicator(null);

        indicatorText = (TextView) mMainContactsView.findViewById(R.id.group_category_name);
        indicatorGroup = (LinearLayout) mMainContactsView.findViewById(R.id.topGroup);

        // Header rows open the notice, add-contact and address book screens; the header is added
        // as non-selectable.
        mContactsHead = LayoutInflater.from(context).inflate(R.layout.contacts_header, null);
        mNewUserNotifyImg = (ImageView) mContactsHead.findViewById(R.id.user_new_notify_img);
        mUserNewContacterImg = (ImageView) mContactsHead.findViewById(R.id.user_new_contacter_img);
        mContactsHead.findViewById(R.id.user_notify_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, UserNoticeActivity.class);
                startActivity(intent);
            }
        });
        mContactsHead.findViewById(R.id.add_user_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, AddUserContactsActivity.class);
                startActivity(intent);
            }
        });

        TextView exploreFind = (TextView) mContactsHead.findViewById(R.id.address_book_tv);
        // App type 1 relabels the address book row as explore with its own icon, type 3 as a
        // government address book; other types keep the layout's text.
        if (AppConfigManager.getAppType() == 1) {
            exploreFind.setText(getString(R.string.explore_and_find));
            ImageView ep = (ImageView) mContactsHead.findViewById(R.id.address_icon_img);
            ep.setImageResource(R.drawable.explore_find);
        } else if (AppConfigManager.getAppType() == 3){
            exploreFind.setText( getString(R.string.gov_address_book));
        }

        mContactsHead.findViewById(R.id.address_book_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, AddressBookActivity.class);
                startActivity(intent);
            }
        });

        mNoContactsLayout = (LinearLayout) mContactsHead.findViewById(R.id.no_contacts_layout);
        mContacterList.addHeaderView(mContactsHead, null, false);

        // Fixed 120-pixel footer spanning the screen width; the refresh handler removes or re-adds
        // it depending on the contact count.
        mFooterView = new TextView(getActivity());
        mFooterView.setGravity(Gravity.CENTER);
        mFooterView.setWidth(SystemTool.screenWidth());
        mFooterView.setHeight(120);
        mFooterView.setTextColor(getResources().getColor(R.color.darkgray));
        mFooterView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mContacterList.addFooterView(mFooterView);

        // Builds the two sections from the still empty lists, so the list first shows zero counts
        // until a load finishes.
        initGrouping();
        adapter = new ExampleAdapter(context);
        adapter.setData(items);


        mContacterList.setAdapter(adapter);

        // A click reads the tag stored on the row's name view: a User opens the profile in friend
        // mode, a Group opens its group chat with the current security state; any other tag does
        // nothing.
        mContacterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View v = view.findViewById(R.id.contact_name_txt);
                Object tempData = v.getTag();
                if (tempData instanceof User) {
                    User user = (User) tempData;
                    Intent intent = new Intent();
                    intent.putExtra("aim_user", user.getJID());
                    intent.putExtra("show_mode", UserInfoActivity.FRIEND_MODE);
                    intent.setClass(context, UserInfoActivity.class);
                    context.startActivity(intent);
                } else if (tempData instanceof Group) {
                    Intent intoGroup = new Intent();
                    intoGroup.setClass(context, GroupChatActivity.class);
                    intoGroup.putExtra("message.prop.chattype", "group");
                    intoGroup.putExtra("aim_group", ((Group) tempData).getName());
                    intoGroup.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intoGroup.putExtra("start_mode_key", AKeyManager.isSecurity());
                    startActivity(intoGroup);
                }
            }
        });

        // Long press opens the delete dialog for contacts; group rows are ignored by the listener.
        mContacterList.setOnLongClickListener(mContactLongClickListener);

        // Keeps a pinned section title at the top that is pushed up by the next section's title
        // while scrolling.
        mContacterList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int i, int i1, int i2) {
                final AnimatedExpandableListView listView = (AnimatedExpandableListView) view;

                //得到当前显示的第一个元素
                int npos = view.pointToPosition(0, 0);
                // pointToPosition(0, 0) gives the flat row under the list's top-left corner;
                // INVALID_POSITION means no row is there and nothing is updated.
                if (npos == AdapterView.INVALID_POSITION) {
                } else {
                    // Converts the flat row to a packed position so the section and child indices
                    // can be read from it.
                    long pos = listView.getExpandableListPosition(npos);
                    final int childPos = ExpandableListView.getPackedPositionChild(pos);
                    final int groupPos = ExpandableListView.getPackedPositionGroup(pos);

                    //判断是否为子元素
                    if (childPos == AdapterView.INVALID_POSITION) {
                        //获取positon位置的view，判断是否孩子是头部
                        View groupView = listView.getChildAt(npos - listView.getFirstVisiblePosition());
                        // The top row is itself a section title, so the real title is visible; its
                        // height is saved and the pinned copy is hidden.
                        indicatorGroupHeight = groupView.getHeight();       //获取头部分组的高度
                        indicatorGroup.setVisibility(View.GONE);
                    } else {
                        indicatorGroup.setVisibility(View.VISIBLE);

                    }

                    //获取头部的相关资源，设置文本，显示隐藏
                    if (indicatorGroupHeight == 0) {
                    } else {
                        // Only when the top row belongs to a different section is the title text
                        // replaced and a click handler attached that collapses that section.
                        if (groupPos != indicatorGroupId) {
                            indicatorGroupId = groupPos;
                            if (groupPos > -1) {
                                indicatorText.setText(items.get(groupPos).getTitle());
                            }
                            indicatorGroup.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    listView.collapseGroup(indicatorGroupId);
                                }
                            });
                        }
                        if (indicatorGroupId == -1) {
                            return;
                        }
                        // showHeight starts at the full title height, giving a top margin of 0
                        // when the row just below the indicator belongs to the same section.
                        int showHeight = indicatorGroupHeight;
                        //获取下一个可见的项的位置
                        int nEndPos = listView.pointToPosition(0, indicatorGroupHeight);

                        if (nEndPos != AdapterView.INVALID_POSITION) {

                            final long nextPos = listView.getExpandableListPosition(nEndPos);
                            final int groupPos2 = ExpandableListView.getPackedPositionGroup(nextPos);

                            // When the row below the indicator starts the next section, its top
                            // edge becomes the visible height; for example height 60 and next top
                            // 20 give a top margin of -(60 - 20) = -40, sliding the indicator 40
                            // pixels up.
                            if (groupPos2 != indicatorGroupId) {
                                View viewNext = listView.getChildAt(nEndPos - listView.getFirstVisiblePosition());
                                showHeight = viewNext.getTop();
                            }
                            //通过负边距来生成顶部移动的效果
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) indicatorGroup.getLayoutParams();
                            layoutParams.topMargin = -(indicatorGroupHeight - showHeight);
                            indicatorGroup.setLayoutParams(layoutParams);

                        }
                    }
                }
            }
        });

        // Returning true consumes the click so the list's own expand and collapse are skipped and
        // the animated versions run instead.
        mContacterList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (mContacterList.isGroupExpanded(groupPosition)) {
                    mContacterList.collapseGroupWithAnimation(groupPosition);
                } else {
                    mContacterList.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });


        mSideBar = (SideBar) mMainContactsView.findViewById(R.id.sidebar_view);
        mAlphabeticText = (TextView) mMainContactsView.findViewById(R.id.alphabetic_txt);
        mAlphabeticText.setBackgroundColor(Color.parseColor("#caebd0"));
        mSideBar.setTextView(mAlphabeticText);
        // From here on the async contacts loader is allowed to run; onDestroy clears the flag
        // again.
        isFragmentInit = true;
        return mMainContactsView;
    }

    /**
     * Rebuilds both section titles with the current list sizes, e.g. three groups give the groups
     * title followed by "  (3)".
     */
    private void initGrouping() {
        itemGroup.setTitle(getResources().getString(R.string.contacts_groups) + "  (" + mGroups.size() + ")");
        itemSingle.setTitle(getResources().getString(R.string.contacts_linkman) + "  (" + mContacters.size() + ")");

        itemGroup.setItems(mGroups);
        itemSingle.setItems(mContacters);

        // Clearing first keeps items at exactly two entries however often this runs.
        items.clear();
        items.add(itemGroup);
        items.add(itemSingle);
    }


    /**
     * Registers EventBus before posting the load events, since the fragment itself is the
     * subscriber that handles PrepareContactsDataEvent and would miss it otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);//注册eventbus
        MobclickAgent.onPageStart("ContactsFragment");
        init();
        // Data is loaded only once the app configuration, or at least its contacts part, reports
        // complete.
        if (AppConfigManager.getInstance().isComplete() || AppConfigManager.getInstance().isContactersComplete()) {
            prepareContactsData("onResume");
            prepareContactGroupData("onResume");
        }

    }

    /**
     * Offers deleting the friend or deleting all messages with them; customer service contacts get
     * no dialog, and the press is always consumed.
     */
    private View.OnLongClickListener mContactLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            Object obj = v.findViewById(R.id.contact_name_txt).getTag();
            // Any tag that is not a Group is cast to User, so contact rows must carry a User tag.
            if (!(obj instanceof Group)) {
                final User user = (User) obj;
                if (!CustomerService.isCustomerServiceJid(user.getJID())) {
                    View view = LayoutInflater.from(context)
                            .inflate(R.layout.contactor_delview, null);
                    Button delbtn = (Button) view.findViewById(R.id.del_btn);
                    delbtn.setText(getResources().getString(R.string.delete_user));
                    Button delSessionMsg = (Button) view.findViewById(R.id.del_session_all_msg_btn);
                    delSessionMsg.setText(getResources().getString(R.string.delete_all_msg_of_this_user));

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(view);
                    mAlertDialog = builder.create();
                    mAlertDialog.setCanceledOnTouchOutside(true);
                    mAlertDialog.setCancelable(true);
                    mAlertDialog.show();

                    delbtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OperationUtil.deleteOneFriend(user, getActivity());
                            mAlertDialog.cancel();
                        }
                    });

                    delSessionMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Message deletion is requested by broadcast carrying the contact's
                            // JID; the dialog closes right after sending.
                            Intent intent = new Intent(Constant.DELETE_CONTACT_MSG_ACTION);
                            intent.putExtra("delete_contact_msg_key", user.getJID());
                            context.sendBroadcast(intent);
                            mAlertDialog.cancel();
                        }
                    });
                }
            }
            return true;
        }
    };

    /**
     * Undoes onResume: stops EventBus delivery, unregisters the receiver and closes an open dialog
     * so it does not outlive the page.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ContactsFragment");
        EventBus.getDefault().unregister(this);//unregister eventbus
        // Guarded because the receiver may already be null; it is nulled so the next init
        // registers a fresh one.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Clearing the flag stops later async contact loads from running against a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isFragmentInit = false;
    }

    /**
     * A non-null added user triggers a toast with its display name and a full contacts reload.
     */
    @Override
    protected void addUserReceive(User user) {
        if (user != null) {
            showToast(getResources().getString(R.string.navi_contacts) + user.getDisplayName() + getResources().getString(R.string.had_added));
            prepareContactsData("addUserReceive");
        }
    }

    /**
     * A deleted contact is not removed here; a full reload rebuilds the list from
     * ContacterManager.
     */
    @Override
    protected void deleteUserReceive(String jid) {
        prepareContactsData("deleteUserReceive");
    }

    @Override
    protected void changePresenceReceive() {
        prepareContactsData("changePresenceReceive");
    }

    @Override
    protected void updateUserReceive() {
        prepareContactsData("updateUserReceive");
    }

    /**
     * The notice itself is unused; a subscription broadcast only triggers a contacts reload.
     */
    protected void subscripUserReceive(Notice notice) {
        prepareContactsData("subscripUserReceive");
    }

    @Override
    protected void msgReceive(IMMessage msg) {
    }

    /**
     * Runs on an EventBus background thread: reads the contact list, sorts it in place by the
     * pinyin comparator, reads the unread notice count and hands both to the main thread.
     */
    public void onEventAsync(PrepareContactsDataEvent event) {
        Log.i(TAG, "run in thread:" + Thread.currentThread().getName());
        if (isFragmentInit) {
            List<User> contacters = ContacterManager.getInstance().getContacterList();
            Collections.sort(contacters, mPinyinComparator);

            int unread = NoticeManager.getInstance().getUnreadNoticeCount();

            // Both fields are set before RefreshContactsEvent is sent, so the main-thread handler
            // reads the new values.
            mTempContacters = contacters;
            unreadNewUserCount = unread;

            EventBusUtils.sendEvent(new RefreshContactsEvent());
        }
    }

    /**
     * Called on the main thread after either loader finishes; it shows whatever each loader last
     * stored, so one load finishing early still shows the other's older or empty data.
     */
    public void onEventMainThread(RefreshContactsEvent event) {
        Log.i(TAG, "receive one event in thread should be main,it is:" + Thread.currentThread().getName());

        //用户信息+推送通知 装载
        if (AppConfigManager.getInstance().isSignUp()) {
            mUserNewContacterImg.setVisibility(View.VISIBLE);
        } else {
            mUserNewContacterImg.setVisibility(View.GONE);
        }

        // 联系人和群组分别异步加载，先到的一方刷新时另一方可能尚未加载
        mContacters.clear();
        // Copying into the existing lists keeps the same list objects that initGrouping hands to
        // the sections.
        if (mTempContacters != null) {
            mContacters.addAll(mTempContacters);
        }

        mGroups.clear();
        if (mTempGroups != null) {
            mGroups.addAll(mTempGroups);
        }

        // Section titles carry the counts, e.g. "Groups  (3)". They are rebuilt only here, so the
        // add and info-changed handlers below change the rows but not the counts.
        initGrouping();
        // The sections are rebuilt before the adapter refresh so the titles show the new counts.
        adapter.refreshlist(items);
        // 只有一个联系人时隐藏侧边栏和底部视图
        if (mContacters.size() == 1) {
            mSideBar.setVisibility(View.GONE);
            // The count checks avoid removing a footer that is not attached or adding it twice.
            if (mContacterList.getFooterViewsCount() > 0) {
                mContacterList.removeFooterView(mFooterView);
            }
        } else {
            mSideBar.setVisibility(View.VISIBLE);
            if (mContacterList.getFooterViewsCount() == 0) {
                mContacterList.addFooterView(mFooterView);
            }
        }
        // Updates the header red dot from the count stored by the last contacts load.
        refreshRedPoint();
    }

    /**
     * Handles broadcasts on the main thread; most actions end in a contacts reload, and the
     * refresh request also reloads groups.
     */
    private class ContacterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                Log.i(TAG, "action:" + action);
            }
            // A key status change first refreshes the main title bar, then the contacts.
            if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
                mainActivityinterface.refreshMainTitleView();
                prepareContactsData("AKEY_STATUS_UPDATE");
            } else if (Constant.ROSTER_DELETED.equals(action)) {
                String jid = intent.getStringExtra("aim_user");
                deleteUserReceive(jid);
            } else if (Constant.ROSTER_PRESENCE_CHANGED.equals(action)) {
                // Presence changes and refresh requests are ignored until MessageManager reports
                // itself initialised.
                if (MessageManager.getInstance().isInit()) {
                    changePresenceReceive();
                }
            } else if (Constant.ROSTER_SUBSCRIPTION.equals(action)) {
                Notice notice = (Notice) intent.getParcelableExtra("aim_notify");
                subscripUserReceive(notice);
            } else if (Constant.RECV_REQUEST_CONTACTS_REFRESH_ACTION.equals(action)) {
                if (MessageManager.getInstance().isInit()) {
                    prepareContactsData("RECV_REQUEST_CONTACTS_REFRESH_ACTION");
                    prepareContactGroupData("RECV_REQUEST_CONTACTS_REFRESH_ACTION");
                }
            } else if (Constant.RESET_SIDEBAR_ACTION.equals(action)) {
                if (mSideBar != null && mSideBar.isShow()) {
                    mSideBar.resetSideBar();
                }
            }
        }
    }

    /**
     * Only posts the event; the actual load runs in onEventAsync, and only while this fragment is
     * registered with EventBus.
     */
    private void prepareContactsData(String come) {
        Log.i(TAG, "start prepare contacts data,come:" + come);
        EventBus.getDefault().post(new PrepareContactsDataEvent());
    }

    /**
     * 组装联系人相关的数据 异步执行数据读取，避免阻塞刷新界面
     */
    private void prepareContactGroupData(String come) {
        Log.i(TAG, "start prepare contacts group date,come:" + come);
        // Each call builds a new subscriber and starts a new load; earlier loads are not waited
        // for.
        if (mLoadGroupSubscriber != null && mLoadGroupSubscriber.isUnsubscribed()) {
            Log.i(TAG, "subscriber exited,so unsubscribe:" + come);
            mLoadGroupSubscriber.unsubscribe();
        } else {
            Log.i(TAG, "go to subscribe:" + come);
        }

        // Its onNext runs on the main thread because of observeOn and only signals a refresh; the
        // groups reach the view through mTempGroups.
        mLoadGroupSubscriber = new rx.Subscriber<List<Group>>() {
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
            public void onNext(List<Group> groups) {
                EventBusUtils.sendEvent(new RefreshContactsEvent());
            }
        };

        // subscribeOn(io) runs the GroupManager query off the main thread and stores it in
        // mTempGroups before emitting it.
        Observable.create(new Observable.OnSubscribe<List<Group>>() {
            @Override
            public void call(Subscriber<? super List<Group>> subscriber) {
                mTempGroups = GroupManager.getInstance().getAllGroup();
                subscriber.onNext(mTempGroups);
                subscriber.onCompleted();
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(mLoadGroupSubscriber);

    }

    /**
     * Shows the dot only for a positive count and passes the same count to the main activity so
     * its tab marker stays in sync.
     */
    private void refreshRedPoint() {
        if (unreadNewUserCount > 0) {
            mNewUserNotifyImg.setVisibility(View.VISIBLE);
        } else {
            mNewUserNotifyImg.setVisibility(View.GONE);
        }
        // 请求重绘红点
        mainActivityinterface.UnreadNewUserImg_interface(unreadNewUserCount);
    }

    /**
     * Redraws the dot from the stored count without reloading it.
     */
    public void onEventMainThread(RefreshNoticeRedPointEvent event) {
        refreshRedPoint();
    }

    /**
     * Delivered on a background thread; a finished friend sync triggers a contacts reload.
     */
    public void onEventAsync(SyncFriendsFinishEvent event) {
        prepareContactsData("friends-list-sync-over");
    }

    /**
     * The user is removed at once from the shown list and a full reload follows to rebuild the
     * sections and counts.
     */
    public void onEventMainThread(UserDeletedEvent event) {
        boolean ret = mContacters.remove(event.mUesr);
        Log.i(TAG, "remove one user result:" + ret);
        prepareContactsData("UserDeletedEvent");
    }

    /**
     * Inserts the new user into the shown list and re-sorts it so it lands in pinyin order without
     * a reload.
     */
    public void onEventMainThread(AddUserResultEvent event) {
        User u = event.mUser;
        if (u != null) {
            mContacters.add(u);
            Collections.sort(mContacters, mPinyinComparator);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Re-sorts only when the event says the user's sort letter may have changed; otherwise just
     * redraws the rows.
     */
    public void onEventMainThread(UserInfoChangedEvent event) {
        if (event.isNeedRefreshSortLetter) {
            Collections.sort(mContacters, mPinyinComparator);
        }
        adapter.notifyDataSetChanged();
    }

}
