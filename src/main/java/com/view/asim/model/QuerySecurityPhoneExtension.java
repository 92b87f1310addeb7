/*
 * Sends an empty custom XMPP GET IQ that asks for the security phone number of the given JID, then
 * parses the reply. The Provider creates a blank instance and passes each text node to
 * parseResults. That method reads the text as a JSON object and takes its phonenum field.
 * isSuccess and getmPhoneNum then report the result.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class QuerySecurityPhoneExtension extends IQ {

	public static final String ELEMENT = "securityphone";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/securityphone#query";
	private static final String TAG = "QuerySecurityPhoneExtension";

	private String PHONENUM = "phonenum";
	private JSONObject reqJsonobject;
	private boolean isSuccess;
	/**
	 * Starts as "" and keeps its previous value when parsing fails.
	 */
	private String mPhoneNum = "";

	/**
	 * Reply-side constructor used by Provider; it sets no type or addresses.
	 */
	public QuerySecurityPhoneExtension() {

	}

	/**
	 * The given jid is used as the sender, rather than the current user that the other queries
	 * read from ContacterManager.
	 */
	public QuerySecurityPhoneExtension(String jid) {
		setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(jid);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();

		// The element has no body, so the namespace alone identifies the query.
		builder.append("<" + ELEMENT + " xmlns=" + "\"" + NAMESPACE + "\"" + ">");
		builder.append("</" + ELEMENT + ">");

		Log.i(TAG, "builder :" + builder.toString());
		return builder.toString();
	}

	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			// The JSONObject constructor throws on text that is not an object, and getString
			// throws when phonenum is missing; both cases reach the catch block.
			reqJsonobject = new JSONObject(parser.getText());
			if (reqJsonobject != null) {

				mPhoneNum = reqJsonobject.getString(PHONENUM);
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Each text node calls this method, so the last one parsed decides the flag.
			isSuccess = false;
		}

	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public String getmPhoneNum() {
		return mPhoneNum;
	}

	public static class Provider implements IQProvider {

		public Provider() {

		}

		/**
		 * Reads events until the end tag named ELEMENT, passing each text node to parseResults.
		 */
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			QuerySecurityPhoneExtension result = new QuerySecurityPhoneExtension();
			Log.i(TAG, "parset :" + parser.toString());
			boolean done = false;
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					result.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(
							QuerySecurityPhoneExtension.ELEMENT)) {
						done = true;
					}
				}
			}
			return result;
		}// end parse iq
	}
}
