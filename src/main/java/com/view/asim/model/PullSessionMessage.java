/*
 * An XMPP GET IQ that pulls messages of one chat session from the server, with protobuf payloads
 * carried as Base64 text. The three-argument constructor marks the instance as a request.
 * getChildElementXML then builds a ChatSessionMessageGetRequest from the session id, start
 * sequence number and length, and Base64-encodes its bytes inside req. Provider creates a no-arg
 * instance and feeds each text node to parseResults, which decodes a ChatSessionMessageGetResponse
 * that getmResponse returns.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PullSessionMessage extends IQ {
	private final static String TAG = PullSessionMessage.class.getSimpleName();
	public static final String ELEMENT = "sessionmessage";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/sessionmessage";

	private String mSessionId;
	private long mSeqNO;
	private long mOffset;
	private boolean isSend;
	private String mResult;
	
	private Akeychat.ChatSessionMessageGetResponse mResponse;

	/**
	 * The offset argument is sent as the request's len field.
	 */
	public PullSessionMessage(String mSessionId, long startSeqNo, long offset) {
		this.isSend = true;
		this.mSessionId = mSessionId;
		this.mSeqNO = startSeqNo;
		this.mOffset = offset;
		setType(Type.GET);
		// Only the destination is set here; no sender is given.
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
	}
	
	public PullSessionMessage() {
	}

	@Override
	public String getChildElementXML() {
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("<" + ELEMENT + " xmlns=\"").append(NAMESPACE)
				.append("\">");
		// isSend is true only for instances from the three-argument constructor; provider-built
		// replies write the raw result text instead.
		if (isSend) {
			Akeychat.ChatSessionMessageGetRequest.Builder sessionInfoBuilder = Akeychat.ChatSessionMessageGetRequest
					.newBuilder();
			sessionInfoBuilder.setSessionId(mSessionId);
			sessionInfoBuilder.setMessageSeqNo(mSeqNO);
			sessionInfoBuilder.setLen(mOffset);
			sbuilder.append(
					"<req>"
							+ Base64
									.encodeBytes(sessionInfoBuilder.build()
											.toByteArray()) + "</req>");

		} else {
			sbuilder.append("<result>"
					+ mResult + "</result>");
		}
		sbuilder.append("</" + ELEMENT + ">");
		return sbuilder.toString();
	}

	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			// If decoding fails, the error is printed and mResponse is null, which the caller reads
			// as a failed pull.
			mResult = parser.getText();
			// Each text node overwrites both fields, so a later text node that fails to decode
			// sets mResponse back to null even after an earlier success.
			mResponse = Akeychat.ChatSessionMessageGetResponse.parseFrom(Base64
					.decode(mResult));
			Log.i(TAG, "we get result:" + mResponse.toString());
		} catch (Exception e) {
			e.printStackTrace();
			mResponse = null;
		}
	}

	public static class Provider implements IQProvider {

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			PullSessionMessage results = new PullSessionMessage();
			boolean done = false;
			// The loop ends only at the end tag named sessionmessage, so text inside nested
			// elements also reaches parseResults.
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					results.parseResults(parser);

				} else if (eventType == XmlPullParser.END_TAG
						&& parser.getName().equals(ELEMENT)) {
					done = true;
				}
			}
			return results;
		}
	}

	public Akeychat.ChatSessionMessageGetResponse getmResponse() {
		return mResponse;
	}

}
