/*
 * Event carrying one boolean need-to-bottom flag, set at construction.
 */
package com.view.asim.event;

public class RefreshGroupMsgEvent {
    public boolean mNeedToBottom;

    public RefreshGroupMsgEvent(boolean needBottom) {
        mNeedToBottom = needBottom;
    }
}
