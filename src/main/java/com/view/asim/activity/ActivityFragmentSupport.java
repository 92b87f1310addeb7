package com.view.asim.activity;

/**
 * 以 Fragment 组成界面的基类(锁屏、主界面)：界面里的 Fragment 通过它使用提示、关闭输入法等公共操作。
 */
public class ActivityFragmentSupport extends ActivitySupport {
}
