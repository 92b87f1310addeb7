/*
 * Pairs a join-group Notice with an option string for handling it; the constructor takes the
 * notice first.
 */
package com.view.asim.event;

import com.view.asim.model.Notice;

public class StartHandleJoinGroupRequestEvent {
    public String mOption;
    public Notice mNotice;

    public StartHandleJoinGroupRequestEvent(Notice notice, String option ) {
            this.mNotice = notice;
            mOption = option;
    }
}
