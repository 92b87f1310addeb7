package com.view.asim.model;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/*
 * 清空全部聊天记录的presence扩展，由本账号的其他设备发出
 */
public class ClearAllMsgPresence  implements PacketExtension {
	 
	private static final String TAG = "ClearAllMsgPresence";
	
	public static String ELEMENT = "x";
	public static String NAME_SPACE = "http://akey.im/protocol/xmpp/presence/clearallmessage";
	
	private String protobuf; 
	public String getProtobuf() {
		return protobuf;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAME_SPACE;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(
        		getNamespace()).append("\">"); 
        // A null or empty protobuf gives an empty element. Any text is written as-is.
        if (!TextUtils.isEmpty(protobuf)){
        	buf.append(protobuf); 
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
	}
	protected void parseResults(XmlPullParser parser) throws Exception {
        try {
        	// This is called on each TEXT event, so if the content arrives split, the last piece
        	// replaces the earlier ones.
        	protobuf = parser.getText();
        } catch (Exception e) {
        }
    }
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			ClearAllMsgPresence results = new ClearAllMsgPresence();
			boolean done = false;
			// Collects text until the first end tag named "x". Any nested element's text would
			// also be captured.
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					results.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(ELEMENT)) {
						done = true;
					}
				}
			}
			return results;
		}
	}
}
