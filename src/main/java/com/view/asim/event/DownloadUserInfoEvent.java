/*
 * Event carrying the JID string of one user, set at construction.
 */
package com.view.asim.event;

public class DownloadUserInfoEvent
{
    /**
     * 需要下载用户详细信息的用户JID
     */
    public String mJid;
    
    public DownloadUserInfoEvent(String jid)
    {
        mJid = jid;
    }
}
