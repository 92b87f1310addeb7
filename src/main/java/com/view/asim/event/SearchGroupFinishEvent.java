/*
 * Carries an int result and an akey id; the constructor takes the result first.
 */
package com.view.asim.event;

public class SearchGroupFinishEvent {
    public String mAkeyId;
    public int mResult;

    public SearchGroupFinishEvent(int ret,String id){
        mResult = ret;
        mAkeyId =id;
    }
}
