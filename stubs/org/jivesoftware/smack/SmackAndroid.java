package org.jivesoftware.smack;

import android.content.Context;

/**
 * Stand-in for SmackAndroid of the Android build of Smack, which Smack 3.2.1 lacks.
 * Smack 3.2.1 finds its configuration and providers through the class loader by itself, so
 * init() has nothing to set up: it keeps the context until onDestroy().
 */
public class SmackAndroid {
    private Context context;

    private SmackAndroid(Context context) {
        this.context = context;
    }

    public static SmackAndroid init(Context context) {
        return new SmackAndroid(context);
    }

    public void onDestroy() {
        context = null;
    }
}
