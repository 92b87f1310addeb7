/*
 * Carries private info for either a user or a group.
 */
package com.view.asim.event;

import com.view.asim.model.Group;
import com.view.asim.model.User;

public class UserExPrivateInfoEvent {

    public String userName;
    public String groupName;
    public User user;
    public Group group;

    /**
     * In the user form, groupName and group stay null.
     */
    public UserExPrivateInfoEvent(String jid, User user){
        this.userName = jid;
        this.user = user;
    }

    /**
     * In the group form, userName and user stay null.
     */
    public UserExPrivateInfoEvent(String groupName, Group group) {
        this.groupName = groupName;
        this.group = group;
    }
}
