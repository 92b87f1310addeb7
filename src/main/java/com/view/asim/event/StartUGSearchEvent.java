/*
 * Holds a search request in one of two forms, each with an Activity.
 */
package com.view.asim.event;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

public class StartUGSearchEvent {

    public String type;
    public String name;
    public String akeyid;
    public Activity activity;
    public JSONObject json;

    /**
     * In the JSON form, type, name and akeyid stay null.
     */
    public StartUGSearchEvent(JSONObject json, Activity activity) {
        this.json = json;
        this.activity = activity;
    }

    /**
     * In the field form, json stays null, so receivers must check which form they got.
     */
    public StartUGSearchEvent(String type, String name, String akeyId, Activity activity) {
        this.type = type;
        this.name = name;
        this.akeyid = akeyId;
        this.activity = activity;
    }
}
