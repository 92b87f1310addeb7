/*
 * Marker event with no fields; receivers act on its type alone.
 */
package com.view.asim.event;

public class PrepareContactsDataEvent {

    public PrepareContactsDataEvent() {
    }
}
