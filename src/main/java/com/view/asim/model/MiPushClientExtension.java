/*
 * An XMPP SET IQ that tells the server to add or remove the current user's device from push
 * delivery. The boolean constructor addresses it from user@service to the service.
 * getChildElementXML writes a req element holding a JSON object with the username and the
 * operation. Provider returns an empty instance without reading anything from the parser.
 */
package com.view.asim.model;

import com.alibaba.fastjson.JSONObject;
import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 消息推送协议
 * 
 */
public class MiPushClientExtension extends IQ {
	private final String TAG = "MiPushClientExtension";
	public static final String ELEMENT = "xiaomipush";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/xiaomipush";
	private final String USE_KEY = "username";
	private final String PHONE_KEY = "phonetype";
	private final String OPER_KEY = "operation";

	private final String PHONE_DEVICE = "android";

	private final String ONLINE = "add";
	private final String OFFLINE = "remove";

	private boolean isOnline = false;

	public MiPushClientExtension() {

	}

	public MiPushClientExtension(boolean isOnline) {

		// Online or offline is fixed at construction, and the matching operation is chosen only
		// when the XML is built.
		setType(Type.SET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(AppConfigManager.getInstance().getUsername()
				+ "@"
				+ AppConfigManager.getInstance().getServer()
						.getXmppServiceName());
		this.isOnline = isOnline;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<" + ELEMENT + " xmlns=\"").append(NAMESPACE)
				.append("\">");

		JSONObject object = new JSONObject();

		// The username is read from AppConfigManager each time the XML is built, not stored in
		// this object.
		object.put(USE_KEY, AppConfigManager.getInstance().getUsername());

		if (isOnline) {
			// Only the "add" operation carries the phone type; "remove" sends just the username
			// and the operation.
			object.put(OPER_KEY, ONLINE);
			object.put(PHONE_KEY, PHONE_DEVICE);
		} else {
			object.put(OPER_KEY, OFFLINE);
		}
		buf.append("<req>" + object.toString() + "</req>");

		buf.append("</" + ELEMENT + ">");
		return buf.toString();
	}

	protected void parseResults(XmlPullParser parser) throws Exception {

	}

	public static class Provider implements IQProvider {

		private final String TAG = "MiPushClientExtension.Provider";

		public Provider() {

		}

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			// The parser is not advanced here, and the reply content is ignored.
			return new MiPushClientExtension();
		}
	}

}
