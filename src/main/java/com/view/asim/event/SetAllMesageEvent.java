/*
 * Holds one Intent, set at construction and only read afterwards.
 */
package com.view.asim.event;

import android.content.Intent;

/**
 * 会话中所有未读消息已标记为已读，携带要转发的阅读回执广播
 */
public class SetAllMesageEvent {
    private Intent intent;

    public SetAllMesageEvent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
