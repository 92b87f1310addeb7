/*
 * Event holding only a session ID string, which is passed in through the constructor.
 */
package com.view.asim.event;

/**
 * 当前sessionid用户message消息数为0
 */
public class CleanUnreadMsgNumEvent {
    public String sessionId;

    public CleanUnreadMsgNumEvent(String specificSessionId){
        sessionId = specificSessionId;
    }
}
