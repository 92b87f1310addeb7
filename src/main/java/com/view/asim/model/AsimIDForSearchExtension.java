/*
 * Searches the server for users by a key and turns the reply into a list of
 * SearchUserWithAsimIdAndPhoneNumber entries. The request is a GET under the user#search
 * namespace, carrying {"key": num} as XML-escaped JSON in a req element. The nested Provider
 * creates an empty instance, passes each text event of the reply to parseResults, which reads a
 * JSON array, and stops at the closing user tag. getAsimIdAndPhoneNumbers then returns the list,
 * or null if nothing was parsed.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class AsimIDForSearchExtension extends IQ {
    private final static String TAG = "AsimIDForSearchExtension";
    private static final String NAME = "name";
    private static final String AKEYID = "akeyid";
    private static final String NICK = "nick";
    private static final String FRIEND = "friend";
    private static final String KEY = "key";
    public final static String ELEMENT = "user";
    public final static String NAMESPACE = "http://akey.im/protocol/xmpp/iq/user#search";

    private String searchNum = null;
    private JSONArray result_for_query;

    private List<SearchUserWithAsimIdAndPhoneNumber> asimIdAndPhoneNumbers;

    /**
     * Used by the Provider for replies. The list stays null until parseResults creates it.
     */
    public AsimIDForSearchExtension(){
        searchNum = null;
        asimIdAndPhoneNumbers = null;
    }

    /**
     * this constructor just for the jid is null
     * @param num  for server search
     */
    public AsimIDForSearchExtension(String num){
        setType(Type.GET);
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        this.searchNum = num;
    }

    /**
     * create the asim iq
     * @param num  for query
     */
    public AsimIDForSearchExtension(String jid,String num){

        setType(Type.GET);
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        setFrom(jid);
        this.searchNum = num;

    }

    @Override
    public String getChildElementXML() {
        StringBuilder builder = new StringBuilder();
        builder.append("<"+ELEMENT+" xmlns=\""+NAMESPACE+"\">");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY,searchNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON is escaped for XML because a search key may contain characters such as '<' or
        // '&' that would otherwise break the stanza.
        builder.append("<req>"+StringUtils.escapeForXML(jsonObject.toString())+"</req>");
        builder.append("</"+ELEMENT+">");
        Log.i(TAG,"builder :"+builder.toString());
        return builder.toString();
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            result_for_query = new JSONArray(parser.getText());
            Log.i(TAG,"result_for_query:"+result_for_query.toString());

            // A new list is made for each text event, so entries from an earlier event are
            // dropped. Each array item passes name, akeyid, nick and friend, in that order, to the
            // entry's constructor, and optString turns missing fields into empty strings.
            asimIdAndPhoneNumbers = new ArrayList<>();
            Log.d(TAG,"length :"+result_for_query.length());
            for (int i = 0; i < result_for_query.length(); i++) {
                Log.d(TAG,"1");
                SearchUserWithAsimIdAndPhoneNumber mAsimId =
                        new SearchUserWithAsimIdAndPhoneNumber(
                                result_for_query.optJSONObject(i).optString("name"),
                                result_for_query.optJSONObject(i).optString("akeyid"),
                                result_for_query.optJSONObject(i).optString("nick"),
                                result_for_query.optJSONObject(i).optString("friend") );
                asimIdAndPhoneNumbers.add(mAsimId);
                Log.d(TAG,"2");
            }
            for(int i= 0;i<asimIdAndPhoneNumbers.size();i++){
                Log.d(TAG,"3");
                Log.d(TAG,asimIdAndPhoneNumbers.get(i).toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the text before the first '@', or the whole string when there is none. jid must not
     * be null.
     */
    public String getUserNameByJid(String jid){
        String[] strings = jid.split("@");
        return strings[0];
    }

    public List<SearchUserWithAsimIdAndPhoneNumber> getAsimIdAndPhoneNumbers(){
        return asimIdAndPhoneNumbers;
    }

    public static class Provider implements IQProvider {

        public Provider() {
            super();
        }

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            AsimIDForSearchExtension result = new AsimIDForSearchExtension();
            Log.i(TAG,"parset :"+parser.toString());
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals(ELEMENT)) {
                    done = true;
                }
            }
            return result;
        }
    }


}
