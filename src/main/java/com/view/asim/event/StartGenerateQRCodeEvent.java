/*
 * Carries the fastjson JSONObject for a QR code generation request.
 */
package com.view.asim.event;

import com.alibaba.fastjson.JSONObject;

public class StartGenerateQRCodeEvent {
    public JSONObject json;

    public StartGenerateQRCodeEvent(JSONObject json) {
        this.json = json;
    }
}
