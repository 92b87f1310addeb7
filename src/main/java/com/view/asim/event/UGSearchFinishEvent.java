/*
 * Reports a finished search with its type, value, result and calling Activity; SUCCESS, FAILED and
 * EMPTY name the result strings.
 */
package com.view.asim.event;

import android.app.Activity;

public class UGSearchFinishEvent {

    public static final String SUCCESS = "success";
    public static final String FAILED = "failed";
    public static final String EMPTY = "empty";

    public String type;
    public String value;
    public String result;
    public String userName;
    public Activity activity;

    /**
     * The jid argument is stored in value, and userName stays null.
     */
    public UGSearchFinishEvent(String type, String jid, String result, Activity activity) {
        this.type = type;
        this.value = jid;
        this.result = result;
        this.activity = activity;
    }

    /**
     * Delegates to the four-argument constructor, then adds userName.
     */
    public UGSearchFinishEvent(String type, String jid, String result, String userName, Activity activity) {
        this(type, jid, result, activity);
        this.userName = userName;
    }

}
