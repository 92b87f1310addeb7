package com.umeng.analytics;

/**
 * Stand-in for Umeng analytics' AnalyticsConfig: MobclickAgent's stand-in sends nothing, so
 * there is nothing to encrypt.
 */
public class AnalyticsConfig {
    private AnalyticsConfig() {
    }

    public static void enableEncrypt(boolean enabled) {
    }
}
