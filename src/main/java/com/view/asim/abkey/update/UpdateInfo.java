/*
 * Holds the version, download URL and MD5 of a firmware update; parseJson fills them from JSON
 * object text, and the setters allow building one by hand.
 */
package com.view.asim.abkey.update;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 固件升级服务器应答中的"info"部分：新固件的版本、下载地址和文件MD5
 */
public class UpdateInfo {

	private static final String FIELD_VERSION = "version";
	private static final String FIELD_URL = "url";
	private static final String FIELD_MD5 = "md5";

	private String version;
	private String url;
	private String md5;

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMd5() {
		return this.md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String toString() {
		return "UpdateInfo [version=" + this.version + ", url=" + this.url + ", md5=" + this.md5 + "]";
	}

	public static UpdateInfo parseJson(String msg) throws JSONException {

		UpdateInfo info = new UpdateInfo();

		JSONTokener jsonTokener = new JSONTokener(msg);
		// Precondition: msg must hold a JSON object at top level; for an array or a plain value,
		// nextValue returns another type that this cast does not accept.
		JSONObject json = (JSONObject) jsonTokener.nextValue();

		// getString throws JSONException when any of the three keys is missing, so a partial
		// answer yields no UpdateInfo at all.
		info.version = json.getString(FIELD_VERSION);
		info.url = json.getString(FIELD_URL);
		info.md5 = json.getString(FIELD_MD5);

		return info;
	}
}
