/*
 * Carries a room owner's answers to join requests and parses the server's response. In outgoing
 * form, three parallel arrays become a JSON array of {mucroomname, requester, reply} objects
 * inside req. In incoming form, the Provider sends result, versioncodelist and
 * mucroomlistversioncode start tags into mResult, a per-room version map and the list version
 * code. It stops at the closing mucroom tag.
 */
package com.view.asim.model;

import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ReplyJoinGroupExtension extends IQ {
	
	public final static String NAMESPACE="http://akey.im/protocol/xmpp/iq/mucroom#reply";
	public final static String ELEMENT = "mucroom";
	
	private static final String TAG = "ReplyJoinGroupExtension";
	private String GROUP_NAME = "mucroomname";
	private String ROOM_NAME = "roomname";
	private String REQUESTER_KEY = "requester";
	private String REPLY_KEY = "reply";
	private long mListVersionCode = -1;

	/**
	 * The three arrays are read together by index, so mRequester and mReply must be at least as
	 * long as mSimpleName.
	 */
	private String[] mSimpleName;
	private String[] mRequester;
	private String[] mReply;
	public String mHint;
	private String mVersionCodeList;
	/**
	 * Keyed by the String.hashCode of the room name, so two names with the same hash share one
	 * entry; the map stays null until a versioncodelist is parsed.
	 */
	private SparseArray<Long> mVersionCodeMap;
	private boolean isSuccess;
	
	public ReplyJoinGroupExtension(){
		
	}
	
	/**
	 * @param simpleName
	 * @param requester 不能为null
	 * @param reply
	 */
	public ReplyJoinGroupExtension(String[] simpleName, String[]requester,String[] reply) {
		this.mSimpleName = simpleName;
		this.mRequester = requester;
		this.mReply = reply;
		this.setType(IQ.Type.SET);
		this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
	}
	
	/**
	 * Looks up the same hashCode key that parseGroupVersionCode stored; it returns -1 only when no
	 * versioncodelist was parsed.
	 */
	public long getmGroupVersionCode(String roomName) {
		return this.mVersionCodeMap != null ? this.mVersionCodeMap.get(roomName.hashCode()) : -1;
	}
	
	public long getmListVersionCode() {
		return mListVersionCode;
	}

	public void setmListVersionCode(long mListVersionCode) {
		this.mListVersionCode = mListVersionCode;
	}
	
	
	public boolean isSuccess() {
		return isSuccess;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder builder = new StringBuilder();
		
		JSONArray jArray = new JSONArray();
		builder.append("<" + ELEMENT + " xmlns="+"\""+ NAMESPACE
				+ "\"" + ">");
		// A non-null name array selects the request form; otherwise the parsed reply fields are
		// rendered.
		if(mSimpleName!=null){
		for(int i = 0;i<mSimpleName.length;i++){
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put(GROUP_NAME, mSimpleName[i]);
				jsonObject.put(REQUESTER_KEY, mRequester[i]);
				jsonObject.put(REPLY_KEY, mReply[i]);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			jArray.add(jsonObject);
		}
		}else{
			if(mVersionCodeList != null){
				String versionCodeList = "<versioncode>"+mVersionCodeList.toString()+"</versioncode>";
				builder.append(versionCodeList);
			}
			if(mListVersionCode != -1){
				String versionCodeList = "<mucroomlistversioncode>"+mListVersionCode+"</mucroomlistversioncode>";
				builder.append(versionCodeList);
			}
			if(mResult != null){
				String result = "<result>"+mResult+"</result>";
				builder.append(result);
			}
		}
		// A req element is always added; in reply form the array is empty, so it holds "[]".
		String jsonmsg = "<req>"+jArray+"</req>";
		builder.append(jsonmsg);
		
		builder.append("</" + ELEMENT + ">");
		return builder.toString();
	}
	private String mResult;
	
	protected void parseResults(XmlPullParser parser) throws Exception {
		try {
			mResult = parser.nextText();
		} catch (Exception e) {
			Log.w(TAG, "encounter excp in parse results" + e.getMessage());
		}
	}
	
	protected void parseGroupVersionCode(XmlPullParser parser) throws Exception {
		try {
			// A new map is made on each call, so a second versioncodelist replaces earlier
			// entries. For example, [{"roomname":"r1","versioncode":3}] stores "r1".hashCode()
			// mapped to 3. An exception partway through keeps the entries added so far.
			mVersionCodeMap = new SparseArray<Long>(5);
			mVersionCodeList = parser.nextText();
			JSONArray verCodeArray = JSONArray.parseArray(mVersionCodeList);
			for (int i = 0; i < verCodeArray.size(); i++) {
				JSONObject verObj = verCodeArray.getJSONObject(i);
				String simpleName = verObj.getString(ROOM_NAME);
				Long verCode = verObj.getLong("versioncode");
				mVersionCodeMap.put(simpleName.hashCode(), verCode);
			}
		} catch (Exception e) {
			Log.w(TAG, "encounter excp in parse g-v-c:" + e.getMessage());
		}
	}
	
	protected void parseMucListVersionCode(XmlPullParser parser) throws Exception {
		try {
			mListVersionCode = Long.parseLong(parser.nextText());
		} catch (Exception e) {
			Log.w(TAG, "encounter excp in parse m-l-v-c:" + e.getMessage());
		}
	}
	
	public String getmResult() {
		return mResult;
	}

	public static class Provider implements IQProvider {
		
		public Provider() {
			super();
		}

		
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			// The no-arg constructor leaves mSimpleName null, so this instance renders in reply
			// form.
			ReplyJoinGroupExtension result = new ReplyJoinGroupExtension();
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("result".equals(name)) {
						result.parseResults(parser);
					}else if ("versioncodelist".equals(name)) {
						result.parseGroupVersionCode(parser);
					}else if ("mucroomlistversioncode".equals(name)) {
						result.parseMucListVersionCode(parser);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(ELEMENT)) {
						done = true;
					}
				}
			}
			return result;
		}
	}

}
