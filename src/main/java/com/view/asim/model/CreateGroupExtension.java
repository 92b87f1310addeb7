/*
 * Carries a group-creation exchange as an XMPP IQ of type set, sent from the current user to the
 * configured service name. An outgoing instance built from a Group writes the group settings as
 * JSON inside a req element. The nested Provider turns the server's create reply into an instance
 * holding the result string and the two version codes, which callers then read through
 * isCreateGroupSuccess and the version getters. Every constructor reads the AppConfigManager and
 * ContacterManager singletons, so both must already hold a server and a current user before any
 * instance is made.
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

public class CreateGroupExtension extends IQ {
    public static final String ELEMENT = "create";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom";
    /**
     * Reads the reply's child elements until the closing create tag; each known child is handed to
     * a parse method that reads its text, and unknown children are passed over by the loop.
     */
    public static class Provider implements IQProvider {

        static final String tag = "CreateGroupextension";

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            CreateGroupExtension results = new CreateGroupExtension();
            Log.i(tag, "start parse iq result in CreateGroupextension"); 
            boolean done = false;
            while (!done) {
                int eventType = parser.next();     
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("result".equals(name)) {
                        results.parseResults(parser);
                    } else if ("versioncode".equals(name)) {
                        results.parseGroupVersionCode(parser);
                    } else if ("mucroomlistversioncode".equals(name)) {
                        results.parseMucListVersionCode(parser);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                	// Only the end of create ends the loop; the parse methods call nextText, which
                	// leaves the parser on each child's own end tag, so the next call to next
                	// moves past it and those end tags are never tested here.
                	if (parser.getName().equals(ELEMENT)) {
                        done = true;
                    }
                }
            }
            Log.i(tag, "end parse iq result in create group ext:"+results.getChildElementXML());
            return results;
        }
    }

    private final String TAG = "CreateGroupextension";

    //群成员列表和群名称、群介绍版本号,默认为-1L
    private long mGroupVersionCode = -1L;
    // 群组列表版本号,默认为-1L
    private long mListVersionCode = -1L;

    /**
     * The only result text that counts as success; see isCreateGroupSuccess.
     */
    private final String CREATE_SUCCESS = "success";
	// 新建的群
    private final Group mGroup;
    private final String mReason;
    // 创建群的结果
    private String mCreateResult;
    /**
     * Used only by the Provider to make an empty reply object; with no group, getChildElementXML
     * writes the reply fields instead of a request.
     */
    private CreateGroupExtension(){
	 	setType(Type.SET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID()); 
		mGroup =  null;
		mReason =  null;
    }
	/**
	 * Builds an outgoing create request; the group must be non-null for the JSON body to be
	 * written, and the reason goes into the JSON as given.
	 */
	public CreateGroupExtension(Group group, String reason){ 
	 	setType(Type.SET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID()); 
		mGroup = group;
		mReason = reason;
	}
	
	/**
	 * Makes a reply-style instance that already carries a result string, which getChildElementXML
	 * writes inside a result element.
	 */
	public CreateGroupExtension(String result){ 
	 	setType(Type.SET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID()); 
		mGroup =  null;
		mReason =  null;
		mCreateResult = result;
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
	
	public String getmCreateResult() {
		return mCreateResult;
	}
	
	@Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns='").append(
                NAMESPACE).append("'>");
        
        // The presence of a group picks the mode: with one the XML is a create request, without
        // one it writes whichever reply fields are set.
        if (null!=mGroup) {
        	// 建群请求以json格式放在req元素中
        	JSONObject allMsgJson = new JSONObject(); 
        	try {
				allMsgJson.put("reason", mReason);
				// Group settings go into a second JSON object that is stored as a string under
				// description, so it reaches the server as text rather than a nested object; the
				// flags are strings too, e.g. a security group with owner-only voice yields
				// security_group and only_owner_voice set to the text true.
				JSONObject desJson = new JSONObject(); 
				desJson.put("news", mGroup.getNews());
				desJson.put("avatarUrl", mGroup.getAvatarUrl());
				if (mGroup.isSecurity()) {
					desJson.put("security", "security_group");
				} else {
					desJson.put("security", "plain_group");
				}
				desJson.put("only_owner_voice", mGroup.isOnlyOwnerVoice()+"");
				desJson.put("only_audio", mGroup.isOnlyAudio()+"");
				desJson.put("public_group", mGroup.isPubilcGroup()+"");
				allMsgJson.put("description", desJson.toString());
				allMsgJson.put("name", mGroup.getSimpleName());
				// The member name list becomes a JSON array under members.
				JSONArray members = new JSONArray(mGroup.getMemberListName());
				allMsgJson.put("members", members);
				allMsgJson.put("subject", mGroup.getNickName()); 
			} catch (JSONException e) { 
				e.printStackTrace();
				Log.w(TAG, "illegal group params,create group failed.");
			}
        	// The JSON holds quotes and may hold angle brackets or ampersands, so it is escaped
        	// before being embedded as element text.
        	buf.append("<req>"+StringUtils.escapeForXML(allMsgJson.toString())+"</req>");
        } else { 
	        // -1 marks a version code that was never set, so it is left out; e.g. a reply where
	        // only versioncode 42 was parsed produces just a versioncode element.
	        if (this.mGroupVersionCode != -1) {
	        	buf.append("<versioncode>" + this.mGroupVersionCode + "</versioncode>");
	        }
	        if (this.mListVersionCode != -1) {
	        	buf.append("<mucroomlistversioncode>" + this.mListVersionCode + "</mucroomlistversioncode>");
	        }  
	        if(this.mCreateResult != null){
	        	buf.append("<result>"+this.mCreateResult+"</result>");
	        }
        }
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }

	/**
	 * Reads the text of a result element; if reading fails the method returns early and any
	 * earlier result stays.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception {
        String createResult ;
    	try {
    		createResult = parser.nextText();
        } catch (Exception e) {    
        	Log.w(TAG, "encounter excp in parse results"+e.getMessage());
        	return;
        }
    	mCreateResult = createResult;
    }

    protected void parseGroupVersionCode(XmlPullParser parser) throws Exception {
    	try {
    		String strGroupVersionCode = parser.nextText();
    		// Non-numeric text makes parseLong throw; the catch then logs and leaves the code at
    		// its previous value, -1 if none was parsed.
    		long timeStamp = Long.parseLong(strGroupVersionCode);
    		mGroupVersionCode = timeStamp;
        } catch (Exception e) {    
        	Log.w(TAG, "encounter excp in parse g-v-c:"+e.getMessage());
        }
    }

    protected void parseMucListVersionCode(XmlPullParser parser) throws Exception {
    	try {
    		String strMucListVersionCode = parser.nextText();
    		// Same rule as the group version code: unparsable text is logged and the list version
    		// code keeps its previous value.
    		long timeStamp = Long.parseLong(strMucListVersionCode);
    		mListVersionCode = timeStamp;
        } catch (Exception e) {    
        	Log.w(TAG, "encounter excp in parse m-l-v-c:"+e.getMessage());
        } 
    }
    
    // 判断建群是否成功
    public boolean isCreateGroupSuccess(){
    	// Compares from the constant side, so a missing result (null) yields false instead of
    	// throwing.
    	return CREATE_SUCCESS.equals(mCreateResult);
    }
}
