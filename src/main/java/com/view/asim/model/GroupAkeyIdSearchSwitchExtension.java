/*
 * Sends a SET IQ to the XMPP service to switch akeyid search for a room on or off, and reads back
 * whether the server answered "success". The request is JSON holding the room's simple name and
 * the switch value, escaped for XML inside req under mucroom, with a namespace distinct from the
 * one the akeyid IQ uses. The Provider parses the reply into an instance built with the
 * no-argument constructor.
 */
package com.view.asim.model;

import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Changes whether a room can be found by its akeyid
 */

public class GroupAkeyIdSearchSwitchExtension extends IQ {

    private static final String TAG = "GroupAkeyIdSearchSwitchExtension";
    public static final String ELEMENT = "mucroom";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#akeyidsearchswitch";

    private String MUC_ROOM_NAME = "mucroomname";
    private String SWITCH_KEY = "akeyidsearchswitch";
    private String SUCCESS = "success";

    private String mSimpleName;
    /**
     * Sent inside the JSON exactly as given, so the caller picks the string form of the switch.
     */
    private String mSwtich;
    private boolean isSuccess;

    public GroupAkeyIdSearchSwitchExtension() {
    }

    public GroupAkeyIdSearchSwitchExtension(String simpleName, String sw) {
        mSimpleName = simpleName;
        mSwtich = sw;
        setType(Type.SET);

        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        JSONObject jsObject = new JSONObject();

        // Returns null when either field is unset, as on instances the Provider creates from
        // replies, so no child element is produced then.
        if (mSimpleName == null || mSwtich == null) {
            return null;
        }

        try {
            buf.append("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");

            jsObject.put(MUC_ROOM_NAME, mSimpleName);
            jsObject.put(SWITCH_KEY, mSwtich);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Escaping keeps the JSON text from breaking the XML stanza it is embedded in.
        buf.append("<req>" + StringUtils.escapeForXML(jsObject.toString()) + "</req>");

        buf.append("</" + ELEMENT + ">");

        return buf.toString();
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String result = parser.getText();

            // Only the exact text "success" sets the flag; nothing resets it, and unlike the
            // akeyid IQ the text itself is not kept.
            if (SUCCESS.equals(result)) {
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static class Provider implements IQProvider {

        public Provider() {
        }

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            GroupAkeyIdSearchSwitchExtension qIq = new GroupAkeyIdSearchSwitchExtension();

            boolean done = false;

            // Stops at the first end tag named mucroom; every text event before it is offered to
            // parseResults.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    qIq.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT)) {
                        done = true;
                    }
                }

            }

            return qIq;
        }
    }

}
