/*
 * Carries only the jid of the user whose info is queried.
 */
package com.view.asim.event;

public class StartQueryUserInfoEvent {
    public String mJid;

    public StartQueryUserInfoEvent(String jid){
        mJid = jid;
    }
}
