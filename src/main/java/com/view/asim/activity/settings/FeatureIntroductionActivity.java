/*
 * Shows a web page in a WebView: either the feature introduction or the user agreement, chosen by
 * the integer extra WEB_URL_KEY. AppConfigManager.getAppType also decides the page: types 2 and 3
 * select their own pages, and any other type uses the default. onCreate has init pick the URL and
 * title and configure WebView settings, then starts the load. A progress bar shows from page start
 * until the page finishes or fails. While the screen is resumed, an AKeyReceiver registered for
 * Constant.AKEY_STATUS_UPDATE recolours the title bar and back button to match
 * AKeyManager.isSecurity.
 */
package com.view.asim.activity.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.comm.Constant;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.newui.main.chat.app.SwipeBackActivity;

/**
 * 功能介绍 界面
 */
public class FeatureIntroductionActivity extends SwipeBackActivity {
	private static String FEATURE_INTRODUCTION_WEB_URL = "http://m.vendor.example/guide/app-android.html";
	private static String ENTERPRISE_FEATURE_INTRODUCTION_WEB_URL = "http://m.vendor.example/guide/enterprise-android.html";
	private static String GOV_FEATURE_INTRODUCTION_WEB_URL = "http://m.vendor.example/guide/gov-android.html";

	private WebView webview;
	private ProgressBar progressBar;

	private String url;

	private TextView mBackTxt = null;

	private AKeyReceiver receiver = null;

    private String ENTERPRISE_USER_LICENSE_LINK = "http://cdn1.vendor.example/agreement_ent.html"; // 企业版用户协议协议连接
    private String GOV_USER_LICENSE_LINK = "http://cdn1.vendor.example/agreement_gov.html"; // 政务版用户协议链接
	/**
	 * Intent extra key read in init; its value must be FEATURE_INTRODUCTION (1) or USER_AGREEMENT
	 * (2).
	 */
	public static String WEB_URL_KEY= "web_url_key";
	public static int FEATURE_INTRODUCTION = 1;
	public static int USER_AGREEMENT = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feature_introduction);
		init();
		queryFeatureIntroduction();
	}

	/**
	 * 加载功能介绍或用户协议页面
	 */
	private void queryFeatureIntroduction() {
		webview.loadUrl(url);
		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				progressBar.setVisibility(View.GONE);
			}
		});
	}


	private void init() {
		// Defaults to 0 when the extra is absent, which matches neither constant and leads to
		// finish.
		int key = getIntent().getIntExtra(WEB_URL_KEY, 0);
		webview = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		mBackTxt = (TextView) findViewById(R.id.title_back_btn);
		mBackTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if(key == FEATURE_INTRODUCTION){
		    if (AppConfigManager.getAppType() == 2)
		        url = ENTERPRISE_FEATURE_INTRODUCTION_WEB_URL;
		    else if (AppConfigManager.getAppType() == 3)
		        url = GOV_FEATURE_INTRODUCTION_WEB_URL;
		    else
		        url = FEATURE_INTRODUCTION_WEB_URL;
			mBackTxt.setText(R.string.feature_introduction);
		} else if (key == USER_AGREEMENT) {
		    StringBuilder sb = new StringBuilder();
		    if (AppConfigManager.getAppType() == 2)
		        sb.append(ENTERPRISE_USER_LICENSE_LINK);
		    else if (AppConfigManager.getAppType() == 3)
		        sb.append(GOV_USER_LICENSE_LINK);
		    else {
		        sb.append("http://");
		        if(AppConfigManager.getInstance().getServer().getQiniuPublicHtml() == null) {
		            sb.append("cdn2.vendor.example");
		        } else {
		            sb.append(AppConfigManager.getInstance().getServer().getQiniuPublicHtml());
		        }
		        sb.append("/agreement.html");
		    }
		    url = sb.toString();
			// The title is agreement_title formatted with the application name.
			mBackTxt.setText(String.format(getString(R.string.agreement_title), AsimApplication.getAppName()));
		} else {
			// finish only requests closing; the rest of init and onCreate still run.
			finish();
		}
		// Created here, but registered only in onResume and unregistered in onPause.
		receiver = new AKeyReceiver();
		WebSettings webSettings = webview.getSettings();
		setSettings(webSettings);
	}

	private void setSettings(WebSettings setting) {
	    // JavaScript, DOM storage and database storage are enabled so that scripted pages can run
	    // and store data.
	    setting.setJavaScriptEnabled(true);// 设置是否允许webview使用JavaScript脚本
	    setting.setBuiltInZoomControls(true);// 设置是否支持缩略
	    setting.setDisplayZoomControls(false);// 隐藏webview缩放按钮
	    setting.setSupportZoom(true);// 设置是否支持缩放
	    setting.setDomStorageEnabled(true);// 启用或禁用DOM缓存
	    setting.setDatabaseEnabled(true);
	    // Overview mode together with a wide viewport zooms pages out to fit the screen width.
	    setting.setLoadWithOverviewMode(true);// 设置WebView加载的页面的模式
	    // 宽完全扩展到整个视图宽度
        setting.setUseWideViewPort(true);// 设置webview是否支持viewport宽度设置
	}

	private void refresh() {
		refreshViewOnAUKeyStatusChange();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.AKEY_STATUS_UPDATE);
		// Registered on each resume, so broadcasts sent while paused are missed; the refresh right
		// after catches up on any change made meanwhile.
		registerReceiver(receiver, filter);
		refresh();
	}

	private void refreshViewOnAUKeyStatusChange() {
		View titleBar = findViewById(R.id.main_head);
		if (AKeyManager.isSecurity()) {
			/** 改变 titlebar 背景 */
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			/** 改变返回按钮 */
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Any exception is swallowed, for example the IllegalArgumentException raised when the
			// receiver is not registered.
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	private class AKeyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver registered through a Context runs onReceive on the main thread by
			// default, so it can touch views directly.
			refresh();
		}
	}
}
