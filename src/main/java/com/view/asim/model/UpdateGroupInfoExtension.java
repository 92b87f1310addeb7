/*
 * Updates the properties of a group chat room over XMPP and reads back the server's version codes.
 * The public constructor takes parallel arrays of property names and values. getChildElementXML
 * maps each known name onto a field of a MucRoomSetPropertiesRequest protobuf and sends it
 * Base64-encoded inside a req element. Provider builds an instance with the private constructor
 * and decodes the reply text into mUpdateResult. Because the group name is null on such an
 * instance, serializing it outputs the version codes instead of a request. Both constructors call
 * ContacterManager's getUserMe().getJID(), so the current user must already be loaded.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UpdateGroupInfoExtension extends IQ {
	private final String TAG = "UpdateGroupInfoExtension";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#updatenew";
	public static final String ELEMENT = "mucroom";
	private final String mGroupSimpleName;
	private String[] mProperties;
	private String[] mValues;
	private Akeychat.MucRoomSetPropertiesResponse mUpdateResult;
	

	/**
	 * Only Provider calls this constructor. Leaving mGroupSimpleName null selects the
	 * result-output branch of getChildElementXML.
	 */
	@SuppressWarnings("unused")
	private UpdateGroupInfoExtension(){
		 this.setType(IQ.Type.SET);
		 setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		 setFrom(ContacterManager.getInstance().getUserMe().getJID());
		 mGroupSimpleName = null;
	}
	
	public UpdateGroupInfoExtension(String groupSimpleJid, String[] properties, String[] values)
	{
		this.setType(IQ.Type.SET);
		 setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		 setFrom(ContacterManager.getInstance().getUserMe().getJID());
		 this.mGroupSimpleName = groupSimpleJid;
		 // Values are paired with properties by position, so both arrays must be non-null and the
		 // same length. Otherwise the constructor throws before any field is set.
		 if(properties == null || values == null ||properties.length != values.length)
		 {
			 throw new RuntimeException("akeychat-illegal arguments,p:"+properties+",v:"+values);
		 }
		 this.mProperties = properties;
		 this.mValues = values;
	}

	public Akeychat.MucRoomSetPropertiesResponse getmUpdateResult() {
		return mUpdateResult;
	}

	@Override
	public String getChildElementXML() {
		 StringBuilder buf = new StringBuilder();
	        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
	        if(mGroupSimpleName != null)
	        {	        	
	        	com.asim.protobuf.Akeychat.MucRoomSetPropertiesRequest.Builder req = com.asim.protobuf.Akeychat.MucRoomSetPropertiesRequest.newBuilder();
	        	req.setMucroommname(mGroupSimpleName);
	        	// i is the position in mProperties, so mValues[i] is the matching value. It also
	        	// advances past names that are not recognised, which are ignored. For example,
	        	// properties {"subject","x","news"} with values {"A","B","C"} set subject to A and
	        	// news to C.
	        	int i = 0;
	        	for(String p:mProperties)
	        	{
	        		if("subject".equals(p))
	        		{
	        			req.setSubject(mValues[i]);
	        		}else if("news".equals(p))
	        		{
	        			req.setNews(mValues[i]);
	        		}else if("security".equals(p))
	        		{
	        			// Boolean.parseBoolean returns true only for "true" in any letter case;
	        			// any other value, including null, gives false.
	        			req.setSecurity(Boolean.parseBoolean(mValues[i]));
	        		}	
	        		else if("avatarUrl".equals(p))
	        		{
	        			req.setAvatarUrl(mValues[i]);
	        		}
					else if ("only_owner_voice".equals(p)) {
						req.setOnlyOwnerVoice(Boolean.parseBoolean(mValues[i]));
					} else if ("only_audio".equals(p)) {
						req.setOnlyAudio(Boolean.parseBoolean(mValues[i]));
					} 
					/*根据ID搜索*/
					else if("akeyid".equals(p))
					{			    	
						req.setAkeyid(mValues[i]);
					} else if("akeyidsearchswitch".equals(p))
					{
						
						req.setAkeyidsearch(Boolean.parseBoolean(mValues[i]));
					} else if ("screenshot_punish".equals(p)) {
						req.setScreenshotPunish(Boolean.parseBoolean(mValues[i]));
					} else if ("public_group".equals(p)) {
						req.setIsPublic(Boolean.parseBoolean(mValues[i]));
					}
	        		i++;
	        	}
	        	buf.append("<req>"
						+ Base64.encodeBytes(req.build()
										.toByteArray())
										+ "</req>");
	        }else
	        {
	        	// This branch runs for instances created by Provider. It writes out the version
	        	// codes that parseResults decoded.
	        	if(mUpdateResult != null)
	        	{
	        		buf.append("<" + "versioncode" +">" + mUpdateResult.getVersioncode() + "</" + "versioncode" + ">");
	        		buf.append("<" + "muclistversioncode" +">" + mUpdateResult.getListversioncode() + "</" + "muclistversioncode" + ">");      		

	        	}else
	        	{
	        		buf.append("</result is null>");
	        	}	        	
	        }
	        
	        buf.append("</" + ELEMENT + ">");

	        return buf.toString();
	}
	
	/**
	 * Each text event replaces mUpdateResult. If decoding fails, the assignment never happens, the
	 * previous value stays, and only a warning is logged.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception{
		try {
			String txt = parser.getText();
			mUpdateResult = Akeychat.MucRoomSetPropertiesResponse
					.parseFrom(Base64.decode(txt));

			Log.i(TAG, "update reuslt:" + mUpdateResult.getListversioncode()
					+ ",txt:" + txt + ",return code:"
					+ mUpdateResult.getResult().getReturnCode());

		} catch (Exception e) {
			Log.w(TAG,
					"encounter excp in parse results" + e.getMessage());
		}
	}
	
	public static class Provider implements IQProvider {
		static final String tag = "UpdateGroupInfoExtension";
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			UpdateGroupInfoExtension results = new UpdateGroupInfoExtension();
	        boolean done = false;
	        // The loop reads events until the closing mucroom tag. Every text event in between is
	        // handed to parseResults.
	        while (!done) {
	            int eventType = parser.next();
	            if (eventType == XmlPullParser.TEXT) {
	            	results.parseResults(parser);
	            }
	            else if ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals(ELEMENT))) {
	                done = true;
	            }
	        }
	        return results;
		}
	}
}
