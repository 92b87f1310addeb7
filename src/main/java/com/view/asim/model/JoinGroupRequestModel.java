/*
 * Plain data holder for a request to join a group: who asked, the reason and the direction of the
 * request, plus group-level settings and avatar data. Nothing is validated or derived; every field
 * is read and written only through its getter and setter. toString reports just the name,
 * requester, reason and direction.
 */
package com.view.asim.model;

import android.graphics.Bitmap;

public class JoinGroupRequestModel {
    
    /**
     * The two direction constants hold the literal strings "to" and "from"; the model itself never
     * compares mDirection against them.
     */
    public static final String JOIN_REQUESTER="to";
    public static final String JOIN_HANDLER="from";
    
    private String mSimpleName;
    private String mRequester;
    private String mReason;
    private String mDirection;
    private boolean security;
    private String news;
    private String avatarUrl;
    private boolean bannedStatus;
    private boolean audioStatus;
    /**
     * Unlike the banned and audio flags, push status is kept as a string rather than a boolean.
     */
    private String pushStatus;
    private String mGroupNickname;
    /**
     * Holds the decoded image in memory alongside avatarUrl; the two are set independently and
     * nothing here keeps them in step.
     */
    private Bitmap mAvatar;
    private String mAkeyId;
    
    @Override
    public String toString() {
        return "JoinGroupRequestModel [mSimpleName=" + mSimpleName + ", mRequester=" + mRequester + ", mReason="
                + mReason + ", mDirection=" + mDirection+"]";
    }
    public boolean isSecurity() {
        return security;
    }
    public void setSecurity(boolean security) {
        this.security = security;
    }
    public String getNews() {
        return news;
    }
    public void setNews(String news) {
        this.news = news;
    }
    public String getAvatarUrl() {
        return avatarUrl;
    }
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
    public boolean getBannedStatus() {
        return bannedStatus;
    }
    public void setBannedStatus(boolean bannedStatus) {
        this.bannedStatus = bannedStatus;
    }
    public boolean getAudioStatus() {
        return audioStatus;
    }
    public void setAudioStatus(boolean audioStatus) {
        this.audioStatus = audioStatus;
    }
    public String getPushStatus() {
        return pushStatus;
    }
    public void setPushStatus(String pushStatus) {
        this.pushStatus = pushStatus;
    }
    public String getmGroupNickname() {
        return mGroupNickname;
    }
    public void setmGroupNickname(String mGroupNickname) {
        this.mGroupNickname = mGroupNickname;
    }
    public Bitmap getmAvatar() {
        return mAvatar;
    }
    public void setmAvatar(Bitmap mAvatar) {
        this.mAvatar = mAvatar;
    }
    public String getmAkeyId() {
        return mAkeyId;
    }
    public void setmAkeyId(String mAkeyId) {
        this.mAkeyId = mAkeyId;
    }
    public String getmDirection() {
        return mDirection;
    }
    public void setmDirection(String mDirection) {
        this.mDirection = mDirection;
    }
    public String getmSimpleName() {
        return mSimpleName;
    }
    public void setmSimpleName(String mSimpleName) {
        this.mSimpleName = mSimpleName;
    }
    public String getmRequester() {
        return mRequester;
    }
    public void setmRequester(String mRequester) {
        this.mRequester = mRequester;
    }
    public String getmReason() {
        return mReason;
    }
    public void setmReason(String mReason) {
        this.mReason = mReason;
    }
    /**
     * Sets only the four request fields; the flags stay false and all other references stay null
     * until their setters are called.
     */
    public JoinGroupRequestModel(String mSimpleName, String mRequester, String mReason,String direction) {
        super();
        this.mSimpleName = mSimpleName;
        this.mRequester = mRequester;
        this.mReason = mReason;
        this.mDirection=direction;
    }
    
    /**
     * Leaves every field at its default, so callers fill it entirely through setters.
     */
    public JoinGroupRequestModel(){
        
    }
}
