/*
 * Implements a custom SASL mechanism named ASIM for Smack that wraps a DIGEST-MD5 client and reads
 * an extra result field sent by the server. authenticate(username, host, password) stores the
 * credentials and builds the digest client, then the no-argument authenticate() sends the opening
 * auth stanza. Each later server challenge arrives in challengeReceived, where the decoded text is
 * scanned by getResultFromChallenge. A recognised failure in the reslut field is reported through
 * SASLFailure; otherwise the digest client answers, and its answer gets a login check key,
 * resource, platform and version appended before it is sent back Base64-encoded.
 */
package com.view.asim.sasl;

import com.novell.sasl.client.DigestMD5SaslClient;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.LoginCheck;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.security.sasl.SaslException;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SASLFailure;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

public class SASLAsimMechanism extends SASLMechanism {

	/**
	 * Internal codes returned by getResultFromChallenge: zero means no failure was found and the
	 * digest exchange should go on, while -1 means there was nothing to parse.
	 */
	private static final int REQUEST_LOGIN_CHECK = 0x00;
	private static final int FAILED_NOTAUTH = 0x01;
	private static final int FAILED_APPILLEGAL = 0x02;// 应用不合法
	private static final int FAILED_ACCOUNTLOCKED = 0x03;// 账号锁定
	private static final int FAILED_CONFLICT = 0x04;
	private static final int FAILED_SERVER_EXPIRES = 0x05;
	/**
	 * Values the server may put in the reslut field. The first three must match exactly, but
	 * conflict and server-expires only need to appear inside the value. FAILEDNOTAUTH also
	 * prefixes the info passed on failure.
	 */
	public static final String FAILEDNOTAUTH = "failed-notauth";// 认证错误
	public static final String FAILEDNOTAUTH_HINT = "failed-notauth_hint";// 认证错误
	public static final String FAILEDAPPILLEGAL = "failed-app-illegal";
	public static final String FAILEDACCOUNTLOCKED = "failed-accountlocked";
	public static final String FAILEDCONFLICT = "failed-conflict";
	public static final String FAILEDSERVEREXPIRES = "failed-serverexpires";
	/**
	 * Hint text taken from a not-authorized result. It is only assigned in the parser, so a value
	 * from an earlier challenge stays on this instance.
	 */
	private String mHintMsg = null;

