/*
 * Builds and parses a custom XMPP GET IQ that searches public group chats one page at a time. The
 * three-argument constructor prepares an outgoing query, and getChildElementXML turns it into a
 * Base64-encoded protobuf request carrying the filter, index and length. For a reply, the Provider
 * creates a blank instance and passes each text node to parseResults, which decodes the protobuf
 * response into Group objects and a total count. getmPublicGroups and getTotalCount return null
 * and 0 until a successful reply has been parsed.
 */
package com.view.asim.model;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.utils.Base64;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryPublicGroupExtension extends IQ {
	public static final String ELEMENT = "publicmuc";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/publicmuc";
	private static final String TAG = "QueryPublicGroupExtension";

	private final String mSearchKey;
	/**
	 * Chooses the branch in getChildElementXML: true builds a new request, false echoes mResult
	 * back.
	 */
	private boolean isSend;
	/**
	 * Raw Base64 text of the last parsed reply.
	 */
	private String mResult;
	private Akeychat.PublicMucGetResponse mResponse;
	private List<Group> mPublicGroups;
	//for fetch more
	private int mStart;
	private int mOffset;

	private long mTotalCount;
	public long getTotalCount(){
		return mTotalCount;
	}

	public List<Group> getmPublicGroups() {
		return mPublicGroups;
	}

	/**
	 * Dereferences the configured server and the current user, so both must be available before a
	 * query is built.
	 */
	public QueryPublicGroupExtension(String searchKey,int start,int offset) {
		setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID());

		mSearchKey = searchKey;
		mStart = start;
		mOffset = offset;
		isSend = true;
	}

	/**
	 * Reply-side constructor used by Provider; isSend false makes serialization echo mResult
	 * instead of building a request.
	 */
	public QueryPublicGroupExtension() {
		setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID());

		mSearchKey = null;
		isSend = false;
	}

	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");

		if (isSend) {
			Akeychat.PublicMucGetRequest.Builder getPublicGroup = Akeychat.PublicMucGetRequest
					.newBuilder();
			String searchKey = mSearchKey;
			// Null and "" both become an empty filter, because generated protobuf setters reject
			// null; for example, a null key with start 0 and offset 20 sends filter "", index 0,
			// len 20.
			if (TextUtils.isEmpty(searchKey)) {
				Log.i(TAG, "we set null search key");
				searchKey = "";
			}
			getPublicGroup.setFilter(searchKey);
			getPublicGroup.setIndex(mStart);
			getPublicGroup.setLen(mOffset);
			buf.append("<req>"
					+ Base64.encodeBytes(getPublicGroup.build().toByteArray())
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
			mResponse = Akeychat.PublicMucGetResponse.parseFrom(Base64
					.decode(mResult));
			Log.i(TAG, "parse result public group:" + mResponse.toString());
			// Entries are converted only when the return code is 0; on any other code the list
			// stays null and the count stays 0.
			if (mResponse != null && mResponse.getResult().getReturnCode() == 0) {
				// The list is created lazily, so a successful reply with no entries gives an empty
				// list, while a failed reply leaves it null.
				if (mPublicGroups == null) {
					mPublicGroups = new ArrayList<Group>();
				}

				mTotalCount = mResponse.getTotalCount();
				for (Akeychat.MucroomBasicSearchInfo mucInfo : mResponse.getPublicMucListList()) {
					if (mucInfo != null) {
						// A failure in one entry is caught here, so the remaining groups are still
						// added.
						try {
							Group group = GroupManager.getInstance().generateAGroup(mucInfo.getMucroom());
							User owner = ContacterManager.getInstance().generateAStranger(mucInfo.getOwner());
							group.setmOwner(owner);
							boolean isMember = mucInfo.getIsMember();
							group.setMember(isMember);
							mPublicGroups.add(group);
						}catch (Exception e){
							e.printStackTrace();;
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG,
					"encounter excp in parse results" + e.getMessage());
		}
	}

	public static class Provider implements IQProvider {

		public Provider() {
			super();
		}

		/**
		 * Reads events until the end tag named ELEMENT. Every text node before it goes to
		 * parseResults, and any other end tag is ignored.
		 */
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			QueryPublicGroupExtension result = new QueryPublicGroupExtension();

			boolean done = false;
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					result.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(
							QueryPublicGroupExtension.ELEMENT)) {
						done = true;
					}
				}
			}
			return result;
		}// end parse iq
	}
}
