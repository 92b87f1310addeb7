/*
 * Models a presence extension, element x in the single-chat-message delete namespace, carrying
 * protobuf text as its content. The nested Provider fills an instance from the element's text
 * events, and toXML rebuilds the element from that text. It matches DelSession except for the
 * namespace.
 */
package com.view.asim.model;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/*
 * 删除单聊消息的presence扩展，内容为protobuf文本
 */
public class DelSingleChatMsg  implements PacketExtension {
	 
	private static final String TAG = "DelSingleChatMsg";
	
	public static String ELEMENT = "x";
	public static String NAME_SPACE = "http://akey.im/protocol/xmpp/presence/singlechatmessage#delete";
	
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
        // Null or empty text gives an empty element; other text is written unescaped between the
        // tags.
        if (!TextUtils.isEmpty(protobuf)){
        	buf.append(protobuf); 
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
	}
	/**
	 * Each text event overwrites the stored value, so only the final text chunk before the closing
	 * tag survives.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception {
        try {
        	protobuf = parser.getText();
        } catch (Exception e) {
        }
    }
	public static class Provider implements PacketExtensionProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			DelSingleChatMsg results = new DelSingleChatMsg();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
					results.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					// The first end tag named x ends parsing and the filled instance is returned.
					if (parser.getName().equals(ELEMENT)) {
						done = true;
					}
				}
			}
			return results;
		}
	}
}
