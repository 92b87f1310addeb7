/*
 * Event carrying one completion flag, taken either from app config or from the caller.
 */
package com.view.asim.event;

import com.view.asim.manager.AppConfigManager;

public class LoadLocalDataSuccessEvent {

    public boolean hasComplete;

    /**
     * Reads the flag from the AppConfigManager singleton at the moment the event is built, not
     * when it is received.
     */
    public LoadLocalDataSuccessEvent() {
        hasComplete = AppConfigManager.getInstance().isComplete();
    }

    public LoadLocalDataSuccessEvent(boolean fromBroadcast) {
        hasComplete = fromBroadcast;
    }
}
