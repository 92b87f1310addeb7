/*
 * Event holding a long object ID, a result string and a simple name, all public and set in the
 * order of the constructor arguments.
 */
package com.view.asim.event;

public class JoinGroupFinishEvent
{
    public long id;

    public String mResult;

    /**
     * 加群请求的对象简名
     */
    public String mSimpleName;

    public JoinGroupFinishEvent(long objectId, String result, String simpleName)
    {
        id = objectId;
        mResult = result;
        mSimpleName = simpleName;
    }

}
