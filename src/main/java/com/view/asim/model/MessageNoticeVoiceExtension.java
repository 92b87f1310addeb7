/*
 * Builds a SET IQ that changes the user's push-sound switch and reads the server's reply. The
 * request wraps {"pushsoundswitch": value} in a req element. The Provider feeds every text event
 * inside the reply's pushsoundswitch element to parseResults, which records either success or a
 * numeric version code.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class MessageNoticeVoiceExtension extends IQ {
    public static final String ELEMENT = "pushsoundswitch";
    public static final String NAMESPACE_SET = "http://akey.im/protocol/xmpp/iq/userprop#setpushsoundswitch";
    public static final String TAG = "MessageNoticeVoiceExtension";
    private static final String SUCCESS = "success";

    private String mJid;
    private String mPushSwitch;
    private String mSetResult;
    private boolean isSuccess;
    private long versionCode;

    /**
     * The given JID is used as the sender, and the IQ is addressed to the configured service name.
     */
    public MessageNoticeVoiceExtension(String myJid, String mPushSwitch) {
        this.mJid = myJid;
        this.mPushSwitch = mPushSwitch;
        this.setType(IQ.Type.SET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        this.setFrom(mJid);

    }

    /**
     * Used by the Provider; no type, sender or recipient is set, and the switch stays null.
     */
    public MessageNoticeVoiceExtension() {
        super();
    }

    @Override
    public String getChildElementXML() {
        StringBuilder requset = new StringBuilder();
        JSONObject jsonObject = new JSONObject();
        try {
            requset.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE_SET).append("\">");
            jsonObject.put(ELEMENT, mPushSwitch);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requset.append("<req>" + jsonObject.toString() + "</req>");
        requset.append("</").append(ELEMENT).append(">");
        Log.i(TAG, "XML :" + requset.toString());
        return requset.toString();
    }

    /**
     * Example: text "success" sets isSuccess, and text "42" sets versionCode to 42. Any other text
     * fails Long.parseLong, is logged, and leaves versionCode at 0. mSetResult always holds the
     * last text seen, and isSuccess is never reset once true.
     */
    protected void parseResults(XmlPullParser parser) {
        Log.d(TAG, "parser.getText() :" + parser.getText());
        try {
            mSetResult = parser.getText();
            if (SUCCESS.equals(mSetResult)) {
                isSuccess = true;
            } else {
                versionCode = Long.parseLong(mSetResult);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception :", e);
        }
    }

    public String getmSetResult() {
        return mSetResult;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {

            MessageNoticeVoiceExtension result = new MessageNoticeVoiceExtension();
            Log.i(TAG, "parset :" + parser.toString());
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                // Every text event counts, including whitespace between child tags, so
                // parseResults may run more than once per reply.
                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT)) {
                    done = true;
                }
            }
            return result;
        }

    }
}
