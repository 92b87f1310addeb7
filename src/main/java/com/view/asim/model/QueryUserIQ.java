/*
 * Asks the server for public profiles of a list of usernames and turns the reply into User
 * objects. The outgoing GET puts the names into a protobuf FriendsGetRequest, Base64-encodes it
 * and wraps it in a req element. The reply's text is decoded as a FriendsGetResponse, and each
 * entry is converted through ContacterManager and stored by name. The nested Provider drives
 * parsing: it makes an empty instance, hands every text event to parseResults and stops at the
 * closing getfriends tag.
 */
package com.view.asim.model;

import com.asim.protobuf.Akeychat;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.utils.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class QueryUserIQ extends IQ {

    public final static String ELEMENT = "getfriends";

    public final static String NAMESPACE = "http://akey.im/protocol/xmpp/iq/getfriends";
    private final String TAG = "QueryUserIQ";

    /**
     * Only parseResults fills this map, keyed by User.getName(), so it stays empty on an outgoing
     * request.
     */
    private Map<String, User> mUserMap = new HashMap<String, User>();
    private ArrayList<String> mNameList;

    public QueryUserIQ() {

    }

    /**
     * The sender JID is built as username@service, the same service name used as the recipient.
     */
    public QueryUserIQ(ArrayList<String> nameList) {
        this.setType(IQ.Type.GET);
        this.setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
        String jid = AppConfigManager.getInstance().getUsername()
                + "@" + AppConfigManager.getInstance().getServer().getXmppServiceName();
        this.setFrom(jid);
        this.mNameList = nameList;
    }

    public Map<String, User> getmUserMap() {
        return mUserMap;
    }

    /**
     * The key is the name stored by parseResults, so the argument must match User.getName()
     * exactly; an unknown key gives null.
     */
    public User getUser(String jid) {
        return mUserMap.get(jid);
    }

    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        // The no-arg constructor used by the Provider leaves the list null, so a parsed reply
        // renders as an empty getfriends element.
        if (mNameList != null) {
            Akeychat.FriendsGetRequest.Builder newMsgBuilder = Akeychat.FriendsGetRequest.newBuilder();

            newMsgBuilder.addAllUsername(mNameList);

            Akeychat.FriendsGetRequest newJsonMsg = newMsgBuilder.build();
            String body = Base64.encodeBytes(newJsonMsg.toByteArray());
            body = "<req>" + body + "</req>";
            buf.append(body);
        }
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        com.view.asim.dbg.Log.w(TAG, "start parse result in vcard");
        // The whole text of the current event is decoded as one Base64 protobuf message.
        String result = parser.getText();
        List<Akeychat.UserPublicSyncResponse> userinfolist = Akeychat.FriendsGetResponse
                .parseFrom(Base64.decode(result)).getFriendsList();
        for (Akeychat.UserPublicSyncResponse tmp : userinfolist ) {
            User u = ContacterManager.getInstance().generateAFriend(tmp);
            // Entries for which generateAFriend returns null are dropped; when two entries share a
            // name, the later one replaces the earlier.
            if (u != null)
                mUserMap.put(u.getName(), u);
        }
        com.view.asim.dbg.Log.w(TAG, "end parse result in vcard");
    }

    public static class Provider implements IQProvider {

        private final String TAG = "QueryUserIQ.Provider";

        public Provider() {
            super();
        }

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            QueryUserIQ results = new QueryUserIQ();
            com.view.asim.dbg.Log.i(TAG, "start parse io result in vcard");
            boolean done = false;
            // Only an end tag named getfriends stops the loop; end tags of other elements are
            // passed over.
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
            com.view.asim.dbg.Log.i(TAG, "end parse io result in vcard:" + results.getChildElementXML());
            return results;
        }
    }
}
