/*
 * Shows a group the user has not joined yet, taken from GroupManager's temporary group store by
 * the "aim_group" extra, and lets the user open the owner's profile or ask to join. Joining goes
 * through several steps. The button opens TipsInputActivity for a result. An OK result stamps the
 * id field and posts SendJoinGroupRequestEvent. onEventAsync sends the request off the main thread
 * and posts JoinGroupFinishEvent, which onEventMainThread handles on the UI thread. The id field
 * is the state shared by these steps: events whose id differs are ignored. A broadcast receiver,
 * registered only between onResume and onPause, redraws the views and closes the screen when a
 * call-state broadcast reports destruction.
 */
package com.view.asim.activity.im;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.event.JoinGroupFinishEvent;
import com.view.asim.event.SendJoinGroupRequestEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.AvatarManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.Group;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.model.User;
import com.view.asim.receiver.UnStableChatStatusReceiver;
import com.view.asim.view.CircleImageView;

import de.greenrobot.event.EventBus;

/**
 * 未加入群聊时的预览界面
 */
public class GroupPreviewActivity extends ActivitySupport {
    public static final String TAG = "GroupInfoActivity";
    private Group mGroup;
    private TextView mGroupNicknameTxt, mGroupOwnerTxt, mGroupDescriptionTxt, mGroupAkeyIdTxt;
    private TextView mBackTxtBtn;
    private ImageView mSecImg;
    private CircleImageView mGroupAvatar;
    private Button mJoinGroupBtn;
    /**
     * Stays -1 until a join request is sent, then holds that request's millisecond timestamp. Both
     * EventBus handlers compare it with the event's id, so events that carry another id are
     * skipped.
     */
    private long id = -1L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.group_preview_layout);
        init(savedInstanceState);
        // Registration happens even when init has already called finish(); onDestroy's unregister
        // pairs with it.
        EventBus.getDefault().register(this);
    }

    private void init(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // If the group is not in the temporary store, the activity finishes without binding any
        // views or listeners.
        mGroup = GroupManager.getInstance().getOneGroupFromTempGroup(intent.getStringExtra("aim_group"));
        if (mGroup == null) {
            Log.w(TAG, "group is null");
            finish();
        } else {
            mBackTxtBtn = (TextView) findViewById(R.id.title_back_btn);
            mBackTxtBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupPreviewActivity.this.finish();
                }
            });
            mSecImg = (ImageView) findViewById(R.id.security_img);
            mGroupAvatar = (CircleImageView) findViewById(R.id.group_avatar_img);
            mGroupNicknameTxt = (TextView) findViewById(R.id.group_nick_text);
            mGroupOwnerTxt = (TextView) findViewById(R.id.group_owner_text);
            mGroupDescriptionTxt = (TextView) findViewById(R.id.group_description_text);
            mGroupAkeyIdTxt = (TextView) findViewById(R.id.group_akey_id);
            mJoinGroupBtn = (Button) findViewById(R.id.request_join_group_btn);
            // The profile mode depends on the owner's state. An unknown user opens in stranger
            // mode and the owner is first added to the contacts. A known user who is in the
            // contacts opens in friend mode. Otherwise the mode is me mode when the logged-in
            // username owns the group, or stranger mode when it does not.
            mGroupOwnerTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mGroup == null) {
                        Log.w(TAG, "group is null");
                    } else {
                        String jid = mGroup.getmOwner().getJID();
                        Intent intent = new Intent();
                        // Looks the owner up by the local part of the JID, for example "user@host"
                        // gives "user", without a server query.
                        User u = ContacterManager.getInstance().getUserInfoByName(jid.split("@")[0], false, false);
                        if (u == null) {
                            intent.putExtra("show_mode", UserInfoActivity.STRANGER_MODE);
                            if (mGroup.getmOwner() == null) {
                                Log.w(TAG, "mWner is null");
                                return;
                            }
                            ContacterManager.getInstance().addOneUserIntoContacters(mGroup.getmOwner());
                        } else {
                            if (ContacterManager.getInstance().contactersContainsKey(jid)) {
                                intent.putExtra("show_mode", UserInfoActivity.FRIEND_MODE);
                            } else {
                                if (mGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
                                    intent.putExtra("show_mode", UserInfoActivity.ME_MODE);
                                } else {
                                    intent.putExtra("show_mode", UserInfoActivity.STRANGER_MODE);
                                }
                            }
                        }
                        // UserInfoActivity receives the full owner JID under "aim_user", not the
                        // stripped name used for the lookup above.
                        intent.putExtra("query_his_info", false);
                        intent.putExtra("aim_user", jid);
                        intent.setClass(GroupPreviewActivity.this, UserInfoActivity.class);
                        startActivity(intent);
                    }
                }
            });
            mJoinGroupBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The simple name passed as "aim_user" comes back in the result data and
                    // becomes the target of the join request. Request code 53 must match the case
                    // in onActivityResult.
                    Intent intent = new Intent(GroupPreviewActivity.this, TipsInputActivity.class);
                    intent.putExtra("ver_type", "join_group_ver");
                    intent.putExtra("aim_user", mGroup.getSimpleName());
                    startActivityForResult(intent, 53);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on every resume and removed in onPause, so broadcasts change
        // the screen only while it is in the foreground.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.AKEY_STATUS_UPDATE);
        filter.addAction(Constant.UNSTABLECHAT_CALL_STATE);
        registerReceiver(receiver, filter);
        // Redraws all three view parts on each resume, so that changes made while the screen was
        // paused are shown.
        setGroupInfoView();
        refreshViewOnAUKeyStatusChange();
        refreshUserSecurityStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that exception is caught and printed here.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the nickname's left compound drawable and keeps its right one, which is index 2 in
     * the left, top, right, bottom array.
     */
    private void refreshUserSecurityStatus() {
        Drawable leftIcon = null;
        Drawable[] icons = mGroupNicknameTxt.getCompoundDrawables();
        mGroupNicknameTxt.setCompoundDrawables(leftIcon, null, icons[2], null);
    }

    @Override
    public void onDestroy() {
        // Dismissing the dialog before the activity goes away keeps its window from outliving the
        // activity.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // LIFE CYCLE

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * The secure title bar colors are used only when the group is marked secure and AKeyManager
     * reports "running_switch_on". Every other state gets the default colors.
     */
    private void refreshViewOnAUKeyStatusChange() {
        View titleBar = findViewById(R.id.main_head);
        String securityState = AKeyManager.getInstance().getSecMode();
        if (mGroup.isSecurity() && ("running_switch_on".equals(securityState) || "running_switch_on".equals(securityState))) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
        } else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background);
        }
    }

    /**
     * A call-state broadcast closes the screen only when its call info has state
     * "callstate_destroy". The other registered action, AKEY_STATUS_UPDATE, redraws the same three
     * view parts as onResume.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "refresh group info,action:" + action);
            if (action.equals(Constant.UNSTABLECHAT_CALL_STATE)) {
                UnStableCallInfo callInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.CALLSTATEINFO_KEY);
                if (callInfo != null) {
                    if (callInfo.getState().equals("callstate_destroy")) {
                        finish();
                    }
                }
            } else {
                setGroupInfoView();
                refreshViewOnAUKeyStatusChange();
                refreshUserSecurityStatus();
            }
        }
    };

    protected void setGroupInfoView() {
        AvatarManager.getInstance().displayGroupAvatar(mGroup, mGroupAvatar);
        mGroupNicknameTxt.setTextColor(getResources().getColor(R.color.darkgray));
        mGroupNicknameTxt.setText(mGroup.getNickName());
        // The name stored in the contacts wins over the display name held in the group's own owner
        // object.
        if (ContacterManager.getInstance().contactersContainsKey(mGroup.getOwner())) {
            User u = ContacterManager.getInstance().getUserIncontacters(mGroup.getOwner());
            mGroupOwnerTxt.setText(u.getDisplayName());
        } else {
            mGroupOwnerTxt.setText(mGroup.getmOwner().getDisplayName());
        }
        mGroupDescriptionTxt.setText(mGroup.getNews());
        String owner = null;
        // owner stays null when there is no owner object or its JID is the empty string.
        if (mGroup.getmOwner() != null && !"".equals(mGroup.getmOwner().getJID())) {
            owner = mGroup.getmOwner().getJID();
        }
        // For a secure group, the key icon comes from the owner's user record. That record is
        // another user looked up by JID, or the current user when the owner is the user. If owner
        // is null or no record is found, the icon's visibility is left as it was.
        if (mGroup.isSecurity()) {
            if (owner != null && !owner.equals(ContacterManager.getInstance().getUserMe().getJID())) {
                Log.i(TAG, "owner is other :" + owner);
                User mUser = ContacterManager.getInstance().getUserInfoByJid(owner);
                if (mUser != null) {
                    mSecImg.setImageResource(getUserAKeyImage(mUser));
                    mSecImg.setVisibility(View.VISIBLE);
                }
            } else if (owner != null && owner.equals(ContacterManager.getInstance().getUserMe().getJID())) {
                Log.i(TAG, "owner is me :" + owner);
                User userMe = ContacterManager.getInstance().getUserMe();
                if (userMe != null) {
                    mSecImg.setImageResource(getUserAKeyImage(userMe));
                    mSecImg.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mSecImg.setVisibility(View.GONE);
        }
        Log.i(TAG, "akey id is " + mGroup.getAkeyId());
        mGroupAkeyIdTxt.setText(mGroup.getAkeyId());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 53 goes on. A missing simple name or a connection
        // that is not effective ends the handling early, and the offline case shows a toast.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 53:
                    String simpleName = data.getStringExtra("aim_user");
                    String tips = data.getStringExtra("ver_tips_key");
                    if (simpleName == null) {
                        Log.w(TAG, "simple name is null");
                        break;
                    }
                    Log.i(TAG, "my tips is :" + tips);
                    if (!XmppConnectionManager.getInstance().isEffective()) {
                        Log.w(TAG, "net error op failed");
                        showToast(getString(R.string.sec_mode_open_timeout));
                        break;
                    }
                    mProgressDialog = new ProgressDialog(context);
                    String string = getString(R.string.sending_join_request);
                    mProgressDialog.setTitle("" + string);
                    // The dialog can be cancelled, but cancelling does not change id. The request
                    // still runs, and its finish event is still handled when it arrives.
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.show();
                    // Each request gets a fresh id, for example 1234. Only events carrying 1234
                    // are acted on afterwards.
                    id = System.currentTimeMillis();
                    EventBus.getDefault().post(new SendJoinGroupRequestEvent(id, simpleName, tips));
                    break;
            }
        }
    }

    // EVENTBUS
    public void onEventAsync(SendJoinGroupRequestEvent event) {
        if (id == event.id) {
            String res = GroupManager.getInstance().sendJoinGroupRequest(event.mSimpleName, event.mTips);
            EventBus.getDefault().post(new JoinGroupFinishEvent(event.id, res, event.mSimpleName));
        } else {
            Log.w(TAG, "other event-async");
        }
    }

    /**
     * Runs on the UI thread. It dismisses the dialog, lets GroupManager process the result and
     * closes the screen whatever the outcome. A toast appears only when the result equals
     * "success".
     */
    public void onEventMainThread(JoinGroupFinishEvent event) {
        if (id == event.id) {
            dismissmDialog();
            GroupManager.getInstance().handleRequestJoinGroupResult(event);
            finish();
            if ("success".equals(event.mResult)) {
                showToast(getString(R.string.join_group_req_suc));
            }
        } else {
            Log.w(TAG, "other event-main");
        }
    }
}
