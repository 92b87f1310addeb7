/*
 * Builds and parses the IQ that binds a security phone number. A GET request carries the phone
 * number and a SET request carries an SMS code and a reqid. Replies come back either as JSON
 * holding a reqid, which parseResults pairs with the stored number into a SecurityPhone, or as
 * plain text: success, or a number kept as versionCode. The Provider creates an empty instance for
 * each reply and feeds it every text node. The number reaches the reply side only through the
 * static phoneNum.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SetSecurityPhoneExtension extends IQ {

    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/securityphone";
    public static final String ELEMENT = "securityphone";
    private static final String TAG = "SetSecurityPhoneExtension";
    private String mResult;
    /**
     * Static, so all instances share it. Each request constructor overwrites it, and a later reply
     * reads whatever value was stored last.
     */
    private static String phoneNum;
    private String SUCCESS = "success";
    private boolean isSuccess;
    private long versionCode;

    private JSONObject reqJsonobject;
    private static final String PHONENUM = "phonenum";
    private static final String SMSCODE = "smscode";
    private static final String REQID = "reqid";

    private String smscode;
    private String reqId;
    private SecurityPhone securityPhone;
    public SetSecurityPhoneExtension() {

    }

    /**
     * isQuery true makes a GET that sends only the number. False makes a SET that sends code and
     * reqid. Both kinds store num in phoneNum and address the configured XMPP service.
     */
    public SetSecurityPhoneExtension(String jid, String num,String code,String reqid,boolean isQuery) {
        if (isQuery) {
            setType(Type.GET);
        } else {
            setType(Type.SET);
            this.smscode = code;
            this.reqId = reqid;
        }
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        setFrom(jid);
        SetSecurityPhoneExtension.phoneNum = num;
    }



    /**
     * Wraps one JSON object in a req child, and the type set in the constructor picks the keys.
     * For example, a GET with num 123 gives <securityphone
     * xmlns=...><req>{"phonenum":"123"}</req></securityphone>.
     */
    @Override
    public String getChildElementXML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<securityphone xmlns=\"").append(NAMESPACE).append("\">");

        JSONObject jsonObject=new JSONObject();
        try {
            if(getType() != Type.GET) {
                jsonObject.put(SMSCODE, smscode);
                jsonObject.put(REQID, reqId);
            } else {
                jsonObject.put(PHONENUM, phoneNum);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        builder.append("<req>" + jsonObject.toString() + "</req>");
        builder.append("</securityphone>");
        Log.i(TAG, "builder :" + builder.toString());
        return builder.toString();
    }

    public static class Provider implements
            IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            SetSecurityPhoneExtension result = new SetSecurityPhoneExtension();

            boolean done = false;
            Log.i(TAG, "parset :" + parser.toString());
            // Each TEXT event, including whitespace between tags, goes to parseResults and can
            // overwrite isSuccess, so the last text inside the element decides the result.
            while (!done) {
                int event = parser.next();
                if (event == XmlPullParser.TEXT) {
                   result.parseResults(parser);
                }
                if (event == XmlPullParser.END_TAG
                        && parser.getName().equals(ELEMENT)) {
                    done = true;
                }
            }
            return result;
        }
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String text = parser.getText();
            // Non-JSON text must be success or a number. For example, "42" gives versionCode 42
            // and leaves isSuccess as it was. Anything else, null included, makes parseLong throw,
            // and the catch sets isSuccess false.
            if(text == null || !text.trim().startsWith("{")) {
                mResult = parser.getText() ;
                if (SUCCESS.equals(mResult)) {
                    isSuccess = true;
                } else {
                    versionCode = Long.parseLong(mResult);
                }
            } else {
                // A JSON body without reqid makes getString throw, which also ends in isSuccess
                // false.
                reqJsonobject=new JSONObject(parser.getText());
                if(reqJsonobject != null) {
                    securityPhone = new SecurityPhone(SetSecurityPhoneExtension.phoneNum,reqJsonobject.getString(REQID));
                    isSuccess = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
    }
    public boolean isSuccess () {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public SecurityPhone getSecurityPhone() {
        return securityPhone;
    }

    public void setSecurityPhone(SecurityPhone securityPhone) {
        this.securityPhone = securityPhone;
    }
    public long getVersionCode() {
        return versionCode;
    }
}
