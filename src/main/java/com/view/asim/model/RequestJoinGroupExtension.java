/*
 * Sends a SET IQ asking to join a group chat room, with the room name and reason as JSON inside
 * req, and reads the server's answer. The Provider builds an empty instance and passes each text
 * event to parseResults until the closing mucroom tag. parseResults sets the success flag when a
 * text event is exactly "success".
 */
package com.view.asim.model;

import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Request to join a group chat room. The req element carries a JSON object
 * such as {"mucroomname":"test1", "reason":"请让我加入"}.
 */
public class RequestJoinGroupExtension extends IQ {
	
	public final static String NAMESPACE="http://akey.im/protocol/xmpp/iq/mucroom#sub";
	public final static String ELEMENT = "mucroom";
	
	private static final String TAG = "RequestJoinGroupExtension";
	private String REASON_KEY = "reason";
	private String GROUP_NAME = "mucroomname";
	private String SUCCESS = "success"; 
	
	private String mSimpleName;
	private String mReason;
	/**
	 * Starts false and becomes true once any text event equals "success"; later text does not
	 * clear it.
	 */
	private boolean isSuccess;
	
	public RequestJoinGroupExtension(){
		
	}
	
	/**
	 * @param simpleName
	 * @param reason 不能为null
	 */
	public RequestJoinGroupExtension(String simpleName, String reason) {
		this.mSimpleName = simpleName;
		this.mReason = reason;
		this.setType(IQ.Type.SET);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
	}
	
	/**
	 * @return this.isSuccess
	 */
	public boolean isSuccess() {
		return isSuccess;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		JSONObject jsonObject = new JSONObject();
		try {
			builder.append("<" + ELEMENT + " xmlns=" + "\"" + NAMESPACE
					+ "\"" + ">");
			// If the name or reason is null, org.json's put removes that key rather than writing a
			// null value.
			jsonObject.put(GROUP_NAME, mSimpleName);
			jsonObject.put(REASON_KEY, mReason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// the reason is free text, so escape it before embedding in XML
		String result = "<req>" + StringUtils.escapeForXML(jsonObject.toString()) + "</req>";
		builder.append(result);
		builder.append("</" + ELEMENT + ">");
		return builder.toString();
	}
	

	/**
	 * The comparison is exact and case-sensitive, so text with whitespace around "success" does
	 * not match.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			String result = parser.getText();
			if(SUCCESS.equals(result)){
				this.isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public static class Provider implements IQProvider {
		
		public Provider() {
			super();
		}

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			
			// The no-arg constructor sets neither the type nor the recipient.
			RequestJoinGroupExtension result = new RequestJoinGroupExtension();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				// Every text event, including whitespace between tags, goes through parseResults.
				if (eventType == XmlPullParser.TEXT) {
					result.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(ELEMENT)) {
						done = true;
					}
				}
			}

			return result;
		}

	}

}
