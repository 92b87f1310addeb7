/*
 * Marker event with no fields, despite the activity-like name.
 */
package com.view.asim.event;

public class RecreateChatActivity {
    public RecreateChatActivity(){
    }
}
