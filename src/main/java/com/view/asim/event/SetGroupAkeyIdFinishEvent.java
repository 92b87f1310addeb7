/*
 * Reports the outcome of setting a group's akey id as a result string, together with the id and
 * the group simple name.
 */
package com.view.asim.event;

public class SetGroupAkeyIdFinishEvent {
    public String mResult;
    public String mAkeyId;
    public String mSimpleName;

    public SetGroupAkeyIdFinishEvent(String ret, String akeyid, String simplename){
        mResult = ret;
        mAkeyId = akeyid;
        mSimpleName = simplename;
    }
}
