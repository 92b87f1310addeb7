/*
 * Marker event with an empty constructor and no fields.
 */
package com.view.asim.event;

public class LoadLocalSuccessEvent {

    public LoadLocalSuccessEvent() {

    }
}
