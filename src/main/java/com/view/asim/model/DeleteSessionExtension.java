/*
 * Requests deletion of one chat session on the XMPP server and decodes the server's protobuf
 * reply. The public constructor stores the session id and addresses a GET from the current user's
 * JID to the service name. getChildElementXML wraps a Base64 ChatSessionDeleteRequest in a req
 * element. The nested Provider builds an instance with the private constructor and feeds each text
 * node inside the session element to parseResults. parseResults turns that text into a
 * ChatSessionDeleteResponse, which getmDelSessionResult returns.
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

public class DeleteSessionExtension extends IQ {
    private final String TAG = "DeleteSessionExtension";
    public static final String ELEMENT="session";
    public static final String NAMESPACE="http://akey.im/protocol/xmpp/iq/session#delete";
    private Akeychat.ChatSessionDeleteResponse mDelSessionResult;
    /**
     * Null on instances built by the Provider; with a null id, getChildElementXML writes an empty
     * session element.
     */
    private final String sessionId;
    public Akeychat.ChatSessionDeleteResponse getmDelSessionResult() {
        return mDelSessionResult;
    }
    /**
     * Used only by the Provider. It still calls getJID on the current user, so that user must be
     * available when a reply is parsed.
     */
    private DeleteSessionExtension(){
        
        this.setType(Type.GET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        this.setFrom(ContacterManager.getInstance().getUserMe().getJID());
        
        sessionId = null;
    }
    public DeleteSessionExtension(String sessionId){
        
        this.setType(Type.GET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        this.setFrom(ContacterManager.getInstance().getUserMe().getJID());
        this.sessionId=sessionId;
    }
    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();  
        buf.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'>");               
       
        // Only instances made with a session id write a req child, so a parsed reply serializes as
        // an empty element.
        if(sessionId!=null){
           Akeychat.ChatSessionDeleteRequest.Builder delSessionIqBuilder = Akeychat.ChatSessionDeleteRequest.newBuilder();
           delSessionIqBuilder.setSessionId(sessionId);
           
           buf.append("<req>").append(Base64.encodeBytes(delSessionIqBuilder.build().toByteArray())).append("</req>");        }
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }
    
    protected void parseResults(XmlPullParser parser) throws Exception {
        try { 
            String text = parser.getText();
            // Each text node overwrites the result. A node that fails to decode is logged and
            // leaves the previous value in place.
            this.mDelSessionResult=Akeychat.ChatSessionDeleteResponse.parseFrom(Base64.decode(text));
            
            // This log runs only after a successful decode, because parseFrom throws before it is
            // reached.
            Log.i(TAG, "parse result text:"+text);
        } catch (Exception e) {
           Log.w(TAG, "encounter excp in parse results"+e.getMessage());
        }
    }

    public static class Provider implements IQProvider {
        static final String tag ="DeleteSessionExtension";

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            
            DeleteSessionExtension results = new DeleteSessionExtension();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {  
                    results.parseResults(parser);
                }else if (eventType == XmlPullParser.END_TAG&&
                        parser.getName().equals(ELEMENT)){
                    done = true;
                } 
            }

            return results;
        }
    }
}
