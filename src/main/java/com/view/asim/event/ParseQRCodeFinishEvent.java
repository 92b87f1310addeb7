/*
 * Event holding one result string, with SCAN_FAILED defined as a sentinel value for it.
 */
package com.view.asim.event;

public class ParseQRCodeFinishEvent {
    public static final String SCAN_FAILED = "scan_failed";
    public String result;

    public ParseQRCodeFinishEvent(String result) {
        this.result = result;
    }
}
