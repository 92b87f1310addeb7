/*
 * Sets or looks up akeyid values through one IQ class that uses two namespaces. A SET in the
 * setakeyid namespace stores the given akeyid as JSON. A GET in the queryakeyid namespace asks for
 * the akeyid of one user name, or sends no req element at all when isQueryAll is true. The nested
 * Provider marks each reply as a query according to its namespace. parseResults then either keeps
 * the raw text or reads a JSON array of name and akeyid pairs into namelist and
 * result_for_query_map.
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class AsimIDExtension extends IQ{

    private final static String TAG = "AsimIDExtension";
    private static final String NAME = "name";
    private static final String AKEYID = "akeyid";
    public final static String ELEMENT = "akeyid";
    public final static String NAMESPACE = "http://akey.im/protocol/xmpp/iq/setakeyid";
    public final static String NAMESPACE_GET = "http://akey.im/protocol/xmpp/iq/queryakeyid";

    /**
     * True for a query request; the Provider sets it on each reply from the element's namespace.
     */
    private boolean isQuery ;
    private String userName = null;
    private String asim_id = null;
    private String result_t ;
    private JSONArray result_for_query;
    private Map<String,String> result_for_query_map;
    private List<String> namelist;
    private boolean isQueryAll;

    public AsimIDExtension(){}
    /**
     * create the asim iq
     * @param asim_id
     * @param isQuery
     */
    public AsimIDExtension(String jid,String asim_id,boolean isQuery,boolean isQueryAll){
    	
        if (isQuery){///判断是否是查询
            setType(Type.GET);//判断属于什么类型
        }else{
            setType(Type.SET);
        }
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        setFrom(jid);

        userName = getUserNameByJid(asim_id);
        this.asim_id = asim_id;
        this.isQuery = isQuery;

        this.isQueryAll = isQueryAll;

    }

    public List<String> getNamelist() {
        return namelist;
    }

    public Map<String, String> getResult_for_query_map() {
        return result_for_query_map;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder builder = new StringBuilder();

        JSONObject jsonObject = new JSONObject();
        try {
//            判断是什么类型的查询
            if (!isQuery) {
                builder.append("<"+ELEMENT+" xmlns=\""+NAMESPACE+"\">");
//                向服务器  存 请求
                jsonObject.put(AKEYID, asim_id);
            } else {
                // A query-all writes only the opening element, and the later branch adds no req,
                // so the element is empty.
                if(isQueryAll){
                    builder.append("<"+ELEMENT+" xmlns=\""+NAMESPACE_GET+"\">");
                    Log.i(TAG,"query all...");
                }else if(!isQueryAll) {
//                    向服务器   查  请求
                    builder.append("<"+ELEMENT+" xmlns=\""+NAMESPACE_GET+"\">");
//                    存一个name类型的  值为usename
                    jsonObject.put(NAME, userName);// 查询的用户名
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

//        不同的请求  构造不同的JSON
        if(!isQuery) {
            builder.append("<req>" + jsonObject.toString() + "</req>");//不是查询的时候  发送新的  保存
        }else{
            if(isQueryAll){
                Log.i(TAG,"Query all...");
            }else if(!isQueryAll) {
                builder.append("<req>" + jsonObject.toString() + "</req>");//是查询的时候  构造 自身
            }
        }
        builder.append("</"+ELEMENT+">");
        return builder.toString();
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
//            判断查询的类型
            if (!isQuery){
                // A store reply is kept as raw text and returned by getResult_t.
                result_t = parser.getText();
            }else{
                // Each array item is read as an object with name and akeyid fields, and optString
                // gives an empty string for a missing field. A repeated name appears twice in
                // namelist, but the map keeps only its last akeyid.
                result_for_query = new JSONArray(parser.getText());
//                map构造 名字 和asim_id的键值对
                result_for_query_map = new HashMap<String, String>();
                namelist = new ArrayList<String>();
//                循环解析之前构造的数组
                for(int i =0 ; i< result_for_query.length() ;i ++){
                    String mName = result_for_query.optJSONObject(i).optString("name");
                    String mAsimId = result_for_query.optJSONObject(i).optString("akeyid");
//                    名字的链表 添加名字
                    namelist.add(mName);
                    result_for_query_map.put(mName, mAsimId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public String getResult_t(){
        return result_t;
    }

    /**
     * Returns the part before the first '@', so "user@host" gives "user". Null, or a string
     * without '@', is returned unchanged.
     */
    public String getUserNameByJid(String jid){
        if (jid!= null && jid.contains("@")){
            String[] strings = jid.split("@");
            return strings[0];
        }else{
            return jid;
        }
    }

    public static class Provider implements IQProvider {

        public Provider() {
            super();
        }

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            AsimIDExtension result = new AsimIDExtension();
            // The parser is still on the opening element here, so its namespace tells a query
            // reply from a store reply before any text is read.
            result.isQuery = NAMESPACE_GET.equals(parser.getNamespace());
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
