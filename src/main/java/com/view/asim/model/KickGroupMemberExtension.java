/*
 * Builds a group-member removal request and reads the server's reply as the same IQ type. A
 * request instance is made with a group name and a JSON array of members, and serializes them as
 * JSON inside a req element. A reply instance is made by the private constructor inside Provider
 * and has no group name, so getChildElementXML instead echoes the parsed result and version codes.
 * Provider walks the reply, hands each known child element to its parse method, and stops at the
 * closing kickmember tag.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class KickGroupMemberExtension extends IQ {
    
    private final String KICK_SUCCESS="success";
    
    public final static String NAMESPACE="http://akey.im/protocol/xmpp/iq/mucroom#kickmember";
    
    public final static String ELEMENT="kickmember";
    
    private String mResult;
    
    /**
     * -1 marks a version code that was not present in the reply; getChildElementXML omits the
     * matching element in that case.
     */
    private long mGroupVersionCode=-1;
    
    private long mListVersionCode=-1;
    
    private final String mGroupSimpleName;
    
    private final JSONArray mKickNameList;
    
    private final String TAG=getClass().getSimpleName();
    
    
    /**
     * Leaving the group name null is what makes getChildElementXML take the reply branch for
     * instances built by Provider.
     */
    private KickGroupMemberExtension(){
        super();
        this.setType(IQ.Type.SET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        String from=ContacterManager.getInstance().getUserMe().getJID();
        this.setFrom(from);
        mKickNameList=null;
        mGroupSimpleName=null;
        
    }

    public KickGroupMemberExtension(String simpleName,JSONArray kickList){
        this.setType(IQ.Type.SET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        String from=ContacterManager.getInstance().getUserMe().getJID();
        this.setFrom(from);
        mGroupSimpleName=simpleName;
        mKickNameList=kickList;
        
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

    
    public String getmResult() {
        return mResult;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'>");
        // Example: name "g1" with list ["a","b"] gives
        // <req>{"name":"g1","membersToRemove":["a","b"]}</req>. A JSONException is only logged, so
        // the req element is still written with whatever keys were put.
        if(mGroupSimpleName!=null){
            JSONObject allMsgJson=new JSONObject();
            try {
                allMsgJson.put("name", mGroupSimpleName);
                allMsgJson.put("membersToRemove", mKickNameList);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "illegal group params,kick group member failed.");
            }
            buf.append("<req>").append(allMsgJson.toString()).append("</req>");
        }else{
            if(mResult!=null){
                buf.append("<result>").append(mResult).append("</result>");
            }
            if(mGroupVersionCode!=-1){
                buf.append("<versioncode>").append(mGroupVersionCode).append("</versioncode>");
            }
            if(mListVersionCode!=-1){
                buf.append("<mucroomlistversioncode>").append(mListVersionCode).append("</mucroomlistversioncode>");
            }
        }
        buf.append("</").append(ELEMENT).append(">");
        
        return buf.toString();
    }
    
    protected void parseResults(XmlPullParser parser) throws Exception {
        try{
            // nextText reads the element's text and leaves the parser on its end tag, so the
            // Provider loop resumes after it; on failure the result stays null.
            mResult=parser.nextText();
        }catch(Exception e){
            Log.w(TAG,"encounter excp in parse results"+e.getMessage());
        }
    }


    protected void parseGroupVersionCode(XmlPullParser parser) throws Exception {
        try {
            // A non-numeric value throws NumberFormatException, which is caught here, leaving the
            // code at -1.
            mGroupVersionCode = Long.parseLong(parser.nextText());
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
    
    /**
     * Exact, case-sensitive match against "success"; a missing (null) result gives false.
     */
    public boolean isKickGroupMemberSuccess(){
        return KICK_SUCCESS.equals(mResult);
    }
    
    
    public static class Provider implements IQProvider {
        
        final static String tag = "KickGroupMemberExtension";

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {

            KickGroupMemberExtension results = new KickGroupMemberExtension();
            Log.i(tag, "start parse iq result in KickGroupMemberExtension");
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
                } else if(eventType == XmlPullParser.END_TAG) {
                    // Only the closing kickmember tag ends the loop; the end tags of result and of
                    // the version elements are passed over.
                    if (parser.getName().equals(ELEMENT)) {
                        done = true;
                    }
                }

            }
            // Logging the serialized reply shows the parsed fields, since this instance takes the
            // reply branch.
            Log.i(tag, "end parse iq result in kick group mem ext:" + results.getChildElementXML());
            return results;
        }
    }

}
