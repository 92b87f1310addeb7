/*
 * Builds and reads an XMPP IQ exchange for user properties. A SET request carries a JSON object as
 * escaped text in a req element sent to the configured XMPP service. The nested Provider parses
 * the reply into a fresh instance by handing each text node inside the reply to parseResults.
 * parseResults flags success on the exact text "success" and otherwise takes the text as a version
 * number. Results are read back through isSuccess, getVersionCode and getmResult.
 */
package com.view.asim.model;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class UserPropertySetExtension extends IQ
{
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/userpropertiesset";
    public static final String ELEMENT = "userproperties";
    private String SUCCESS = "success";

    private static final String TAG = UserPropertySetExtension.class.getSimpleName();
    private String mResult;
    private boolean isSuccess;
    private JSONObject mJson;
    private long versionCode;

    public UserPropertySetExtension()
    {
    }

    /**
     * Outgoing form, sent as a SET to the service name; the JSON is serialised only when
     * getChildElementXML runs.
     */
    public UserPropertySetExtension(JSONObject json)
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

        builder.append("<userproperties xmlns=\"http://akey.im/protocol/xmpp/iq/userpropertiesset\">");

        if(mJson != null)
            builder.append("<req>"+ StringUtils.escapeForXML(mJson.toString()) + "</req>");
        else
        {
            // Without JSON, as on Provider-built replies, the element lists the last parsed text
            // and the version number, which is 0 unless a numeric reply was parsed.
            builder.append("<app-result>" + mResult + "</app-result>");
            builder.append("<app-version>" + versionCode + "</app-version>");
        }

        builder.append("</userproperties>");

        return builder.toString();
    }

    protected void parseResults(XmlPullParser xmlPullParser)throws Exception
    {
        try
        {
            // Later text nodes overwrite earlier ones, so mResult ends as the last text before the
            // closing element.
            mResult = xmlPullParser.getText();
            Log.d(TAG, "mResult:" + mResult);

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
            UserPropertySetExtension results = new UserPropertySetExtension();
            boolean done = false;

            while (!done)
            {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT)
                {
                    results.parseResults(xmlPullParser);
                }
                else if ((eventType == XmlPullParser.END_TAG) && (xmlPullParser.getName().equals(UserPropertySetExtension.ELEMENT)))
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
