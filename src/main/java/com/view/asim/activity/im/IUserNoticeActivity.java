/*
 * Contract for screens that take a notice text and handle contact or group selection.
 */
package com.view.asim.activity.im;

public abstract interface IUserNoticeActivity {
    public abstract void setNotice(String notice);

    public abstract void onNoticeContactsSelected();

    public abstract void onNoticeGroupSelected();
}
