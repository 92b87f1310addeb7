/*
 * Reports a group owner transfer as a result string plus the new owner's name.
 */
package com.view.asim.event;

public class TransferGroupOwnerFinishEvent {
    public String mResult;
    public String mNewOwnerName;

    public TransferGroupOwnerFinishEvent(String result, String name){
        mResult = result;
        mNewOwnerName = name;
    }
}
