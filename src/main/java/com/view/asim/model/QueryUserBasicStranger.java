/*
 * Builds and parses a custom XMPP GET IQ that looks up basic user profiles by a filter string. The
 * one-argument constructor stores the filter, which is sent as a Base64 protobuf request. For a
 * reply, the Provider builds a blank instance and feeds each text node to parseResults. That
 * method decodes the response and turns each entry that has a user into a User, keyed by name.
 * Callers can read the raw response, the whole map, or one user through getUser.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.utils.Base64;
import com.view.asim.utils.StringUtil;

import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryUserBasicStranger extends IQ {

	public static final String ELEMENT = "userbasic";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/userbasic";

	private static final String TAG = "QueryUserBasicStranger";

	private String mResult;
	final private String SEARCHKEY;

	private Akeychat.UserBasicGetResponse userBasicGetResponse;
	/**
	 * Keyed by User.getName(); stays null until the first entry that yields a User.
	 */
	private HashMap<String, User> mQueryedUsers;

	/**
	 * The configured server and the current user must be available, because both are dereferenced
	 * here.
	 */
	public QueryUserBasicStranger(String searchKEY) {
		setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID());
		SEARCHKEY = searchKEY;
	}

	public QueryUserBasicStranger() {
		setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID());
		SEARCHKEY = null;
	}

	@Override
	public String getChildElementXML() {
		Akeychat.UserBasicGetRequest.Builder getStrangersBuilder = Akeychat.UserBasicGetRequest
				.newBuilder();
		StringBuilder buf = new StringBuilder();
		buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");

		// A non-null key builds a fresh request; otherwise a reply instance echoes mResult.
		if (SEARCHKEY != null) {
			getStrangersBuilder.setFilter(SEARCHKEY);
			buf.append("<req>"
					+ Base64.encodeBytes(getStrangersBuilder.build()
							.toByteArray()) + "</req>");
		} else {
			if (mResult != null) {
				buf.append("<req>" + mResult + "</req>");
			}
		}

		buf.append("</" + ELEMENT + ">");
		return buf.toString();
	}

	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			mResult = parser.getText();
			userBasicGetResponse = Akeychat.UserBasicGetResponse.parseFrom(Base64
					.decode(mResult));
			List<Akeychat.UserBasicSearchInfo> infoList = userBasicGetResponse
					.getUsersList();
			for (Akeychat.UserBasicSearchInfo basicInfo : infoList) {
				// Generated protobuf getters return a default instance rather than null, so
				// entries without a user are filtered out by the hasUser check in
				// generateAStranger.
				if (basicInfo.getUser() != null) {
					User user = generateAStranger(basicInfo);
					if (mQueryedUsers == null) {
						mQueryedUsers = new HashMap<String, User>();
					}
					if (user != null) {
						// Entries sharing a name overwrite each other, so the last one wins.
						mQueryedUsers.put(user.getName(), user);
					}
				}
			}
			// A reply with no usable entries leaves the map null and logs a warning.
			if (mQueryedUsers != null) {
				Log.i(TAG,"result:" + userBasicGetResponse.getResult() + " userList size:" + mQueryedUsers.size());
			} else {
				Log.w(TAG,"emtpy result or some err" );
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Akeychat.UserBasicGetResponse getStrangersResponse() {
		return userBasicGetResponse;
	}

	/**
	 * Returns null for an empty name, before any parse, or for an unknown name.
	 */
	public User getUser(String userName){
		if(!StringUtil.isEmptyString(userName) && mQueryedUsers != null){
			return mQueryedUsers.get(userName);
		}
		return null;
	}

	public HashMap<String,User> getmQueryedUsers() {
		return mQueryedUsers;
	}

	/**
	 * Creates the User through ContacterManager only when the entry has a user, then copies akeyid
	 * if one is present. Returns null otherwise.
	 */
	private User generateAStranger(Akeychat.UserBasicSearchInfo basicInfo) {
		User user = null;
		if (basicInfo.hasUser()) {
			user = ContacterManager.getInstance().generateAStranger(
					basicInfo.getUser());
		}

		if (basicInfo.hasIsFriend()) {
		}

		if (basicInfo.hasAkeyid() && user != null) {
			user.setAkeyId(basicInfo.getAkeyid());
		}
		return user;
	}

	public static class Provider implements IQProvider {

		public Provider() {
			super();
		}

		/**
		 * Reads events until the end tag named ELEMENT, passing each text node to parseResults.
		 */
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			QueryUserBasicStranger result = new QueryUserBasicStranger();

			boolean done = false;
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					result.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(QueryUserBasicStranger.ELEMENT)) {
						done = true;
					}
				}
			}
			return result;
		}// end parse iq
	}
}
