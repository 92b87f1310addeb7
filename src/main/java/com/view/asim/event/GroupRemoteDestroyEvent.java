/*
 * Event pairing a group simple name with a member JID, both public and set at construction.
 */
package com.view.asim.event;

public class GroupRemoteDestroyEvent
{
    public String mGroupSimpleName;
    public String mGroupMemberJid;

    public GroupRemoteDestroyEvent(String name, String memJid)
    {
        mGroupSimpleName = name;
        mGroupMemberJid = memJid;
    }
}
