/*
 * Event holding four strings (with, source, operation and result), assigned to public fields in
 * the order of the constructor arguments.
 */
package com.view.asim.event;

public class HandleJoinGroupRequestFinishEvent
{
    public String mWith;

    public String mSrc;

    public String mOperation;

    public String mResult;

    public HandleJoinGroupRequestFinishEvent(String with, String src, String operation, String result)
    {
        mWith = with;
        mSrc = src;
        mOperation = operation;
        mResult = result;
    }
}
