/*
 * Pairs a new security phone number with the reqId it belongs to. Both are set through the
 * constructor or the setters, and both stay null otherwise.
 */
package com.view.asim.model;

public class SecurityPhone {
    private String mPhoneNum ;//security  new phone
    private String reqId ;

    public SecurityPhone(String phoneNum,String reqId) {
        this.mPhoneNum=phoneNum;
        this.reqId=reqId;
    }

    public SecurityPhone(){

    }


    public String getmPhoneNum() {
        return mPhoneNum;
    }

    public void setmPhoneNum(String mPhoneNum) {
        this.mPhoneNum = mPhoneNum;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }
}
