package com.xiaomi.mipush.sdk;

import android.content.Context;

/**
 * Stand-in for the Xiaomi push client (the push service cannot be had here). It keeps the alias
 * that the app sets, to which the push service's stand-in (the runner's push action) delivers;
 * no command result comes back, and no push notification stays posted, so there is none to clear.
 */
public class MiPushClient {
    private static volatile String alias;

    private MiPushClient() {
    }

    public static void clearNotification(Context context) {
    }

    public static void setAlias(Context context, String alias, String category) {
        MiPushClient.alias = alias;
    }

    /** The alias that the app set last, or null. */
    public static String alias() {
        return alias;
    }
}
