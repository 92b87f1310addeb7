/*
 * Plain holder for one user match: a name, an asimId, a nick and a friend marker kept as a String.
 * It is filled through the four-argument constructor or the setters, and every field starts null.
 */
package com.view.asim.model;

public class SearchUserWithAsimIdAndPhoneNumber {

    private String mName = null;
    private String mAsimId = null;
    private String mNick = null;
    private String mFriend = null;

    public SearchUserWithAsimIdAndPhoneNumber() {

    }

    /**
     * The arguments come in the order name, asimId, nick, friend, while toString prints them as
     * name, nick, asimId, friend.
     */
    public SearchUserWithAsimIdAndPhoneNumber(String name, String asimId, String nick, String friend) {
        mName = name;
        mAsimId = asimId;
        mNick = nick;
        mFriend = friend;
    }

    public String getmName() {
        return mName;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public String getmAsimId() {
        return mAsimId;
    }

    public void setmAsimId(String mAsimId) {
        this.mAsimId = mAsimId;
    }

    public String getmNick() {
        return mNick;
    }

    public void setmNick(String mNick) {
        this.mNick = mNick;
    }

    public String getmFriend() {
        return mFriend;
    }

    public void setmFriend(String mFriend) {
        this.mFriend = mFriend;
    }

    @Override
    public String toString() {
        return "Name :" + mName + " , Nick :" + mNick + " , AsimId :" + mAsimId + " , Friend :" + mFriend;
    }
}
