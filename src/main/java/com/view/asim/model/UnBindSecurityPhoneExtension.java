/*
 * Builds and parses the IQ for removing the bound security phone. A GET carries no payload and a
 * SET carries an SMS code and a reqid. JSON replies yield a reqid kept in result_reqId, and the
 * text success marks success. The Provider creates an empty instance for each reply and passes
 * each text node to parseResults, which sets isSuccess.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class UnBindSecurityPhoneExtension extends IQ {
    private static final String TAG = "UnBindSecurityPhoneExtension";
    private String mResult;

    private String SUCCESS = "success";
    private boolean isSuccess;

    private JSONObject reqJsonobject;
    private static final String SMSCODE = "smscode";
    private static final String REQID = "reqid";

    private String smscode;
    private String reqId;

    private String result_reqId;

    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/cancelsecurityphone";
    public static final String ELEMENT = "cancelsecurityphone";

    public UnBindSecurityPhoneExtension (){

    }

    /**
     * isGetSmsCode true makes a GET and ignores smscode and reqId. False makes a SET that carries
     * both.
     */
    public UnBindSecurityPhoneExtension (String jid,String smscode, String reqId, boolean isGetSmsCode){
        if (isGetSmsCode) {
            setType(Type.GET);
        } else {
            this.setType(Type.SET);
            this.smscode = smscode;
            this.reqId = reqId;
        }
        setTo(AppConfigManager.getInstance().getServer()
                .getXmppServiceName());
        setFrom(jid);
    }



    /**
     * A GET yields the element with nothing inside. A SET wraps a JSON object with smscode and
     * reqid in a req child.
     */
    @Override
    public String getChildElementXML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");

        JSONObject jsonObject=new JSONObject();
        try {
            if(getType() != Type.GET) {
                jsonObject.put(SMSCODE, smscode);
                jsonObject.put(REQID, reqId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(getType() != Type.GET) {
            builder.append("<req>" + jsonObject.toString() + "</req>");
        }

        builder.append("</").append(ELEMENT).append(">");
        Log.i(TAG, "builder :" + builder.toString());
        return builder.toString();
    }

    public static class Provider implements
            IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            UnBindSecurityPhoneExtension result = new UnBindSecurityPhoneExtension();

            boolean done = false;
            Log.i(TAG, "parset :" + parser.toString());
            // Every TEXT event reaches parseResults until the closing cancelsecurityphone tag, so
            // later text can overwrite earlier results.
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
            // The SET reply is text that is not JSON. Text other than "success" leaves isSuccess
            // unchanged, which is false on a fresh reply.
            String text = parser.getText();
            if(text == null || !text.trim().startsWith("{")) {
                mResult = parser.getText() ;
                if (SUCCESS.equals(mResult)) {
                    isSuccess = true;
                }
            } else {
                // A JSON body without reqid makes getString throw, so the catch sets isSuccess
                // false and result_reqId stays unset.
                reqJsonobject=new JSONObject( parser.getText() );
                if(reqJsonobject != null) {
                    result_reqId = reqJsonobject.getString(REQID);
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

    /**
     * Null unless a JSON reply with a reqid was parsed.
     */
    public String getResult_reqId() {
        return result_reqId;
    }
}
