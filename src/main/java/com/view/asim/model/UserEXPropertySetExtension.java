/*
 * Builds and reads an XMPP IQ exchange for extended user properties. A SET request wraps a JSON
 * object as escaped text in a req element addressed to the configured XMPP service. The nested
 * Provider turns the server's reply into a fresh instance by passing each text node inside the
 * reply to parseResults. parseResults marks success when the text is exactly "success" and
 * otherwise reads the text as a version number. Callers then read isSuccess, getVersionCode or the
 * raw text from getmResult.
 */
package com.view.asim.model;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class UserEXPropertySetExtension extends IQ
{
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/userexpropertiesset";
    public static final String ELEMENT = "userexproperties";
    /**
     * Compared with the exact reply text; any other text is treated as a version number.
     */
    private String SUCCESS = "success";

    private static final String TAG = UserEXPropertySetExtension.class.getSimpleName();
    private String mResult;
    private boolean isSuccess;
    private JSONObject mJson;
    private long versionCode;

    public UserEXPropertySetExtension()
    {
    }

    /**
     * Outgoing form: it is sent as a SET to the service name, and the JSON becomes text only when
     * getChildElementXML runs.
     */
    public UserEXPropertySetExtension(JSONObject json)
    {
        mJson = json;
        setType(IQ.Type.SET);
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
    }

    public boolean isSuccess()
    {
        return isSuccess;
    }

    public String getChildElementXML()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("<userexproperties xmlns=\"http://akey.im/protocol/xmpp/iq/userexpropertiesset\">");

        // Instances built by the Provider carry no JSON, so they echo the last parsed reply text
        // instead.
        if(mJson != null)
            builder.append("<req>"+ StringUtils.escapeForXML(mJson.toString()) + "</req>");
        else
            builder.append("<req>" + mResult + "</req>");

        builder.append("</userexproperties>");

        return builder.toString();
    }

    protected void parseResults(XmlPullParser xmlPullParser)throws Exception
    {
        try
        {
            // Each text node overwrites mResult, so after parsing it holds the last text seen
            // before the closing element.
            mResult = xmlPullParser.getText();
            Log.d(TAG, "mResult :" + mResult);

            if(SUCCESS.equals(mResult))
                isSuccess = true;
            else
                versionCode = Long.parseLong(mResult);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static class Provider implements IQProvider
    {
        public Provider()
        {
        }


        public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception
        {
            UserEXPropertySetExtension results = new UserEXPropertySetExtension();
            boolean done = false;

            while (!done)
            {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT)
                {
                    results.parseResults(xmlPullParser);
                }
                else if ((eventType == XmlPullParser.END_TAG) && (xmlPullParser.getName().equals(UserEXPropertySetExtension.ELEMENT)))
                {
                    done = true;
                }
            }

            return results;
        }
    }
    public String getmResult() {
        return mResult;
    }

    public long getVersionCode()
    {
        return versionCode;
    }
}
