/*
 * Event holding three strings (with, source and reply), each assigned to a public field by the
 * constructor.
 */
package com.view.asim.event;

public class HandleGroupRequestSynResultEvent
{
    public String mWith;
    public String mSrc;
    public String mReply;

    public HandleGroupRequestSynResultEvent(String with, String src, String reply)
    {
        mWith = with;
        mSrc = src;
        mReply = reply;
    }
}
