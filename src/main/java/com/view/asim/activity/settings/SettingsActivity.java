/*
 * Settings menu in which openOnClick wires each row to start its activity. The
 * feature-introduction row and the user-agreement row both start FeatureIntroductionActivity and
 * differ only in the page key put in the intent. The agreement row's label is filled from
 * agreement_title with the app name, and the exit button hands the work to
 * AkeyChatUtils.handleExitProgress.
 */
package com.view.asim.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;
import com.view.asim.utils.AkeyChatUtils;

/**
 * 设置：进入安全、隐私、聊天设置，查看功能介绍和服务协议，退出登录。
 */
public class SettingsActivity extends SwipeBackActivity {
	private static final String TAG = "SettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		findViewById(R.id.title_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		openOnClick(R.id.security_settings_txt, SecuritySettingActivity.class, 0);
		openOnClick(R.id.privacy_settings_txt, PrivacySettingActivity.class, 0);
		openOnClick(R.id.chat_settings_txt, ChatSettingActivity.class, 0);
		openOnClick(R.id.feature_introduction_txt, FeatureIntroductionActivity.class,
				FeatureIntroductionActivity.FEATURE_INTRODUCTION);
		openOnClick(R.id.user_agreement_txt, FeatureIntroductionActivity.class,
				FeatureIntroductionActivity.USER_AGREEMENT);
		((TextView) findViewById(R.id.user_agreement_txt)).setText(
				String.format(getString(R.string.agreement_title), AsimApplication.getAppName()));

		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mProgressDialog is not declared in this class; it comes from the superclass and
				// is passed in for the exit flow to use.
				AkeyChatUtils.handleExitProgress(SettingsActivity.this, mProgressDialog,
						getString(R.string.settings_exit_remind));
			}
		});
	}

	/** 点击 viewId 时打开 cls；webKey 不为 0 时是 FeatureIntroductionActivity 要显示的网页 */
	private void openOnClick(int viewId, final Class<?> cls, final int webKey) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, cls);
				// 0 means no extra, so a page key must be nonzero to reach
				// FeatureIntroductionActivity; the other rows pass 0 and start their screens with
				// a bare intent.
				if (webKey != 0) {
					intent.putExtra(FeatureIntroductionActivity.WEB_URL_KEY, webKey);
				}
				startActivity(intent);
			}
		});
	}
}
