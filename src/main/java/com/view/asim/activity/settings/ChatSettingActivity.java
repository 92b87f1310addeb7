/*
 * Chat settings screen with a back button, a switch for the message notice sound, a
 * delete-all-messages action behind a confirm dialog, and a throttled sync-account-data entry.
 * init wires these controls once from onCreate, after the layout is inflated. onResume then
 * repaints the title bar and back button from AKeyManager's secure-mode string each time the
 * screen comes forward. Deletion runs off the main thread in an AsyncTask that turns the integer
 * from MessageManager.clearAllMsg into a success or failure toast. The sound switch hands its new
 * state to SetMessageNoticeSoundTask.
 */
package com.view.asim.activity.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jakewharton.rxbinding.view.RxView;
import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.task.SetMessageNoticeSoundTask;
import com.view.asim.utils.AkeyChatUtils;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.functions.Action1;

public class ChatSettingActivity extends SwipeBackActivity {
    private TextView mBackTextBtn;

    private ToggleButton mMessageNoticeVoiceSwitch;

    private ProgressDialog mDialog;
    private View mDeleteAllMessage;

    private View mSyncAccountData;
    /**
     * Holds the handle returned by subscribing to the throttled click stream of the sync row.
     */
    private Subscription mSyncAccountDataSub;


    private static final String TAG = "ChatSettingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before setContentView, because a window feature must be requested before
        // content is added or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_settings);
        // init looks views up by id, so it has to run after setContentView has inflated the
        // layout.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a secure-mode change made while another screen was on top also
        // shows here.
        refreshViewOnAUKeyStatusChange();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化界面控件及点击事件
     */
    private void init() {
        // Must be assigned here, because refreshViewOnAUKeyStatusChange restyles this view and
        // onResume always follows onCreate.
        mBackTextBtn = (TextView) findViewById(R.id.chat_set_back_btn);
        mBackTextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mDeleteAllMessage = findViewById(R.id.delete_all_message);
        mDeleteAllMessage.setVisibility(View.GONE);
        mDeleteAllMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChatSettingActivity.this);
                builder.setMessage(getResources().getString(R.string.delete_all_message));
                builder.setPositiveButton(getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes the confirm dialog first, so only the progress dialog is
                                // visible while the delete runs.
                                dialog.dismiss();
                                new AsyncTask<Void, Void, Boolean>() {

                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        // onPreExecute and onPostExecute both run on the UI
                                        // thread, so the dialog is created and dismissed on the
                                        // same thread that owns the views.
                                        mDialog = new ProgressDialog(ChatSettingActivity.this);
                                        mDialog.show();
                                    }

                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        // Runs on the background thread, so a long delete does not
                                        // block the UI.
                                        int ret = MessageManager.getInstance().clearAllMsg();
                                        Log.i(TAG, "delete all message,result:" + ret);
                                        // Maps the return code to three states: -1 gives false,
                                        // zero or more gives true, and any other negative gives
                                        // null. For example, 12 gives true, -1 gives false and -3
                                        // gives null.
                                        return (ret == -1) ? Boolean.valueOf(false)
                                                : ((ret >= 0) ? Boolean.valueOf(true) : null);
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        super.onPostExecute(result);
                                        mDialog.dismiss();
                                        // null and false both end in the failed toast; only true
                                        // shows the success toast.
                                        if (result == null) {
                                            Toast
                                                    .makeText(
                                                            ChatSettingActivity.this,
                                                            getResources()
                                                                    .getString(
                                                                            R.string.delete_all_message_failed),
                                                            Toast.LENGTH_SHORT).show();
                                        } else {
                                            if (result) {
                                                Toast
                                                        .makeText(
                                                                ChatSettingActivity.this,
                                                                getResources()
                                                                        .getString(
                                                                                R.string.delete_all_message_success),
                                                                Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast
                                                        .makeText(
                                                                ChatSettingActivity.this,
                                                                getResources()
                                                                        .getString(
                                                                                R.string.delete_all_message_failed),
                                                                Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }.execute();
                            }
                        });
                builder.setNegativeButton(
                        getResources().getString(R.string.cancel),
                        new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }

        });

        mMessageNoticeVoiceSwitch = (ToggleButton) findViewById(R.id.message_notice_voice_btn);
        // The switch starts from the stored preference rather than from the layout's default
        // state.
        mMessageNoticeVoiceSwitch.setChecked(AppConfigManager.getInstance()
                .getPrivacyMessageNoticeVoiceSwitch());
        mMessageNoticeVoiceSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String pushswitch;
                // A ToggleButton flips its checked state before calling its click listener, so
                // isChecked here is the state the user just chose, which maps to "open" or
                // "close".
                if (mMessageNoticeVoiceSwitch.isChecked()) {
                    pushswitch = "open";
                } else {
                    pushswitch = "close";
                }
                // The task receives the current user's JID, the "open"/"close" word and the switch
                // view itself.
                SetMessageNoticeSoundTask task = new SetMessageNoticeSoundTask(ContacterManager
                        .getInstance().getUserMe().getJID(), pushswitch, mMessageNoticeVoiceSwitch);
                task.execute();
            }
        });

        mSyncAccountData = findViewById(R.id.sync_account_data);
        // throttleFirst passes a click and then drops any further clicks for 500 ms, so a double
        // tap starts the flow once. For example, taps at 0, 200 and 600 ms let through only the
        // ones at 0 and 600.
        mSyncAccountDataSub = RxView.clicks(mSyncAccountData).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                startExitProgress();
            }
        });
    }

    private void startExitProgress() {
        // The progress dialog is created on first use and reused on later clicks.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        AkeyChatUtils.handleExitProgress(this, mProgressDialog, getString(R.string.sync_account_data_reminder));
    }

    /**
     * 根据一键加密状态的变化，刷新布局
     */
    private void refreshViewOnAUKeyStatusChange() {
        View titleBar = findViewById(R.id.main_head);
        // Only the exact string "running_switch_on" selects the dark styling. Because equals is
        // called on the literal, a null mode simply falls through to the default branch.
        String securityState = AKeyManager.getInstance().getSecMode();
        if ("running_switch_on".equals(securityState)
                || "running_switch_on".equals(securityState)) {
            /** 改变 titlebar 背景 */
            titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            /** 改变返回按钮 */
            mBackTextBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
        } else {
            // Default title bar colour and back-button background, used for every other secure
            // mode.
            titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            mBackTextBtn.setBackgroundResource(R.drawable.title_clickable_background);
        }

    }
}
