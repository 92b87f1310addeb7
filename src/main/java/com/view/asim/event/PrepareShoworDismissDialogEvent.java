/*
 * Event carrying one action string in a public field with a capitalised name.
 */
package com.view.asim.event;

public class PrepareShoworDismissDialogEvent{

    public String Action;

    public PrepareShoworDismissDialogEvent(String action){
        this.Action = action;
    }
}
