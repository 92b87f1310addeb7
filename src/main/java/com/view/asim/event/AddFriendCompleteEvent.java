/*
 * Event with one public field, the name of the user just added as a friend.
 */
package com.view.asim.event;

public class AddFriendCompleteEvent
{
    /**
     * 本地和谁加为好友
     */
    public String with;
}
