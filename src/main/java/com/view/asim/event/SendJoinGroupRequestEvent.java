/*
 * Carries an id, a group simple name and tips text; the constructor's notify and content arguments
 * fill id and mSimpleName.
 */
package com.view.asim.event;

public class SendJoinGroupRequestEvent {

    public long id;
    public String mSimpleName;
    public String mTips;
    public SendJoinGroupRequestEvent(long notify, String content, String tips) {
        this.id = notify;
        this.mSimpleName = content;
        this.mTips = tips;
    }
}
