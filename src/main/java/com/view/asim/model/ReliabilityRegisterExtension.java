/*
 * Sends a SET IQ to the server's service name carrying an assurance operation as JSON
 * {"operation": value} inside req. The no-arg constructor sends "add", and the other constructor
 * takes the value from the caller. The Provider builds a fresh instance and passes every text
 * event to parseResults, which only logs it, until the closing assurance tag. The returned IQ
 * therefore carries no reply data.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.XmppConnectionManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class ReliabilityRegisterExtension extends IQ {

	public final static String NAMESPACE="http://akey.im/protocol/xmpp/iq/assurance";
	public final static String ELEMENT = "assurance";
    private final String TAG = "ReliabilityRegisterExtension";
    private final String key = "operation";
    private  String registerStatue = "add";
    
	/**
	 * Both constructors take the sender from the live XMPP connection, so a connection must exist;
	 * the Provider also calls this constructor while parsing.
	 */
	public ReliabilityRegisterExtension(){
		String jid = AppConfigManager.getInstance().getServer().getXmppServiceName();
		setTo(jid);
		String from = XmppConnectionManager.getInstance().getConnection().getUser();
        setFrom(from);
        setType(IQ.Type.SET);
	}

	public ReliabilityRegisterExtension(String registerStatue){
		String jid = AppConfigManager.getInstance().getServer().getXmppServiceName();
		setTo(jid);
		String from = XmppConnectionManager.getInstance().getConnection().getUser();
        setFrom(from);
        setType(IQ.Type.SET);
        // The value is sent unchanged, with no check against a set of known operations.
        this.registerStatue = registerStatue;  
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
		JSONObject reliabilityStatue = new JSONObject();
		try {
			// If put fails, the error is logged and req is still sent with the object as it
			// stands.
			reliabilityStatue.put(key, registerStatue);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.w(TAG, "illegal group params,create group failed.");
		}
		String allInfo = "<req>" + reliabilityStatue.toString() + "</req>";
			buf.append(allInfo);
		
		buf.append("</" + ELEMENT + ">");
		return buf.toString();
	}
	
	protected void parseResults(XmlPullParser parser) throws Exception {
		Log.w(TAG, "start parse result in register process");
		String createResult = null;
		try {
			// The current text event is read only for logging and is not stored.
			createResult = parser.getText();
		} catch (Exception e) {
			Log.w(TAG, "encounter excp in parse results" + e.getMessage());
			return;
		}
		Log.i(TAG, "after parse result:" + createResult);
	}
	
	public static class Provider implements IQProvider {
		
		static final String tag = "ReliabilityRegisterExtension";

		public IQ parseIQ(XmlPullParser parser) throws Exception {

			ReliabilityRegisterExtension results = new ReliabilityRegisterExtension();;
			Log.i(tag, "start parse iq result in ReliabilityRegisterExtension");
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.TEXT) {
						results.parseResults(parser);
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(ELEMENT)) {
						done = true;
					}
				}
			}

            // Since parsing stores nothing, this logs the default "add" request body rather than
            // the server's reply.
            Log.i(tag, "end parse iq result in create group ext:"
					+ results.getChildElementXML());
			
			return results;
		}
		
	}


}
