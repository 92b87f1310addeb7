/*
 * Event wrapping one EnterpriseInfo object, held by reference in a public field.
 */
package com.view.asim.event;

import com.view.asim.model.EnterpriseInfo;

public class ChooseEnterpriseEvent {
    public EnterpriseInfo mEnterpriseInfo;

    public ChooseEnterpriseEvent(EnterpriseInfo enterpriseInfo) {
        mEnterpriseInfo = enterpriseInfo;
    }
}
