/*
 * Builds a custom XMPP IQ that asks the server for the status of messages in one chat session
 * between two sequence numbers, and parses the reply. The four-argument constructor marks the
 * packet as outgoing, so getChildElementXML wraps a Base64-encoded protobuf request in a req
 * element. The no-argument constructor is used by the nested Provider when a reply arrives. The
 * Provider hands each text node to parseResults, which decodes it into the response that
 * getmResponse exposes.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 拉取会话消息状态
 */
public class PullSessionMessageStatus extends IQ {

    public static final String ELEMENT = "sessionmessagestatus";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/sessionmessagestatus";
    /**
     * True only for instances made by the request constructor; parsed replies leave it false, so
     * their XML echoes the raw result text instead of building a request.
     */
    private boolean isSend;
    private static final String TAG = PullSessionMessageStatus.class.getSimpleName();

    private String mSessionId;
    private long mFirstSeqNO;
    private long mLastSeqNO;


    /**
     * Addressed as a GET to the configured XMPP service name; the two sequence numbers go into the
     * protobuf request as given.
     */
    public PullSessionMessageStatus(String sessionId, long firstSeqNO, long lastSeqNO) {
        isSend = true;
        mSessionId = sessionId;
        mFirstSeqNO = firstSeqNO;
        mLastSeqNO = lastSeqNO;
        this.setType(IQ.Type.GET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
    }

    public PullSessionMessageStatus() {
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sbuilder = new StringBuilder();
        // This literal spells out ELEMENT and NAMESPACE, and the Provider's end-tag check compares
        // against ELEMENT, so the two must stay in step.
        sbuilder.append("<sessionmessagestatus xmlns=\"http://akey.im/protocol/xmpp/iq/sessionmessagestatus\">");

        if (isSend) {
            Akeychat.ChatSessionMessageStatusGetRequest.Builder sessionInfoBuilder = Akeychat.ChatSessionMessageStatusGetRequest.newBuilder();
            sessionInfoBuilder.setSessionId(mSessionId);
            sessionInfoBuilder.setFirstMessageSeqNo(mFirstSeqNO);
            sessionInfoBuilder.setLastMessageSeqNo(mLastSeqNO);

            // The protobuf bytes are Base64-encoded so the binary message can travel as XML text.
            sbuilder.append("<req>" + Base64.encodeBytes(sessionInfoBuilder.build().toByteArray()) + "</req>");
        } else {
            sbuilder.append("<result>" + mResult + "</result>");
        }

        sbuilder.append("</sessionmessagestatus>");

        return sbuilder.toString();
    }

    /**
     * Called for each text event; a later text node overwrites mResult and mResponse. A decode
     * failure sets mResponse to null, so callers must null-check getmResponse.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            mResult = parser.getText();
            mResponse = Akeychat.ChatSessionMessageStatusGetResponse.parseFrom(Base64.decode(mResult));
            Log.i(TAG, "we get result:" + mResult);
        } catch (Exception e) {
            e.printStackTrace();
            mResponse = null;
        }
    }

    private String mResult;

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            PullSessionMessageStatus result = new PullSessionMessageStatus();

            boolean done = false;
            while (!done) {
                // The loop ends at the closing sessionmessagestatus tag, leaving the parser on
                // that end tag.
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(PullSessionMessageStatus.ELEMENT)) {
                    done = true;
                }
            }

            return result;
        }
    }

    private Akeychat.ChatSessionMessageStatusGetResponse mResponse;

    public Akeychat.ChatSessionMessageStatusGetResponse getmResponse() {
        return mResponse;
    }
}
