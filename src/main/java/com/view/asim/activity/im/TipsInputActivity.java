/*
 * Lets the user type a short verification message for a friend or group-join request and returns
 * it to the calling screen. init reads the target JID and screen type from the launching intent,
 * then wires the back and confirm actions. Confirm passes the text through checkTips before
 * returning RESULT_OK; back paths return RESULT_CANCELED. While the screen is resumed, a broadcast
 * receiver recolours the title bar whenever the key status changes.
 */
package com.view.asim.activity.im;

import android.app.Activity;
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

/**
 * 增加用户时需要校验消息
 * 
 */
public class TipsInputActivity extends ActivitySupport
{
    private final static String TAG = "TipsInputActivity";
    
    /**
     * 点击返回按钮
     */
    private TextView mTitleTxt = null;
    
    /**
     * 点击确定按钮
     */
    private Button mTipsInputCfm = null;
    
    /**
     * 消息输入框
     */
    private EditText mTipsInputTxt = null;
    
    /**
     * 目标用户JID
     */
    private String mJid = null;
    
    /**
     * 验证消息界面类型
     */
    private String mType;
    
    /**
     * Registered only between onResume and onPause, so status updates that arrive while paused are
     * missed; onResume covers them by refreshing once on its own.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Constant.AKEY_STATUS_UPDATE.equals(action))
            {
                refreshViewOnAUKeyStatusChange();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ver_tips_input_layout);

        init();
    }
    
    /**
     * 构建增加用户验证界面
     */
    protected void init()
    {
        // Both extras may be absent, leaving the fields null; a null type simply keeps the default
        // title and hint.
        mJid = getIntent().getStringExtra("aim_user");
        mType = getIntent().getStringExtra("ver_type");
        Log.i(TAG, " key,jid:" + mJid + "," + "type:" + mType);
        
        mTitleTxt = (TextView)findViewById(R.id.title_back_btn);
        mTitleTxt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 返回没有结果页面
                Intent intent = new Intent();
                // 设定返回状态标识
                TipsInputActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        
        mTipsInputCfm = (Button)findViewById(R.id.add_user_cfm_btn);
        mTipsInputTxt = (EditText)findViewById(R.id.add_user_tips_txt);
        
        // Only the "join_group_ver" type changes the title and hint; any other value keeps the
        // layout's add-user text.
        if ("join_group_ver".equals(mType))
        {
            mTitleTxt.setText(getString(R.string.request_join));
            mTipsInputTxt.setHint(R.string.pls_input_ver_info);
        }
        mTipsInputCfm.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // The message is returned only if it passes the length check; otherwise a toast is
                // shown and the screen stays open.
                if (checkTips())
                {
                    closeInput();
                    Intent intent = new Intent();
                    // The caller gets the typed text and the same JID it passed in under
                    // "aim_user", so it can match the reply to its request.
                    intent.putExtra("ver_tips_key", mTipsInputTxt.getText().toString());
                    intent.putExtra("aim_user", mJid);
                    TipsInputActivity.this.setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }
    
    @Override
    public void onBackPressed()
    {
        // The cancel result must be set before super.onBackPressed() finishes the activity, or the
        // caller would not see it.
        Intent intent = new Intent();
        // 设定返回状态标识
        TipsInputActivity.this.setResult(Activity.RESULT_CANCELED, intent);
        super.onBackPressed();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.AKEY_STATUS_UPDATE);
        // Paired with the unregisterReceiver in onPause; each resume registers it again.
        registerReceiver(receiver, filter);
        
        // Applies the current key status at once, since no broadcast may arrive while the screen
        // is shown.
        refreshViewOnAUKeyStatusChange();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        unregisterReceiver(receiver);
    }
    
    private void refreshViewOnAUKeyStatusChange()
    {
        View titleBar = findViewById(R.id.main_head);
        // Only the exact value "running_switch_on" selects the secure-mode colours; any other
        // value, including null, falls to the normal ones.
        String securityState = AKeyManager.getInstance().getSecMode();

        // 安全模式下更改activity背景
        if ("running_switch_on".equals(securityState))
        {
            titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            mTitleTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
        }
        else
        {
            titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            mTitleTxt.setBackgroundResource(R.drawable.title_clickable_background);
        }
    }
    
    /**
     * 校验输入的验证消息的长度
     */
    private boolean checkTips()
    {
        // Limit is 15 characters: a 15-character message passes, a 16-character one is rejected.
        if (mTipsInputTxt.getText().toString().length() > 15)
        {
            showToast(getString(R.string.remarknickname_invalid));
            return false;
        }
        else
        {
            return true;
        }
    }
}
