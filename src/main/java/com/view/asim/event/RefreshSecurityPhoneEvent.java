/*
 * Carries no data; the event's class alone is the signal.
 */
package com.view.asim.event;

public class RefreshSecurityPhoneEvent {
}
