package com.view.asim.qiniu.auth;

import org.json.JSONObject;

/**
 * Callback whose HTTP response body is a JSON object: the body is parsed and handed to
 * onSuccess(JSONObject); a body that is not a JSON object ends in onFailure.
 */
public abstract class JSONObjectRet extends CallRet {

	public abstract void onSuccess(JSONObject obj);

	@Override
	public void onSuccess(byte[] response) {
		JSONObject obj;
		try {
			obj = new JSONObject(response == null ? "" : new String(response, "UTF-8"));
		} catch (Exception e) {
			onFailure(e);
			return;
		}
		onSuccess(obj);
	}
}
