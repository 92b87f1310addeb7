/*
 * Builds and parses the securityoperation IQ exchanged with the XMPP server. The one-argument
 * constructor makes a GET carrying an operation type, and the three-argument one makes a SET
 * carrying seccode, regcode and reqid. Both address the server's XMPP service name, and
 * getChildElementXML picks the body by IQ type, each body wrapping a JSON object in a req element.
 * Provider reads a reply by sending every text node through parseResults. Text containing "{" is
 * parsed as JSON for reqId, and other text sets isSuccess when it contains "success".
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class SecurityOperation extends IQ {

    private static final String TAG = "SecurityOperationRequest";

    public static final String ELEMENT = "securityoperation";

    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/securityoperation";

    private static final String OPERATIONTYPE = "operationtype";
    private static final String SECCODE = "seccode";
    private static final String REGCODE = "regcode";
    private static final String REQID = "reqid";

    public final static String OPERATION_TYPE_1 = "bluetooth_shield_security_operation";

    private String operationType;
    private String seccode;
    private String regcode;
    private String reqId = "";
    private boolean isSuccess = false;

    /**
     * Used by Provider for replies. It sets no type or recipient, and reqId stays "" until a JSON
     * text node supplies one.
     */
    public SecurityOperation() {
        super();
    }

    public SecurityOperation(String operationType) {
        this.operationType = operationType;
        setType(IQ.Type.GET);
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
    }

    public SecurityOperation(String seccode, String regcode, String reqId) {
        this.seccode = seccode;
        this.regcode = regcode;
        this.reqId = reqId;
        setType(IQ.Type.SET);
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Body for SET, e.g. seccode "a", regcode "b", reqid "c" inside req as {"seccode":"a",...}. If
     * a put fails, the exception is printed and any keys already added are still sent.
     */
    public String getChildElementXML1() {
        StringBuilder builder = new StringBuilder();

        JSONObject jsonObject = new JSONObject();
        try {
            builder.append("<securityoperation xmlns=\"http://akey.im/protocol/xmpp/iq/securityoperation\">");
            Log.i(TAG, "query all...");

            jsonObject.put(SECCODE, seccode);
            jsonObject.put(REGCODE, regcode);
            jsonObject.put(REQID, reqId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        builder.append("<req>" + jsonObject.toString() + "</req>");
        builder.append("</securityoperation>");

        Log.i(TAG, "builder :" + builder.toString());

        return builder.toString();
    }

    /**
     * Body for GET, carrying only operationtype. If operationType is null, org.json drops the key
     * and the body holds an empty object.
     */
    public String getChildElementXML2() {
        StringBuilder builder = new StringBuilder();

        JSONObject jsonObject = new JSONObject();
        try {
            builder.append("<securityoperation xmlns=\"http://akey.im/protocol/xmpp/iq/securityoperation\">");
            Log.i(TAG, "query all...");

            jsonObject.put(OPERATIONTYPE, operationType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        builder.append("<req>" + jsonObject.toString() + "</req>");
        builder.append("</securityoperation>");

        Log.i(TAG, "builder :" + builder.toString());

        return builder.toString();
    }

    @Override
    public String getChildElementXML() {
        // Only SET and GET yield a payload. Any other type, such as RESULT or ERROR, gives an
        // empty string.
        return getType() == Type.SET ? getChildElementXML1() : (getType() == Type.GET ? getChildElementXML2() : "");
    }

    protected void parseResults1(String result) {
        try {
            // This can only turn isSuccess on. A later text without "success" never resets it, so
            // one matching text node in the reply is enough.
            if (result.contains("success")) {
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String result = parser.getText();

            // Whitespace between tags also arrives as text. It has no "{" and no "success", so it
            // goes to parseResults1 and changes nothing.
            if (result.contains("{")) {
                parseResults2(result);
            } else {
                parseResults1(result);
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
            SecurityOperation result = new SecurityOperation();

            Log.i(TAG, "parset :" + parser.toString());

            boolean done = false;
            while (!done) {
                // Advances one event at a time and stops only at the closing securityoperation
                // tag. Start tags of nested elements are passed over, but their text still reaches
                // parseResults through the TEXT branch.
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);

                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT)) {
                        done = true;
                    }
                }
            }
            return result;
        }
    }

    // reqid
    public String getReqId() {
        return reqId;
    }


    public void parseResults2(String result) throws Exception {
        try {
            parseResultsJson(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseResultsJson(String json) {
        Log.i(TAG, "parseResultsJson :" + json);

        com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(json);

        // A JSON object without a reqid key leaves reqId null, since fastjson returns null for a
        // missing key, and this replaces the "" default.
        reqId = jsonObject.getString(REQID);

        Log.i(TAG, "parseResultsJson end " + reqId);
    }

    /**
     * error code
     */
    public static class Error {

        public static final String ERRORMSG = "errormsg";

        public static final String DESCRIPTION = "description";

        public static final String RETURN_CODE = "return_code";

        private String errormsg = "";
        private String description = "";
        private int return_code;

        public String getErrormsg() {
            return errormsg;
        }

        public void setErrormsg(String errormsg) {
            this.errormsg = errormsg;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getReturn_code() {
            return return_code;
        }

        public void setReturn_code(int return_code) {
            this.return_code = return_code;
        }

        /**
         * A null or empty input returns an Error with "" strings and return_code 0. Otherwise each
         * field is read from the JSON, where a missing string key gives null and a missing
         * return_code gives 0.
         */
        public static Error parseJson(String json) {

            Error error = new Error();

            if (json == null || json.isEmpty()) {
                return error;
            }

            com.alibaba.fastjson.JSONObject desObj = com.alibaba.fastjson.JSONObject.parseObject(json);
            error.description = desObj.getString(DESCRIPTION);
            error.errormsg = desObj.getString(ERRORMSG);
            error.return_code = desObj.getIntValue(RETURN_CODE);

            return error;
        }

    }

    public static boolean checkReqid(String reqid) {
        // Requires only a non-null id that contains a hyphen: "12-ab" passes, while "12ab" and
        // null fail.
        return (null != reqid && reqid.contains("-")) ? true : false;
    }
}
