/*
 * Carries one type string, whose named values are the three TYPE_ABKEY constants.
 */
package com.view.asim.event;

public class RefreshSecuritySetEvent {
    public String type;

    public static final String TYPE_ABKEY_SCAN_START = "type_abkey_scan_start";
    public static final String TYPE_ABKEY_SCAN_STOP = "type_abkey_scan_stop";
    public static final String TYPE_ABKEY_BLUETOOTH_CLOSE = "type_abkey_bluetooth_close";

    /**
     * Leaves type null, so receivers must allow for a missing type.
     */
    public RefreshSecuritySetEvent() {
    }

    public RefreshSecuritySetEvent(String type) {
        this.type = type;
    }
}
