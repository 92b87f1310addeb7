/*
 * Has only the default constructor; callers assign mIP directly after creation.
 */
package com.view.asim.event;

public class SetEnterpriseIPFinishEvent {
    public String mIP;
}
