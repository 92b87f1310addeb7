/*
 * Event holding type and JID strings from the constructor; mEventSrc stays null unless it is
 * assigned afterwards.
 */
package com.view.asim.event;

/**
 * 拉未读数
 */
public class PrepareUnreadCountNumDataEvent
{
    public String Jid;

    public String type;

    public String mEventSrc;

    public PrepareUnreadCountNumDataEvent(String type, String Jid){
        this.Jid = Jid;
        this.type = type;
    }

}
