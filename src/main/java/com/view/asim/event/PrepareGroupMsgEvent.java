/*
 * Event carrying one boolean need-to-bottom flag, set at construction.
 */
package com.view.asim.event;

public class PrepareGroupMsgEvent {
    public boolean mNeedToBottom;

    public PrepareGroupMsgEvent(boolean needBottom) {
        mNeedToBottom = needBottom;

    }
}
