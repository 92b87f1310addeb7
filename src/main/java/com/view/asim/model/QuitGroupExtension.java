/*
 * Sends a SET IQ that takes the current user out of a group chat room, and reads the server's
 * answer. The public constructor stores the room name, and getChildElementXML sends it as JSON
 * {"name": ...} in req. The private constructor, used only by the Provider, leaves the name null,
 * so the same method instead renders whatever result and room-list version code were parsed. The
 * Provider sends result and mucroomlistversioncode start tags to their parsers until the closing
 * quit tag. isQuitGroupSuccess then reads the outcome from those two fields.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class QuitGroupExtension extends IQ{
	public final static String NAMESPACE="http://akey.im/protocol/xmpp/iq/mucroom#quit";
	public final static String ELEMENT = "quit";

	private final String TAG;
	private final String mGroupSimpleName;
	/**
	 * -1 marks "no version code received"; both getChildElementXML and isQuitGroupSuccess test for
	 * this value.
	 */
	private long mListVersionCode = -1;
    private String mQuitResult;
    private final String QUIT_SUCCESS = "success";
    
	/**
	 * Both constructors read the local user's JID from ContacterManager, so getUserMe() must
	 * already be set before either one runs.
	 */
	private QuitGroupExtension(){
		this.setType(IQ.Type.SET);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		this.setFrom((ContacterManager.getInstance().getUserMe().getJID()));
		mGroupSimpleName = null;
		TAG = this.getClass().getSimpleName();
	}
	public QuitGroupExtension(String groupSimpleName){
		this.setType(IQ.Type.SET);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		this.setFrom((ContacterManager.getInstance().getUserMe().getJID()));
		mGroupSimpleName = groupSimpleName;
		TAG = this.getClass().getSimpleName();
	}
	
	public long getmListVersionCode() {
		return mListVersionCode;
	}

	public void setmListVersionCode(long mListVersionCode) {
		this.mListVersionCode = mListVersionCode;
	}
	
	public String getmquitResult() {
		return mQuitResult;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
		// The room name is set only by the public constructor, so its presence separates the
		// request form from the parsed-reply form.
		if(mGroupSimpleName != null){
			JSONObject allMsgJson = new JSONObject();
			try {
                allMsgJson.put("name", mGroupSimpleName);

			} catch (JSONException e) {
				// The failure is only logged, and the request is still sent with whatever the
				// object holds.
				e.printStackTrace();
				Log.w(TAG, "illegal group params,quit group failed.");
			}
			String allInfo = "<req>"+allMsgJson.toString()+"</req>";
			buf.append(allInfo);
		}else{
			if(mQuitResult != null){
				String versionCodeList = "<result>"+mQuitResult+"</result>";
				buf.append(versionCodeList);
			}
			if(mListVersionCode != -1){
				String versionCodeList = "<mucroomlistversioncode>"+mListVersionCode+"</mucroomlistversioncode>";
				buf.append(versionCodeList);
			}
		}
		buf.append("</" + ELEMENT + ">");
		return buf.toString();
	}
	
	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			// nextText reads up to the matching end tag and leaves the parser on it, so the
			// Provider's next call moves past </result>.
			mQuitResult = parser.nextText();
			Log.i(TAG, "start parse result in quit group:" + mQuitResult);
		} catch (Exception e) {
			Log.w(TAG, "encounter excp in parse results" + e.getMessage());
			return;
		}
        Log.i(TAG, "after parse result:" + mQuitResult);
	}
	
	protected void parseMucListVersionCode(XmlPullParser parser) throws Exception {
		try {
			// Empty or non-numeric text is logged and leaves the value at -1.
			mListVersionCode = Long.parseLong(parser.nextText());
		} catch (Exception e) {
			Log.w(TAG, "encounter excp in parse m-l-v-c:" + e.getMessage());
		}
	}
	
    public boolean isQuitGroupSuccess(){
    	// Success is either a result of exactly "success" or any parsed version code, even when
    	// the result says otherwise: <result>fail</result> plus
    	// <mucroomlistversioncode>7</mucroomlistversioncode> gives true.
    	return QUIT_SUCCESS.equals(mQuitResult) || (mListVersionCode != -1);
    }
	
	public static class Provider implements IQProvider {
		
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			
			QuitGroupExtension results = new QuitGroupExtension();
			
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("result".equals(name)) {
						results.parseResults(parser);
					} else if ("mucroomlistversioncode".equals(name)) {
						results.parseMucListVersionCode(parser);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(ELEMENT)) {
						done = true;
					}
				}
			}

			return results;
		}
		
	}

}
