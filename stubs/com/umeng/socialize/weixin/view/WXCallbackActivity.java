package com.umeng.socialize.weixin.view;

import android.app.Activity;

/**
 * Stand-in for Umeng social's WXCallbackActivity, the screen that WeChat calls back after a share
 * or sign-in. WeChat cannot be had here, so no callback comes: a plain Activity.
 */
public class WXCallbackActivity extends Activity {
}
