/*
 * Carries only the path string handed to the QR code parse.
 */
package com.view.asim.event;

public class StartParseQRCodeEvent {
    public String path;

    public StartParseQRCodeEvent(String path) {
        this.path = path;
    }
}
