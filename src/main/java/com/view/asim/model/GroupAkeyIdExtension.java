/*
 * Sends a SET IQ to the XMPP service asking it to give a room an akeyid, and parses the reply. The
 * request body is a JSON object with the room's simple name and the akeyid, escaped and wrapped in
 * a req element inside mucroom. The nested Provider builds an empty instance for each reply and
 * marks it successful when a text node reads "success".
 */
package com.view.asim.model;

import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GroupAkeyIdExtension extends IQ {

    private static final String TAG = "GroupAkeyIdExtension";
    public static final String ELEMENT = "mucroom";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#akeyid";

    /**
     * Uses the same key as Group.AKEY_ID, so the model and the request name the field alike.
     */
    private String AKEY_ID_KEY = Group.AKEY_ID;
    private String GROUP_NAME = "mucroomname";
    private String SUCCESS = "success";

    private String mSimpleName;
    private String mAkeyId;
    private boolean isSuccess;
    private String mResult;

    public GroupAkeyIdExtension() {
    }

    public GroupAkeyIdExtension(String simpleName, String akeyid) {
        mSimpleName = simpleName;
        mAkeyId = akeyid;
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
        try {
            buf.append("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");

            jsObject.put(GROUP_NAME, mSimpleName);
            jsObject.put(AKEY_ID_KEY, mAkeyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Escaping keeps the JSON's quotes, and any < or & in the values, from breaking the
        // surrounding XML stanza.
        buf.append("<req>" + StringUtils.escapeForXML(jsObject.toString()) + "</req>");

        buf.append("</" + ELEMENT + ">");

        return buf.toString();
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // Each text node overwrites mResult, so it ends up holding the last one, while
            // isSuccess stays true once set.
            mResult = parser.getText();

            if (SUCCESS.equals(mResult)) {
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getmResult() {
        return mResult;
    }

    public static class Provider implements IQProvider {

        public Provider() {
        }

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            GroupAkeyIdExtension qIq = new GroupAkeyIdExtension();

            boolean done = false;
            // Reads up to the first end tag named mucroom; every text event before it, including
            // the reply body, is passed to parseResults.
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
