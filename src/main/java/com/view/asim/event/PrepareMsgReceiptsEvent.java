/*
 * Marker event with only an empty constructor and no data.
 */
package com.view.asim.event;

public class PrepareMsgReceiptsEvent {
    public PrepareMsgReceiptsEvent() {
    }
}
