/*
 * Event wrapping an upgrade check bean and an optional type string, expected to be AUTO or MANUAL.
 * The one-argument constructor leaves mType null, so receivers must handle a missing type.
 */
package com.view.asim.event;

import com.view.asim.manager.UpgradeManager;

public class NewAppVersionEvent {
    public static String AUTO = "auto";
    public static String MANUAL = "manual";
    public String mType;

    public UpgradeManager.UpgradeCheckBean checkInfo;

    public NewAppVersionEvent(UpgradeManager.UpgradeCheckBean info) {
        checkInfo = info;
    }

    public NewAppVersionEvent(UpgradeManager.UpgradeCheckBean info, String type) {
        checkInfo = info;
        mType = type;
    }

}
