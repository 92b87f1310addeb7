/*
 * Asks the server for the message-ID lists of several group chats and collects them into a map
 * keyed by group JID. The request carries the group-name JSONArray as JSON text inside req, or an
 * empty array when none was given. When a reply arrives, the Provider hands each text node to
 * parseResults. That method expects a JSON object with a return code, a description and an array
 * of history entries, and stops early on any code other than "0". isQuerySuccess and
 * getQueryMsgsResult expose the outcome; the map stays null until a reply with code "0" has been
 * parsed.
 */
package com.view.asim.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;

import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * com.view.asim.model.QueryGroupMessageIDListExtension
 */


public class QueryGroupMessageIDListExtension extends IQ {
    private final String TAG = "QueryGroupMessageIDListExtension";
    public static final String ELEMENT = "muchistory";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/muchistory";
    /**
     * Serialized with JSONArray's toString; for example, ["a","b"] is sent as
     * <req>["a","b"]</req>.
     */
    private JSONArray mGroupNameArray;

    /**
     * These keys are read from the server reply and must match its field names exactly as spelled.
     */
    private String RETURN_CODE = "return_code";
    private String DESCRIPTION = "descrtiption";
    private String HISTORYS = "muchistorys";
    private String JID = "jid";
    private String ID_LIST = "message_id_list";


    /**
     * Becomes true only after a return code of "0" and a walk over the history array; it stays
     * false when parsing fails.
     */
    private boolean isQuerySuccess;
    private HashMap<String, JSONArray> mQueryMsgsResult;

    public QueryGroupMessageIDListExtension() {

    }

    public QueryGroupMessageIDListExtension(JSONArray array) {
        this.setType(IQ.Type.GET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        this.setFrom(ContacterManager.getInstance().getUserMe().getJID());
        this.mGroupNameArray = array;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        if (mGroupNameArray != null) {
            buf.append("<req>" + mGroupNameArray + "</req>");
        } else {
            buf.append("<req>[]</req>");
        }
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String result = parser.getText();
            JSONObject queryResultObj = JSONObject.parseObject(result);
            String returnCode = queryResultObj.getString(RETURN_CODE);
            String des = queryResultObj.getString(DESCRIPTION);
            // A missing return_code makes returnCode null, so equals throws into the outer catch
            // and isQuerySuccess stays false.
            if (!returnCode.equals("0")) {
                Log.w(TAG, "return code is :" + returnCode + ",des:" + des);
                return;
            }

            // A missing muchistorys key gives null, and size() then throws into the outer catch
            // before isQuerySuccess is set.
            JSONArray segArray = queryResultObj.getJSONArray(HISTORYS);
            // The map is created lazily, so a repeated text node adds to the same map; a later
            // entry with the same JID replaces the earlier one.
            if (mQueryMsgsResult == null) {
                mQueryMsgsResult = new HashMap<String, JSONArray>();
            }
            for (int i = 0; i < segArray.size(); i++) {
                // Failures are caught per entry, so one malformed entry does not drop the others.
                try {
                    JSONObject item = segArray.getJSONObject(i);
                    String groupName = item.getString(JID);
                    JSONArray ids = item.getJSONArray(ID_LIST);
                    // Entries whose jid is null or at most four characters long are skipped; for
                    // example, "a@b" is dropped and "room@muc" is kept.
                    if (groupName != null && groupName.length() > 4)
                        mQueryMsgsResult.put(groupName, ids);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // This is reached even when every entry was skipped, so success can come with an empty
            // map.
            isQuerySuccess = true;
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.w(TAG, "encounter excp in parse results" + ex.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse results" + e.getMessage());
        }
    }

    public static class Provider implements IQProvider {
        static final String tag = "QueryGroupMessageIDListExtension";

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            QueryGroupMessageIDListExtension results = new QueryGroupMessageIDListExtension();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    results.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT)) {
                    done = true;
                }
            }
            return results;
        }
    }

    public boolean isQuerySuccess() {
        return isQuerySuccess;
    }

    public HashMap<String, JSONArray> getQueryMsgsResult() {
        return mQueryMsgsResult;
    }
}
