/*
 * Event carrying a group simple name string, set at construction.
 */
package com.view.asim.event;

public class RefreshGroupMemberEvent {
    public String mSimpName;

    public RefreshGroupMemberEvent(String simpName){
        mSimpName = simpName;
    }
}
