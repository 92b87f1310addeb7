/*
 * Holds the client-side model of one multi-user chat room: its JID, display and policy settings, a
 * member map keyed by username, and a MultiUserChat handle bound to the current XMPP connection.
 * Lookups by JID cut the address down to the part before "@" and then go through getMemberByName,
 * so member keys must be bare usernames. The member map stays null until setMemberList is called,
 * and most readers treat null as "not loaded" by logging and returning false, null or an empty
 * list. Instances travel through Parcelable, and compareGroupInfo decides whether a freshly
 * fetched copy differs from a held one.
 */
package com.view.asim.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Group manages the room it is in, and its members
 */
public class Group implements Parcelable {

    /**
     * Public string keys shared with other classes; of these, AKEY_ID (declared further down) is
     * reused as the JSON field name in the akeyid IQ.
     */
    public static final String AVATAR_URL = "avatarUrl";

    public static final String NEWS = "news";

    public static final String SECURITY = "security";

    public static final String PUSH_STATUS = "push_status";

    public static final String SUBJECT = "subject";
    public static final String NAME = "name";
    public static final String RESULT = "result";
    public static final String REASON = "reason";
    public static final String VERSION_CODE = "versioncode";
    public static final String LIST_VERSION_CODE = "mucroomlistversioncode";
    public static final String OWNER = "owner";
    public static final String MEMBERS = "members";
    public static final String KICK_MEMBERS = "membersToRemove";
    public static final String DESCRIPTION = "description";
    public static final String PLAIN_MODE = "plain_group";

    public static final String SECURITY_MODE = "security_group";
    public static final String groupKey = "aim_group";
    public static final String ONLY_OWNER_VOICE = "only_owner_voice";
    public static final String ONLY_AUDIO = "only_audio";
    public static final String PUBLIC_GROUP = "public_group";
    public static final String SCREEN_SHOT_PUNISH = "screenshot_punish";

    /**
     * Rebuilds a Group by reading fields in exactly the order writeToParcel writes them; changing,
     * adding or reordering a field in one method without the other shifts every later read. Fields
     * not written there, such as memberCount, isMember, isJoined, screenShotPunish, the attention
     * list and mOwner, come back at their defaults.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {

        @Override
        public Group createFromParcel(Parcel source) {
            // the constructor takes the name, so it is read only once
            String name=source.readString();
            // Going through the String constructor derives simpleName again and tries to open a
            // new MultiUserChat on the current connection, so neither needs to be parcelled.
            Group group=new Group(name);
            group.nickName = source.readString();
            group.createTime = source.readString();
            group.owner = source.readString();
            group.headImg = source.readParcelable(Bitmap.class
                    .getClassLoader());

            // The unchecked cast relies on writeToParcel having written this same
            // ConcurrentHashMap; its GroupUser values must be Serializable for the write to
            // succeed.
            group.mMembersMap = (ConcurrentHashMap<String, GroupUser>) source
                    .readSerializable();
            group.mFlag = source.readInt();
            group.akeyId = source.readString();
            // Booleans travel as strings; Boolean.parseBoolean yields true only for "true" in any
            // case, so any other string, or null, becomes false.
            group.allowSearchByAkeyId = Boolean.parseBoolean(source
                    .readString());
            group.mVersionCode = source.readLong();
            group.avatarUrl = source.readString();
            group.news = source.readString();
            group.security = Boolean.parseBoolean(source.readString());
            group.pushStatus = Boolean.parseBoolean(source.readString());
            group.onlyOwnerVoice = Boolean.parseBoolean(source.readString());
            group.onlyAudio = Boolean.parseBoolean(source.readString());
            group.pubilcGroup = Boolean.parseBoolean(source.readString());
            return group;
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
    protected final static String TAG = "Group";
    public static final String AKEY_ID = "akeyid";
    public static final String AKEY_ID_SEARCH_SWITCH = "akeyidsearchswitch";

    /**
     * Defaults to true, so a group that was never told otherwise counts as searchable by its
     * akeyid.
     */
    private boolean allowSearchByAkeyId = true;
    /**
     * Kept non-null by setAkeyId; an empty string means no akeyid (see hadSetAkeyId).
     */
    private String akeyId = "";

    protected String simpleName;
    protected MultiUserChat muc;
    protected boolean isJoined = false;
    protected String name;// jid of group
    protected String nickName;
    protected String createTime;
    protected String owner;
    protected Bitmap headImg = null;
    /**
     * Maps bare username (the part before "@") to that member's GroupUser; null until
     * setMemberList, which isComplete reports.
     */
    protected ConcurrentHashMap<String, GroupUser> mMembersMap;

