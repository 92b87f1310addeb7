/*
 * An XMPP IQ that sends a user's push on/off setting to the server, and also holds the server's
 * reply to it. The two-argument constructor builds a SET request, and getChildElementXML then
 * wraps a JSON object with the switch value and the jid in a req element. Provider reads every
 * text node up to the closing pushstatus tag through parseResults. The text "success" sets
 * isSuccess, and any other text is parsed as a version code. An instance from the no-arg
 * constructor, as the provider creates, writes result and versioncode elements instead of req.
 */
package com.view.asim.model;

import com.view.asim.manager.AppConfigManager;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MessagePushSwitchExtension extends IQ {
	private static final String TAG = "MessagePushSwitchExtension";
	public static final String ELEMENT = "pushstatus";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/userprop#pushstatus";
	private final static String PUSHSTATUS = "pushstatus";
	private final static String SUCCESS = "success";

	private List<String> jidlist;
	private String result_t;
	private Map<String, String> result_for_query_map;
	private long versionCode;
	private boolean isSuccess;

	private final static String JID = "jid";
	private String userJid = null;
	private String pushSwitch = null;

	public MessagePushSwitchExtension() {

	}

	/**
	 * For Setting Push Switch
	 * 
	 * @param jid
	 * @param pushSwitch
	 */
	public MessagePushSwitchExtension(String jid, String pushSwitch) {
		setType(Type.SET);
		// The request is addressed to the configured XMPP service name and sent from the user's
		// own jid.
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(jid);
		this.userJid = jid;
		this.pushSwitch = pushSwitch;
	}

	public List<String> getJidlist() {
		return jidlist;
	}

	public Map<String, String> getResult_for_query_map() {
		return result_for_query_map;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<" + PUSHSTATUS + " xmlns=\"")
				.append(NAMESPACE)
				.append("\">");
		// Both fields are set only by the two-argument constructor, so only request instances
		// write the req element.
		if (pushSwitch != null && userJid != null) {
			JSONObject object = new JSONObject();
			try {
				object.put(PUSHSTATUS, pushSwitch);
				object.put(JID, userJid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			buf.append("<req>" + object.toString() + "</req>");
		} else {
			// Reply instances write back the values that parseResults decoded.
			buf.append("<result>" + isSuccess + "</result>");
			buf.append("<versioncode>" + versionCode + "</versioncode>");
		}
		buf.append("</" + PUSHSTATUS + ">");
		return buf.toString();
	}

	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			// Each text event overwrites result_t. For example, "success" sets isSuccess, and "42"
			// sets versionCode to 42. Text that is not a number makes parseLong throw; the
			// exception is printed and versionCode stays unchanged.
			result_t = parser.getText();
			if (SUCCESS.equals(result_t)) {
				isSuccess = true;
			} else {
				versionCode = Long.parseLong(result_t);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class Provider implements IQProvider {

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			MessagePushSwitchExtension results = new MessagePushSwitchExtension();
			boolean done = false;
			// Text inside any nested element also reaches parseResults. The loop stops only at the
			// end tag named pushstatus.
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					results.parseResults(parser);

				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals(PUSHSTATUS)) {
					done = true;
				}
			}
			return results;
		}
	}

	public String getResult_t() {
		return result_t;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public long getVersionCode() {
		return versionCode;
	}

}
