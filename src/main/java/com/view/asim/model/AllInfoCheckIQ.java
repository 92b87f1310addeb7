/*
 * Carries an XMPP IQ for an all-info check in two roles. Built from a SparseArray of flags, it is
 * an outgoing GET to the configured XMPP service, and its child element holds a Base64-encoded
 * protobuf AllInfoCheckRequest. Built by the nested Provider while parsing a reply, it decodes the
 * Base64 text inside the element into an AllInfoCheckResponse, which getmAllCheckResponse returns.
 */
package com.view.asim.model;

import android.util.SparseArray;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AllInfoCheckIQ extends IQ {
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/allinfocheck";
	public static final String ELEMENT = "allinfocheck";
	private static final String TAG = AllInfoCheckIQ.class.getSimpleName();
	
	private String mResult;
	private Akeychat.AllInfoCheckResponse mAllCheckResponse;
	private boolean isSend;
	/**
	 * Keys 1 to 5 choose which request flags getChildElementXML sets; the field is null on parsed
	 * replies.
	 */
	private SparseArray<Boolean> mCheckContents;

	/**
	 * Reads events until the closing allinfocheck tag and decodes every text event with
	 * parseResults, so a later text node replaces an earlier result.
	 */
	public static class Provider implements IQProvider {

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			AllInfoCheckIQ result = new AllInfoCheckIQ();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.TEXT) {
					result.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT)) {
					done = true;
				}
			}

			return result;
		}
	}

	/**
	 * pass in AllInfoCheckRequest to do allinfcheck
	 * @param info
	 */
	public AllInfoCheckIQ(SparseArray<Boolean> info) {
		if (info == null) {
			throw new IllegalArgumentException("sync info shouldnot be null");
		}

		// isSend makes getChildElementXML emit a req element. The no-argument constructor leaves
		// it false, so a parsed reply serialises its raw result text instead.
		this.isSend = true;
		this.mCheckContents = info;
		this.setType(Type.GET);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
	}

	public AllInfoCheckIQ() {
		
	}

	@Override
	public String getChildElementXML() {
		Akeychat.AllInfoCheckRequest.Builder allInfoCheckBuilder = Akeychat.AllInfoCheckRequest.newBuilder();
		if (mCheckContents != null) {
			// The request also carries the serialised descriptor of the Akeychat proto file.
			allInfoCheckBuilder.setFileDescriptorProto(Akeychat.getDescriptor().toProto().toByteString());
			for (int i = 0; i < mCheckContents.size(); i++) {
				int key = mCheckContents.keyAt(i);
				// Keys outside 1 to 5 are ignored. Values are unboxed, so a null Boolean stored in
				// the array throws NullPointerException.
				switch (key) {
				case 1:
					allInfoCheckBuilder.setPublicInfo(mCheckContents.get(key));
					break;
				case 2:
					allInfoCheckBuilder.setPrivateInfo(mCheckContents.get(key));
					break;
				case 3:
					allInfoCheckBuilder.setAkeyXiaomiInfo(mCheckContents.get(key));
					break;
				case 4:
					allInfoCheckBuilder.setFriends(mCheckContents.get(key));
					break;
				case 5:
					allInfoCheckBuilder.setMucrooms(mCheckContents.get(key));
					break;

				default:
					break;
				}
			}
		}
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");

		if (isSend) {
			sbuilder.append("<req>" + Base64.encodeBytes(allInfoCheckBuilder.build().toByteArray()) + "</req>");
		} else {
			sbuilder.append("<result>" + mResult + "</result>");
		}
		sbuilder.append("</" + ELEMENT + ">");
		return sbuilder.toString();
	}
	
	/**
	 * Decode failures are logged and swallowed, leaving mAllCheckResponse at its previous value,
	 * which is null if nothing has parsed yet. mResult keeps the raw text in either case.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			//fetch result from parse
			mResult = parser.getText();
			mAllCheckResponse = Akeychat.AllInfoCheckResponse.parseFrom(Base64.decode(mResult));
			Log.i(TAG, "we get result:" + mAllCheckResponse.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG, "encounter exception when parse result:"+mResult);
		}
	}
		
	public Akeychat.AllInfoCheckResponse getmAllCheckResponse() {
		return mAllCheckResponse;
	}
}
