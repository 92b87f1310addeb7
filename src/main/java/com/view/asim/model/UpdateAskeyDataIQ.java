/*
 * Builds an XMPP SET request that sends a username, serial number, passcode and key data to the
 * server, and reads the server's reply. The four-argument constructor addresses the packet from
 * the configured user to the XMPP service. getChildElementXML packs the four values into an
 * OfAskeyDataRequestForCU protobuf and Base64-encodes it inside a req element. On the way back,
 * Provider builds an empty instance and passes each text event to parseResults, which decodes the
 * text into the OpBaseResult returned by getResponse.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class UpdateAskeyDataIQ extends IQ {
	private final String TAG = "UpdateAskeyDataIQ";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/updateaskeydata";
	public static final String ELEMENT = "updateaskeydata";
	
	private String passcode;
	private String userName;
	private String sn;
	private String keyData;
	private String result;
	private Akeychat.OpBaseResult response;
	
	public UpdateAskeyDataIQ(){
		
	}
	
	/**
	 * The sender JID is the configured username, then "@", then the service name; for example,
	 * user u on service s gives u@s.
	 */
	public UpdateAskeyDataIQ(String userName,String sn,String pass,String keyData){
		this.userName = userName;
		this.sn = sn;
		this.passcode = pass;
		this.keyData = keyData;
		this.setType(IQ.Type.SET);
		setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
		String jid = AppConfigManager.getInstance().getUsername()
				+ "@"
				+ AppConfigManager.getInstance().getServer()
						.getXmppServiceName();
		setFrom(jid);
	}
	
	@Override
	public String getChildElementXML() {
		Akeychat.OfAskeyDataRequestForCU.Builder bindInfo = Akeychat.OfAskeyDataRequestForCU.newBuilder();
		bindInfo.setUsername(userName);
		bindInfo.setSn(sn);
		bindInfo.setPasscode(passcode);
		bindInfo.setKeydata(keyData);
		StringBuilder buf;
		// The protobuf bytes are Base64-encoded so that the binary message can travel as XML text.
		String b = "<req>" + Base64.encodeBytes(bindInfo.build().toByteArray())+"</req>";

		buf = new StringBuilder();
		
		buf.append("<updateaskeydata xmlns='http://akey.im/protocol/xmpp/iq/updateaskeydata'>");
		
		buf.append(b);
		buf.append("</updateaskeydata>");
		return buf.toString();
	}
	
	/**
	 * Each text event overwrites result. If the text is not valid Base64 or protobuf, the
	 * exception is only printed and response keeps its earlier value, which is null when nothing
	 * has parsed yet.
	 */
	protected void parseResults(XmlPullParser parser) throws Exception {
		try{
			result = parser.getText();
			response = Akeychat.OpBaseResult
					.parseFrom(Base64.decode(result));
		}catch (Exception e){
			e.printStackTrace();
		}
		

    }
	
	public Akeychat.OpBaseResult getResponse(){
		return response;
	}
	
	public static class Provider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			UpdateAskeyDataIQ result = new UpdateAskeyDataIQ();
			boolean done = false;
			// The loop reads events until the closing updateaskeydata tag. Any text event seen
			// before then, including whitespace, goes to parseResults.
			while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                	result.parseResults(parser);
                }
                else if ((eventType == XmlPullParser.END_TAG) && (parser.getName().equals(ELEMENT))) {
                    done = true;
                }
            }
			return result;
		}
	}
}