    /**
     * Usernames checked by isMemberInAttentionList; matching uses element equality, so entries
     * must be plain strings in username form.
     */
    private JSONArray mAttentionList;

    private boolean isMember;

    private int memberCount;

    private boolean screenShotPunish;

    private long mVersionCode;

    private int mFlag = 4;
    private String avatarUrl;

    private String news;

    private boolean security;

    private boolean pushStatus = false;

    private boolean onlyOwnerVoice;

    private boolean onlyAudio;

    private User mOwner;

    private boolean pubilcGroup;

    private boolean isInGroup;

    /**
     * Leaves name, simpleName, muc and the member map null; callers must fill them through the
     * setters before lookups return anything.
     */
    public Group() {
    }

    public Group(int flag) {
        mFlag = flag;
    }

    /**
     * new Group
     */
    public Group(String name) {
        this.name = name;
        // Without a live connection no MultiUserChat is created and muc stays null; getMuc builds
        // it later on first access.
        if (XmppConnectionManager.getInstance().getConnection() == null
                || !XmppConnectionManager.getInstance().getConnection()
                .isConnected()) {
            new Exception("It's terrible ,muc is null").printStackTrace();
        } else {
            muc = new MultiUserChat(XmppConnectionManager.getInstance()
                    .getConnection(), name);
        }

        String[] groupNameSplit = name.split("@");
        simpleName = groupNameSplit[0];

    }

    public boolean getAllowSearchByAkeyId() {
        return allowSearchByAkeyId;
    }

    public void setAllowSearchByAkeyId(boolean allowSearchByAkeyId) {
        this.allowSearchByAkeyId = allowSearchByAkeyId;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        // Null is normalised to "" so the field stays non-null for hadSetAkeyId, compareGroupInfo
        // and the parcel.
        if (akeyId == null) {
            akeyId = "";
        }
        this.akeyId = akeyId;
    }

    public boolean isScreenShotPunish() {
        return screenShotPunish;
    }

    public void setScreenShotPunish(boolean screenPunish) {
        this.screenShotPunish = screenPunish;
    }

    public boolean isPubilcGroup() {
        return pubilcGroup;
    }

    public void setPubilcGroup(boolean pubilcGroup) {
        this.pubilcGroup = pubilcGroup;
    }

    public boolean isMember() {
        return isMember;
    }

