/*
 * Carries the deleted User in the field spelled mUesr.
 */
package com.view.asim.event;

import com.view.asim.model.User;

public class UserDeletedEvent {
    public User mUesr;
    public UserDeletedEvent(User user){
        mUesr = user;
    }
}
