/*
 * Carries the search-visibility switches, by phone number or by ID, over XMPP as a custom IQ. A
 * request is built with the four-argument constructor: query mode sends a GET with an empty user
 * element, and set mode sends a SET whose req element holds JSON naming one switch. Replies come
 * through the nested Provider, which creates a blank instance, picks the mode from the reply
 * element's namespace and passes each text node to parseResults. A set reply yields isSuccess or
 * versionCode, and a query reply fills the status map and the key list.
 */
package com.view.asim.model;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GetAndSetSearchMeWithAsimIdExtension extends IQ {

    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/user#setsearchswitch";
    public static final String NAMESPACE_GET = "http://akey.im/protocol/xmpp/iq/user#querysearchswitch";
    public static final String ELEMENT = "user";
    private static final String TAG = "GetAndSetSearchMeWithAsimIdExtension";
    // 电话搜索开关键值
    private static final String PHONESEARCH = "phonesearch";
    // AsimID搜索开关键值
    private static final String AKEYIDSEARCH = "akeyidsearch";
    // 设置成功标识
    private static final String SUCCESS = "success";
    private String result_t;
    private long versionCode;
    private boolean isSuccess;
    private String switchStatus;
    // true表示电话搜索，false表示AsimID搜索
    private boolean isPhoneSearch;
    /**
     * Per instance: a request takes it from its constructor, and a reply built by the Provider
     * takes it from the namespace of the reply's element.
     */
    private boolean isQuery = false;
    /**
     * These three stay null except on instances built by the Provider from a query reply.
     */
    private JSONObject result_for_query;
    private Map<String, String> result_for_query_map;
    private List<String> namelist;

    public List<String> getNamelist() {
        return namelist;
    }

    public Map<String, String> getResult_for_query_map() {
        return result_for_query_map;
    }

    public GetAndSetSearchMeWithAsimIdExtension(String jid, String switchStatus, boolean isPhoneSearch, boolean isQuery) {
        if (isQuery) {
            setType(Type.GET);
        } else
            setType(Type.SET);
        // The target comes from AppConfigManager's current server, so the server configuration
        // must be loaded before a request is built.
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        setFrom(jid);
        this.switchStatus = switchStatus;
        this.isPhoneSearch = isPhoneSearch;
        this.isQuery = isQuery;
    }

    /**
     * Used by the Provider for replies. The Provider sets the parsing mode from the reply's namespace.
     */
    public GetAndSetSearchMeWithAsimIdExtension() {
    }

    @Override
    public String getChildElementXML() {
        StringBuilder con = new StringBuilder();
        JSONObject jsonObject = new JSONObject();
        try {
            // In set mode both keys are always sent, and only the chosen one carries switchStatus.
            // With isPhoneSearch true and switchStatus "on", the JSON has phonesearch "on" and
            // akeyidsearch empty.
            if (!isQuery) {
                con.append("<user xmlns=\"http://akey.im/protocol/xmpp/iq/user#setsearchswitch\">");
                if (isPhoneSearch) {
                    jsonObject.put(PHONESEARCH, switchStatus);
                    jsonObject.put(AKEYIDSEARCH, "");
                } else {
                    jsonObject.put(PHONESEARCH, "");
                    jsonObject.put(AKEYIDSEARCH, switchStatus);
                }
            } else {
                con.append("<user xmlns=\"http://akey.im/protocol/xmpp/iq/user#querysearchswitch\">");
                Log.i("GetAndSetSearchMeWithAsimIdExtension", "query");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!isQuery) {
            con.append("<req>" + jsonObject.toString() + "</req>");

        } else {
            Log.i("GetAndSetSearchMeWithAsimIdExtension", "Query");
        }
        con.append("</user>");
        return con.toString();
    }

    /**
     * Called once per text node. In set mode the text "success" sets isSuccess, and any other text
     * is parsed as a number into versionCode: "42" gives 42, while non-numeric text throws into
     * the catch and leaves both unset. In query mode the text must be a JSON object with both
     * keys; a missing key throws after the map and list are created, leaving them empty.
     */
    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            if (!isQuery) {
                result_t = parser.getText();
                Log.d(TAG, "mResult:" + result_t);
                if (SUCCESS.equals(result_t)) {
                    this.isSuccess = true;
                } else {
                    this.versionCode = Long.parseLong(result_t);
                }
            } else {
                result_for_query = new JSONObject(parser.getText());
                result_for_query_map = new HashMap<String, String>();
                namelist = new ArrayList<String>();
                String mPhoneSwitchStatus = result_for_query.getString(PHONESEARCH);
                String mAsimIdSwitchStatus = result_for_query.getString(AKEYIDSEARCH);
                namelist.add(PHONESEARCH);
                namelist.add(AKEYIDSEARCH);
                result_for_query_map.put(PHONESEARCH, mPhoneSwitchStatus);
                result_for_query_map.put(AKEYIDSEARCH, mAsimIdSwitchStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getResult_t() {
        return result_t;
    }

    /**
     * Takes the part before the first "@": "user1@host/res" gives "user1", and a jid without "@"
     * comes back whole.
     */
    public String getUserNameByJid(String jid) {
        return jid.split("@")[0];
    }

    public long getVersionCode() {
        return versionCode;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            GetAndSetSearchMeWithAsimIdExtension mGetAndSetSearchMeWithAsimIdExtension = new GetAndSetSearchMeWithAsimIdExtension();
            // The parser is on the reply's child start tag when parseIQ is called, so this
            // namespace decides how parseResults reads the text. Any namespace other than the
            // query one is read as a set reply.
            mGetAndSetSearchMeWithAsimIdExtension.isQuery = NAMESPACE_GET.equals(parser.getNamespace());
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    mGetAndSetSearchMeWithAsimIdExtension.parseResults(parser);
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(ELEMENT)) {
                        done = true;
                    }
                }
            }
            return mGetAndSetSearchMeWithAsimIdExtension;
        }

    }
}
