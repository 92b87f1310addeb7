/*
 * Builds the IQ used for scan login to fetch AskeyData for a username, and parses the server's
 * reply. The username constructor marks the packet as outgoing and addresses it from the logged-in
 * user to the configured XMPP service. getChildElementXML then encodes an OfAskeyDataRequestForQR
 * protobuf carrying that username, Base64-encoded, into a req element. The nested Provider builds
 * an empty instance and feeds every text node inside queryaskeydata to parseResults. The decoded
 * OfAskeyDataResponse is read through getResponse.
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
 * 扫描登录
 * 获取AskeyData
 */

public class QueryAskeyDataIQ extends IQ {

    private final String TAG = "QueryAskeyDataIQ";
    public static final String ELEMENT = "queryaskeydata";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/queryaskeydata";
    /**
     * This field belongs to each instance, so every request keeps its own username. Serialization
     * reads this instance's value when the packet is written.
     */
    private String userName;
    /**
     * Set only by the username constructor; it selects request serialization over echoing the
     * stored result text.
     */
    private boolean isSend;
    private String result;
    private Akeychat.OfAskeyDataResponse response;


    public QueryAskeyDataIQ() {
    }


    public QueryAskeyDataIQ(String userName) {
        isSend = true;
        this.setType(Type.GET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        String string = AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppServiceName();
        this.setFrom(string);
        Log.e(TAG, "USERNAME:" + userName);
        this.userName = userName;
    }

    @Override
    public String getChildElementXML() {

        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");

        // The builder is created in both branches but is only filled and serialized when sending.
        Akeychat.OfAskeyDataRequestForQR.Builder bindInfo = Akeychat.OfAskeyDataRequestForQR.newBuilder();

        if (isSend) {
            bindInfo.setUsername(userName);
            buf.append("<req>" + Base64.encodeBytes(bindInfo.build().toByteArray()) + "</req>");
        } else {
            buf.append("<result>" + result + "</result>");
        }

        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }

    /**
     * If decoding fails, result keeps the raw text while response keeps its earlier value, which
     * is null on a fresh instance.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result = parser.getText();
            response = Akeychat.OfAskeyDataResponse.parseFrom(Base64.decode(result));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            QueryAskeyDataIQ result = new QueryAskeyDataIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT)) {
                    done = true;
                }
            }
            return result;
        }
    }

    /**
     * Returns null until the Provider has parsed a reply successfully.
     */
    public Akeychat.OfAskeyDataResponse getResponse() {
        Log.e(TAG, "response:" + response);
        return response;
    }
}
