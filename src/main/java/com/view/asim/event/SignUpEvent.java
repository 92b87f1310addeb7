/*
 * Carries the User object that the sign-up applies to.
 */
package com.view.asim.event;

import com.view.asim.model.User;

public class SignUpEvent {

    public User user;
    public SignUpEvent(User user) {
        this.user = user;
    }
}
