/*
 * Builds a set-type IQ that invites members into a group, and reads the server's reply into the
 * same class. The public constructor carries a group name and a JSON member array, which
 * getChildElementXML serialises as escaped JSON inside a req element. The private constructor,
 * used only by the nested Provider, leaves the list null, so the same method instead echoes the
 * parsed result and version codes. Both constructors address the IQ to the configured XMPP service
 * and to the current user's JID, so those singletons must be ready first.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class InviteGroupMemberExtension  extends IQ{
	
	public static final String ELEMENT = "invitemember";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#invitemember";
	private final String TAG = "InviteGroupMemberExtension";
	
	private String mInviteResult;
	/**
	 * -1 means the reply carried no version code or the code failed to parse, and
	 * getChildElementXML then omits that element.
	 */
	private long mGroupVersionCode = -1;
	private long mListVersionCode = -1;
	
	private final String INVITE_SUCCESS = "success";
	
	private final JSONArray mInvitedNameList;
	private final String mGroupSimpleName;
	
	
	private InviteGroupMemberExtension() {
		super();
		this.setType(IQ.Type.SET);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		this.setFrom(ContacterManager.getInstance().getUserMe().getJID());
		mInvitedNameList = null;
		mGroupSimpleName = null;
	}
	
	public InviteGroupMemberExtension(String groupName,JSONArray members) {
		super();
		this.setType(IQ.Type.SET);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		this.setFrom(ContacterManager.getInstance().getUserMe().getJID());
		mInvitedNameList = members;
		mGroupSimpleName = groupName;
	}

	public long getmGroupVersionCode() {
		return mGroupVersionCode;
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

	public String getmInviteResult() {
		return mInviteResult;
	}


	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE)
				.append("'>");
		JSONObject allMsgJson = new JSONObject();
		if (mInvitedNameList != null) {
			try {
				// The output has the form {"name": group, "members": [...]}. If a put fails, the
				// partial object is still sent.
				allMsgJson.put("name", mGroupSimpleName);
				allMsgJson.put("members", mInvitedNameList);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.w(TAG, "illegal group params,create group failed.");
			}
			buf.append("<req>" + StringUtils.escapeForXML(allMsgJson.toString()) + "</req>");
		}else{
			if (mInviteResult != null) {
				buf.append("<result>" + mInviteResult + "</result>");
			}
			if (mGroupVersionCode != -1) {
				buf.append("<versioncode>" + mGroupVersionCode + "</versioncode>");
			}
			if (mListVersionCode != -1) {
				buf.append("<mucroomlistversioncode>" + mListVersionCode
						+ "</mucroomlistversioncode>");
			}
		}
		buf.append("</").append(ELEMENT).append(">");
		return buf.toString();
	}
	
	/**
	 * Each parse method logs and swallows its failure, leaving the field at null or -1, so one bad
	 * element does not abort parsing of the reply.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception{
		try {
			mInviteResult = parser.nextText();
		} catch (Exception e) {
			Log.w(TAG, "encounter excp in parse results" + e.getMessage());
		}
	}
	
	protected void parseGroupVersionCode(XmlPullParser parser) throws Exception{
		try {
			// Non-numeric text, such as an empty element, raises NumberFormatException, which is
			// caught below.
			mGroupVersionCode = Long.parseLong(parser.nextText());
		} catch (Exception e) {
			Log.w(TAG, "encounter excp in parse g-v-c:" + e.getMessage());
		}
	}
	
	protected void parseMucListVersionCode(XmlPullParser parser) throws Exception{
		try {
			mListVersionCode = Long.parseLong(parser.nextText());
		} catch (Exception e) {
			Log.w(TAG, "encounter excp in parse m-l-v-c:" + e.getMessage());
		}
	}
	
	/**
	 * True only when the reply's result text is exactly "success". A missing result gives false.
	 */
	public boolean isCreateGroupSuccess(){
		return INVITE_SUCCESS.equals(mInviteResult);
	}
	
	
	public static class Provider implements IQProvider {
        final static String tag = "InviteGroupMemberExtension";
    
        
        public Provider() {
            super();
        }
        
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
        	InviteGroupMemberExtension results = new InviteGroupMemberExtension();
        	Log.i(tag, "start parse iq result in InviteGroupMemberExtension");
            boolean done = false;
            // Reads events until the end tag of the invitemember element. Child start tags are
            // matched by name, and all others are ignored.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                	String name = parser.getName();
                	if("result".equals(name)){
                		results.parseResults(parser);
                	}else if("versioncode".equals(name)){
                		results.parseGroupVersionCode(parser);
                	}else if("mucroomlistversioncode".equals(name)){
                		results.parseMucListVersionCode(parser);
                	}
                    
                }else if (eventType == XmlPullParser.END_TAG) {
                	if (parser.getName().equals(ELEMENT)) {
						done = true;
					}
                }
            }
            // Logs the reply rebuilt from the parsed fields, which takes the result branch because
            // the list is null here.
            Log.i(tag, "end parse iq result in invite group member ext:" + results.getChildElementXML());
            return results;
        }

    }
}
