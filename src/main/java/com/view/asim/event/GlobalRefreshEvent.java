/*
 * Event holding a with string and a chat type string, both set at construction.
 */
package com.view.asim.event;

public class GlobalRefreshEvent
{
    public String mWith;
    public String mChatType;

    public GlobalRefreshEvent(String with, String chatType)
    {
        mWith = with;
        mChatType = chatType;
    }
}
