/*
 * Builds and parses a custom XMPP GET IQ that looks up basic group-chat information by a filter
 * string. The one-argument constructor stores the filter, and getChildElementXML wraps it in a
 * Base64-encoded protobuf request. For a reply, the Provider builds a blank instance and hands
 * each text node to parseResults, which decodes the protobuf response. getStrangerMucroomsResponse
 * returns that raw response, or null until a reply has decoded.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryStrangeMucrooms extends IQ {

	public static final String ELEMENT = "mucroombasic";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroombasic";

	private static final String TAG = "QueryStrangeMucrooms";

	/**
	 * Holds the last raw reply text; serialization here never writes it back.
	 */
	private String mResult;
	final private String SEARCHKEY;

	private Akeychat.MucroomBasicGetResponse mucroomBasicGetResponse;

	/**
	 * Used by Provider. A null key makes getChildElementXML emit an empty element.
	 */
	public QueryStrangeMucrooms() {
		setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID());
		SEARCHKEY = null;
	}

	public QueryStrangeMucrooms(String searchKEY) {
		setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID());
		SEARCHKEY = searchKEY;
	}

	@Override
	public String getChildElementXML() {
		Akeychat.MucroomBasicGetRequest.Builder getStrangersBuilder = Akeychat.MucroomBasicGetRequest
				.newBuilder();
		StringBuilder buf = new StringBuilder();
		buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");

		// Only a null key omits req; "" still sends a request with an empty filter.
		if (SEARCHKEY != null) {
			getStrangersBuilder.setFilter(SEARCHKEY);
			buf.append("<req>"
					+ Base64.encodeBytes(getStrangersBuilder.build()
							.toByteArray()) + "</req>");
		}
		buf.append("</" + ELEMENT + ">");
		return buf.toString();
	}

	/**
	 * No return code is checked, so the decoded response is stored as is. A decode failure leaves
	 * the previous response in place.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			mResult = parser.getText();
			mucroomBasicGetResponse = Akeychat.MucroomBasicGetResponse.parseFrom(Base64
					.decode(mResult));

			Log.i(TAG, "result:" + mucroomBasicGetResponse.getResult() + " userList:" + mucroomBasicGetResponse.getMucroomsList().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Akeychat.MucroomBasicGetResponse getStrangerMucroomsResponse() {
		return mucroomBasicGetResponse;
	}

	public static class Provider implements IQProvider {

		public Provider() {
			super();
		}

		/**
		 * Reads events until the end tag named ELEMENT, sending each text node to parseResults.
		 */
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			QueryStrangeMucrooms result = new QueryStrangeMucrooms();

			boolean done = false;
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					result.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(QueryStrangeMucrooms.ELEMENT)) {
						done = true;
					}
				}
			}
			return result;
		}// end parse iq
	}
}
