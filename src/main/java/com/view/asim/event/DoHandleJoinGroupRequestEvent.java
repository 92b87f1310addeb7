/*
 * Event pairing a Notice with an option string; the constructor takes the notice first, which is
 * the reverse of the field order.
 */
package com.view.asim.event;

import com.view.asim.model.Notice;

public class DoHandleJoinGroupRequestEvent
{
    public String mOption;

    public Notice mNotice;

    public DoHandleJoinGroupRequestEvent(Notice n, String option)
    {
        mNotice = n;
        mOption = option;
    }
}
