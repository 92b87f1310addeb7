/*
 * Lets the user change the app password from three text fields. Tapping the modify button runs
 * checkPassword, and a PasswordModifyTask is started with the new password only when that check
 * passes. While the screen is visible, a receiver listens for AKEY_STATUS_UPDATE broadcasts and
 * recolours the title bar and back button from AKeyManager's current security mode. init must run
 * before the first refresh in onResume, because the refresh uses the back button it binds.
 */
package com.view.asim.activity.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.comm.Constant;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.task.PasswordModifyTask;
import com.view.asim.utils.ValidateUtil;

/**
 * 应用程序密码修改
 */
public class ModifyPasswordActivity extends ActivitySupport {
    public static final String TAG = "ModifyPasswordActivity";

    private TextView mBackTxtBtn;
    /** 修改按钮 */
    private Button mModifyPasswordBtn = null;
    /** 原密码 */
    private EditText mOldPasswordText = null;
    /**
     * 新密码
     */
    private EditText mNewPasswordText = null;
    /** 确认密码 */
    private EditText mNewPasswordCfmText = null;

    private Context cntx;

    /**
     * Registered in onResume and unregistered in onPause, so status broadcasts restyle the title
     * bar only while the activity is in the foreground; other actions are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
                refreshViewOnAUKeyStatusChange();
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.modify_password_layout);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.AKEY_STATUS_UPDATE);
        this.registerReceiver(receiver, filter);
        // Refreshing once on resume picks up any status change that was broadcast while the
        // receiver was unregistered.
        refreshViewOnAUKeyStatusChange();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        unregisterReceiver(receiver);
    }

    /**
     * Chooses the title colours from the security mode string. Any value other than the one
     * tested, including null, falls through to the green theme.
     */
    private void refreshViewOnAUKeyStatusChange() {
        View titleBar = findViewById(R.id.main_head);
        String securityState = AKeyManager.getInstance().getSecMode();
        if ("running_switch_on".equals(securityState) ||
                "running_switch_on".equals(securityState)) {
            // 密盾功能开启，黑色主题
            titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background_black);
        } else {
            // 密盾功能关闭，绿色主题
            titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            mBackTxtBtn.setBackgroundResource(R.drawable.title_clickable_background);
        }
    }

    /**
     * Must run after setContentView, since every findViewById here reads views from
     * modify_password_layout.
     */
    private void init() {
        cntx = this;
        mBackTxtBtn = (TextView) findViewById(R.id.title_back_btn);
        mBackTxtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mModifyPasswordBtn = (Button) findViewById(R.id.modify_btn);
        mModifyPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                if (checkPassword()) {
                    // The trimmed value is the one checkPassword validated, so leading or trailing
                    // spaces typed by the user are not part of the new password.
                    String newPwd = mNewPasswordText.getText().toString().trim();
                    Log.d(TAG, "start modify passwd task");
                    PasswordModifyTask task = new PasswordModifyTask(ModifyPasswordActivity.this,
                            newPwd);
                    // An empty argument array is passed; the activity and new password reach the
                    // task through its constructor.
                    task.execute(new String[0]);
                }
            }
        });

        mOldPasswordText = (EditText) findViewById(R.id.old_password_input_txt);
        mNewPasswordText = (EditText) findViewById(R.id.new_pwd_1);
        mNewPasswordCfmText = (EditText) findViewById(R.id.new_pwd_2);
    }

    /**
     * Returns true only when all three fields are filled, the trimmed old password equals the one
     * AppConfigManager holds, both new entries are 6 to 15 characters long, and they match. Each
     * failed check shows its own toast, and the first failure wins. Because the || chain
     * short-circuits, fields after the first empty one are not passed to ValidateUtil.isEmpty.
     */
    private boolean checkPassword() {
        boolean NotEmpty = true;
        boolean isCompleted = false;
        if (ValidateUtil.isEmpty(mOldPasswordText,
                getResources().getString(R.string.input_old_pwd))
                || ValidateUtil.isEmpty(mNewPasswordText,
                        getResources().getString(R.string.input_new_pwd))
                || ValidateUtil.isEmpty(mNewPasswordCfmText,
                        getResources().getString(R.string.input_new_pwd_again))) {
            NotEmpty = false;
        }

        if (NotEmpty) {
            String oldPwd = mOldPasswordText.getText().toString().trim();
            String newPwd1 = mNewPasswordText.getText().toString().trim();
            String newPwd2 = mNewPasswordCfmText.getText().toString().trim();
            if (!oldPwd.equals(AppConfigManager.getInstance().getPassword())) {
                isCompleted = false;
                showToast(getResources().getString(R.string.old_pwd_mismatch));
            } else if ((newPwd1.length() < 6 || newPwd1.length() > 15)
                    || (newPwd2.length() < 6 || newPwd2.length() > 15)) {
                isCompleted = false;
                showToast(getResources().getString(R.string.pwd_length_less));
            } else if (!newPwd1.equals(newPwd2)) {
                isCompleted = false;
                showToast(getResources().getString(R.string.new_pwd_mismatch));
            } else {
                isCompleted = true;
            }
        }

        return isCompleted;
    }

    @Override
    public void onDestroy() {
        // mProgressDialog comes from ActivitySupport; it is dismissed before super.onDestroy so a
        // shown dialog does not outlive its window.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        super.onDestroy();
    }
}
