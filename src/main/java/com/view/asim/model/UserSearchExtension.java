/*
 * Asks a search service for users by name over XMPP and collects the names it returns. The request
 * is a GET addressed to the akeysearch subdomain of the configured service, with each name escaped
 * into its own name element. The nested Provider builds an empty instance and appends each text
 * node of the reply to its list until the closing query element.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class UserSearchExtension extends IQ
{
	public static final String SERVICE = "akeysearch";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/search";
	public static final String ELEMENT = "query";
	/**
	 * Starts empty so that Provider-built replies can append to it.
	 */
	private ArrayList<String> mUserList = new ArrayList<String>();
	
	public UserSearchExtension()
	{
	}
	
	public UserSearchExtension(ArrayList<String> list)
	{
		setType(IQ.Type.GET);
		setTo(SERVICE + "."+AppConfigManager.getInstance().getServer().getXmppServiceName());
		
		// Keeps the caller's list itself, so later changes made on either side are shared.
		mUserList = list;
	}

	public ArrayList<String> getUserList()
	{
		return mUserList;
	}

	public void setUserList(ArrayList<String> userList)
	{
		this.mUserList = userList;
	}

	@Override
	public String getChildElementXML()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='http://akey.im/protocol/xmpp/iq/search'>");
		
		for (String name : mUserList)
		{
			buf.append("<name>").append(StringUtils.escapeForXML(name)).append("</name>");
		}
		buf.append("</query>");
		return buf.toString();
	}
	
	protected void parseResults(XmlPullParser xmlPullParser) throws Exception
	{
		// Each TEXT event the Provider meets becomes one entry, in document order.
		mUserList.add(xmlPullParser.getText());
	}
	
	public static class Provider implements IQProvider
	{
		public Provider()
		{
		}

		public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception
		{
			UserSearchExtension results = new UserSearchExtension();
			boolean done = false;

			while (!done)
			{
				int eventType = xmlPullParser.next();
				Log.i("xml", "event: "+ eventType + ", parser: "+xmlPullParser.getName()+ ", content:"+xmlPullParser.getText());
				if (eventType == XmlPullParser.TEXT)
				{
					results.parseResults(xmlPullParser);
				} else if ((eventType == XmlPullParser.END_TAG) && (xmlPullParser.getName().equals(UserSearchExtension.ELEMENT)))
				{
					done = true;
				}
			}

			return results;
		}
	}
}
