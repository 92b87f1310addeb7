/*
 * One class serves both directions. The four-argument constructor marks an outgoing request, and
 * getChildElementXML then packs the fields into an OfAskeyDataRequestForCU protobuf, encoded as
 * Base64 inside req. For replies, Provider creates an instance with the no-arg constructor and
 * passes each text node to parseResults. parseResults keeps the raw text and decodes it into the
 * OpBaseResult returned by getResponse. A parsed reply writes its raw text back under result
 * instead of req.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 新建askey绑定关系的SET请求：用户名、序列号、口令和密钥类型，以Base64的protobuf放在req中；
 * 同一个类也承载服务器的应答(OpBaseResult)。
 */
public class CreateAskeyIQ extends IQ {
	private final String TAG = "CreateAskeyIQ";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/createaskeydata";
	public static final String ELEMENT = "createaskeydata";

	private String userName;
	private String sn;
	private String passcode;
	private String keyType;
	/**
	 * Chooses which child getChildElementXML writes; only the request constructor sets it to true.
	 */
	private boolean isSend;
	private String result;
	private Akeychat.OpBaseResult response;

	public CreateAskeyIQ() {
	}

	public CreateAskeyIQ(String userName, String sn, String passcode, String keyType) {
		isSend = true;
		this.userName = userName;
		this.sn = sn;
		this.passcode = passcode;
		this.keyType = keyType;
		this.setType(IQ.Type.SET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		// The sender JID uses the configured username, not the userName argument; userName only
		// goes into the protobuf.
		String jid = AppConfigManager.getInstance().getUsername() + "@"
				+ AppConfigManager.getInstance().getServer().getXmppServiceName();
		setFrom(jid);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'>");
		if (isSend) {
			Akeychat.OfAskeyDataRequestForCU.Builder bindInfo = Akeychat.OfAskeyDataRequestForCU.newBuilder();
			bindInfo.setUsername(userName);
			bindInfo.setSn(sn);
			bindInfo.setPasscode(passcode);
			bindInfo.setKeydata(keyType);
			buf.append("<req>").append(Base64.encodeBytes(bindInfo.build().toByteArray())).append("</req>");
		} else if (result != null) {
			buf.append("<result>").append(result).append("</result>");
		}
		buf.append("</").append(ELEMENT).append(">");
		return buf.toString();
	}

	/**
	 * This runs on each text event, so if the text is split, only the last piece is kept. If
	 * decoding fails, the stack trace is printed, result keeps the raw text and response keeps its
	 * earlier value.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			result = parser.getText();
			response = Akeychat.OpBaseResult.parseFrom(Base64.decode(result));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null on a request, since no code path on the request side sets it; on a reply it is null
	 * until decoding succeeds.
	 */
	public Akeychat.OpBaseResult getResponse() {
		return response;
	}

	public static class Provider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			CreateAskeyIQ result = new CreateAskeyIQ();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					result.parseResults(parser);
				} else if ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals(ELEMENT))) {
					done = true;
				}
			}
			return result;
		}
	}
}
