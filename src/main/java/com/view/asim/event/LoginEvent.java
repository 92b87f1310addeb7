/*
 * Event carrying an int status code; the value 1 is named HAS_NOT_CHOOSE_ENTERPRISE.
 */
package com.view.asim.event;

public class LoginEvent {
    public static final int HAS_NOT_CHOOSE_ENTERPRISE = 1;
    public int statusCode;

    public LoginEvent(int code) {
        statusCode = code;
    }
}
