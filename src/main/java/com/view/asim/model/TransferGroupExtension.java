/*
 * Sends a SET IQ asking the server to hand a group chat room to a new owner, and reads back
 * whether it succeeded. The request puts the room name and the new owner into a JSON req element.
 * The Provider builds an empty instance for the reply and passes each text node to parseResults.
 */
package com.view.asim.model;

import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class TransferGroupExtension extends IQ {
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroomownerchange";
	public static final String ELEMENT = "mucroom";
	private static final String TAG= TransferGroupExtension.class.getSimpleName();
	private String mResult;
	private boolean isSuccess;

	private String mSimpleName;
	private String mOwner;
	private String OWNER = "owner";
	/**
	 * Equal to ELEMENT, so the JSON key for the room name is "mucroom".
	 */
	private String GROUP_NAME = ELEMENT;
	private String SUCCESS = "success";
	public TransferGroupExtension() {

	}

	public TransferGroupExtension(String simpleName, String owner) {
		this.mSimpleName = simpleName;
		this.mOwner = owner;
		this.setType(Type.SET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
	}		
	
	public boolean isSuccess () {
		return isSuccess;
	}
	
	/**
	 * For example, simpleName room1 and owner bob give a mucroom element whose req child holds
	 * {"mucroom":"room1","owner":"bob"}.
	 */
	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		JSONObject jsonObject=new JSONObject();
		try {
			builder.append("<").append(ELEMENT)
			  .append(" xmlns=\"").append(NAMESPACE).append("\">");			
			jsonObject.put(GROUP_NAME, mSimpleName);
			jsonObject.put(OWNER, mOwner);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		builder.append("<req>" + jsonObject.toString() + "</req>");
		builder.append("</").append(ELEMENT).append(">");
		return builder.toString();
	}

	public static class Provider implements
			IQProvider {

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			TransferGroupExtension result = new TransferGroupExtension();

			boolean done = false;
			while (!done) {
				int event = parser.next();
				if (event == XmlPullParser.TEXT) {
					result.parseResults(parser);
				}
				if (event == XmlPullParser.END_TAG
						&& parser.getName().equals(ELEMENT)) {
					done = true;
				}
			}
			return result;
		}
	}

	/**
	 * Only the exact text success sets isSuccess, and nothing sets it back to false, so one
	 * success text anywhere in the reply is enough. mResult keeps the last text seen.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			mResult = parser.getText() ;
			if (SUCCESS.equals(mResult)) {
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getmResult() {
		return mResult;
	}
}
