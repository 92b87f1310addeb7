/*
 * Carries a group simple name and new owner; the first argument is the group, the second the
 * owner.
 */
package com.view.asim.event;

public class StartTransferGroupOwnerEvent {
    public String mGroupSimpleName;
    public String mNewOwner;

    public StartTransferGroupOwnerEvent(String content, String content2) {
        mGroupSimpleName = content;
        mNewOwner = content2;
    }
}