	public SASLAsimMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
		Log.i("SASLAsimMechanism", "SASLAsimMechanism init");
	}

	/**
	 * 对challenge进行解析
	 * @param challenge
	 *            服务器返回的响应
	 */
	private int getResultFromChallenge(String challenge) {
		if (null == challenge) {
			return -1;
		}
		
		if(!challenge.contains(",")){
			challenge += ",";
		}
		String values[] = challenge.split(",");

		int res = -1;
		if (null != values && values.length > 0) {
			// Any non-null input starts as a login check request, so a challenge with no reslut
			// entry, such as nonce="n",qop="auth", yields 0.
			res = REQUEST_LOGIN_CHECK;
			for (int i = 0; i < values.length; i++) {
				String value_key[] = values[i].split("=");
				if (null != value_key && value_key.length > 0) {
					if ("reslut".equals(value_key[0])) {
						String value = value_key[1];
						// When the value is wrapped in quotes, every quote in it is removed, so
						// reslut="failed-accountlocked" gives failed-accountlocked.
						if (value.startsWith("\"") && value.endsWith("\"")) {
							value = value.replaceAll("\"", "");
							Log.i("SASLAsimMechanism", "value :"+value);
						}
						if (FAILEDNOTAUTH.equals(value)) {
							res = FAILED_NOTAUTH;
							// A third part after a second equals sign is the hint, so
							// reslut=failed-notauth=retry sets mHintMsg to retry.
							if (value_key.length >= 3) {
								mHintMsg = value_key[2];
							}
							break;
						} else if (FAILEDAPPILLEGAL.equals(value)) {
							res = FAILED_APPILLEGAL;
							break;
						} else if (FAILEDACCOUNTLOCKED.equals(value)) {
							res = FAILED_ACCOUNTLOCKED;
							break;
						} else if (null != value && value.contains(FAILEDCONFLICT)) {
							res = FAILED_CONFLICT;
							break;
						} else if (null != value
								&& value.contains(FAILEDSERVEREXPIRES)) {
							res = FAILED_SERVER_EXPIRES;
						}
						// Only the first reslut entry is examined, and an unrecognised value
						// leaves res at 0.
						break;
					}
				}
			}
		}
		return res;
	}

	@Override
	protected String getName() {
		return "ASIM";
	}

	@Override
	public void authenticate(String username, String host, String password) throws IOException, XMPPException {
		Log.i("SASLAsimMechanism","SASLAsimMechanism authenticate");
		
		this.authenticationId = username;
		this.password = password;
		this.hostname = host;

		Map<String, String> props = new HashMap<String, String>();
		// The digest client uses the service name xmpp and this object as its callback handler;
		// the no-argument authenticate() needs sc to be set first.
		sc = DigestMD5SaslClient.getClient(username, "xmpp", host,
				props, this);
		authenticate();
	}

	@Override
	protected void authenticate() throws IOException {
		Log.i("SASLAsimMechanism", "SASLAsimMechanism authenticate2");
		String authenticationText = null;
		try {
			// If there is no initial response, or if evaluation throws a SaslException, the auth
			// stanza carries null text.
			if (sc.hasInitialResponse()) {
				byte[] response = sc.evaluateChallenge(new byte[0]);
				authenticationText = StringUtils
						.encodeBase64(response, false);
			}
		} catch (SaslException e) {
		}

		getSASLAuthentication().send(new AuthMechanism(getName(),
				authenticationText));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		byte[] response = null;
		Log.i("SASLAsimMechanism","challengeReceived >>");
		if (challenge != null) {
			Log.i("SASLAsimMechanism", "challenge is :" + challenge);
			String mChallenge = new String(StringUtils.decodeBase64(challenge));
			Log.i("SASLAsimMechanism", "mChallenge:" + mChallenge);
			int whatTodo = getResultFromChallenge(mChallenge);
			Log.i("SASLAsimMechanism", "whatTodo:" + whatTodo);
			// Only a challenge with no failure result is handed to the digest client, which
			// receives the raw decoded bytes.
			if (whatTodo == REQUEST_LOGIN_CHECK) {
				response = sc
							.evaluateChallenge(StringUtils
									.decodeBase64(challenge));
			} else if (FAILED_NOTAUTH == whatTodo) {
				String info = null;
				if(null != mHintMsg){
					// A hint of retry gives failed-notauth=retry, while conflict and
					// server-expires pass the whole decoded challenge instead.
					info = FAILEDNOTAUTH +"="+mHintMsg;
				}else{
					info = FAILEDNOTAUTH;
				}
				SASLFailure.authenticationFailed(getSASLAuthentication(), info);;
			} else if (FAILED_ACCOUNTLOCKED == whatTodo) {
				SASLFailure.authenticationFailed(getSASLAuthentication(),
						FAILEDACCOUNTLOCKED);
			} else if (FAILED_APPILLEGAL == whatTodo) {
				SASLFailure.authenticationFailed(getSASLAuthentication(),
						FAILEDAPPILLEGAL);
			} else if (FAILED_CONFLICT == whatTodo) {
				SASLFailure.authenticationFailed(getSASLAuthentication(), mChallenge);
			} else if (FAILED_SERVER_EXPIRES == whatTodo) {
				SASLFailure.authenticationFailed(getSASLAuthentication(), mChallenge);
			}
		} else {
			// A null challenge is answered as if it were an empty one.
			response = sc.evaluateChallenge(new byte[0]);
		}

		Packet responseStanza = null;
		// After a reported failure there is no digest response, so an empty Response stanza is
		// sent.
		if (response == null) {
			Log.i("SASLAsimMechanism","response is null");
			responseStanza = new Response();
		} else {
			String strResponse = new String(response);
			Log.i("SASLAsimMechanism","strResponse before:" + strResponse);
			// The digest output is checked with the same parser, and only a result of 0 gets the
			// extra fields.
			int whatTodo = getResultFromChallenge(strResponse);
			
			if (whatTodo == REQUEST_LOGIN_CHECK) {
				int key = LoginCheck.getCheckLabel_(ApplicationContext.get(), strResponse);
				// The key from LoginCheck and the app's resource and version are appended as extra
				// comma-separated fields, for example
				// ...,asim-response=K,resource=R,app_plt=Android,version_code=V.
				strResponse += (",asim-response=" + key+",resource=" + AppConfigManager.getInstance().getResource() + ",app_plt=Android,version_code="+AppConfigManager.getInstance().getVersion());
				Log.i("SASLAsimMechanism","strResponse after:" + strResponse);
				responseStanza = new Response(
						StringUtils.encodeBase64(strResponse.getBytes(), false));
			}
		}
		// send stanza
		getSASLAuthentication().send(responseStanza);
	}

}
