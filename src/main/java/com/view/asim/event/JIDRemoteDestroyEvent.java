/*
 * Event pairing a single-chat session ID with a long timestamp, both public and set at
 * construction.
 */
package com.view.asim.event;

public class JIDRemoteDestroyEvent
{
    /**
     * 需要删除的单聊会话ID
     */
    public String mFrom;

    /**
     * 删除会话时间
     */
    public long mTimestamp;

    public JIDRemoteDestroyEvent(String from, long timestamp)
    {
        mFrom = from;
        mTimestamp = timestamp;
    }

}
