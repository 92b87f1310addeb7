/*
 * Carries a subscription notice as an x element whose text is a Base64-encoded protobuf
 * SubscribedMessage. The nested provider reads that text, decodes it and parses the message into a
 * new extension. toXML emits only a short readable summary and not the encoded payload, so its
 * output serves for logging and cannot carry the message itself.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class SubscribeExtension implements PacketExtension {
	public static String ELEMENT = "x";
	public static String NAME_SPACE = "http://jabber.org/protocol/newsubscribe";
	private Akeychat.SubscribedMessage subscribedMessage;
	private static final String TAG="SubscribeExtension";
	
	public SubscribeExtension () {
		
	}
	
	public Akeychat.SubscribedMessage getSubscribedMessage () {
		return subscribedMessage;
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
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">");
        if (subscribedMessage != null) {
        	buf.append("type:"+subscribedMessage.getType());
        	buf.append(",subscriber:"+subscribedMessage.getSubscriber());
        	buf.append(",and other info,ni xu yao de hua zi ji qu da yin ba");
        } else {
        	buf.append("packet hash:" + this);
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
	}
	
	//receive parser
		public static class SubscribeProvider implements PacketExtensionProvider {

			/**
			 * parsingJingle never changes, so the loop ends only through break done at the closing
			 * x tag or through an exception. Either way the extension is returned, with
			 * subscribedMessage null when no text was read or decoding failed. When there are
			 * several text nodes, each one overwrites the message, so the last one wins.
			 */
			@Override
			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				boolean parsingJingle=false;
			
				SubscribeExtension packet = new SubscribeExtension();

				try {
					done: while (!parsingJingle) {
						int eventType = parser.next();
						String name = parser.getName();

						switch (eventType) {

						case XmlPullParser.TEXT:
							String base64Text=parser.getText();
							packet.subscribedMessage=parseResult(base64Text);
							break;			
							
						case XmlPullParser.END_TAG:
							if (name.equals(SubscribeExtension.ELEMENT)) {
								break done;
							}
							break;
						}

					}
				} catch (Exception ex) {
					Log.w(TAG, "parse excp");
					ex.printStackTrace();
				}
				return packet;
			}
			
			/**
			 * Returns null instead of throwing when the text is not valid Base64 or does not parse
			 * as a message.
			 */
			private Akeychat.SubscribedMessage parseResult(String basestring) throws Exception {
					Akeychat.SubscribedMessage msg=null;
					try{						
						byte [] binary = Base64.decode(basestring);
						msg = Akeychat.SubscribedMessage.parseFrom(binary);									
					}catch(Exception e){
						e.printStackTrace();
						Log.w(TAG, "parse result excp");
					}
					return msg;                
			}
		}
		
}
