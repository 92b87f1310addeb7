/*
 * Builds and parses a query IQ that asks the XMPP service to join all multi-user rooms. The
 * request body carries only an empty req element. The constructor fills the sender and recipient
 * from the app-wide managers. Both managers must therefore already hold a server config and the
 * current user before any instance is made, including the instances the Provider creates.
 */
package com.view.asim.model;

import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class JoinAllMucroomExtension extends IQ {
    
    private final String TAG = JoinAllMucroomExtension.class.getSimpleName();
    public final static String NAMESPACE="http://akey.im/protocol/xmpp/iq/joinallmucroom";
    public final static String ELEMENT="joinallmucroom";
    
    public JoinAllMucroomExtension() {
        // GET is the default type, and a parsed reply may overwrite it from its type attribute.
        this.setType(IQ.Type.GET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        String from=ContacterManager.getInstance().getUserMe().getJID();
        this.setFrom(from);
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<joinallmucroom xmlns='").append(NAMESPACE).append("'>");
        buf.append("<req></req>");
        buf.append("</joinallmucroom>");
        return buf.toString();
    }
    
    
    public static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Any position other than an element start is rejected before anything is built.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new XMPPException("Parser not in proper position, or bad XML.");
            }
            JoinAllMucroomExtension results=new JoinAllMucroomExtension();
            Type type = Type.fromString(parser.getAttributeValue("", "type"));
            // A null type leaves the GET set by the constructor in place.
            if (type != null) {
                try {
                    results.setType(type);
                } catch (NumberFormatException nfe) {
                    // Catch the exception but don't do anything so that the
                    // packet will have the default value
                }
            }
            return results;
        }
    }

}
