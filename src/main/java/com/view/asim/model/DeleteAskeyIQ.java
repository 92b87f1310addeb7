/*
 * Builds and parses an XMPP IQ that asks the server to remove the data tied to a user name. The
 * request travels as a Base64-encoded protobuf message inside a req element. The one-argument
 * constructor makes an outgoing SET, while the nested Provider uses the no-argument constructor
 * and passes each text node before the closing removeaskeydata tag to parseResults. parseResults
 * decodes that text into an OpBaseResult, which getResponse returns.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeleteAskeyIQ extends IQ{
    
    public static final String ELEMENT="removeaskeydata";
    public static final String NAMESPACE="http://akey.im/protocol/xmpp/iq/removeaskeydata";
    private final String TAG = "DeleteAskeyIQ";
    
    private String userName;
    /**
     * True only for instances made by the user-name constructor; getChildElementXML uses it to
     * choose between writing the request and echoing the received result.
     */
    private boolean isSend;
    /**
     * Raw Base64 text of the last text node the provider saw, kept so a parsed reply can be
     * written back out.
     */
    private String result;
    private Akeychat.OpBaseResult response;
    
    public DeleteAskeyIQ(){}
    
    public DeleteAskeyIQ(String userName){
        isSend = true;
        
        this.setType(Type.SET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        // The sender JID joins the configured username and service name with "@", so a username u1
        // on service s gives u1@s.
        String myUserJid = AppConfigManager.getInstance().getUsername() + "@" + AppConfigManager.getInstance().getServer().getXmppServiceName();
        this.setFrom(myUserJid);
        
        this.userName=userName;
    }
    
    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();  
        buf.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'>");  
        if(isSend){           
            Akeychat.OfAskeyDataRequestForQR.Builder bindInfo = Akeychat.OfAskeyDataRequestForQR.newBuilder();
            bindInfo.setUsername(this.userName);
            // The protobuf bytes are Base64-encoded so they can sit as plain XML text.
            buf.append("<req>").append(Base64.encodeBytes(bindInfo.build().toByteArray())).append("</req>");
        } else{
            buf.append("<result>").append(this.result).append("</result>");
        }
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }
    
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            // Each call overwrites both fields, so only the last text node counts. If decoding
            // fails, the exception is printed, result keeps the new text and response keeps its
            // earlier value.
            result = parser.getText();        
            response = Akeychat.OpBaseResult.parseFrom(Base64.decode(result));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public Akeychat.OpBaseResult getResponse() {
        return response;
    }

    public static class Provider implements IQProvider {
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            
            DeleteAskeyIQ result = new DeleteAskeyIQ();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {  
                    result.parseResults(parser);      
                }else if (eventType == XmlPullParser.END_TAG&&
                        parser.getName().equals(ELEMENT)){
                    done = true;
                }
            }

            return result;
        }
        
    }
}
