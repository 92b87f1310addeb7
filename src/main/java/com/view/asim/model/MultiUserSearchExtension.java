/*
 * An XMPP GET IQ that looks up several users at once and holds the answer as a JSON array. The
 * list constructor addresses it from the current user to the service and stores the names.
 * getChildElementXML sends the names as {"names":[...]} inside req. Provider passes every text
 * node up to the closing element to parseResults, which replaces users with the parsed array.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Use Multi User search
 * 
 */
public class MultiUserSearchExtension extends IQ {
	private final String TAG = "MultiUserSearchExtension";
	public static final String ELEMENT = "multiusersearch";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/multiusersearch";

	private ArrayList<String> mUserList = new ArrayList<String>();

	private JSONArray users;

	public MultiUserSearchExtension() {

	}

	public MultiUserSearchExtension(ArrayList<String> userList) {
		setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(AppConfigManager.getInstance().getUsername()
				+ "@"
				+ AppConfigManager.getInstance().getServer()
						.getXmppServiceName());

		// The caller's list is stored by reference, so later changes to it show up in the XML
		// built afterwards.
		mUserList = userList;
	}

	/**
	 * 获取用户信息
	 * 
	 * @return
	 */
	public JSONArray getUsers() {
		return users;
	}

	private static String NAME_KEY = "names";

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<" + ELEMENT + " xmlns='").append(NAMESPACE).append("'>");

		JSONObject userObject = new JSONObject();
		JSONArray members = new JSONArray();
		// On an instance built by the provider the list is the initial empty one, so this writes
		// {"names":[]}.
		for (String user : mUserList) {
			members.put(user);
		}
		try {
			userObject.put(NAME_KEY, members);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		buf.append("<req>" + userObject + "</req>");

		buf.append("</" + ELEMENT + ">");
		return buf.toString();
	}

	protected void parseResults(XmlPullParser parser) throws Exception {
		// Reset first, so text that is not valid JSON leaves an empty array rather than an earlier
		// result. Each later text node replaces the array again.
		users = new JSONArray();
		try {
			users = new JSONArray(parser.getText());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static class Provider implements IQProvider {

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			MultiUserSearchExtension results = new MultiUserSearchExtension();

			Log.w("MultiUserSearchExtension", "start parse io result in users");

			int eventType;
			boolean done = false;
			while (!done) {
				eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					results.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals(ELEMENT)) {
					done = true;
				}
			}
			// This logs the request form of the result object, which for a parsed reply shows an
			// empty names array, not the users.
			Log.w("MultiUserSearchExtension",
					"end parse io result in user:" + results.getChildElementXML());
			return results;
		}
	}

}
