/*
 * Asks the XMPP service which messages changed in the chat sessions the client already holds, and
 * decodes the answer into a ChangedMessageSyncResponse protobuf. The sessions-map constructor
 * marks the IQ as outgoing. getChildElementXML then writes one ChangedChatSessionInfo per session
 * that has an id, with its unread count and first and last message sequence numbers,
 * Base64-encoded in a req element. Replies use the no-argument constructor through the nested
 * Provider, whose text events go to parseResults.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.Base64;
import com.view.asim.utils.StringUtil;

import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ChangedMessageSyncIQ extends IQ {

    private final String TAG = "ChangedMessageSyncIQ";
    public final static String ELEMENT = "changedmessagesync";
    public final static String NAMESPACE = "http://akey.im/protocol/xmpp/iq/changedmessagesync";
    private String mResult;
    Akeychat.ChangedMessageSyncResponse response;
    private ConcurrentHashMap<String, SessionExtension> sessions;
    private boolean isSend;

    /**
     * Reply object: isSend stays false, so its element carries no req.
     */
    public ChangedMessageSyncIQ() {

    }

    public ChangedMessageSyncIQ(ConcurrentHashMap<String, SessionExtension> sessions) {

        setType(Type.GET);
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        String jid = AppConfigManager.getInstance().getUsername() + "@"
                + AppConfigManager.getInstance().getServer().getXmppServiceName();
        setFrom(jid);
        isSend = true;
        this.sessions = sessions;

    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<changedmessagesync xmlns='http://akey.im/protocol/xmpp/iq/changedmessagesync'>");
        if (isSend) {
            // A null or empty map sends an empty req, the same fixed body that AllMessageSyncIQ
            // sends.
            if (sessions == null || sessions.size() == 0) {
                buf.append("<req></req>");
            } else {
                Akeychat.ChangedMessageSyncRequest.Builder changedMessageSyncRequestBuilder = Akeychat.ChangedMessageSyncRequest.newBuilder();
                // Iterating the key set of a ConcurrentHashMap does not throw
                // ConcurrentModificationException if other threads change the map meanwhile.
                for (String with : sessions.keySet()) {
                    SessionExtension localSession = sessions.get(with);
                    // A session without a session id cannot be named in the request, so it is
                    // skipped with a log line. If every session lacks one, the request is encoded
                    // with no session entries.
                    if (StringUtil.isEmptyString(localSession.getSessionId())) {
                        Log.i(TAG, "old session without session id:" + with);
                        continue;
                    }
                    Akeychat.ChangedChatSessionInfo.Builder sessionInfoBuilder = Akeychat.ChangedChatSessionInfo.newBuilder();
                    sessionInfoBuilder.setSessionId(localSession.getSessionId());
                    sessionInfoBuilder.setUnReadCount(localSession.getUnread());
                    sessionInfoBuilder.setFirstMessageSeqNo(localSession.getFirstMessageSeqNo());
                    sessionInfoBuilder.setLastMessageSeqNo(localSession.getLastMessageSeqNo());

                    changedMessageSyncRequestBuilder.addChangedSessionList(sessionInfoBuilder.build());
                }
                buf.append("<req>" + Base64.encodeBytes(changedMessageSyncRequestBuilder.build().toByteArray()) + "</req>");
            }

        }
        buf.append("</changedmessagesync>");
        return buf.toString();
    }

    protected void parseResults(XmlPullParser parser) throws Exception {

        try {

            this.mResult = parser.getText();

            // Decodes the Base64 text and parses the protobuf. Any failure sets response to null,
            // so getmMessageSyncResponse reports no result.
            response = Akeychat.ChangedMessageSyncResponse.parseFrom(Base64.decode(mResult));

        } catch (Exception e) {
            response = null;

            e.printStackTrace();
        }

    }

    public Akeychat.ChangedMessageSyncResponse getmMessageSyncResponse() {
        return response;
    }

    public static class Provider implements IQProvider {

        public Provider() {
            super();
        }

        public IQ parseIQ(XmlPullParser parser)
                throws Exception {
            ChangedMessageSyncIQ result = new ChangedMessageSyncIQ();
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
