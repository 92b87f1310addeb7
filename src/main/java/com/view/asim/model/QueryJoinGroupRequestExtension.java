/*
 * Fetches the list of pending join-group requests from the server and turns each JSON entry into a
 * JoinGroupRequestModel. Every outgoing packet carries the same empty req element. The reply's
 * text is a JSON array that the nested Provider hands to parseResults. Each entry is converted by
 * Provider.createRequestResultFormJson, which, for direction "to", also reads the group's
 * description JSON and downloads its avatar. Models are stored in a SparseArray keyed by the hash
 * of the room name plus the requester, read through getmRequests.
 */
package com.view.asim.model;

import android.util.SparseArray;

import com.view.asim.dbg.Log;
import com.view.asim.utils.ImageUtil;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 向服务器查询加群请求列表
 */
public class QueryJoinGroupRequestExtension extends IQ {
    private final String TAG = "QueryJoinGroupRequestExtension";
    public static final String ELEMENT = "mucroom";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/iq/mucroom#request_new";
    /**
     * Every request entry needs these keys; org.json's getString throws on a missing one, so
     * createRequestResultFormJson fails for that entry.
     */
    private static String MUC_ROOM_NAME = "mucroomname";
    private static String REASON_KEY = "reason";
    private static String DIRECTION_KEY = "direction";
    private static String REQUESTER_KEY = "requester";


    /**
     * A repeated request for the same room and requester occupies one slot, and the later entry
     * replaces the earlier.
     */
    private SparseArray<JoinGroupRequestModel> mRequests;


    public QueryJoinGroupRequestExtension() {
        // The capacity of 10 is only an initial size; SparseArray grows as needed.
        mRequests = new SparseArray<>(10);
    }

    public SparseArray<JoinGroupRequestModel> getmRequests() {
        return mRequests;
    }


    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT + " xmlns='" + NAMESPACE + "'>");
        // No parameters are sent, so the request is the same for every instance.
        buf.append("<req></req>");
        buf.append("</" + ELEMENT + ">");
        return buf.toString();
    }

    protected void parseResults(XmlPullParser parser) throws Exception {
        try {
            String result = parser.getText();
            // The JSONArray constructor throws JSONException on text that is not an array; that is
            // caught below and nothing is stored.
            JSONArray requestArray = new JSONArray(result);
            for (int i = 0; i < requestArray.length(); i++) {
                try {
                    JSONObject item = requestArray.getJSONObject(i);
                    JoinGroupRequestModel model = Provider.createRequestResultFormJson(item);
                    if (model != null) {
                        // For room "dev" and requester "bob", the key is "devbob".hashCode().
                        int requestHashCode = (model.getmSimpleName() + model.getmRequester()).hashCode();
                        mRequests.put(requestHashCode, model);
                    }
                } catch (Exception ex) {
                    // A bad entry is logged and skipped, and the loop continues with the next.
                    ex.printStackTrace();
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.w(TAG, "encounter excp in parse results" + ex.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "encounter excp in parse results" + e.getMessage());
        }

    }

    public static class Provider implements IQProvider {
        static final String tag = "QueryJoinGroupRequestExtension";

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            QueryJoinGroupRequestExtension results = new QueryJoinGroupRequestExtension();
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


        /**
         * Builds one model from a request entry. For direction "to" it also requires description,
         * a JSON string holding security, news and avatarUrl, plus subject. The keys
         * only_owner_voice, only_audio and akeyid are optional and default to false, false and an
         * empty string. Any failure, including a missing required key, is rethrown as an
         * XMPPException.
         */
        public static JoinGroupRequestModel createRequestResultFormJson(JSONObject item) throws Exception {
            String pushswitchstatus = null;
            try {
                String simpleName = item.getString(MUC_ROOM_NAME);
                String requester = item.getString(REQUESTER_KEY);
                String reason = item.getString(REASON_KEY);
                String direction = item.getString(DIRECTION_KEY);
                JoinGroupRequestModel model = null;
                if ("to".equals(direction)) {
                    String description = item.getString("description");
                    String subject = item.getString("subject");
                    JSONObject jObject = new JSONObject(description);
                    String security1 = jObject.getString("security");
                    // Boolean.parseBoolean gives true only for "true", ignoring case; any other
                    // text, such as "yes", gives false.
                    boolean security = Boolean.parseBoolean(security1);

                    String news = jObject.getString("news");
                    String avatarUrl = jObject.getString("avatarUrl");

                    boolean bannedStatus = false;
                    boolean audioStatus = false;
                    try {
                        String isBanned = jObject.getString("only_owner_voice");
                        bannedStatus = Boolean.parseBoolean(isBanned);
                    } catch (JSONException e) {
                    }


                    try {
                        String isAudio = jObject.getString("only_audio");
                        audioStatus = Boolean.parseBoolean(isAudio);
                    } catch (JSONException e) {
                    }
                    String akeyId = "";
                    try {
                        akeyId = item.getString("akeyid");
                    } catch (JSONException e) {
                    }

                    model = new JoinGroupRequestModel(simpleName, requester, reason, direction);
                    model.setSecurity(security);
                    model.setNews(news);
                    model.setAvatarUrl(avatarUrl);
                    model.setPushStatus(pushswitchstatus);
                    model.setBannedStatus(bannedStatus);
                    model.setAudioStatus(audioStatus);
                    model.setmAkeyId(akeyId);
                    // Only avatarUrl values longer than four characters are fetched, with 5000
                    // passed to ImageUtil.getBitmapFromUrl. The fetch runs during parsing, and a
                    // failed download only logs a warning without failing the entry.
                    if (avatarUrl != null && avatarUrl.length() > 4) {
                        try {
                            model.setmAvatar(ImageUtil.getBitmapFromUrl(avatarUrl, 5000));
                        } catch (Exception e) {
                            Log.w(tag, "group avatar download failed");
                        }
                    } else {
                        model.setmAvatar(null);
                    }
                    model.setmGroupNickname(subject);
                } else {
                    // Entries with any other direction keep only the four base fields.
                    model = new JoinGroupRequestModel(simpleName, requester, reason, direction);
                }
                return model;
            } catch (Exception e) {
                // The failure is wrapped with error code 888; parseResults catches it per entry
                // and skips that entry.
                XMPPError error = new XMPPError(888, "get join-group-request info excp.");
                e.printStackTrace();
                Log.w(tag, "encounter excp,data maybe error." + e.getMessage());
                throw new XMPPException(error);
            }
        }
    }
}
