/*
 * An XMPP GET IQ that requests basic vCards for several users in one exchange and maps each
 * returned username to a VCard. The list constructor sends it from the current user's JID to the
 * service, and getChildElementXML writes the usernames as a bare JSON array inside req. Provider
 * hands each text node to parseResults. parseResults expects an array of [username, vCard XML]
 * pairs and builds each VCard with VCardProvider.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

/**
 * 一次请求多个人的vcard
 * 
 */
public class MultiVCardBasicExtension extends IQ {
	private final String TAG = "MultiVCardBasicExtension";
	public static final String ELEMENT = "multivcardbasic";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/multivcardbasic";

	private ArrayList<String> mUserList = new ArrayList<String>();

	private Map<String, VCard> mVCardMap = new HashMap<String, VCard>();

	public MultiVCardBasicExtension() {

	}

	/**
	 * The list is kept by reference and read only when the XML is built.
	 */
	public MultiVCardBasicExtension(ArrayList<String> userList) {
		setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID());

		mUserList = userList;
	}

	/**
	 * 获取用户信息
	 * 
	 * @return
	 */
	public Map<String, VCard> getVCardMap() {
		return mVCardMap;
	}

	/**
	 * Returns null for a username that the reply did not include or whose vCard failed to parse.
	 */
	public VCard getVCard(String username) {
		return mVCardMap.get(username);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<" + ELEMENT + " xmlns='").append(NAMESPACE).append("'>");

		JSONArray members = new JSONArray();
		for (String user : mUserList) {
			members.put(user);
		}

		buf.append("<req>" + members.toString() + "</req>");

		buf.append("</" + ELEMENT + ">");
		return buf.toString();
	}

	protected void parseResults(XmlPullParser parser) throws Exception {
		Log.w(TAG, "start parse result in vcard");
		JSONArray vcards = null;
		try {
			// Text that is not a JSON array is printed and ignored, so nothing is added to the
			// map.
			vcards = new JSONArray(parser.getText());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// For example, [["u1","<vCard>…</vCard>"],["u2","<vCard>…</vCard>"]] adds two entries
		// keyed u1 and u2.
		for (int i = 0; i < vcards.length(); i++) {
			// If an item is not an array, or lacks index 0 or 1, a JSONException propagates out of
			// parseResults and parseIQ.
			JSONArray item = vcards.getJSONArray(i);
			VCard vc = null;
			try {
				// A pair whose XML fails to parse is skipped, and the other pairs are still read.
				vc = VCardProvider.createVCardFromXML(item.getString(1));
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			// A username that appears twice keeps the vCard parsed last.
			mVCardMap.put(item.getString(0), vc);
		}
		Log.w(TAG, "end parse result in vcard");
	}

	public static class Provider implements IQProvider {

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			MultiVCardBasicExtension results = new MultiVCardBasicExtension();

			Log.w("MultiVCardBasicExtension", "start parse io result in vcard");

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
			Log.w("MultiVCardBasicExtension",
					"end parse io result in vcard:" + results.getChildElementXML());
			return results;
		}
	}

}
