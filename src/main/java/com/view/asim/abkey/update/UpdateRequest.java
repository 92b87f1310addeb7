/*
 * Asks the app server over HTTPS for firmware update details and parses the JSON reply. It is an
 * HttpGet whose query parameters live in a map preset with device_type and serial_number. Setters
 * add module and current_version. exec builds the URL from the configured host and port, registers
 * an SSL socket factory, sends itself through a new DefaultHttpClient and returns parsed
 * RequestResults, or null on any handled failure.
 */
package com.view.asim.abkey.update;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.model.AKeyChatSecureSocketFactory;
import com.view.asim.utils.AkeyChatUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class UpdateRequest extends HttpGet {
	private static final String TAG = "UpdateRequest";
	public static final String FIRMWARE_UPDATE_URL = "https://%s:%d/app/firmware/upgrade";
	public static final String MODULE_MCU = "mcu";
	public static final String MODULE_COM = "comm";
	private static final String DEVICE_TYPE = "Bluetooth";
	private static final String SERIAL_NUMBER_DEFAULT = "all";
	/**
	 * Each key becomes a query parameter in exec; setting a key again replaces its value.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	public UpdateRequest() {
		
		params.put("device_type", DEVICE_TYPE);
		params.put("serial_number", SERIAL_NUMBER_DEFAULT);
	}

	public String getDevice_type() {
		return this.params.get("device_type");
	}

	public void setDevice_type(String device_type) {
		this.params.put("device_type", device_type);
	}

	public String getModule() {
		return this.params.get("module");
	}

	public void setModule(String module) {
		this.params.put("module", module);
	}

	public String getCurrent_version() {
		return this.params.get("current_version");
	}

	public void setCurrent_version(String current_version) {
		this.params.put("current_version", current_version);
	}

	public String getSerial_number() {
		return this.params.get("serial_number");
	}

	public void setSerial_number(String serial_number) {
		this.params.put("serial_number", serial_number);
	}

	public RequestResults exec() {
		
		HttpClient client = new DefaultHttpClient();
		RequestResults results = null;
		
		StringBuffer par = getRequestParameter(this.params, "UTF-8");
		try {
			String serverHost = AppConfigManager.getInstance().getServer().getAppSrvHost();
			
			// A missing or empty host returns null before any request; the finally block still
			// shuts the client down.
			if(serverHost == null || serverHost.isEmpty())
				return null;
			
			String url = String.format(FIRMWARE_UPDATE_URL, serverHost, AppConfigManager.getInstance().getServer().getAppSrvPort());
			// the app server's certificate and host name are checked as its other HTTPS requests check them
			SSLSocketFactory sslFactory = AKeyChatSecureSocketFactory.getFixedSocketFactory(new URL(url));
			if (!AkeyChatUtils.isNeedVerifyCertificate()) {
				sslFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			}
			// Registering the factory under "https" makes this client use it; 443 is only a
			// default port, because the formatted URL always names its own.
			client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslFactory, 443));
			
			setURI(new URI(url + par.toString()));
			
			HttpResponse response = client.execute(this);
			// Any status other than 200 leaves results null, as do the exceptions caught below;
			// other runtime exceptions reach the caller.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				String req = EntityUtils.toString(response.getEntity(), "UTF-8");
				Log.i(TAG, "req is " + req);
				
				results = RequestResults.parseJson(req);
			}
		} catch (ClientProtocolException ep) {
			ep.printStackTrace();
		} catch (IOException io) {
			io.printStackTrace();
		} catch (ParseException pe) {
			pe.printStackTrace();
		} catch (JSONException je) {
			je.printStackTrace();
		} catch (URISyntaxException ue) {
			ue.printStackTrace();
		} catch (GeneralSecurityException ge) {
			ge.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return results;
	}

	/**
	 * Builds "?key=value&..." with each value URL-encoded in charset; the default map gives
	 * ?device_type=Bluetooth&serial_number=all, in HashMap iteration order.
	 */
	public static StringBuffer getRequestParameter(Map<String, String> parameterMap, String charset) {
		StringBuffer stringBuffer = new StringBuffer("?");
		try {
			for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
				stringBuffer.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), charset)).append("&");
			}

			// Drops the trailing "&"; for an empty map it drops the "?" instead and returns empty
			// text. If encoding throws, for example on a null value, this step is skipped and the
			// partly built text is returned.
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return stringBuffer;
	}
}
