/*
 * Sends a GET request for a full message sync to the XMPP service and turns the reply into an
 * AllMessageSyncResponse protobuf. The request carries a fixed, empty req element, and the
 * server's answer arrives as Base64 text inside the allmessagesync element. The nested Provider
 * builds a fresh AllMessageSyncIQ and passes each text event of the reply to parseResults. It
 * stops at the closing allmessagesync tag, after which getmMessageSyncResponse returns the decoded
 * message.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AllMessageSyncIQ extends IQ {

    private final String TAG = "AllMessageSyncIQ";
    public final static String ELEMENT = "allmessagesync";
    public final static String NAMESPACE = "http://akey.im/protocol/xmpp/iq/allmessagesync";
    private String mResult;
    Akeychat.AllMessageSyncResponse response;

    public AllMessageSyncIQ() {

        setType(Type.GET);
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        // The sender address joins the configured username to the service name, so username "u1"
        // and service "host" give "u1@host".
        String jid = AppConfigManager.getInstance().getUsername() + "@"
                + AppConfigManager.getInstance().getServer().getXmppServiceName();
        setFrom(jid);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<allmessagesync xmlns='http://akey.im/protocol/xmpp/iq/allmessagesync'>");
        buf.append("<req></req>");
        buf.append("</allmessagesync>");
        return buf.toString();
    }

    protected void parseResults(XmlPullParser parser) throws Exception {

        try {
            // The text is Base64-decoded and then parsed as protobuf. On any failure the response
            // is reset to null, so callers must check for null.
            this.mResult = parser.getText();

            response = Akeychat.AllMessageSyncResponse.parseFrom(Base64.decode(mResult));

        } catch (Exception e) {
            response = null;
            e.printStackTrace();

        }

    }

    public Akeychat.AllMessageSyncResponse getmMessageSyncResponse() {
        return response;
    }

    public static class Provider implements IQProvider {

        public Provider() {
            super();
        }

        public IQ parseIQ(XmlPullParser parser)
                throws Exception {
            AllMessageSyncIQ result = new AllMessageSyncIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);

                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals(ELEMENT)) {
                    done = true;
                }
            }
            return result;
        }
    }

}
