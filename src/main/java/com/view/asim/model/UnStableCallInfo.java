/*
 * Parcelable holder for three strings, a JID, a state and an unStableChatID, so the record can be
 * written to a Parcel, rebuilt from it, and copied with clone.
 */
package com.view.asim.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UnStableCallInfo implements Parcelable{

    private String JID = null;
    private String state = null;

    public UnStableCallInfo(String jID, String state , String unStableChatID) {
        JID = jID;
        this.state = state;
        this.unStableChatID = unStableChatID;
    }

    private String unStableChatID = null;

    public String getJID() {
        return JID;
    }
    public void setJID(String jID) {
        JID = jID;
    }

    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }

    public String getUnStableChatID() {
        return unStableChatID;
    }
    public void setUnStableChatID(String unStableChatID) { this.unStableChatID = unStableChatID; }

    public static final String UNSTABLECALLINFOKEY = "unstablecallinfo_key";

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The write order must match the read order in createFromParcel, so a new field goes at the
     * same position in both. Null strings are allowed, because Parcel writes and reads them back
     * as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(JID);
        dest.writeString(state);
        dest.writeString(unStableChatID);
    }

    public static final Parcelable.Creator<UnStableCallInfo> CREATOR = new Parcelable.Creator<UnStableCallInfo>() {

        @Override
        public UnStableCallInfo createFromParcel(Parcel source) {
            UnStableCallInfo unstableCallInfo = new UnStableCallInfo(null, null, null);

            unstableCallInfo.JID = source.readString();
            unstableCallInfo.state = source.readString();
            unstableCallInfo.unStableChatID = source.readString();

            return unstableCallInfo;
        }

        @Override
        public UnStableCallInfo[] newArray(int size) {
            return new UnStableCallInfo[size];
        }

    };

    /**
     * Builds a new instance through the setters instead of calling super.clone, so the class needs
     * no Cloneable. The copy shares the same immutable strings.
     */
    @Override
    public  UnStableCallInfo clone() {
        UnStableCallInfo unStableCallInfo = new UnStableCallInfo(null,null,null);
        unStableCallInfo.setJID( JID);
        unStableCallInfo.setState(state);
        unStableCallInfo.setUnStableChatID(unStableChatID);
        return unStableCallInfo;
    }

}
