/*
 * Requests group-chat room information from the server and decodes the answer into a
 * MucRoomsGetResponse. Built with a room name, the packet serializes a MucRoomsGetRequest naming
 * that room, Base64-encoded, inside a req element. Without a name, only the empty getmucroomlist
 * element is sent. Replies are parsed by the nested Provider, which creates a blank instance and
 * hands each text node before the closing tag to parseResults. The result is read with
 * getmResponse.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.utils.Base64;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * com.view.asim.model.QueryGroupExtension
 */
public class QueryGroupExtension extends IQ {
    private static final String TAG = "QueryGroupExtension";
    public static final String ELEMENT = "getmucroomlist";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/getmucroomlist#new";
    /**
     * When null, no req child is written; because the field is final, each instance carries either
     * one named room or none.
     */
    private final String mSimpleGroupName;

    public Akeychat.MucRoomsGetResponse getmResponse() {
        return mResponse;
    }

    private Akeychat.MucRoomsGetResponse mResponse;


    public QueryGroupExtension(ArrayList<String> list) {
        this.setType(Type.GET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        this.setFrom(ContacterManager.getInstance().getUserMe().getJID());
        this.mSimpleGroupName = null;
    }

    public QueryGroupExtension(String simpleGroupName) {
        this.setType(IQ.Type.GET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        this.setFrom(ContacterManager.getInstance().getUserMe().getJID());
        this.mSimpleGroupName = simpleGroupName;
    }

    /**
     * Used by Provider for incoming replies; it leaves type, to and from unset.
     */
    public QueryGroupExtension() {
        mSimpleGroupName = null;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        if (mSimpleGroupName != null) {
            Akeychat.MucRoomsGetRequest.Builder builder1 = Akeychat.MucRoomsGetRequest.newBuilder();

            // addMucroomname appends to a repeated field; here exactly one name is added.
            builder1.addMucroomname(mSimpleGroupName);
            buf.append("<req>" + Base64.encodeBytes(builder1.build().toByteArray()) + "</req>");

        }
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }

    /**
     * Failures are logged as warnings and leave mResponse unchanged, so a reply that fails to
     * decode yields null from getmResponse on a fresh instance.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String result = parser.getText();
            mResponse = Akeychat.MucRoomsGetResponse.parseFrom(Base64.decode(result));

        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class Provider implements IQProvider {
        static final String tag = "querySimpleGroupextension";

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            QueryGroupExtension results = new QueryGroupExtension();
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
