/*
 * Carries the akey id to search; the sole constructor always overwrites the null initialiser.
 */
package com.view.asim.event;

public class StartSearchGroupEvent {

    public String mAkeyId = null;

    public StartSearchGroupEvent(String akeyid) {
        mAkeyId = akeyid;
    }
}
