/*
 * Event carrying an optional sender object. The no-argument constructor leaves it null, and
 * setSend can fill it in later.
 */
package com.view.asim.event;

public class CloseOtherLockActivityEvent {

    private Object send;

    public Object getSend() {
        return send;
    }

    public void setSend(Object send) {
        this.send = send;
    }

    public CloseOtherLockActivityEvent() {
        super();
    }

    public CloseOtherLockActivityEvent(Object send) {
        this.send = send;
    }
}
