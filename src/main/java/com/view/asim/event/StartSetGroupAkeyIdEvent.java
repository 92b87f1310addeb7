/*
 * Carries a group simple name and the akey id to set on it.
 */
package com.view.asim.event;

public class StartSetGroupAkeyIdEvent {
    public String mSimpleName;
    public String mAkeyId;

    public StartSetGroupAkeyIdEvent(String content, String id){
        mSimpleName = content;
        mAkeyId = id;
    }
}
