/*
 * Carries only the jid that the avator refresh applies to.
 */
package com.view.asim.event;

/**
 * 用户拉取Avator成功
 */
public class RefreshUserAvatorEvent {

    public String jid;

    public RefreshUserAvatorEvent(String jid){
        this.jid = jid;
    }
}
