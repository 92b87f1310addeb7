/*
 * Builds and parses the mucroom#nickname IQ used to set the user's alias in a group. The
 * two-argument constructor makes a SET addressed to the server, whose body is an escaped JSON
 * object with the group name and nickname inside req. Provider builds an instance from a reply by
 * reading the result, versioncode and mucroomlistversioncode elements into fields. Such an
 * instance has no group name, so if serialised it writes those fields back as elements instead. It
 * leaves out a version code still at -1 and a null result.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SetGroupAliasExtension extends IQ {
    public static final String ELEMENT = "mucroom";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#nickname";
    private static final String TAG = SetGroupAliasExtension.class.getSimpleName();
    private String mResult;
    /**
     * -1 means no value was received. getChildElementXML omits a version element while its value
     * is -1, and a failed parse leaves it at -1.
     */
    private long mGroupVersionCode = -1;
    private long mListVersionCode = -1;
    private boolean isSuccess;
    private String mSimpleName;
    private String mNickname;

    public SetGroupAliasExtension() {
        super();
    }

    public SetGroupAliasExtension(String name, String alias) {
        super();
        mSimpleName = name;
        mNickname = alias;
        setType(IQ.Type.SET);
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
    }

    public long getmGroupVersionCode() {
        return mGroupVersionCode;
    }

    // result
    public String getmResult() {
        return mResult;
    }

    public void setmGroupVersionCode(long mGroupVersionCode) {
        this.mGroupVersionCode = mGroupVersionCode;
    }

    public long getmListVersionCode() {
        return mListVersionCode;
    }

    public void setmListVersionCode(long mListVersionCode) {
        this.mListVersionCode = mListVersionCode;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    private String NICK_NAME = "nickname";

    private String GROUP_NAME = "mucroom";


    public String mHint;

    @Override
    public String getChildElementXML() {
        StringBuilder builder = new StringBuilder();

        // The branch depends only on mSimpleName. The request constructor sets it, while the
        // no-argument constructor used by Provider leaves it null and takes the else branch. A
        // null alias is dropped from the JSON by org.json.
        if (mSimpleName != null) {

            JSONObject jsonObject = new JSONObject();
            try {
                builder.append("<mucroom xmlns=\"http://akey.im/protocol/xmpp/iq/mucroom#nickname\">");
                jsonObject.put(GROUP_NAME, mSimpleName);
                jsonObject.put(NICK_NAME, mNickname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // escapeForXML turns characters such as & and < in the JSON, e.g. a nickname "A&B",
            // into entities so they cannot break the surrounding XML.
            builder.append("<req>" + StringUtils.escapeForXML(jsonObject.toString()) + "</req>");
        } else {
            builder.append("<mucroom xmlns=\"http://akey.im/protocol/xmpp/iq/mucroom#nickname\">");
            if(mGroupVersionCode != -1) {
                builder.append("<versioncode>" + mGroupVersionCode + "</versioncode>");
            }
            if(mListVersionCode != -1) {
            builder.append("<mucroomlistversioncode>" + mListVersionCode + "</mucroomlistversioncode>");
        }
            if (mResult != null) {
                builder.append("<result>" + mResult + "</result>");           
            }

        }
        builder.append("</mucroom>");

        return builder.toString();
    }


    /**
     * parse results
     *
     * @param parser
     * @throws Exception
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // nextText returns the element's text and moves the parser to its end tag, so the
            // Provider loop resumes after the element. On failure the error is only logged and
            // mResult keeps its previous value.
            mResult = parser.nextText();
        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse results" + e.getMessage());
        }
    }
    
    protected void parseGroupVersionCode(XmlPullParser parser) throws Exception {
        try {
            // A non-numeric value such as "abc" makes parseLong throw. The warning is logged and
            // mGroupVersionCode stays -1, so it is later omitted from the XML.
            mGroupVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse g-v-c:" + e.getMessage());
        }
    }
    
    protected void parseMucListVersionCode(XmlPullParser parser) throws Exception {
        try {
            mListVersionCode = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse m-l-v-c:" + e.getMessage());
        }
    }

    public static class Provider implements IQProvider {

        public Provider() {
        }

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // Reads events until the closing mucroom tag. Unknown start tags are skipped, and each
            // of the three known ones goes to its parse method, which consumes that element's
            // text.
            SetGroupAliasExtension result = new SetGroupAliasExtension();
            String name = null;
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                    if("result".equals(name)) {
                        result.parseResults(parser);
                    } else if ("versioncode".equals(name)) {
                        result.parseGroupVersionCode(parser);
                    } else if ("mucroomlistversioncode".equals(name)) {
                        result.parseMucListVersionCode(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT)) {
                        done = true;
                    }
                }
            }
            return result;
        }
    }
}
