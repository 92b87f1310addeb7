/*
 * Carries a User and whether that user is a friend.
 */
package com.view.asim.event;

import com.view.asim.model.User;

/**
 * 用户信息 好友关系 表述
 */
public class UserInfoChangedEvent {

    public boolean isFriend;
    /**
     * Not set by the constructor, so it stays false unless a caller assigns it.
     */
    public boolean isNeedRefreshSortLetter;
    public User mUser;
    public UserInfoChangedEvent(boolean isFriend, User user){
        this.isFriend = isFriend;
        this.mUser = user;
    }
}
