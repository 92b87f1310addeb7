/*
 * Sends a request to delete single-chat messages as an IQ from the current user to the service
 * name, and reads back the server's answer. The request is a ChatMessageDeleteRequest protobuf
 * holding a session id and sequence numbers, Base64-encoded inside a req element. The nested
 * Provider decodes the reply text the same way into a ChatMessageDeleteResponse that callers read
 * with getmDelSingleMsgResult. Constructors read the AppConfigManager and ContacterManager
 * singletons, which must already hold a server and a current user.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.utils.Base64;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class DelSingleChatMsgExtension extends IQ {
    public static final String ELEMENT = "singlechatmessage";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/singlechatmessage#delete";
    public static class Provider implements IQProvider {

        static final String tag = "DelSingleChatMsgExtension";

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            DelSingleChatMsgExtension results = new DelSingleChatMsgExtension();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();     
                if (eventType == XmlPullParser.TEXT) {
                    results.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                	// Stops at the closing singlechatmessage tag.
                	if (parser.getName().equals(ELEMENT)) {
                        done = true;
                    }
                }
            }
            return results;
        }
    }

    private final String TAG = "DelSingleChatMsgExtension";
    private final String sessionId;
    private List<Long> seqNos;
    private Akeychat.ChatMessageDeleteResponse mDelSingleMsgResult;
    /**
     * Used by the Provider for reply objects; with no session id, getChildElementXML writes an
     * empty element.
     */
    private DelSingleChatMsgExtension(){
	 	setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID()); 
		sessionId =  null; 
		seqNos  = null;
    }
	/**
	 * The seqNos list is kept by reference, so changes made to it before serialization change the
	 * request.
	 */
	public DelSingleChatMsgExtension(String id,List<Long> seqNos ){ 
	 	setType(Type.GET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		setFrom(ContacterManager.getInstance().getUserMe().getJID()); 
		sessionId = id; 
		this.seqNos = seqNos;
	}

	public Akeychat.ChatMessageDeleteResponse getmDelSingleMsgResult() {
		return mDelSingleMsgResult;
	}

	@Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns='").append(
                NAMESPACE).append("'>");
        // A request body is written only when both values are present and at least one sequence
        // number is given; otherwise the element is sent empty.
        if (null!=sessionId && null!=seqNos && seqNos.size()>0) {
        	Akeychat.ChatMessageDeleteRequest.Builder delsinglemsgBuilder=Akeychat.ChatMessageDeleteRequest.newBuilder();
        	delsinglemsgBuilder.setSessionId(sessionId);
        	// Numbers are added in list order, e.g. [5, 9] becomes two entries, 5 then 9.
        	for(int i=0;i<seqNos.size();i++){
        		delsinglemsgBuilder.addSeqNos(seqNos.get(i));
        	} 
        	byte[] protoBytes = delsinglemsgBuilder.build().toByteArray();
        	// Protobuf bytes are binary, so they are Base64-encoded to fit as element text.
        	buf.append("<req>"+Base64.encodeBytes(protoBytes)+"</req>");
        }
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }
    
	/**
	 * Runs for every text event inside the element; text that fails to decode or parse is only
	 * logged and leaves any earlier result in place, while text that succeeds replaces it.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception { 
    	String text = "";
    	try { 
    		text = parser.getText();
    		mDelSingleMsgResult = Akeychat.ChatMessageDeleteResponse.parseFrom(Base64.decode(text));
    		Log.i(TAG,"parse result text:"+text);
        } catch (Exception e) { 
        	Log.w(TAG, "encounter excp in parse results"+e.getMessage());
        }
    }
 
}
