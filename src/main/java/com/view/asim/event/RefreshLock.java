/*
 * Marker event with an empty constructor and no data.
 */
package com.view.asim.event;

public class RefreshLock {

    public RefreshLock() {

    }
}
