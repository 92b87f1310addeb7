/*
 * Reuses Umeng's WeChat callback activity and adds no behaviour of its own.
 */
package com.view.asim.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
