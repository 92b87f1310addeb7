/*
 * Builds an empty clearallmessage child for the outgoing SET, and through Provider turns the
 * server's reply into a bare instance. The reply carries no data. Provider only skips parser
 * events until the closing clearallmessage tag, so the outcome shows only in the IQ's own type.
 */
package com.view.asim.model;

import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 清空服务器上本账号全部聊天记录的SET请求；服务器以同名元素的result应答，
 * 应答由Provider解析为本类。
 */
public class ClearAllMessageIQ extends IQ {
	private final String TAG = "ClearAllMessageIQ";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/clearallmessage";
	public static final String ELEMENT = "clearallmessage";

	/**
	 * Used by Provider for replies, so it sets no type, sender or recipient.
	 */
	public ClearAllMessageIQ() {
	}

	/**
	 * @param userName 本账号用户名，请求以username@服务名的身份发往服务名
	 */
	public ClearAllMessageIQ(String userName) {
		this.setType(IQ.Type.SET);
		// Both addresses come from the current server config, so AppConfigManager must already
		// hold a server before this constructor runs.
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(userName + "@" + AppConfigManager.getInstance().getServer().getXmppServiceName());
	}

	@Override
	public String getChildElementXML() {
		return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
	}

	public static class Provider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			ClearAllMessageIQ result = new ClearAllMessageIQ();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals(ELEMENT))) {
					done = true;
				}
			}
			return result;
		}
	}
}
