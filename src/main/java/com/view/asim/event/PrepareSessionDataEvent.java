/*
 * Event carrying one source string, mCome, set at construction.
 */
package com.view.asim.event;

public class PrepareSessionDataEvent {

    public String mCome;

    public PrepareSessionDataEvent(String come) {
        mCome = come;
    }

}
