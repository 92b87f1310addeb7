/*
 * Sends a user public-info update as an XMPP SET IQ and decodes the server's answer. The request
 * travels as a protobuf message serialised to bytes and Base64-encoded into a req element. The
 * nested Provider creates an empty instance, hands every text node inside the reply to
 * parseResults, and stops at the closing userpublicinfo element. parseResults reverses the
 * encoding, Base64 first and then protobuf, and keeps the decoded response for
 * getUserPublicSetResponse.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UserPublicInfoExtension extends IQ
{
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/userpublicinfo";
	public static final String ELEMENT = "userpublicinfo";
	private static final String TAG = UserPublicInfoExtension.class.getSimpleName();
	private String mResult;
	private Akeychat.UserPublicSetResponse userPublicSetResponse;
	/**
	 * Kept as a builder so the message is built only when the stanza is serialised; changes made
	 * to the builder before then still reach the wire.
	 */
	private Akeychat.UserPublicSetRequest.Builder userPublicSetRequestBuilder;
	
	public UserPublicInfoExtension( Akeychat.UserPublicSetRequest.Builder userPublicSetRequestBuilder)
	{

		setType(IQ.Type.SET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		this.userPublicSetRequestBuilder = userPublicSetRequestBuilder;
	}
	
	public UserPublicInfoExtension()
	{
	}

	@Override
	public String getChildElementXML()
	{
		StringBuilder sbuilder = new StringBuilder();
		sbuilder.append("<userpublicinfo xmlns=\"http://akey.im/protocol/xmpp/iq/userpublicinfo\">");
		if(userPublicSetRequestBuilder != null)
			sbuilder.append("<req>"+ Base64.encodeBytes(userPublicSetRequestBuilder.build().toByteArray()) + "</req>");
		else
			sbuilder.append("<req>"+ mResult + "</req>");
		sbuilder.append("</userpublicinfo>");
		return sbuilder.toString();
	}
	
	protected void parseResults(XmlPullParser xmlPullParser) throws Exception
	{
		try
		{
			mResult = xmlPullParser.getText();
            // If the text is not valid Base64 or not a valid response message, the exception is
            // caught below and userPublicSetResponse keeps its earlier value, which is null if
            // nothing has been decoded yet.
            userPublicSetResponse = Akeychat.UserPublicSetResponse.parseFrom(Base64.decode(mResult));
            Log.i(TAG, "we get result:" + mResult + " return_code :" + userPublicSetResponse.getResult().getReturnCode() +
					   ",ver_code:" + userPublicSetResponse.getVersioncode() + " description:"
					   + userPublicSetResponse.getResult().getDescription());
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Returns null when no reply text has been decoded.
     */
    public Akeychat.UserPublicSetResponse getUserPublicSetResponse() {
        return userPublicSetResponse;
    }

    public static class Provider implements IQProvider
    {
        public Provider()
        {
        }

        public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception
        {
            UserPublicInfoExtension results = new UserPublicInfoExtension();
            boolean done = false;

            while (!done)
            {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.TEXT)
                {
                    results.parseResults(xmlPullParser);
                } else if ((eventType == XmlPullParser.END_TAG) && (xmlPullParser.getName().equals(UserPublicInfoExtension.ELEMENT)))
                {
                    done = true;
                }
            }

            return results;
        }
	}
}
