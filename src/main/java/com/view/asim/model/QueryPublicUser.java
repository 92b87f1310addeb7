/*
 * Builds and parses a custom XMPP GET IQ that searches public users one page at a time. The
 * three-argument constructor prepares an outgoing query, and getChildElementXML encodes the
 * filter, index and length as a Base64 protobuf request. For a reply, the Provider creates a blank
 * instance and hands each text node to parseResults, which decodes the protobuf response. Each
 * stranger entry is then converted to a User through the private generateAStranger. getPublicUsers
 * and getTotalCount expose the outcome once parsing has run.
 */
package com.view.asim.model;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.utils.Base64;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryPublicUser extends IQ {

	public static final String ELEMENT = "publicuser";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/publicuser";

	private static final String TAG = "QueryPublicUser";

	/**
	 * Raw Base64 reply text; a reply instance writes it back inside req when serialized.
	 */
	private String mResult;
	private boolean isSend;
	private Akeychat.PublicUserGetResponse mResponse;
	/**
	 * Stays null until the first non-null entry is parsed.
	 */
	private List<User> mQueryedUsers;

	//for fetch more
	private int mStart;
	private int mOffset;
	private final String mSearchKey;

	private long mTotalCount;
	public long getTotalCount(){
		return mTotalCount;
	}

	/**
	 * start and offset become the request's index and len; the configured server and the current
	 * user must be available, because both are dereferenced here.
	 */
	public QueryPublicUser(String searchKEY,int start,int offset) {
		setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID());
		mSearchKey = searchKEY;

		mStart = start;
		mOffset = offset;
		isSend= true;
	}

	/**
	 * Reply-side constructor used by Provider; isSend false makes getChildElementXML echo mResult.
	 */
	public QueryPublicUser() {
		setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID());

		mSearchKey = null;
		isSend= false;
	}

	@Override
	public String getChildElementXML() {
		Akeychat.PublicUserGetRequest.Builder getPublicUser = Akeychat.PublicUserGetRequest
				.newBuilder();
		StringBuilder buf = new StringBuilder();
		buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");

		if (isSend) {
			String searchKey = mSearchKey;
			// Both null and "" become "", because generated protobuf setters reject null.
			if (TextUtils.isEmpty(searchKey)) {
				Log.i(TAG, "we set null search key");
				searchKey = "";
			}
			getPublicUser.setFilter(searchKey);
			getPublicUser.setIndex(mStart);
			getPublicUser.setLen(mOffset);

			// The trace shows the original key's emptiness, so a null key with start 0 and offset
			// 20 logs "search key:,start:0,offset:20,is null:true".
			Log.i(TAG, "search key:" + searchKey + ",start:" + mStart + ",offset:" + mOffset +",is null:" + TextUtils.isEmpty(mSearchKey));
			buf.append("<req>"
					+ Base64.encodeBytes(getPublicUser.build().toByteArray())
					+ "</req>");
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
			mResponse = Akeychat.PublicUserGetResponse.parseFrom(Base64
					.decode(mResult));
			// No return code is checked; every listed entry is converted whatever the result says.
			List<Akeychat.StrangerInfo> list = mResponse.getPublicUserListList();

			mTotalCount = mResponse.getTotalCount();
			for (Akeychat.StrangerInfo stgInfo : list) {
				if (stgInfo != null) {
					User user = generateAStranger(stgInfo);
					// A reply with no entries leaves getPublicUsers returning null rather than an
					// empty list.
					if (mQueryedUsers == null) {
						mQueryedUsers = new ArrayList<User>();
					}
					// generateAStranger returns null for entries without a username; those are
					// logged and skipped.
					if (user != null) {
						mQueryedUsers.add(user);
					}else {
						Log.w(TAG,"user is null:" + stgInfo.toString());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<User> getPublicUsers() {
		return mQueryedUsers;
	}

	public static class Provider implements IQProvider {

		public Provider() {
			super();
		}

		/**
		 * Reads events until the end tag named ELEMENT, passing each text node to parseResults.
		 */
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			QueryPublicUser result = new QueryPublicUser();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					result.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(QueryPublicUser.ELEMENT)) {
						done = true;
					}
				}
			}
			return result;
		}// end parse iq
	}

	/**
	 * Takes a User from ContacterManager.getUserInfoByName using the username, then sets only the
	 * fields present in the entry, so missing optional fields leave the User's existing values as
	 * they were. Returns null when the entry has no username.
	 */
	private User generateAStranger(Akeychat.StrangerInfo strangerInfo) {

		User user = null;
		if (strangerInfo == null) {
			Log.w(TAG, "info is null");
			return user;
		}
		if (strangerInfo.hasUsername()) {
			user = ContacterManager.getInstance().getUserInfoByName(
					strangerInfo.getUsername(), false, true);

			if (strangerInfo.hasNickname()) {
				user.setNickName(strangerInfo.getNickname());
			}

			if (strangerInfo.hasSex()) {
				// Gender is stored as the text of the protobuf enum value.
				user.setGender(strangerInfo.getSex().toString());
			}

			if (strangerInfo.hasRemark()) {
				user.setRemark(strangerInfo.getRemark());
			}
			if (strangerInfo.hasRegion()) {
				user.setRegion(strangerInfo.getRegion());
			}

			if (strangerInfo.hasPhotoThumbUrl()) {
				user.setHeadImgThumb(strangerInfo.getPhotoThumbUrl());
			}
			if (strangerInfo.hasPhotoOriginalUrl()) {
				user.setHeadImgOrignal(strangerInfo.getPhotoOriginalUrl());
			}
			if (strangerInfo.hasAkeyid()) {
				user.setAkeyId(strangerInfo.getAkeyid());
			}
		} else {
			Log.w(TAG, "error info:" + strangerInfo.toString());
		}
		return user;
	}
}
