/*
 * Event carrying one source string, supplied by whoever posts it.
 */
package com.view.asim.event;

public class CheckLoginEvent {
    public String mSrc;

    public CheckLoginEvent(String src) {
        mSrc = src;
    }
}
