/*
 * Keyword search over the local SQLite tables (contacts, groups, message history, call logs,
 * strangers) and over server lookups, with results cached in memory until they are cleared.
 * searchDataBySearchType builds one UNION query in which every branch yields the same aliased
 * columns c1 to c10, and c10 names the kind of row so the row mapper knows which SearchResultModel
 * subclass to build. The rows are then split into buckets, sorted with SearchResultComparator and
 * stored under a key made from the searchId and a bucket name. Callers read a bucket back with
 * getSearchedData and drop it with clearSearchedData, using the same searchId and bucket name.
 * inflateArray keeps only the fields that contain the keyword, and checkMatchContentLen then
 * shortens those fields so the keyword appears near their start.
 */
package com.view.asim.manager;

import android.database.Cursor;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.model.AddressBookInfo;
import com.view.asim.model.CSearchResultModel;
import com.view.asim.model.GSearchResultModel;
import com.view.asim.model.Group;
import com.view.asim.model.MSearchResultModel;
import com.view.asim.model.PublicGroupInfo;
import com.view.asim.model.SearchResultModel;
import com.view.asim.model.StgGSearchResultModel;
import com.view.asim.model.StgUSearchResultModel;
import com.view.asim.model.USearchResultModel;
import com.view.asim.model.User;
import com.view.asim.utils.SearchResultComparator;
import com.view.asim.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * SearchManager provides the search function over the local sqlite database
 * and the server.
 */
public class SearchManager
{
    private String                                  TAG                 = "SearchManager";

    /**
     * Result cache: the key is the hash built by getStorageKey from a searchId and a bucket name,
     * and the value is the sorted list stored for that bucket. It is reached only through
     * getmSearchedDataSet, so it is created before its first use.
     */
    SparseArray<ArrayList<SearchResultModel>>       mSearchedDataSet;

