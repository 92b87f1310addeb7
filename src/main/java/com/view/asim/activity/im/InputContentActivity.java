/*
 * Single-field text entry screen whose only handled purpose, input_enterprise_ip, edits an
 * enterprise server address kept in the enterprise_config preferences. init reads the purpose
 * extra and prefills the field from the stored value or a built-in default host. On confirm it
 * saves the text and posts a SetEnterpriseIPFinishEvent over the event bus before closing. The
 * header colours follow AKeyManager's security state, refreshed on each resume and whenever an
 * AKEY_STATUS_UPDATE broadcast arrives while the screen is in the foreground.
 */
package com.view.asim.activity.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.comm.Constant;
import com.view.asim.event.SetEnterpriseIPFinishEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.utils.EventBusUtils;

public class InputContentActivity extends ActivitySupport {
  
    private static final String TAG = "InputContentActivity";
    
    private TextView mTitleTxt = null;
    
    private Button   mInputCfm = null;
    
    private EditText mInputTxt = null;
    
    private SharedPreferences mSharedPre;
    
    /**
     * Value of the purpose extra; when it is null or any other value, nothing is prefilled and
     * confirm does nothing.
     */
    private String mPurpose;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.input_content_layout);
        init();
    }

    protected void init() {
        Intent mIntent = this.getIntent();
        if (null != mIntent) {
            this.mPurpose = mIntent.getStringExtra("purpose");
        }
        // Private preferences file; the same key is read for the prefill and written on confirm.
        this.mSharedPre= this.getSharedPreferences("enterprise_config", Context.MODE_PRIVATE);
        this.mTitleTxt = (TextView) findViewById(R.id.title_back_btn);
        this.mInputTxt = (EditText) findViewById(R.id.input_txt);
        this.mInputCfm = (Button) findViewById(R.id.input_cfm_btn);
        // The title text doubles as the back control, cancelling with an empty result intent.
        this.mTitleTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED,intent);
                finish();
            }
        });
        if ("input_enterprise_ip".equals(this.mPurpose)) {
            this.mTitleTxt.setText(getString(R.string.set_enterprise_ip));
            this.mInputTxt.setHint(getString(R.string.input_enterprise_ip_hint));
            String ip = this.mSharedPre.getString("enterpriser_ip_key", null);
            // Covers both a missing key and a stored empty string.
            if (TextUtils.isEmpty(ip)) {
                String defaultValue = "manager.test.enterprise.example";
                this.mInputTxt.setText(defaultValue);
                // The cursor goes to the end of the prefilled text so that typing appends.
                this.mInputTxt.setSelection(defaultValue.length());
            } else {
                this.mInputTxt.setText(ip);
                this.mInputTxt.setSelection(ip.length());
            }
        }
        this.mInputCfm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("input_enterprise_ip".equals(mPurpose)) {
                    String ipAddr = mInputTxt.getText().toString();
                    // commit writes synchronously, so the value is stored before the event is
                    // sent.
                    mSharedPre.edit().putString("enterpriser_ip_key", ipAddr).commit();
                    SetEnterpriseIPFinishEvent event = new SetEnterpriseIPFinishEvent();
                    event.mIP = ipAddr;
                    EventBusUtils.sendEvent(event);
                    // No explicit result is set here; the event carries the new address.
                    finish();
                }
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED,intent);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constant.AKEY_STATUS_UPDATE);
        // Registered on resume and released in onPause, so the receiver is active only while the
        // screen is in the foreground. The two calls must stay paired, or unregisterReceiver
        // throws.
        registerReceiver(receiver, filter);
        // Also refreshed directly, because a status change while paused produced no broadcast for
        // this receiver.
        refreshViewOnAUKeyStatusChange();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    /**
     * Switches the header colour and title background between the secure and normal themes.
     */
    private void refreshViewOnAUKeyStatusChange() {
        View mainHead = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) { // 保密模式
            mainHead.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
            this.mTitleTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
        } else { // 普通版本
            mainHead.setBackgroundColor(getResources().getColor(R.color.blackish_green));
            this.mTitleTxt.setBackgroundResource(R.drawable.title_clickable_background);
        }
    }
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (Constant.AKEY_STATUS_UPDATE.equals(action)) {
                refreshViewOnAUKeyStatusChange();
            }
        }
    };

}
