/*
 * Holds one answer to a firmware update check, parsed from JSON: a result code, a description and,
 * only when an update is needed, an UpdateInfo. parseJson builds the object from the server's
 * reply text.
 */
package com.view.asim.abkey.update;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RequestResults {
	
	private static final String FIELD_RESULT_CODE = "result_code";
	private static final String FIELD_DESCRIPTION = "description";
	private static final String FIELD_INFO = "info";
	
	/**
	 * Codes the server may send in result_code; only CODE_NEED_UPDATE makes parseJson read the
	 * info field.
	 */
	public interface ResultCodeColumns
	{
		public static final int CODE_ERROR = -1;
		public static final int CODE_NEED_UPDATE = 0;
		public static final int CODE_NO_UPDATE_ISNEW = 1;
		public static final int CODE_NO_UPDATE_SUPPORT = 2;
	}
	
	private int result_code;
	private String description;
	private UpdateInfo info;

	public int getResult_code() {
		return this.result_code;
	}

	public void setResult_code(int result_code) {
		this.result_code = result_code;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public UpdateInfo getInfo() {
		return this.info;
	}

	public void setInfo(UpdateInfo info) {
		this.info = info;
	}

	public String toString() {
		return "RequestResults [result_code=" + this.result_code + ", description=" + this.description + ", info=" + this.info + "]";
	}
	
	public static RequestResults parseJson(String msg) throws JSONException {
		
		RequestResults result = new RequestResults();
		
		JSONTokener jsonTokener = new JSONTokener(msg);
		JSONObject results = new JSONObject(jsonTokener);
		
		// A missing result_code, a missing description, or a missing info when the code is 0
		// throws JSONException, so parseJson never returns a partly filled object.
		result.result_code = results.getInt(FIELD_RESULT_CODE);
		
		if(result.result_code == ResultCodeColumns.CODE_NEED_UPDATE) {
			
			result.info = UpdateInfo.parseJson(results.getString(FIELD_INFO));
		}
		
		result.description = results.getString(FIELD_DESCRIPTION);
		
		return result;
	}
}
