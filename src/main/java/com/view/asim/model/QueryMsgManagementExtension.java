/*
 * Pages through a session's message-management data on the server, filtered by content type and
 * text. The public constructor stores the session id, start index, page length, message type and
 * filter. getChildElementXML packs these into a MessageManagementGetRequest, Base64-encoded,
 * inside req. The private no-argument constructor is used by the nested Provider, which feeds each
 * text node before the closing messagemanagement tag to parseResults. The decoded
 * MessageManagementGetResponse is read with getmMsgMgmtResponse.
 */
package com.view.asim.model;

import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 分页查询会话的消息管理数据
 */
public class QueryMsgManagementExtension extends IQ {
    private final String TAG = "QueryMsgManagementExtension";
    public static final String ELEMENT = "messagemanagement";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/messagemanagement";
    private final String sessionId;
    private int start;
    /**
     * start is sent as the request's index and offset as its len; for example, start 20 and offset
     * 10 send index 20 and len 10.
     */
    private int offset;
    private Akeychat.MessageContentType type;
    private int msgType;
    private String filter;

    private Akeychat.MessageManagementGetResponse mMsgMgmtResponse;

    private boolean isSend;

    private String mResult;

    /**
     * Reply instances also set type, to and from, so AppConfigManager and ContacterManager must
     * already hold a server and a current user when a reply is parsed.
     */
    private QueryMsgManagementExtension() {
        this.setType(Type.GET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        this.setFrom(ContacterManager.getInstance().getUserMe().getJID());
        this.sessionId = null;
        isSend = false;
    }

    public QueryMsgManagementExtension(String sessionId, int start, int offset, int msgType, String filter) {
        this.setType(Type.GET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        this.setFrom(ContacterManager.getInstance().getUserMe().getJID());
        this.sessionId = sessionId;
        this.start = start;
        this.offset = offset;
        this.msgType = msgType;
        this.filter = filter;
        isSend = true;
    }

    public Akeychat.MessageManagementGetResponse getmMsgMgmtResponse() {
        return mMsgMgmtResponse;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");

        if (isSend) {
            Akeychat.MessageManagementGetRequest.Builder requestBuilder = Akeychat.MessageManagementGetRequest.newBuilder();
            requestBuilder.setSessionId(sessionId);
            requestBuilder.setIndex(start);
            requestBuilder.setLen(offset);
            // The enum is recomputed on every serialization; protobuf's valueOf(int) returns null
            // for an unknown number, and setMsgtype would then throw.
            type = Akeychat.MessageContentType.valueOf(msgType);
            requestBuilder.setMsgtype(type);
            // A null or empty filter is replaced with "" because protobuf setters reject null.
            if (TextUtils.isEmpty(filter)) {
                filter = "";
            }
            requestBuilder.setFilter(filter);
            buf.append("<req>" + Base64.encodeBytes(requestBuilder.build().toByteArray()) + "</req>");
        } else {
            // Reply instances echo the captured raw text inside req; if nothing was captured, only
            // the empty element is written.
            if (mResult != null) {
                buf.append("<req>" + mResult + "</req>");
            }

        }
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }

    /**
     * mResult is kept even if decoding fails, so the echo in getChildElementXML still shows what
     * arrived while mMsgMgmtResponse stays null.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            mResult = parser.getText();
            mMsgMgmtResponse = Akeychat.MessageManagementGetResponse.parseFrom(Base64.decode(mResult));
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp in parse results" + e.getMessage());
        }

    }

    public static class Provider implements IQProvider {
        static final String tag = "QueryMsgManagementExtension";

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            QueryMsgManagementExtension results = new QueryMsgManagementExtension();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    results.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT)) {
                    done = true;
                }
            }
            return results;
        }
    }
}
