package com.xiaomi.mipush.sdk;

import android.content.Context;

/**
 * Stand-in for the Xiaomi push client (the push service cannot be had here). No service
 * registers the app, so an alias is not set and no command result comes back, and no push
 * notification is ever posted, so there is none to clear.
 */
public class MiPushClient {
    private MiPushClient() {
    }

    public static void clearNotification(Context context) {
    }

    public static void setAlias(Context context, String alias, String category) {
    }
}
