/*
 * Builds and parses a custom XMPP GET IQ that asks for the per-member status of one group-chat
 * message. The three-argument constructor stores the group name, message id and message type, and
 * getChildElementXML writes them as a JSON-like object inside req. For a reply, the Provider
 * creates a blank instance and passes each text node to parseResults, which reads it with
 * fastjson. isSuccess and getmArray report the outcome after parsing.
 */
package com.view.asim.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryReceiptsExtension extends IQ {

	private final String TAG = "QueryReceiptsExtension";

	public static final String ELEMENT = "mucmessagestatus";
	public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucmessagestatus";
	
	private final String mSimpleGroupName;
	private final String mUniqueId;
	private final String mMessageType;
	private JSONArray mArray;
    /**
     * Becomes true only when the parsed return_code is 0.
     */
    private boolean isSuccess = false;
	
    
    /**
     * Reply-side constructor. It sets no type or addresses, and its null fields make
     * getChildElementXML emit an empty element.
     */
    public QueryReceiptsExtension() {
    	
    	mSimpleGroupName = null;
    	mUniqueId = null;
    	mMessageType = null;
    }
    
    public QueryReceiptsExtension(String simpleGroupName,String uId,String messagetype) {
        setType(IQ.Type.GET);
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        setFrom(ContacterManager.getInstance().getUserMe().getJID());
        
        mSimpleGroupName = simpleGroupName;
        mUniqueId = uId;
        mMessageType = messagetype;
		
    }
    
    public boolean isSuccess() {
		return isSuccess;
	}
    
    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        
        // req is written only when the group name and the id are both set; the type is not
        // checked, so a null type becomes "null" in quotes. For example, group g1, id 42 and type
        // chat give {mucroom:"g1",messageid:"42",messagetype:"chat"}.
        if (mSimpleGroupName != null && mUniqueId != null) {
            buf.append("<req>");
            buf.append("{mucroom:");
            buf.append("\"" + mSimpleGroupName + "\"");
            buf.append(",");
            buf.append("messageid:");
            buf.append("\"" + mUniqueId + "\"");
			buf.append(",");
			buf.append("messagetype:");
			buf.append("\"" + mMessageType + "\"");
			buf.append("}");
            buf.append("</req>");
        }

        buf.append("</" + ELEMENT + ">");
        return buf.toString();
	}

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
        	// fastjson's getIntValue yields 0 for a missing key, so a reply without return_code is
        	// treated as a success.
        	JSONObject jsonObject = JSONObject.parseObject(parser.getText());
        	int returnCode = jsonObject.getIntValue("return_code");
        	String des = jsonObject.getString("description");
        	if (returnCode == 0) {
        		isSuccess = true;
        		// Can still be null when a successful reply has no mucmemstatus array.
        		mArray = jsonObject.getJSONArray("mucmemstatus");
        	}else {
        		Log.w(TAG, "return code is :" + returnCode + ",des:" + des);
			}
        	
        } catch (Exception e) {
        	// A parse failure only logs; isSuccess and mArray keep their earlier values.
        	Log.w(TAG, "encounter excp in parse results" + e.getMessage());
        }
    }
       //返回消息状态数组
    public JSONArray getmArray() {
    	// A failed query returns null; a successful one may also return null, and only isSuccess
    	// tells the two cases apart.
    	if (!isSuccess) {
    		Log.w(TAG, "qurey failed return null");
    		return null;
		}
    	if (mArray != null) {
    		Log.w(TAG, "query result:" + mArray.toJSONString());
		}else {
			Log.w(TAG, "query result is empty.");
		}
		return mArray;
	}

    public static class Provider implements IQProvider {

        static final String tag = "querySimpleGroupextension";

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            QueryReceiptsExtension results = new QueryReceiptsExtension();

            boolean done = false;
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.TEXT) {
                    results.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(QueryReceiptsExtension.ELEMENT)) {
                        done = true;
                    }
                }

            }

            return results;
        }
    }
}
