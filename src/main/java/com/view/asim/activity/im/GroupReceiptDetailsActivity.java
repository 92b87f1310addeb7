/*
 * Shows, for one group chat message, which members have and have not read or destroyed it, in two
 * grids with count labels. The message comes from the "message.im.key" extra and the group from
 * the "aim_group" extra through GroupManager. refreshReceiptsView shows a blocking dialog and
 * posts PrepareMsgReceiptsEvent. A background handler then queries the server, splits members into
 * mUnDoList and mDoList and posts RefreshMsgReceiptsUIEvent, and the main-thread handler binds the
 * lists and labels. Both lists are written on the background thread and read on the main thread.
 * Receiver and EventBus registration last only from onStart to onStop.
 */
package com.view.asim.activity.im;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.R;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.PrepareMsgReceiptsEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.RefreshMsgReceiptsUIEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.view.GroupElementAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class GroupReceiptDetailsActivity extends SwipeBackActivity {
    private static final String TAG = "GroupReceiptDetailsActivity";
    private GridView mGridView, mReadGridView;
    private TextView mUnReadTextView, mReadTextView, mBackTxtBtn;
    private View mTitleBar;
    /**
     * Holds the latest intent; onNewIntent replaces it.
     */
    private Intent mIntent;
    private ChatMessage mMsg = null;

    /**
     * Set to "on_destroy" when the message status is on_destroy, otherwise to the message's
     * destroy mode. It picks the labels shown and decides whether a RefreshMessageEvent triggers a
     * new query.
     */
    private String mMsgType;

    private Group mGroup;
    /**
     * mUnDoList holds members still pending for the message and mDoList those who are done; both
     * are refilled by each query.
     */
    private ArrayList<Object> mUnDoList = new ArrayList<Object>();
    private ArrayList<Object> mDoList = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Window features must be requested before the content view is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.group_msg_details_layout);
            init(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshView() {
        // A RefreshMessageEvent starts a new query only for "never_burn" messages; for other types
        // it leaves the current lists as they are.
        if ("never_burn".equals(mMsgType)) {
            refreshReceiptsView();
        } else if ("burn_after_read".equals(mMsgType)) {

        }
    }

    private void init(Bundle savedInstanceState) {
        mIntent = getIntent();
        mUnReadTextView = (TextView) findViewById(R.id.unread_msg_count_tv);
        mReadTextView = (TextView) findViewById(R.id.read_msg_count_tv);
        mBackTxtBtn = (TextView) findViewById(R.id.title_back_btn);
        mBackTxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupReceiptDetailsActivity.this.finish();
            }
        });
        mGridView = (GridView) findViewById(R.id.unread_msg_grid);
        mReadGridView = (GridView) findViewById(R.id.read_msg_grid);
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 选中时透明
        mReadGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        if (mIntent != null) {
            mMsg = mIntent.getParcelableExtra("message.im.key");
        } else {
            Log.w(TAG, "intent is null");
        }
        if (mMsg != null) {
            if ("on_destroy".equals(mMsg.getStatus())) {
                mMsgType = "on_destroy";
            } else {
                mMsgType = mMsg.getDestroy();
            }
            // For burn-after-read messages, the labels start at zero before any query returns.
            if ("burn_after_read".equals(mMsgType)) {
                mUnReadTextView.setText(getString(R.string.unburn_preson_counts) + "0");
                mReadTextView.setText(getString(R.string.burn_preson_counts) + "0");
            }
        }
        // Converts the "aim_group" extra to a simple name, then resolves the group. A missing
        // group closes the screen.
        mGroup = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
        if (mGroup == null) {
            Log.w(TAG, "group is null finish activity.");
            finish();
        }
    }

    private void refreshReceiptsView() {
        // One dialog is reused across refreshes. It cannot be cancelled, so it stays up until the
        // results handler dismisses it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(context);
        }
        mProgressDialog.setMessage(getString(R.string.querying_pls_wait));
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        // This needs EventBus registration, which onStart does before onResume calls this method.
        EventBus.getDefault().post(new PrepareMsgReceiptsEvent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.AKEY_STATUS_UPDATE);
        filter.addAction(Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION);
        registerReceiver(receiver, filter);
        registerAsimEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requeries the receipts every time the screen returns to the foreground.
        refreshReceiptsView();
        refreshViewOnAUKeyStatusChange();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pairs with the registrations made in onStart.
        unregisterReceiver(receiver);
        unregisterAsimEvent();
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    // LIFE CYCLE
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // EVENT CALLBACK
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshViewOnAUKeyStatusChange() {
        mTitleBar = findViewById(R.id.main_head);
        String securityState = AKeyManager.getInstance().getSecMode();
        // Same title bar rule as in the preview screen, but safe when mGroup has not been
        // resolved.
        if (mGroup != null && mGroup.isSecurity() && ("running_switch_on".equals(securityState) || "running_switch_on".equals(securityState))) {
            mTitleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
        } else {
            mTitleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mIntent = intent;
        // setIntent matters because the receiver reads "aim_group" through getIntent(). mMsg and
        // mGroup are not reloaded here.
        setIntent(intent);
    }

    private void registerAsimEvent() {
        EventBus.getDefault().register(this);
    }

    private void unregisterAsimEvent() {
        EventBus.getDefault().unregister(this);
    }

    // EVENTBUS
    public void onEventMainThread(RefreshMessageEvent event) {
        ChatMessage msg = event.mMsg;
        if (msg != null && mMsg != null && msg.getUniqueId().equals(mMsg.getUniqueId())) {
            refreshView();
        } else if (msg == null) {
            refreshView();
        }
    }

    /**
     * Runs on an EventBus background thread. When inputs are missing it still posts the UI event,
     * so that the blocking dialog is dismissed.
     */
    public void onEventBackgroundThread(PrepareMsgReceiptsEvent event) {
        if (mMsg == null || mMsg.getUniqueId() == null || mGroup == null || mGroup.getSimpleName() == null) {
            Log.w(TAG, "some var is null give up do refresh");
            EventBus.getDefault().post(new RefreshMsgReceiptsUIEvent());
        } else {
            String messagetype = null;
            // Chooses the status type to ask the server for. A status of on_destroy asks for
            // "remotedestroyed" and burn_after_read asks for "destroyed"; read_only and every
            // other mode ask for "read".
            if ("on_destroy".equals(mMsg.getStatus())) {
                messagetype = "remotedestroyed";
            } else if (mMsg.getDestroy().equals("burn_after_read")) {
                messagetype = "destroyed";
            } else if (mMsg.getDestroy().equals("read_only")) {
                messagetype = "read";
            } else {
                messagetype = "read";
            }
            JSONArray jsonArray = MessageManager.getInstance().queryMsgStatusFromServer(mGroup.getSimpleName(), mMsg.getUniqueId(), messagetype);
            // The lists are cleared only when the server returns an array. On null, the previous
            // lists are shown again.
            if (jsonArray != null) {
                if (mDoList != null) {
                    mDoList.clear();
                }
                if (mUnDoList != null) {
                    mUnDoList.clear();
                }
                try {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject jobj = (JSONObject) jsonArray.get(i);
                        String name = jobj.getString("username");
                        String status = jobj.getString("status");
                        // Each entry is sorted by its status. Pending statuses go to mUnDoList and
                        // done statuses go to mDoList, while unknown statuses and names that are
                        // not group members with a user are dropped. For example, entries "a"
                        // unread and "b" read give counts of 1 and 1.
                        if ("unread".equals(status)
                                || "undestroyed".equals(status)
                                || "unremotedestroyed".equals(status)) {
                            if (mUnDoList == null) {
                                mUnDoList = new ArrayList<Object>();
                            }
                            GroupUser gu = mGroup.getMemberByName(name);
                            if (gu != null && gu.getUser() != null) {
                                mUnDoList.add(gu);
                            } else {
                                Log.w(TAG, "group usser is null,name:" + name);
                            }
                        } else if ("read".equals(status)
                                || "destroyed".equals(status)
                                || "remotedestroyed".equals(status)) {
                            if (mDoList == null) {
                                mDoList = new ArrayList<Object>();
                            }
                            GroupUser gu = mGroup.getMemberByName(name);
                            if (gu != null && gu.getUser() != null) {
                                mDoList.add(gu);
                            } else {
                                Log.w(TAG, "group usser is null,name:" + name);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            EventBus.getDefault().post(new RefreshMsgReceiptsUIEvent());
        }
    }

    public void onEventMainThread(RefreshMsgReceiptsUIEvent event) {
        // New adapters are built on every result. The dialog is dismissed before the labels are
        // set, so an unknown message type still closes it.
        mGridView.setAdapter(new GroupElementAdapter(mUnDoList));
        mReadGridView.setAdapter(new GroupElementAdapter(mDoList));
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        String undoStr = null;
        String doStr = null;
        if ("burn_after_read".equals(mMsgType)) {
            undoStr = getString(R.string.unburn_preson_counts);
            doStr = getString(R.string.burn_preson_counts);
        } else if ("never_burn".equals(mMsgType)) {
            undoStr = getString(R.string.unread_preson_counts);
            doStr = getString(R.string.read_preson_counts);
        } else if ("on_destroy".equals(mMsgType)) {
            undoStr = getString(R.string.undestroy_person_counts);
            doStr = getString(R.string.destroy_person_counts);
        } else {
            Log.w(TAG, "other unknow,messgae type:" + mMsgType);
            return;
        }
        // Each label is the type's prefix followed by the list size, for example 3 pending members
        // shows the prefix and "3".
        if (mUnDoList == null || mUnDoList.size() == 0) {
            mUnReadTextView.setText(undoStr + "0");
        } else {
            mUnReadTextView.setText(undoStr + mUnDoList.size());
        }
        if (mDoList == null) {
            mReadTextView.setText(doStr + "0");
        } else {
            mReadTextView.setText(doStr + mDoList.size());
        }
    }

    /**
     * Acts on group refresh broadcasts: it resolves the group again and closes the screen with an
     * expired notice if the group is gone. Otherwise it redraws only the title bar and does not
     * query the receipts again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "recv action:" + action);
            if (action.equals(Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION)) {
                mGroup = GroupManager.getInstance().getGroupbySimplename(
                        GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
                if (mGroup == null) {
                    Log.w(TAG, "mgroup is null,return.");
                    showToast(getString(R.string.group_expired));
                    finish();
                } else {
                    Log.i(TAG, "refresh read list after recv action:" + action);
                    refreshViewOnAUKeyStatusChange();
                }
            }
        }
    };
}