    /**
     * Creates the cache on first call, with an initial capacity of 20, and returns the same
     * instance afterwards; every read, write and removal in this class goes through here.
     */
    public SparseArray<ArrayList<SearchResultModel>> getmSearchedDataSet()
    {
        if (mSearchedDataSet == null)
            mSearchedDataSet = new SparseArray<ArrayList<SearchResultModel>>(20);
        return mSearchedDataSet;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private SearchManager()
    {

    }

    /**
     * Holds the single shared SearchManager; it stays null until the first getInstance call
     * installs one.
     */
    private static final AtomicReference<SearchManager> INSTANCE = new AtomicReference<SearchManager>();

    /**
     * Lock-free lazy singleton: when two threads race, only one compareAndSet from null succeeds,
     * and the losing thread logs a warning, drops its own object and loops back to return the
     * winner's instance.
     */
    public static SearchManager getInstance()
    {
        for (;;)
        {
            SearchManager manager = INSTANCE.get();
            if (manager != null)
            {
                return manager;
            }
            manager = new SearchManager();
            // A failed CAS means another thread has already set INSTANCE, so the next pass of the
            // loop finds it non-null and returns it; the loop therefore ends on its second pass at
            // the latest.
            if (INSTANCE.compareAndSet(null, manager))
            {
                return manager;
            }
            else
            {
                Log.w(SearchManager.class.getSimpleName(), "get instance failed get again");
            }
        }
    }

    /**
     * Database access object, fetched lazily by getDBHelper the first time a query needs it.
     */
    private DataBaseHelper mDBHelper = null;

    private DataBaseHelper getDBHelper()
    {
        if (mDBHelper == null)
        {
            Log.w(TAG, "dbhelper is null get it");
            mDBHelper = DataBaseHelper.getDataBaseHelper();
        }
        return mDBHelper;
    }

    /**
     * search the local database for searchWords and store the results by type
     * 
     * @param searchWords
     * @param searchId
     * @param searchType
     * @param with
     */
    public void searchDataBySearchType(final String searchWords, long searchId, String searchType,
            String with)
    {
        // The current user's name is used twice: in its jid form to tell the user's own messages
        // from others, and as is to leave the user's own contact row out of the friend results.
        String jidName = AppConfigManager.getInstance().getUsername();
        String jid = StringUtil.getJidByName(jidName);
        // Wraps the words in % on both sides so each LIKE matches them anywhere in the column; for
        // example "ab" becomes "%ab%".
        String keyWords = "%" + searchWords + "%";
        StringBuilder sqlBuilder = new StringBuilder();
        // Must end up holding exactly one value for each ? in the finished SQL; it is filled after
        // the query text is built, according to searchType.
        String[] selectionArgs;

        // search friends
        if ("global_search".equals(searchType)
                || "user_search".equals(searchType)
                || "u_g_search".equals(searchType))
        {
            // Friend branch with six placeholders (nickname, alias, location, remark, akey_id, and
            // contact_name with every "u" removed); the last one counts only when
            // show_phone_switch is "true". c8 and c9 are null, and c10 is set to the constant
            // "friend".
            sqlBuilder.append("select contact_name as ").append("c1").append(" ,contact_nickname as ")
                    .append("c2").append(", contact_remark as ")
                    .append("c3").append(",").append("contact_location as ")
                    .append("c4").append(",alias as ").append("c5")
                    .append(",show_phone_switch as ").append("c6").append(", akey_id as ")
                    .append("c7").append(", null as ").append("c8")
                    .append(", null as ").append("c9").append(",ifnull(null,\"")
                    .append("friend").append("\")").append("c10")
                    .append(" from ").append(" contacts where contact_name !=\"")
                    .append(AppConfigManager.getInstance().getUsername())
                    .append("\" ").append(" and (contact_nickname like ? or alias like ? ")
                    .append(" or contact_location like ? or contact_remark like ? or akey_id like ? ")
                    .append(" or (replace(contact_name,\"u\",\"\") like ? and show_phone_switch = \"true\"))");
            // A UNION is added only when another branch follows; user_search alone ends the
            // statement here.
            if ("global_search".equals(searchType)
                    || "u_g_search".equals(searchType))
            {
                sqlBuilder.append(" union ");
            }

        }
        // search joined groups
        if ("global_search".equals(searchType)
                || "group_search".equals(searchType)
                || "u_g_search".equals(searchType))
        {
            // Joined-group branch with three placeholders (nickname, news, akey_id), tagged
            // "m_joined_group" in c10. In every search type that reaches it, the group-member
            // branch comes later, so the UNION after it is always needed.
            sqlBuilder.append("select group_name as ")
                    .append("c1").append(",group_nickname as ").append("c2")
                    .append(",group_news as ").append("c3")
                    .append(",akey_id as ").append("c4")
                    .append(",null as ").append("c5")
                    .append(",null  as ").append("c6").append(", null as ")
                    .append("c7").append(", null as ")
                    .append("c8").append(", null as ").append("c9")
                    .append(", ifnull(null,\"")
                    .append("m_joined_group").append("\")").append("c10")
                    .append(" from groups where group_nickname like ? or group_news like ? ")
                    .append(" or akey_id like ? ");
            sqlBuilder.append(" union ");
        }

        // search messages
        if ("global_search".equals(searchType)
                || "msg_search".equals(searchType)
                || "single_msg_search".equals(searchType)
                || "group_msg_search".equals(searchType))
        {
            // Message branch with two placeholders. c10 takes the row's own chatType, which is how
            // the mapper tells single chats from group chats. Rows with status "hide" are left
            // out.
            sqlBuilder.append("select with as ").append("c1").append(",content as ").append("c2")
                    .append(",chatType as ").append("c3").append(",timestamp as ").append("c4")
                    .append(",src as ").append("c5").append(",unique_id as ").append("c6")
                    .append(",destroy as ").append("c7").append(",security as ").append("c8")
                    .append(",null as ").append("c9")
                    .append(",ifnull(null,chatType)").append("c10")
                    .append(" from im_msg_his where ")
                    .append(" status !=\"hide\" ");

            // Limits the search to one conversation. Double quotes inside the value are doubled so
            // the value stays inside its SQL string literal.
            if (with != null)
                sqlBuilder.append(" and with =\"").append(with.replace("\"", "\"\""))
                        .append("\" ");

            // First alternative: text messages from other senders whose destroy value is
            // "never_burn".
            sqlBuilder.append(" and ((content like ? and destroy=\"never_burn\" and src != \"")
                    .append(jid).append("\" ");
            // When AKeyManager.isSecurity() is false, both message alternatives accept only rows
            // whose security is "plain".
            if (!AKeyManager.isSecurity())
            {
                sqlBuilder.append(" and security =\"").append("plain").append("\" ");
            }
            sqlBuilder.append(" and type=\"text\") ");

            // messages sent by the current user
            sqlBuilder.append(" or (content like ?  and src = \"").append(jid).append("\" ");
            if (!AKeyManager.isSecurity())
            {
                sqlBuilder.append(" and security =\"").append("plain").append("\" ");
            }
            // Second alternative: text messages sent by the current user, with no destroy
            // condition.
            sqlBuilder.append(" and type=\"text\" ))");
        }

        // Added after the closing parenthesis of the message WHERE clause, so the chatType
        // condition applies to both alternatives.
        if ("single_msg_search".equals(searchType))
        {
            sqlBuilder.append(" and chatType = \"single\"");
        }
        else if ("group_msg_search".equals(searchType))
        {
            sqlBuilder.append(" and chatType = \"group\"");
        }
        // Only global_search goes on to the call-log branch, so only it needs a UNION here.
        if ("global_search".equals(searchType))
            sqlBuilder.append(" union ");

        // search call logs
        if ("global_search".equals(searchType)
                || "calllog_search".equals(searchType))
        {
            // The inner query t1 picks contacts whose nickname, alias or akey_id matches, or whose
            // full contact_name matches when the phone switch is "true" (four placeholders). The
            // left join links calllogs rows whose name, prefixed with "u", equals that
            // contact_name. c6 counts the linked calls for each contact.
            sqlBuilder.append("select t1.* ").append(",count(t2.name) as ").append("c6")
                    .append(", t2.security as ").append("c7").append(", null as ")
                    .append("c8").append(", null as ").append("c9")
                    .append(" ,ifnull(null,\"").append("m_call_log").append("\")")
                    .append("c10").append(" from(").append(" select contact_name as ")
                    .append("c1").append(",contact_nickname as ").append("c2")
                    .append(", alias as ").append("c3").append(", show_phone_switch as ")
                    .append("c4").append(", akey_id as ").append("c5")
                    .append(" from contacts ").append(" where  contact_nickname like ?  ")
                    .append(" or alias like ? ")
                    .append(" or akey_id like ? ")
                    .append(" or (contact_name like ? and show_phone_switch = \"true\")")
                    .append(" group by contact_name having count(*) > 0")
                    .append(" ) t1").append(" left join calllogs t2 ")
                    .append(" on \"u\"||t2.name = t1.").append("c1");
            // The security filter sits in the join condition rather than in WHERE, so calls that
            // are not plain are simply not joined and not counted.
            if (!AKeyManager.isSecurity())
            {
                sqlBuilder.append(" and t2.security =\"").append("plain")
                        .append("\" ");
            }
            // HAVING count > 0 drops contacts that have no counted calls, so every call-log result
            // carries a count of at least 1.
            sqlBuilder.append(" group by t1.").append("c1")
                    .append(" having count(t2.name) > 0");
            if ("global_search".equals(searchType))
                sqlBuilder.append(" union ");
        }

        // search members in groups, among contacts and strangers
        if ("global_search".equals(searchType)
                || "group_search".equals(searchType)
                || "u_g_search".equals(searchType))
        {
            // Group-member branch: it pairs every group with every contact (on 1=1) and keeps the
            // pairs where the group's members_info text contains the contact_name and the
            // contact's nickname matches the single placeholder. c5 is the member's nickname and
            // c10 is "m_usr_mem".
            sqlBuilder.append(" select ").append("t1.*,t2.contact_nickname as ").append("c5")
                    .append(", t2.contact_name as ").append("c6")
                    .append(", null as ").append("c7").append(", null as ")
                    .append("c8").append(", null as ").append("c9")
                    .append(", ").append("ifnull(null,\"").append("m_usr_mem")
                    .append("\")").append("c10").append(" from( ")
                    .append(" select group_name as ").append("c1")
                    .append(",group_nickname as ").append("c2")
                    .append(",members_info").append(" as ").append("c3")
                    .append(",group_news as ").append("c4")
                    .append(" from groups )")
                    .append("t1 left join contacts t2 ")
                    .append("on 1=1 where ")
                    .append(" t1.c3 like \"%\"||contact_name||\"%\" ")
                    .append(" and (contact_nickname like ?)");

            sqlBuilder.append(" union ");

            // The same pairing against the strangers table, with one placeholder, tagged
            // "m_stg_mem". This is the last branch of any query, so no UNION follows it.
            sqlBuilder.append(" select ").append("t1.*,t2.stg_nick_name as ").append("c5")
                    .append(", t2.stg_name as ").append("c6")
                    .append(", null as ").append("c7").append(", null as ")
                    .append("c8").append(", null as ").append("c9")
                    .append(", ").append("ifnull(null,\"").append("m_stg_mem")
                    .append("\")").append("c10").append(" from( ")
                    .append("select group_name as ").append("c1")
                    .append(",group_nickname as ").append("c2")
                    .append(",members_info").append(" as ").append("c3")
                    .append(",group_news as ").append("c4")
                    .append(" from groups ) ")
                    .append(" t1 left join strangers t2 ")
                    .append("on 1=1 where ").append(" t1.").append("c3")
                    .append(" like \"%\"||stg_name||\"%\" ")
                    .append(" and stg_nick_name like ?");

        }

        // Placeholder counts per type: friends 6, groups 3, messages 2, call logs 4, members 1 +
        // 1. That gives global 6+3+2+4+2 = 17, u_g 6+3+2 = 11, user 6, group 3+2 = 5, message
        // types 2 and calllog 4.
        if ("global_search".equals(searchType))
        {
            selectionArgs = new String[] { keyWords, keyWords, keyWords, keyWords, keyWords,
                    keyWords, keyWords, keyWords, keyWords, keyWords, keyWords, keyWords, keyWords,
                    keyWords, keyWords, keyWords, keyWords, };
        }
        else if ("u_g_search".equals(searchType))
        {
            selectionArgs = new String[] { keyWords, keyWords, keyWords, keyWords, keyWords,
                    keyWords, keyWords, keyWords, keyWords, keyWords, keyWords, };

        }
        else if ("user_search".equals(searchType))
        {
            selectionArgs = new String[] { keyWords, keyWords, keyWords, keyWords, keyWords,
                    keyWords };

        }
        else if ("group_search".equals(searchType))
        {
            selectionArgs = new String[] { keyWords, keyWords, keyWords, keyWords, keyWords };

        }
        else if ("msg_search".equals(searchType)
                || "single_msg_search".equals(searchType)
                || "group_msg_search".equals(searchType))
        {
            selectionArgs = new String[] { keyWords, keyWords };

        }
        else if ("calllog_search".equals(searchType))
        {
            selectionArgs = new String[] { keyWords, keyWords, keyWords, keyWords };

        }
        else
        {
            // An unrecognised type returns before any query runs, so the cache is left unchanged.
            Log.w(TAG, "unkown search:" + searchType);
            return;
        }

        Log.i(TAG, new StringBuilder().append(" search type:").append(searchType)
                .append(",search sql:").append(sqlBuilder.toString()).toString());

        // Each row becomes one model. A null return marks a row to skip, and the loop further down
        // ignores it.
        @SuppressWarnings("unchecked")
        List<SearchResultModel> jsons = getDBHelper().queryForList(
                new DataBaseHelper.RowMapper<SearchResultModel>()
                {
                    @Override
                    public SearchResultModel mapRow(Cursor cursor, int index)
                    {
                        SearchResultModel m = null;
                        // c10 holds the row kind that the SQL branch set, and it selects both the
                        // column layout to read and the model to build.
                        String type = cursor.getString(cursor.getColumnIndex("c10"));
                        if ("friend".equals(type))
                        {

                            String uName = cursor.getString(cursor.getColumnIndex("c1"));
                            String uNick = cursor.getString(cursor.getColumnIndex("c2"));
                            String uSign = cursor.getString(cursor.getColumnIndex("c3"));
                            String uRegon = cursor.getString(cursor.getColumnIndex("c4"));
                            String alias = cursor.getString(cursor.getColumnIndex("c5"));
                            String swtch = cursor.getString(cursor.getColumnIndex("c6"));
                            String akeyid = cursor.getString(cursor.getColumnIndex("c7"));

                            // Drops the first character of contact_name, to match the SQL that
                            // removes "u" before comparing the phone part.
                            String phoneNumber = uName.substring(1);
                            SparseArray<String> tempArray = new SparseArray<String>();

                            // Each inflateArray call stores the field only if it contains the
                            // search words, so tempArray ends up listing just the fields that
                            // matched.
                            inflateArray(tempArray, akeyid, SearchResultModel.U_AKEY, searchWords);

                            // The phone number is offered as a match only when the contact's
                            // show_phone_switch is "true", the same condition the SQL uses.
                            if ("true".equals(swtch))
                                inflateArray(tempArray, phoneNumber, SearchResultModel.U_PHONE, searchWords);

                            // The alias is shown in place of the nickname when it is non-empty;
                            // the nickname is then kept as a matched field, so a hit on it stays
                            // visible.
                            String displayName = uNick;
                            if (!StringUtil.isEmptyString(alias))
                            {
                                displayName = alias;

                                inflateArray(tempArray, uNick, SearchResultModel.U_NICKNAME, searchWords);
                            }

                            inflateArray(tempArray, uRegon, SearchResultModel.U_AREA, searchWords);

                            inflateArray(tempArray, uSign, SearchResultModel.U_REMARK, searchWords);

                            m = new USearchResultModel(SearchResultModel.TYPE_USER, uName, tempArray, 1, displayName);
                        }
                        else if ("m_joined_group".equals(type))
                        {
                            String gName = cursor.getString(cursor.getColumnIndex("c1"));
                            String gNick = cursor.getString(cursor.getColumnIndex("c2"));
                            String gNews = cursor.getString(cursor.getColumnIndex("c3"));
                            String akeyid = cursor.getString(cursor.getColumnIndex("c4"));
                            SparseArray<String> tempArray = new SparseArray<String>();

                            inflateArray(tempArray, akeyid, SearchResultModel.G_AKEY, searchWords);

                            inflateArray(tempArray, gNews, SearchResultModel.G_NEWS, searchWords);
                            // Keeps only the part of the group name before "@"; for example
                            // "abc@x" becomes "abc". This matches the name used for member rows,
                            // so the two kinds of row merge later.
                            m = new GSearchResultModel(SearchResultModel.TYPE_GROUP, gName.split("@")[0], tempArray, 1, gNick);
                        }
                        else if ("single".equals(type) || "group".equals(type))
                        {
                            String jid = cursor.getString(cursor.getColumnIndex("c1"));
                            String content = cursor.getString(cursor.getColumnIndex("c2"));
                            String src = cursor.getString(cursor.getColumnIndex("c5"));
                            String timestamp = cursor.getString(cursor.getColumnIndex("c4"));
                            String unique = cursor.getString(cursor.getColumnIndex("c6"));
                            // Every message row starts with a count of 1; getMessageModelGroup
                            // adds to it when it collapses messages by conversation.
                            String msgCounts = "1";
                            String destroy = cursor.getString(cursor.getColumnIndex("c7"));
                            String security = cursor.getString(cursor.getColumnIndex("c8"));
                            // Both jid and src are cut to the part before "@" before they are
                            // looked up and stored.
                            jid = jid.split("@")[0];
                            src = src.split("@")[0];
                            String displayName = null;
                            if ("group".equals(type))
                            {
                                // A group message whose group GroupManager cannot find returns
                                // null, so the row is dropped.
                                Group g = GroupManager.getInstance().getGroupbySimplename(jid);
                                if (g != null)
                                {
                                    displayName = g.getNickName();
                                }
                                else
                                    return null;
                            }
                            else if ("single".equals(type))
                            {
                                User u = null;
                                // A single-chat row addressed to the user's own name is shown with
                                // the private-cloud user; any other name that ContacterManager
                                // cannot resolve drops the row.
                                if (AppConfigManager.getInstance().getUsername().equals(jid))
                                {
                                    u = ContacterManager.getInstance().getPrivateCloud();
                                }
                                else
                                    u = ContacterManager.getInstance().getUserInfoByName(jid, false,
                                            false);
                                if (u != null)
                                    displayName = u.getDisplayName();
                                else
                                    return null;

                            }

                            SparseArray<String> tempArray = new SparseArray<String>();
                            // Only the message content is checked for a match, and it is stored
                            // only if it contains the search words.
                            inflateArray(tempArray, content, SearchResultModel.M_CONTENT, searchWords);
                            m = new MSearchResultModel(SearchResultModel.TYPE_MESSAGE, jid, tempArray, 1, displayName);

                            ((MSearchResultModel) m).setmChatType(type);

                            ((MSearchResultModel) m).setmTimeStamp(timestamp);

                            ((MSearchResultModel) m).setmSrc(src);

                            ((MSearchResultModel) m).setmMsgCount(Integer.parseInt(msgCounts));
                            ((MSearchResultModel) m).setmDestroy(destroy);
                            ((MSearchResultModel) m).setUniqueId(unique);
                            ((MSearchResultModel) m).setmSecurity(security);
                        }
                        else if ("m_call_log".equals(type))
                        {
                            // Reads c1 to c5 by position in the inner query: c2 is
                            // contact_nickname (held in "alias") and c3 is the alias column (held
                            // in "uRemark").
                            String name = cursor.getString(cursor.getColumnIndex("c1"));
                            String alias = cursor.getString(cursor.getColumnIndex("c2"));

                            String uRemark = cursor.getString(cursor.getColumnIndex("c3"));

                            String phoneSwitch = cursor.getString(cursor.getColumnIndex("c4"));

                            String akeyid = cursor.getString(cursor.getColumnIndex("c5"));
                            String times = cursor.getString(cursor.getColumnIndex("c6"));
                            String security = cursor.getString(cursor.getColumnIndex("c7"));

                            String displayName = alias;

                            SparseArray<String> tempArray = new SparseArray<String>();

                            inflateArray(tempArray, akeyid, SearchResultModel.C_AKEYID, searchWords);

                            // The call count is stored whatever it contains, so every call-log
                            // model has at least this entry; it is also what makes
                            // checkMatchContentLen trim the other fields.
                            tempArray.put(SearchResultModel.C_COUNT, times);
                            // Drops the first character of the contact name before matching it as
                            // a phone number, and only when the phone switch is "true".
                            if ("true".equals(phoneSwitch))
                                inflateArray(tempArray, name.substring(1), SearchResultModel.C_PHONE, searchWords);

                            // When the alias column is non-empty it becomes the display name, and
                            // the nickname is then kept as a matched field.
                            if (!StringUtil.isEmptyString(uRemark))
                            {
                                displayName = uRemark;

                                inflateArray(tempArray, alias, SearchResultModel.C_NICK, searchWords);
                            }

                            // The model's numeric count comes from Integer.parseInt of the c6
                            // value, which the SQL's HAVING clause keeps at 1 or more.
                            CSearchResultModel mm = new CSearchResultModel(SearchResultModel.TYPE_CALL, name, tempArray,
                                    Integer.parseInt(times), displayName);
                            m = mm;
                            mm.setmTimes(times);
                            mm.setmSecurity(security);

                        }
                        else if ("m_usr_mem".equals(type) || "m_stg_mem".equals(type))
                        {
                            // Member rows read c1, c2, c4 and c5; c3 holds members_info, which is
                            // used only for matching inside the SQL.
                            String groupName = cursor.getString(cursor.getColumnIndex("c1"));
                            String groupNick = cursor.getString(cursor.getColumnIndex("c2"));
                            String gNews = cursor.getString(cursor.getColumnIndex("c4"));
                            String memberNick = cursor.getString(cursor.getColumnIndex("c5"));
                            SparseArray<String> tempArray = new SparseArray<String>();
                            // The group name is cut at "@" the same way as for joined-group rows,
                            // so both kinds of row land in the same group entry when results are
                            // grouped by name.
                            inflateArray(tempArray, gNews, SearchResultModel.G_NEWS, searchWords);
                            // matched member nick names are kept as a json array
                            JSONArray memberArray = new JSONArray();
                            // The matched member's nickname goes into a one-element JSON array, so
                            // that rows for the same group can later be merged by concatenating
                            // their arrays.
                            memberArray.add(memberNick);
                            inflateArray(tempArray, memberArray.toJSONString(), SearchResultModel.G_MEM_DN, searchWords);
                            m = new GSearchResultModel(SearchResultModel.TYPE_GROUP, groupName.split("@")[0], tempArray, 1,
                                    groupNick);
                        }
                        return m;
                    }

                }, sqlBuilder.toString(), selectionArgs);
        // When the query gives null, nothing is stored, and any earlier lists for this searchId
        // stay in the cache.
        if (jsons != null)
        {
            ArrayList<SearchResultModel> usr = new ArrayList<SearchResultModel>();
            ArrayList<SearchResultModel> groups = new ArrayList<SearchResultModel>();
            SparseArray<SearchResultModel> groupset = new SparseArray<SearchResultModel>();
            ArrayList<SearchResultModel> singleUsr = new ArrayList<SearchResultModel>();
            ArrayList<SearchResultModel> groupUsr = new ArrayList<SearchResultModel>();
            ArrayList<SearchResultModel> calllog = new ArrayList<SearchResultModel>();

            for (SearchResultModel m : jsons)
            {
                if (m != null)
                {

                    // The matched fields are trimmed before the model is put into a bucket, so
                    // every stored model is already trimmed.
                    checkMatchContentLen(m, searchWords);

                    int key = m.getType();
                    switch (key)
                    {
                        case SearchResultModel.TYPE_USER: // user
                            usr.add(m);
                            break;
                        case SearchResultModel.TYPE_GROUP: // joined group
                        {
                            // Groups are deduplicated by the hashCode of their name. The first
                            // model seen for a name is kept, and later rows for that name only add
                            // their member names; their other fields are dropped.
                            int k = m.getName().hashCode();
                            GSearchResultModel gModel = (GSearchResultModel) groupset.get(k);
                            if (gModel == null)
                            {
                                groupset.put(k, m);
                            }
                            else
                            {
                                // merge the matched member names into the existing group
                                SparseArray<String> array = gModel.getmContentArray();
                                String namelist = array.get(SearchResultModel.G_MEM_DN);
                                // When the kept model has no member list yet, the list starts as
                                // an empty array and takes the new model's names. For example, a
                                // joined-group row for "abc" followed by a member row with ["Tom"]
                                // gives one model whose member list is ["Tom"].
                                if (namelist == null)
                                {
                                    namelist = new JSONArray().toString();
                                    JSONArray jA = JSONArray.parseArray(namelist);
                                    String temp = ((GSearchResultModel) m).getmContentArray().get(SearchResultModel.G_MEM_DN);
                                    if (temp != null)
                                    {
                                        JSONArray jA2 = JSONArray.parseArray(temp);
                                        jA.addAll(jA2);
                                        array.put(SearchResultModel.G_MEM_DN, jA.toString());
                                    }
                                }
                                else
                                {
                                    // When both models have member lists, the arrays are
                                    // concatenated in arrival order; repeated names are not
                                    // removed.
                                    JSONArray jA = JSONArray.parseArray(namelist);
                                    String temp = ((GSearchResultModel) m).getmContentArray().get(SearchResultModel.G_MEM_DN);
                                    if (temp != null)
                                    {
                                        JSONArray jA2 = JSONArray.parseArray(temp);
                                        jA.addAll(jA2);
                                        array.put(SearchResultModel.G_MEM_DN, jA.toString());
                                    }

                                }

                            }

                        }
                            break;
                        case SearchResultModel.TYPE_MESSAGE: // message
                        {
                            // Message models are split by chat type; a chat type other than
                            // "single" or "group" matches neither bucket, so the model is not
                            // kept.
                            String type = ((MSearchResultModel) m).getmChatType();
                            if ("single".equals(type))
                            {
                                singleUsr.add(m);
                            }
                            else if ("group".equals(type))
                            {

                                groupUsr.add(m);
                            }
                        }
                            break;
                        case SearchResultModel.TYPE_CALL: // call log
                            calllog.add(m);
                            break;

                    }

                }
            }

            // Copies the merged groups out of the SparseArray, in order of their hash keys; the
            // sort that follows sets the final order.
            if (groupset.size() > 0)
            {
                for (int i = 0; i < groupset.size(); i++)
                {
                    groups.add(groupset.get(groupset.keyAt(i)));
                }

            }

            // Each bucket that is not empty is sorted and stored under a fixed bucket name,
            // whatever the searchType was. An empty bucket is not stored, so any earlier list
            // under that key stays.
            if (usr.size() > 0)
            {
                Collections.sort(usr, new SearchResultComparator(SearchResultModel.TYPE_USER));
                addSearchResultIntoDataSet(
                        getStorageKey(searchId, "user_search"), usr);
            }

            if (groups.size() > 0)
            {
                Collections.sort(groups, new SearchResultComparator(SearchResultModel.TYPE_GROUP));
                addSearchResultIntoDataSet(getStorageKey(searchId, "group_search"), groups);
            }
            if (singleUsr.size() > 0)
            {
                Collections.sort(singleUsr, new SearchResultComparator(SearchResultModel.TYPE_MESSAGE));
                addSearchResultIntoDataSet(
                        getStorageKey(searchId, "single_msg_search"), singleUsr);
            }

            if (groupUsr.size() > 0)
            {
                Collections.sort(groupUsr, new SearchResultComparator(SearchResultModel.TYPE_MESSAGE));
                addSearchResultIntoDataSet(
                        getStorageKey(searchId, "group_msg_search"), groupUsr);
            }

            if (calllog.size() > 0)
            {
                Collections.sort(calllog, new SearchResultComparator(SearchResultModel.TYPE_CALL));
                addSearchResultIntoDataSet(
                        getStorageKey(searchId, "calllog_search"), calllog);
            }
        }
    }

    /**
     * Stores content under key only if it is non-null, non-empty and contains searchWords when
     * both are compared in lower case; for example "Hello" matches "ell". It returns the same
     * array it was given.
     */
    private SparseArray<String> inflateArray(SparseArray<String> array, String content, int key,
            String searchWords)
    {

        if (content != null)
        {
            String temContent = content.toLowerCase();
            if (!StringUtil.isEmptyString(content) && temContent.contains(searchWords.toLowerCase()))
                array.put(key, content);
        }

        return array;
    }

    /**
     * Shortens the matched fields of a model so the keyword appears near the start. Types not
     * listed in the switch leave array null, and nothing changes.
     */
    private void checkMatchContentLen(SearchResultModel m, String keywords)
    {
        int type = m.getType();
        SparseArray<String> array = null;
        switch (type)
        {
            case SearchResultModel.TYPE_USER: // user
            {
                array = ((USearchResultModel) m).getmContentArray();
            }
                break;
            case SearchResultModel.TYPE_GROUP: // joined group
            {
                array = ((GSearchResultModel) m).getmContentArray();
            }
                break;
            case SearchResultModel.TYPE_MESSAGE: // message
            {
                array = ((MSearchResultModel) m).getmContentArray();
            }
                break;
            case SearchResultModel.TYPE_CALL: // call log
            {
                array = ((CSearchResultModel) m).getmContentArray();
            }
                break;

            case SearchResultModel.TYPE_STG_USER: // pubuser
            {
                array = ((StgUSearchResultModel) m).getmContentArray();
            }
                break;

            case SearchResultModel.TYPE_STG_GROUP: // pubgroup
            {
                array = ((StgGSearchResultModel) m).getmContentArray();
            }
                break;
        }

        // The loop uses a size read once at the start; put on a key that already exists replaces
        // its value without changing the size.
        if (array != null)
        {
            int m1 = array.size();
            for (int i = 0; i < m1; i++)
            {

                int key = array.keyAt(i);
                String content = array.get(key);
                // do not trim the group member name array
                if (SearchResultModel.G_MEM_DN != key)
                {

                    // A field is shortened when the model has more than one matched field or the
                    // text is longer than 20 characters.
                    if (m1 > 1 || content.length() > 20)
                    {

                        String temp = content.toLowerCase();
                        int len = temp.indexOf(keywords.toLowerCase());

                        int start = 0;
                        int rIndex = 5;
                        boolean token = false;
                        // Cuts the text to start five characters before the keyword and adds "..."
                        // when anything was removed. For example, "hello wonderful world" with
                        // "world" at index 16 starts at 11 and becomes "...rful world". When the
                        // keyword is at index 5 or less, or is not found (index -1, as for the
                        // call count), the text starts at 0 and is unchanged.
                        start = len - rIndex > 0 ? len - rIndex : 0;
                        if (len - rIndex > 0)
                            token = true;

                        content = content.substring(start);
                        if (token)
                            content = "..." + content;
                        array.put(key, content);
                    }
                }
            }
        }
    }

    /**
     * Replaces any list already stored under the key.
     */
    private void addSearchResultIntoDataSet(int key, ArrayList<SearchResultModel> datas)
    {
        getmSearchedDataSet().put(key, datas);
    }

    /**
     * Joins the id and the bucket name into one string and returns its hash; for example 42 and
     * "user_search" give the hash of "42user_search". The same id and bucket name therefore always
     * reach the same entry.
     */
    private int getStorageKey(long searchId, String searchType)
    {

        String key = new StringBuilder().append(searchId).append(searchType).toString();
        return key.hashCode();
    }

    /**
     * get data
     * 
     * @param searchId
     * @param searchType
     * @return
     */
    public ArrayList<SearchResultModel> getSearchedData(long searchId, String searchType)
    {

        // Returns null when nothing was stored for this id and bucket, which includes the case
        // where that bucket came out empty.
        return getmSearchedDataSet().get(getStorageKey(searchId, searchType));
    }

    /**
     * search all users
     * 
     * @param keywrods
     * @return
     */
    public ArrayList<SearchResultModel> searchUserFromServer(String keywrods, long searchId)
    {
        // Asks the server for users matching the words and skips the names already present as
        // contacts or equal to the current user. Each remaining user is added to the stranger RAM
        // cache and the temp users, then turned into a model. It returns null, and stores nothing,
        // when the server map is null or every user is skipped.
        ArrayList<User> users = null;
        HashMap<String, User> tempUers = ContacterManager.getInstance().getStrangerFromServer(
                keywrods);

        ArrayList<SearchResultModel> models = null;
        if (tempUers == null)
        {
            Log.w(TAG, "temp users is null");
        }
        else
        {
            Iterator<String> iterator = tempUers.keySet().iterator();
            // put tempUers into the stranger cache
            if (tempUers != null && tempUers.size() > 0)
                while (iterator.hasNext())
                {

                    String name = iterator.next();
                    User u = tempUers.get(name);
                    // if u is not exitst
                    if (!ContacterManager.getInstance().contactersContainsKey(name)
                            && !AppConfigManager.getInstance().getUsername().equals(name))
                    {
                        if (users == null)
                            users = new ArrayList<User>();
                        // Each user is registered as a stranger here, inside the filtering loop,
                        // before any model is built for it.
                        ContacterManager.getInstance().addOneStrangerIntoRam(u);
                        users.add(u);
                    }
                }
            if (users != null)
            {
                models = new ArrayList<SearchResultModel>(2);
                for (User u : users)
                {

                    ContacterManager.getInstance().addOneTempUser(u);

                    // then get search result
                    SparseArray<String> array = new SparseArray<String>();

                    String jid = u.getName();
                    // Unlike friend results, a server user's phone part is always offered as a
                    // match, with no switch check.
                    String phone = jid.substring(1);
                    String alias = u.getNickName();

                    String akeyid = u.getAkeyId();

                    inflateArray(array, akeyid, SearchResultModel.U_AKEY, keywrods);
                    inflateArray(array, phone, SearchResultModel.U_PHONE, keywrods);

                    String uRegon = u.getRegion();
                    inflateArray(array, uRegon, SearchResultModel.U_AREA, keywrods);

                    String uSign = u.getRemarkNickName();
                    inflateArray(array, uSign, SearchResultModel.U_REMARK, keywrods);

                    StgUSearchResultModel m = new StgUSearchResultModel(SearchResultModel.TYPE_STG_USER, jid, array, 1, alias);

                    checkMatchContentLen(m, keywrods);
                    models.add(m);
                }

                // Stored under "stg_user_search", the same key searchPublicUserFromServer uses, so
                // for one searchId the later of the two calls replaces the earlier list.
                addSearchResultIntoDataSet(getStorageKey(searchId, "stg_user_search"),
                        models);
            }

        }
        return models;

    }

    /**
     * search group from server
     * 
     * @param keywrods
     * @return
     */
    public ArrayList<SearchResultModel> searchGroupFromServer(String keywrods, long searchId)
    {
        // Asks GroupManager to search by the words, keeps only the groups not already known by
        // their simple name, and adds each of those to the temp groups before building its model.
        ArrayList<Group> groups = null;

        SparseArray<Group> tempGroups = GroupManager.getInstance().searchGroupByAkeyId(keywrods,
                true);
        ArrayList<SearchResultModel> models = null;

        if (tempGroups != null && tempGroups.size() > 0)
        {
            Group g = null;
            for (int i = 0; i < tempGroups.size(); i++)
            {

                g = tempGroups.get(tempGroups.keyAt(i));

                if (GroupManager.getInstance().getGroupbySimplename(g.getSimpleName()) == null)
                {

                    if (groups == null)
                        groups = new ArrayList<Group>();
                    GroupManager.getInstance().addOneIntoTempGroup(g);
                    groups.add(g);
                }
            }
        }

        if (groups != null)
        {
            models = new ArrayList<SearchResultModel>(2);
            for (Group g : groups)
            {
                SparseArray<String> array = new SparseArray<String>();

                String jid = g.getSimpleName();
                String gNick = g.getNickName();

                String gNews = g.getNews();

                String akeyid = g.getAkeyId();

                inflateArray(array, akeyid, SearchResultModel.G_AKEY, keywrods);

                inflateArray(array, gNews, SearchResultModel.G_NEWS, keywrods);
                StgGSearchResultModel m = new StgGSearchResultModel(SearchResultModel.TYPE_STG_GROUP, jid, array, 1, gNick);

                checkMatchContentLen(m, keywrods);
                models.add(m);
                Log.i(TAG, "search group:" + m.toString());
            }
            // Stored under "stg_group_search", the key searchPublicGroupFromServer also writes, so
            // the later call for a searchId wins. Nothing is stored and null is returned when no
            // new group remains.
            addSearchResultIntoDataSet(getStorageKey(searchId, "stg_group_search"),
                    models);
        }

        return models;
    }

    /**
     * search public user
     * 
     * @param keywrods
     * @param searchId
     * @return
     */
    public ArrayList<SearchResultModel> searchPublicUserFromServer(String keywrods, long searchId)
    {
        // Public-user lookup through ContacterManager.queryPublicUser. It skips results whose JID
        // is already a contact or whose name is the current user's, registers the rest as
        // strangers and temp users, and builds models the same way searchUserFromServer does.
        ArrayList<User> users = null;
        AddressBookInfo info = ContacterManager.getInstance().queryPublicUser(keywrods, 1, 20);

        long totalCount = info.mTotalCount;
        List<User> tempUers = info.mUsers;

        ArrayList<SearchResultModel> models = null;
        // A reported total of zero is treated as no results, even when the user list is present.
        if (tempUers == null || 0 == totalCount)
        {
            Log.w(TAG, "temp users is null or size is zero");
        }
        else
        {
            // put tempUers into the stranger cache
            if (tempUers != null)
                for (User u : tempUers)
                {
                    // if u is not exitst
                    if (u != null && !ContacterManager.getInstance().contactersContainsKey(u.getJID())
                            && !AppConfigManager.getInstance().getUsername().equals(u.getName()))
                    {

                        if (users == null)
                            users = new ArrayList<User>();
                        ContacterManager.getInstance().addOneStrangerIntoRam(u);
                        users.add(u);

                    }
                }

            if (users != null)
            {
                models = new ArrayList<SearchResultModel>(2);
                for (User u : users)
                {
                    ContacterManager.getInstance().addOneTempUser(u);
                    // then get search result
                    SparseArray<String> array = new SparseArray<String>();

                    String jid = u.getName();
                    String phone = jid.substring(1);
                    String alias = u.getNickName();

                    String akeyid = u.getAkeyId();
                    inflateArray(array, akeyid, SearchResultModel.U_AKEY, keywrods);
                    inflateArray(array, phone, SearchResultModel.U_PHONE, keywrods);

                    String uRegon = u.getRegion();
                    inflateArray(array, uRegon, SearchResultModel.U_AREA, keywrods);

                    String uSign = u.getRemarkNickName();
                    inflateArray(array, uSign, SearchResultModel.U_REMARK, keywrods);

                    StgUSearchResultModel m = new StgUSearchResultModel(SearchResultModel.TYPE_STG_USER, jid, array, 1, alias);

                    checkMatchContentLen(m, keywrods);
                    models.add(m);
                    Log.i(TAG, "search public user:" + m.toString());
                }
                addSearchResultIntoDataSet(getStorageKey(searchId, "stg_user_search"),
                        models);
            }

        }
        return models;
    }

    /**
     * search public group
     * 
     * @param keywrods
     * @param searchId
     * @return
     */
    public ArrayList<SearchResultModel> searchPublicGroupFromServer(String keywrods, long searchId)
    {
        // Public-group lookup through ContacterManager.queryPublicGroup. It keeps only non-null
        // groups not already known by their simple name and adds each one to the temp groups
        // before building its model.
        ArrayList<Group> groups = null;
        PublicGroupInfo info = ContacterManager.getInstance().queryPublicGroup(keywrods, 1, 20);

        long totalCount = info.mTotalCount;
        List<Group> tempGroups = info.mGroups;

        ArrayList<SearchResultModel> models = null;
        // As with public users, a reported total of zero is treated as no results, even when the
        // group list is present.
        if (tempGroups == null || 0 == totalCount)
        {
            Log.w(TAG, "temp groups is null or size is zero");
        }
        else
        {
            if (tempGroups != null)
                for (Group g : tempGroups)
                {

                    if (g != null
                            && GroupManager.getInstance().getGroupbySimplename(g.getSimpleName()) == null)
                    {
                        if (groups == null)
                        {

                            groups = new ArrayList<Group>();
                        }
                        GroupManager.getInstance().addOneIntoTempGroup(g);
                        groups.add(g);

                    }
                }
            if (groups != null)
            {
                models = new ArrayList<SearchResultModel>(2);
                for (Group g : groups)
                {

                    SparseArray<String> array = new SparseArray<String>();

                    String jid = g.getSimpleName();
                    String gNick = g.getNickName();

                    String gNews = g.getNews();

                    String akeyid = g.getAkeyId();

                    inflateArray(array, akeyid, SearchResultModel.G_AKEY, keywrods);

                    inflateArray(array, gNews, SearchResultModel.G_NEWS, keywrods);
                    StgGSearchResultModel m = new StgGSearchResultModel(SearchResultModel.TYPE_STG_GROUP, jid, array, 1, gNick);

                    checkMatchContentLen(m, keywrods);
                    models.add(m);
                    Log.i(TAG, "search public group:" + m.toString());
                }
                addSearchResultIntoDataSet(getStorageKey(searchId, "stg_group_search"),
                        models);
            }
        }

        return models;
    }

    /**
     * group messages by conversation
     * 
     * @param list
     * @return
     */
    public ArrayList<SearchResultModel> getMessageModelGroup(ArrayList<SearchResultModel> list)
    {
        // Collapses messages to one model per conversation name, keyed by the name's hashCode. For
        // each repeat, the stored model is cloned, its count is raised by one and its timestamp is
        // set to the larger one by String.compareTo. Three messages for "bob", each starting at
        // count 1, therefore give one model with count 3. It returns null when the list is empty.
        ArrayList<SearchResultModel> groups = null;
        SparseArray<SearchResultModel> tempMsgs = new SparseArray<SearchResultModel>();
        for (SearchResultModel m : list)
        {

            int k = m.getName().hashCode();
            MSearchResultModel mm = (MSearchResultModel) tempMsgs.get(k);
            if (mm != null)
            {
                // The clone, not the model that was stored earlier, receives the new count and
                // timestamp, and it then replaces that model under the same key.
                mm = mm.clone();
                mm.setmMsgCount(mm.getmMsgCount() + 1);
                String timeStamp = ((MSearchResultModel) m).getmTimeStamp();
                // Timestamps are compared as strings, so "later" means larger in lexical order.
                int result = mm.getmTimeStamp().compareTo(timeStamp);
                if (result < 0)
                    mm.setmTimeStamp(timeStamp);
                tempMsgs.put(mm.getName().hashCode(), mm);
            }
            else
            {
                tempMsgs.put(m.getName().hashCode(), m);
            }
        }

        if (tempMsgs.size() > 0)
        {
            groups = new ArrayList<SearchResultModel>();
            for (int i = 0; i < tempMsgs.size(); i++)
            {
                groups.add(tempMsgs.get(tempMsgs.keyAt(i)));
            }
        }

        if (groups != null)
            Collections.sort(groups, new SearchResultComparator(SearchResultModel.TYPE_MESSAGE));
        return groups;
    }

    /**
     * clear search datas
     * 
     * @param searchId
     * @param searchType
     */
    public void clearSearchedData(long searchId, String searchType)
    {
        // Removes only the bucket named by searchType; the other buckets of the same searchId stay
        // until they are cleared as well.
        getmSearchedDataSet().remove(getStorageKey(searchId, searchType));
    }

    /**
     * keep only the models named uName
     * 
     * @param uName
     * @param list
     * @return
     */
    public ArrayList<SearchResultModel> filterMessageModel(String uName,
            ArrayList<SearchResultModel> list)
    {
        // A null or empty list comes back as the same reference. Otherwise the result is a new
        // list of the models whose name equals uName, sorted as messages.
        ArrayList<SearchResultModel> models = list;

        if (list == null || list.size() == 0)
        {

        }
        else
        {
            models = new ArrayList<SearchResultModel>();
            for (SearchResultModel m : list)
            {
                // uName is the receiver of equals, so it must be non-null whenever the list has
                // entries.
                if (uName.equals(m.getName()))
                    models.add(m);
            }
            Collections.sort(models, new SearchResultComparator(SearchResultModel.TYPE_MESSAGE));
        }
        return models;
    }
}
