/*
 * Event pairing a new nickname with a simple name, both public strings set at construction.
 */
package com.view.asim.event;

public class GMemNicknameChangedEvent
{
    public String mName;
    public String mSimpleName;

    public GMemNicknameChangedEvent(String name, String sn)
    {
        mName = name;
        mSimpleName = sn;
    }
}
