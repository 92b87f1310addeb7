package com.view.asim.activity.im;

import com.view.asim.activity.ActivitySupport;

/**
 * 联系人类界面(企业通讯录、附件管理)的基类：在 FragmentActivity 上承载其页面。
 */
public abstract class AContacterActivity extends ActivitySupport {
}
