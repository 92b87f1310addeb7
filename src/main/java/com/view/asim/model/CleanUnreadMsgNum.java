package com.view.asim.model;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/*
 * 清空会话未读数的presence扩展(ChatSessionCleanUnreadPresence)，内容为protobuf文本
 */
public class CleanUnreadMsgNum  implements PacketExtension {
	 
	private static final String TAG = "CleanUnreadMsgNum";
	
	public static String ELEMENT = "x";
	public static String NAME_SPACE = "http://akey.im/protocol/xmpp/presence/session#cleanunread";
	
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
			CleanUnreadMsgNum results = new CleanUnreadMsgNum();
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
