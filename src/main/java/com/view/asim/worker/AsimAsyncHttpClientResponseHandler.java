/*
 * Extends the async HTTP response handler so that a successful response body is parsed as server
 * information and stored in the login configuration. Failures go straight to the base class.
 */
package com.view.asim.worker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.model.Server;

import org.apache.http.Header;

/**
 * 将该该AyncHttpClient的第三方库进行对AsimAsyncHttpClientResponseHandler回调函数的定制化
 * 
 */
public class AsimAsyncHttpClientResponseHandler extends AsyncHttpResponseHandler {
	private String TAG = "AsimAsyncHttpClientResponseHandler";
	protected boolean isResolveServerSuccess;
	protected int resolveFailedTimes = 0;

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		super.onSuccess(statusCode, headers, responseBody);
		saveParsedServer(responseBody);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		super.onFailure(statusCode, headers, responseBody, error);
	}

	/**
	 * Returns true only when the body is non-null and Server.loads yields a non-null server, which
	 * then replaces the server in the login configuration. A null body or unparseable text logs a
	 * warning and returns false.
	 */
	private boolean saveParsedServer(byte[] fileBytes) {
		Server srv = null;
		if (fileBytes == null) {
			Log.w(TAG, "resolv server from discovery server failed");
		} else {
			Log.i(TAG, "we resolve server success:" + new String(fileBytes));
			String result = new String(fileBytes);
			srv = Server.loads(result);
			if (srv == null) {
				Log.w(TAG, "parse server info from discovery server failed(" + result+")");
			} else {
				AppConfigManager.getInstance().getmLoginCfg().setServer(srv);
				Log.i(TAG, "after save  server :" + srv.toString());
				return true;
			}
		}
		return false;
	}
}