    public void setMember(boolean isMember) {
        this.isMember = isMember;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public long getmVersionCode() {
        return mVersionCode;
    }

    public void setmVersionCode(long mVersionCode) {
        this.mVersionCode = mVersionCode;
    }

    public JSONArray getmAttentionList() {
        return mAttentionList;
    }

    public void setmAttentionList(JSONArray mAttentionList) {
        this.mAttentionList = mAttentionList;
    }

    /**
     * fastjson's JSONArray is a List, so contains compares with equals; a null username or an
     * unset attention list gives false.
     */
    public boolean isMemberInAttentionList(String username) {
        if (username == null || mAttentionList == null) {
            Log.w(TAG, "user name or attention is null,username:" + username);
            return false;
        }

        return mAttentionList.contains(username);
    }

    public boolean isMemberInAttentionList(User u) {
        if (u == null || mAttentionList == null) {
            Log.w(TAG, "user name or attention is null,username:" + u);
            return false;
        }
        // Delegates with the User's name, so the attention list must hold usernames, not JIDs.
        return isMemberInAttentionList(u.getName());
    }

    public boolean isInGroup() {
        return isInGroup;
    }

    public void setInGroup(boolean isInGroup) {
        this.isInGroup = isInGroup;
    }

    public User getmOwner() {
        return mOwner;
    }

    public void setmOwner(User mOwner) {
        this.mOwner = mOwner;
    }

    /**
     * One JID per member, in getUsersList order; empty when no member map is loaded.
     */
    public ArrayList<String> getJidsStrList() {
        ArrayList<String> jids = new ArrayList<String>();
        for (User u : getUsersList()) {
            jids.add(u.getJID());
        }
        return jids;
    }

    public boolean isSecurity() {
        return security;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }

    public String getNews() {
        return news;
    }

    public void setNews(String news) {
        this.news = news;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean isOnlyOwnerVoice() {
        return onlyOwnerVoice;
    }

    public void setOnlyOwnerVoice(boolean bannedStatus) {
        this.onlyOwnerVoice = bannedStatus;
    }

    public boolean isOnlyAudio() {
        return onlyAudio;
    }

    public void setOnlyAudio(boolean audioStatus) {
        this.onlyAudio = audioStatus;
    }

    public boolean getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(boolean pushStatus) {
        this.pushStatus = pushStatus;
    }

    /**
     * Expects a bare, non-null username key; ConcurrentHashMap rejects a null key, and a full JID
     * will not match any entry.
     */
    public boolean isMemberInGroup(String username) {
        if (mMembersMap == null) {
            Log.w(TAG, " member map is null -in-ismemberingroup");
            return false;
        }
        return mMembersMap.containsKey(username);
    }

    /**
     * @return the mFlag
     */
    public int getmFlag() {
        return mFlag;
    }

    /**
     * @param mFlag the mFlag to set
     */
    public void setmFlag(int mFlag) {
        this.mFlag = mFlag;
    }

    /**
     * @return the isJoined
     */
    public boolean isJoined() {
        return isJoined;
    }

    /**
     * @param isJoined the isJoined to set
     */
    public void setJoined(boolean isJoined) {
        this.isJoined = isJoined;
    }

    /**
     * @return the simpleName
     */
    public String getSimpleName() {
        return simpleName;
    }

    /**
     * @param simpleName the simpleName to set
     */
    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    /**
     * "Complete" here only means a member map has been attached; it says nothing about the other
     * fields.
     */
    public boolean isComplete() {
        return mMembersMap != null;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * Returns the field itself, so changes made by the caller change this Group's members.
     */
    public ConcurrentHashMap<String, com.view.asim.model.GroupUser> getMemberMap() {
        return mMembersMap;
    }

    /**
     * Builds a new list on each call; its order follows ConcurrentHashMap iteration, which is
     * unspecified and not insertion order.
     */
    public ArrayList<User> getUsersList() {
        ArrayList<User> list = new ArrayList<User>();

        if (mMembersMap != null) {
            Iterator<String> iterator = mMembersMap.keySet().iterator();
            String key;
            GroupUser gU;

            while (iterator.hasNext()) {
                key = iterator.next();
                gU = mMembersMap.get(key);
                list.add(gU.getUser());
            }
        }

        return list;
    }

    public User getUserByJid(String jid) {
        if (StringUtil.empty(jid) || mMembersMap == null) {
            Log.w(TAG, "jid is empty or member list is null");
            return null;
        }

        // Only the local part is used as the key, e.g. "u1@host/res" looks up "u1".
        String name = jid.split("@")[0];
        GroupUser gu = getMemberByName(name);

        return gu != null ? gu.getUser() : null;
    }

    public ArrayList<String> getMemberListName() {
        ArrayList<String> nameList = new ArrayList<String>();

        if (mMembersMap == null) {
            Log.w(TAG, "member map is null some err happen,pls-check-code");
        } else {
            Iterator<String> iterator = mMembersMap.keySet().iterator();

            while (iterator != null && iterator.hasNext()) {
                String name = iterator.next();
                nameList.add(name);
            }
        }

        return nameList;
    }

    /**
     * Maps each member name to itself, giving a HashMap that serves as a name set.
     */
    public HashMap<String, String> getMemberNamesMap() {
        HashMap<String, String> names = new HashMap<String, String>();

        for (User u : getUsersList()) {
            String name = u.getName();
            names.put(name, name);
        }

        return names;
    }

    /**
     * Builds one fastjson object per member holding "username" (the map key) and "nickname"; it
     * dereferences the member map directly, so it requires isComplete() to be true.
     */
    public ArrayList<Object> getMemberInfoList() {
        ArrayList<Object> membersInfo = new ArrayList<Object>();

        Iterator<String> iterator = mMembersMap.keySet().iterator();

        while (iterator != null && iterator.hasNext()) {
            String key = iterator.next();
            GroupUser gu = mMembersMap.get(key);
            JSONObject object = new JSONObject();
            object.put("username", key);
            object.put("nickname", gu.getmNickname());
            membersInfo.add(object);
        }
        return membersInfo;
    }

    /**
     * Same reduction to the local part as getUserByJid, but returns the GroupUser wrapper rather
     * than its User.
     */
    public GroupUser getMemberByJID(String jid) {
        if (jid == null || mMembersMap == null) {
            Log.w(TAG, "jid is null");
            return null;
        }

        String[] jidSplits = jid.split("@");

        return getMemberByName(jidSplits[0]);
    }

    public GroupUser getMemberByName(String name) {
        if (name == null || mMembersMap == null) {
            Log.w(TAG, "name or map is null:" + name);
            return null;
        }

        return mMembersMap.get(name);
    }

    /**
     * Stores the caller's map reference, so later changes to that map show up in this Group.
     */
    public void setMemberList(ConcurrentHashMap<String, GroupUser> members) {
        mMembersMap = members;
    }

    /**
     * Builds the handle the constructor skipped when no connection was live, binding it to the
     * manager's current connection and the room JID held in name.
     */
    public MultiUserChat getMuc() {
        if (muc == null) {
            Log.w(TAG, "muc is null we try fix it ");
            muc = new MultiUserChat(XmppConnectionManager.getInstance()
                    .getConnection(), name);
        }
        return muc;
    }

    public void setMuc(MultiUserChat muc) {
        this.muc = muc;
    }

    public static Creator<Group> getCreator() {
        return CREATOR;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the nickName
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * @param nickName the nickName to set
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * @return the headImg
     */
    public Bitmap getHeadImg() {
        return headImg;
    }

    /**
     * @param headImg the headImg to set
     */
    public void setHeadImg(Bitmap headImg) {
        this.headImg = headImg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String members;

        members = "";

        if (mMembersMap != null) {
            Iterator<String> iterator = mMembersMap.keySet().iterator();

            while (iterator.hasNext()) {
                // Each key gets a leading comma, so members "a" and "b" print as ",a,b".
                members = members + ',' + iterator.next();
            }
        }

        return "Group: " + "name = " + name + ", nickname = " + nickName
                + ", createTime = " + createTime + ", owner = " + owner
                + ", versionCode = " + mVersionCode + ", akeyid = " + akeyId
                + ", allowSearchByAkeyId = " + allowSearchByAkeyId
                + ", membersName = " + members + ", avatarUrl = " + avatarUrl
                + ", news = " + news + ", security = " + security
                + ", pushStatus = " + pushStatus + ", bannedStatus = "
                + onlyOwnerVoice + ", audioStatus = " + onlyAudio
                + ", screenShotPunish = " + screenShotPunish + ", mflag = "
                + mFlag + ", pubilcGroup= " + pubilcGroup;
    }

    /**
     * This field order is the wire format that CREATOR.createFromParcel reads back, and both must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(nickName);
        dest.writeString(createTime);
        dest.writeString(owner);
        dest.writeParcelable(headImg, flags);
        dest.writeSerializable(mMembersMap);
        dest.writeInt(mFlag);
        dest.writeString(akeyId);
        // Booleans are written as "true"/"false" strings through concatenation, to match
        // Boolean.parseBoolean on read.
        dest.writeString(allowSearchByAkeyId + "");
        dest.writeLong(mVersionCode);
        dest.writeString(avatarUrl);
        dest.writeString(news);
        dest.writeString(security + "");
        dest.writeString(pushStatus + "");
        dest.writeString(onlyOwnerVoice + "");
        dest.writeString(onlyAudio + "");
        dest.writeString(pubilcGroup + "");
    }

    /**
     * An akeyid counts as set only with 4 or more characters: "abc" gives false, "abcd" gives
     * true, and the empty default gives false.
     */
    public boolean hadSetAkeyId() {
        if (akeyId != null && akeyId.length() >= 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts a bare username or a JID; with "@" only the part before it is compared, e.g.
     * "u1@host" matches an owner of "u1", so owner is held as a bare username.
     */
    public boolean isOwner(String userNameOrJID) {
        if (userNameOrJID == null || owner == null) {
            Log.w(TAG, "owner is null," + userNameOrJID);
            return false;
        }

        if (!userNameOrJID.contains("@")) {
            return owner.equals(userNameOrJID);
        } else {
            String[] s = userNameOrJID.split("@");
            return owner.equals(s[0]);
        }
    }

    public User getUserByName(String name) {
        GroupUser gu = getMemberByName(name);
        return gu != null ? gu.getUser() : null;
    }

    /**
     * Returns "" rather than null for an unknown member, so callers can display the result
     * directly.
     */
    public String getGroupMemberDispalyName(String name) {
        GroupUser gu = getMemberByName(name);
        return gu != null ? gu.getDisplayName() : "";
    }

    /**
     * Returns the map's live key-set view, or null when no members are loaded; removing a key
     * through it removes that member.
     */
    public Set<String> getMemberNamesSet() {
        return mMembersMap != null ? mMembersMap.keySet() : null;
    }

    /**
     * memberCount only sets the list's starting capacity; the entries come from the member map, so
     * the result can differ in length from memberCount.
     */
    public List<Akeychat.MucMemberInfo> getMucMemberInfoList() {
        List<Akeychat.MucMemberInfo> list = new ArrayList<Akeychat.MucMemberInfo>(memberCount);

        if (mMembersMap == null) {
            Log.w(TAG, "member map is null");
            return list;
        }

        Iterator<String> iter = mMembersMap.keySet().iterator();

        Akeychat.MucMemberInfo.Builder memberInfo = Akeychat.MucMemberInfo.newBuilder();

        while (iter.hasNext()) {
            String memberName = iter.next();

            GroupUser groupUser = mMembersMap.get(memberName);

            if (groupUser == null) {
                Log.w(TAG, "member info is null:" + memberName);
                continue;
            }

            // One builder serves all members, so clear() drops the previous member's nickname
            // before this one, which may have none.
            memberInfo.clear();
            memberInfo.setUsername(memberName);

            String nickname = groupUser.getmNickname();

            // An empty nickname is left unset instead of being set to "", so that member's message
            // carries no nickname field.
            if (!TextUtils.isEmpty(nickname)) {
                memberInfo.setNickname(nickname);
            }

            list.add(memberInfo.build());
        }

        return list;
    }

    /**
     * @param group
     * @return whether the given group has the same info and members as this one
     */
    public boolean compareGroupInfo(Group group) {
        if (group == null) {
            Log.w(TAG, "your group is null");
            return false;
        }

        // Any difference in these scalar fields returns false before members are checked. For
        // news, avatarUrl and akeyId, null and "" count as equal: this side null and the other ""
        // passes, but this side "" and the other "x" fails. name, owner and nickName must be
        // non-null on this side, but nickName's value is never compared.
        if (name == null || !name.equals(group.getName())
                || mVersionCode != group.getmVersionCode() || nickName == null
                || owner == null || !owner.equals(group.getOwner())
                || TextUtils.isEmpty(news) && !TextUtils.isEmpty(group.getNews())
                || !TextUtils.isEmpty(news) && !news.equals(group.getNews())
                || security != group.isSecurity()
                || TextUtils.isEmpty(avatarUrl) && !TextUtils.isEmpty(group.getAvatarUrl())
                || !TextUtils.isEmpty(avatarUrl) && !avatarUrl.equals(group.getAvatarUrl())
                || onlyOwnerVoice != group.isOnlyOwnerVoice()
                || onlyAudio != group.isOnlyAudio()
                || TextUtils.isEmpty(akeyId) && !TextUtils.isEmpty(group.getAkeyId())
                || !TextUtils.isEmpty(akeyId) && !akeyId.equals(group.getAkeyId())
                || allowSearchByAkeyId != group.getAllowSearchByAkeyId()
                || screenShotPunish != group.isScreenShotPunish()
                || pubilcGroup != group.isPubilcGroup()
                || memberCount != group.getMemberCount()) {
            return false;
        }

        Map<String, GroupUser> tempMembers = group.getMemberMap();

        // Both maps must exist and have the same size; with equal sizes, finding every key of the
        // other map in this one is enough to prove the key sets are equal.
        if (mMembersMap == null || tempMembers == null || mMembersMap.size() != tempMembers.size()) {
            return false;
        }

        Iterator<String> iter = tempMembers.keySet().iterator();

        while (iter.hasNext()) {
            String name = iter.next();
            GroupUser gu1 = tempMembers.get(name);
            GroupUser gu2 = mMembersMap.get(name);
            if (gu2 == null) {
                return false;
            }
            String memberNickname1 = gu1.getmNickname();
            String memberNickname2 = gu2.getmNickname();

            // Null and empty nicknames count as equal; otherwise both must be non-empty and equal,
            // e.g. null vs "" continues while "" vs "n1" returns false.
            if (TextUtils.isEmpty(memberNickname1) && TextUtils.isEmpty(memberNickname2)) {
                continue;
            }

            if (TextUtils.isEmpty(memberNickname1) && !TextUtils.isEmpty(memberNickname2) ||
                    !TextUtils.isEmpty(memberNickname1) && TextUtils.isEmpty(memberNickname2) ||
                    !memberNickname1.equals(memberNickname2)) {
                return false;
            }
        }

        return true;
    }

}
