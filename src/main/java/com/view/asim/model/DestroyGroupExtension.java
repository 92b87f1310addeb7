/*
 * Sends a request to destroy a group chat room and reads back the outcome and two version
 * counters. The public constructor makes a SET from the current user to the service name and
 * stores the room's short name. getChildElementXML writes that name as a JSON object with a name
 * field inside req. The nested Provider builds an instance with no name and sends the result,
 * versioncode and mucroomlistversioncode start tags to the matching parse methods. Because a
 * parsed instance has no name, getChildElementXML then writes back whichever of those values were
 * filled. isDestroyGroupSuccess checks the result text.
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

/**
 * 销毁群请求根据不同情况有不同的参数携带
 */
public class DestroyGroupExtension extends IQ{
    private final String TAG;
    public static final String ELEMENT="roomdestroy";
    public static final String NAMESPACE="http://akey.im/protocol/xmpp/iq/mucroom#roomdestroy";

    /**
     * -1 means no value was received, and getChildElementXML leaves the element out in that case.
     * A server value of exactly -1 is therefore omitted as well.
     */
    private long mGroupVersionCode = -1;
    private long mListVersionCode = -1;
    private String mDestroyResult;
    private final String mGroupSimpleName;
    /**
     * Compared exactly and case-sensitively with the parsed result text.
     */
    private final String DESTROY_SUCCESS="success";
    
    private DestroyGroupExtension() {
        this.setType(Type.SET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        this.setFrom(ContacterManager.getInstance().getUserMe().getJID());
        mGroupSimpleName=null;
        TAG=this.getClass().getSimpleName();
    }
    
    public DestroyGroupExtension(String groupSimpleName) {
        this.setType(Type.SET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        this.setFrom(ContacterManager.getInstance().getUserMe().getJID());
        mGroupSimpleName=groupSimpleName;
        TAG=this.getClass().getSimpleName();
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

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();  
        buf.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'>");  
        // A stored name selects the request form; otherwise the parsed reply values are echoed.
        // One instance never writes both forms.
        if (mGroupSimpleName != null){         
            JSONObject allMsgJson=new JSONObject();
            try {
                // If the put fails, the failure is logged and req is still written with whatever
                // the JSON object holds.
                allMsgJson.put("name", mGroupSimpleName);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "illegal group params,destroy group failed.");
            }
            buf.append("<req>").append(allMsgJson.toString()).append("</req>");
        }else{
            if (mGroupVersionCode != -1){
                buf.append("<versioncode>").append(mGroupVersionCode).append("</versioncode>");
            }
            if (mListVersionCode!= -1){
                buf.append("<mucroomlistversioncode>").append(mListVersionCode).append("</mucroomlistversioncode>");
            }
            if (mDestroyResult != null){
                buf.append("<result>").append(mDestroyResult).append("</result>");
            }
        }
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }
    
    protected void parseResults(XmlPullParser parser) throws Exception {
        try { 
            // nextText returns the text of the result element and leaves the parser on its end
            // tag, so the Provider's loop goes on with the next sibling.
            mDestroyResult = parser.nextText();
        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse results"+e.getMessage());
        }
    }
    
    protected void parseGroupVersionCode(XmlPullParser parser) throws Exception{
        String text = null;
        try { 
            text = parser.nextText();
            // Text such as "42" becomes 42. Non-numeric text such as "abc" throws
            // NumberFormatException, which is caught and logged, and the field keeps -1 or its
            // previous value.
            mGroupVersionCode = Long.parseLong(text);
        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse g-v-c:"+e.getMessage());
        }
    }
    
    protected void parseMucListVersionCode(XmlPullParser parser) throws Exception{
        String text = null;
        try { 
            text = parser.nextText();
            mListVersionCode = Long.parseLong(text);
        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse m-l-v-c:"+e.getMessage());
        }
    }

    public static class Provider implements IQProvider {
        static final String tag = "DestroyGroupExtension";

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            
            DestroyGroupExtension results = new DestroyGroupExtension();
            Log.i(tag, "start parse iq result in DestroyGroupExtension");
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG){  
                    final String tagName = parser.getName();
                    // Tags are matched by name only; any unlisted child element is skipped.
                    if ("result".equals(tagName)){
                        results.parseResults(parser);
                    }else if ("versioncode".equals(tagName)){
                        results.parseGroupVersionCode(parser);
                    }else if("mucroomlistversioncode".equals(tagName)){
                        results.parseMucListVersionCode(parser);
                    }
                }else if (eventType == XmlPullParser.END_TAG&&parser.getName().equals(ELEMENT)){
                    done = true;
                }
            }
            // Serializing here uses the echo branch, so the log shows exactly which reply values
            // were parsed.
            Log.i(tag, "end parse iq result in destroy group ext:"+results.getChildElementXML());
            return results;
        }
    }
    
    /**
     * Returns false when no result element was parsed, because mDestroyResult is still null.
     */
    public boolean isDestroyGroupSuccess(){
        return DESTROY_SUCCESS.equals(mDestroyResult);
    }
}
