/*
 * Requests an upload token over XMPP by sending a Base64-encoded protobuf request, and decodes the
 * Base64 protobuf response from the reply. The two-argument constructor builds the outgoing GET
 * with a validity duration and a scope. The Provider builds a blank instance for each reply and
 * fills it through parseResults, after which getmResponse returns the decoded message.
 */
package com.view.asim.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GetUploadTokenIQ extends IQ {
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/uploadtoken";
    private static final String TAG = GetUploadTokenIQ.class.getSimpleName();
    public static final String ELEMENT = "uploadtoken";
    private long mDuration;
    private String mScope;
    private String mResult;
    private boolean isSend;
    private Akeychat.GetUploadToketResponse mResponse;
    public final String POLICY_RETURNBODY_KEY = "returnBody";
    public final String POLICY_SCOPE_KEY = "scope";
    public final String POLICY_DETECTMIME_KEY = "detectMime";
    public final String RETURNBODY = "{\"key\":$(key),\"hash\":$(etag),\"size\":$(fsize),\"mimeType\":$(mimeType),\"width\":$(imageInfo.width),\"height\":$(imageInfo.height)}";

    /**
     * time is in milliseconds and must not be negative. It is sent divided by 1000, so 90000
     * becomes 90 seconds and 1500 truncates to 1.
     */
    public GetUploadTokenIQ(long time, String scope) {
        if (time < 0) {
            throw new IllegalArgumentException("illegal params:" + time);
        }
        this.isSend = true;
        this.mDuration = time;
        this.mScope = scope;

        setType(Type.GET);
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
    }

    public GetUploadTokenIQ() {

    }

    @Override
    public String getChildElementXML() {
        Akeychat.GetUploadTokeRequest.Builder getTokenBuilder = Akeychat.GetUploadTokeRequest.newBuilder();
        // The constructor rejects negatives and the blank constructor leaves 0, so the policy is
        // added exactly when scope is non-empty. Otherwise the request carries neither policy nor
        // duration.
        if (mDuration != -1 && !TextUtils.isEmpty(mScope)) {
            JSONObject policy = new JSONObject();
            policy.put(POLICY_SCOPE_KEY,mScope);
            // The returnBody template's $(...) placeholders go out unchanged inside the policy
            // string.
            policy.put(POLICY_DETECTMIME_KEY,0);
            policy.put(POLICY_RETURNBODY_KEY,RETURNBODY);
            getTokenBuilder.setPolicy(policy.toJSONString());
            getTokenBuilder.setDuration(mDuration / 1000);
        }
        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("<uploadtoken xmlns=\"http://akey.im/protocol/xmpp/iq/uploadtoken\">");
        // Instances built by the Provider have isSend false, so they serialize the raw reply text
        // inside result instead of a request.
        if (isSend) {
            sbuilder.append("<req>" + Base64.encodeBytes(getTokenBuilder.build().toByteArray()) + "</req>");
        } else {
            sbuilder.append("<result>" + mResult + "</result>");
        }
        sbuilder.append("</uploadtoken>");
        return sbuilder.toString();
    }

    /**
     * mResult keeps the raw Base64 text even when decoding fails, in which case mResponse stays
     * null.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            mResult = parser.getText();
            mResponse = Akeychat.GetUploadToketResponse.parseFrom(Base64.decode(mResult));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.GetUploadToketResponse getmResponse() {
        return mResponse;
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            GetUploadTokenIQ getUploadTokenIQ = new GetUploadTokenIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    getUploadTokenIQ.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT)) {
                        done = true;
                    }
                }
            }
            return getUploadTokenIQ;
        }

    }
}
