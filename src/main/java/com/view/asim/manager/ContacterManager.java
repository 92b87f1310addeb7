/*
 * ContacterManager is a process-wide singleton that keeps the account's contact data in memory and
 * mirrors it to local database tables through a shared DataBaseHelper. It holds friends in a
 * name-keyed map, strangers and temporary users in hash-keyed sparse arrays, device phone
 * contacts, and the logged-in user as userMe. It loads these from the contacts, strangers, my_info
 * and akey_assistant tables and writes them back, often by queueing handlers on its own Worker.
 * Server calls send a Smack IQ extension, then block on a PacketCollector filtered by the packet
 * ID until the reply timeout. Protobuf sync responses are turned into, or merged into, User
 * objects. A database helper must be set with initDbhelper or fetched through getDBHelper before
 * the insert and update wrappers do anything, and destroy() empties and nulls most caches until
 * initLocalContacters runs again.
 */
package com.view.asim.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.event.ToastEvent;
import com.view.asim.event.UpdateMyInfoEvent;
import com.view.asim.event.UserDeletedEvent;
import com.view.asim.listener.UserPublicInfoErrorCodeListener;
import com.view.asim.model.AddressBookInfo;
import com.view.asim.model.AsimIDForSearchExtension;
import com.view.asim.model.CustomerService;
import com.view.asim.model.GroupUser;
import com.view.asim.model.PublicGroupInfo;
import com.view.asim.model.QueryPublicGroupExtension;
import com.view.asim.model.QueryPublicUser;
import com.view.asim.model.QueryUserBasicStranger;
import com.view.asim.model.SearchUserWithAsimIdAndPhoneNumber;
import com.view.asim.model.Server;
import com.view.asim.model.User;
import com.view.asim.model.UserEXPropertySetExtension;
import com.view.asim.model.UserPropertySetExtension;
import com.view.asim.model.UserPublicInfoExtension;
import com.view.asim.sip.api.SipManager;
import com.view.asim.sip.api.SipProfile;
import com.view.asim.utils.Base64;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.StrangerSaveHandler;
import com.view.asim.worker.Worker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntryRequest;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Only getOneStrangerByName and addOneStrangerIntoRam are synchronized; every other cache is read
 * and written without a lock. Callers therefore rely on the ConcurrentHashMap for friends and on
 * the single worker queue for ordering background database work.
 */
public class ContacterManager {
    private static final String TAG = "ContacterManager";

    /**
     * Friends keyed by bare user name, the part of the JID before '@'. The customer-service
     * account is stored under the key "customerservice", and the lookup helpers redirect to that
     * key. It becomes null after destroy(), and getContacterList and getFilterContacterList then
     * throw.
     */
    private ConcurrentHashMap<String, User> contacters    = null;
    /**
     * Strangers keyed by the String.hashCode of the bare user name, so lookups must hash the name
     * and never the full JID. It is created lazily by getmStranger, which also queues the load
     * from the strangers table.
     */
    private SparseArray<User>               mStrangers    = null;
    /**
     * Users kept only in memory, keyed by name hashCode like the stranger cache; nothing here
     * writes them to the database.
     */
    private SparseArray<User> mTempUsers = new SparseArray<User>();
    /**
     * Reference to the caller's list of selected users; it stays null until set and is reset to
     * null by clearSelectContacters.
     */
    private List<User> selectContacters = null;
    /**
     * The logged-in user. Once it exists, updates are copied into this same object through
     * updateOldUserByNewUser rather than replacing it, so references held elsewhere see the
     * changes.
     */
    private User                            userMe        = null;
    /**
     * Built once from a clone of userMe by getPrivateCloud and then reused as it is.
     */
    private User                            privateCloud  = null;
    private SipProfile                      userMeSip     = null;
    /**
     * Static, so every path shares one helper. destroy() closes it and sets it to null;
     * getDBHelper fetches it again on demand.
     */
    private static DataBaseHelper           mDBHelper     = null;
    /**
     * Single background queue fed by addUserManagerWork. destroy() sets it to null, and
     * initLocalContacters creates a new one when it is missing.
     */
    private Worker                          userWork      = null;

    /**
     * Maps a normalized phone number to the contact's display name, as filled by
     * initPhoneContacts.
     */
    private Map<String, String> phoneContacters = null;
    /**
     * Keyed by name hashCode and read only by getUserIn_unsubscribe_contacters_cahe.
     */
    private SparseArray<User> unsubscribe_contacters_cahe = null;

    /**
     * Private, so the only instance is the one made by the Loader holder. The worker is started
     * here so that handlers can be queued right away.
     */
    private ContacterManager() {
        contacters = new ConcurrentHashMap<String, User>();
        phoneContacters = new HashMap<String, String>();
        unsubscribe_contacters_cahe = new SparseArray<User>();
        userWork = new Worker();
        userWork.initilize("ContacterManager WORK!");
    }

    public ConcurrentHashMap<String, User> getContacters() {
        return contacters;
    }

    public Map<String, String> getPhoneContacters() {
        return phoneContacters;
    }

    public List<User> getSelectContacters() {
        return selectContacters;
    }

    public void clearSelectContacters() {
        selectContacters = null;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list are visible
     * through getSelectContacters.
     */
    public void setSelectContacters(
            List<User> selectContacters) {
        this.selectContacters = new ArrayList<User>();
        this.selectContacters = selectContacters;
    }

    /**
     * Never returns null. It first tries the my_info row for the configured user name. If that
     * also gives nothing, it makes a bare User holding only the name and JID, and only when the
     * configured name is non-empty. The printed exception is there for diagnostics only and
     * nothing is thrown.
     */
    public User getUserMe() {

        if (userMe == null) {
            Log.w(TAG, "userme is null,get from db");
            userMe = getLocalUserMe(AppConfigManager.getInstance()
                    .getUsername());
        }
        if (userMe == null) {
            userMe = new User();
            String name = AppConfigManager.getInstance().getUsername();
            if (!StringUtil.isEmptyString(name)) {
                userMe.setName(name);
                userMe.setJID(StringUtil.getJidByName(name));
            }

            Exception ex = new Exception("userme still is null,new one object:"
                    + userMe.hashCode());
            ex.printStackTrace();
        }

        return userMe;
    }

    /**
     * Compares the part of the JID before '@' with the configured user name. Any JID containing
     * '_' is treated as not the user's own. Example: username "u1" gives true for "u1@host" and
     * false for "u1_x@host". Empty input returns false, and an exception such as a null configured
     * name is logged and also gives false.
     */
    public boolean isUserMebyJID(String jid) {
        boolean isMe = false;
        try {
            if (TextUtils.isEmpty(jid)) {
                return isMe;
            }
            if (jid.contains("_")) {
                return isMe;
            }
            String name = jid.split("@")[0];
            isMe = AppConfigManager.getInstance().getUsername().equals(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isMe;
    }

    /**
     * Deletes every stored SIP profile row, one at a time, by its id under ACCOUNT_ID_URI_BASE.
     * When no profiles exist, the list is null or empty and nothing is deleted.
     */
    public void clearOldSipAccount() {
        Context context  = ApplicationContext.get();
        ArrayList<SipProfile> accounts = SipProfile.getAllProfiles(context,false);
        if(accounts != null){
            ContentResolver resolver = context.getContentResolver();
            for(SipProfile acc : accounts) {

                Log.i(TAG, "clear sip account: " + acc.acc_id + ", " + acc.display_name);
                resolver.delete(
                        ContentUris.withAppendedId(
                                SipProfile.ACCOUNT_ID_URI_BASE, acc.id),
                                null, null);
            }
        }
    }

    /**
     * The new profile's id is forced to 1 and it is published through SipManager.account and
     * userMeSip. The id is then stored on userMe and saved through setUserMe. setUserMe does
     * nothing when userMe has an empty nickname or a null JID, so in that case the id stays in
     * memory only. All exceptions are printed and swallowed.
     */
    public void addNewSipAccount() {
        try {
            SipProfile newAcc =  buildAccount();
            newAcc.id = 1;
            SipManager.account = newAcc;
            ContacterManager.getInstance().setUserMeSip(newAcc);
            ContacterManager.getInstance().getUserMe()
                    .setSipAccountId(newAcc.id);
            ContacterManager.getInstance().setUserMe(
                    ContacterManager.getInstance().getUserMe());
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the profile from the configured server and credentials. With SIP number N, domain D,
     * host H and port P, acc_id becomes "<sip:N@D>", and reg_uri and the single proxy both become
     * "sip:H:P". The realm "*" with Digest and the plain password answers any realm's challenge.
     * An instance id is generated only when use_rfc5626 is already on and no id is set.
     */
    private SipProfile buildAccount(){
        Server srv = AppConfigManager.getInstance().getServer();
        SipProfile account = new SipProfile();
        String sipNum = StringUtil.getCellphoneByName(AppConfigManager.getInstance().getUsername());

        String server = srv.getSipHost();
        String domain = srv.getSipDomain();

        account.display_name = AppConfigManager.getInstance().getUsername();
        account.active = true;

        account.acc_id = "<sip:" + sipNum + "@" + domain + ">";
        String regUri = "sip:"+ server + ":" + srv.getSipPort();
        account.reg_uri = regUri;
        account.proxies = new String[] { regUri };
        account.realm = "*";
        account.username = sipNum;
        account.data = AppConfigManager.getInstance().getPassword();
        account.scheme = "Digest";
        account.datatype = 0;

        account.transport = 2;

        account.allow_via_rewrite = false;

        account.allow_contact_rewrite = false;

        account.mwi_enabled = false;

        if (account.use_rfc5626) {
            if (TextUtils.isEmpty(account.rfc5626_instance_id)) {
                String autoInstanceId = UUID.randomUUID().toString();
                account.rfc5626_instance_id = "<urn:uuid:" + autoInstanceId + ">";
            }
        }
        return account;
    }

    public SipProfile getUserMeSip() {
        return userMeSip;
    }

    public void setUserMeSip(SipProfile userMeSip) {
        this.userMeSip = userMeSip;
    }

    /**
     * Returns the cached userMe without querying when no database helper is available. Otherwise
     * the row mapper fills the existing userMe object when there is one, so the database values
     * overwrite its fields in place. The security phone comes from MyPrivateInfoManager instead of
     * my_info and is applied only when both it and the loaded user are non-null.
     */
    public User getLocalUserMe(final String uname) {
        User user = null;
        if (null == getDBHelper(true)) {
            Log.w(TAG, "db helper is null");
            return userMe;
        }
        user = queryForObject(new DataBaseHelper.RowMapper<User>() {
            @Override
            public User mapRow(Cursor cursor, int index) {
                User user = null;
                // Creating a new object only when userMe is still null means a cached userMe is
                // updated in place and never replaced during a reload.
                if (ContacterManager.this.userMe == null) {
                    user = new User();
                    user.setName(uname);
                    user.setJID(StringUtil.getJidByName(uname));
                    Log.i(TAG, "new user me obj in get-local-user-me:"
                            + user.hashCode());
                } else {
                    user = ContacterManager.this.userMe;
                }

                user.setName(uname);
                user.setJID(StringUtil.getJidByName(uname));
                String nickname = cursor.getString(cursor
                        .getColumnIndex("my_info_nickname"));
                String namePY = cursor.getString(cursor
                        .getColumnIndex("my_info_namepy"));
                String sortLetter = cursor.getString(cursor
                        .getColumnIndex("my_info_sortletters"));
                String namecode = cursor.getString(cursor
                        .getColumnIndex("my_info_namecode"));
                String firstChar = cursor.getString(cursor
                        .getColumnIndex("my_info_namefirstchar"));
                user.loadNicknameAndNamePY(nickname, namePY, sortLetter,
                        namecode, firstChar, "");

                user.setRemark(cursor.getString(cursor
                        .getColumnIndex("my_info_remark")));
                user.setGender(cursor.getString(cursor
                        .getColumnIndex("my_info_gender")));
                user.setContactName(cursor.getString(cursor
						.getColumnIndex("my_info_contactname")));
                user.setRegion(cursor.getString(cursor
                        .getColumnIndex("my_info_location")));
                user.setGlobalID(cursor.getString(cursor
                        .getColumnIndex("my_info_gloablid")));
                user.setPublicKey(cursor.getString(cursor
                        .getColumnIndex("my_info_publickey")));
                user.setPrivateKey(cursor.getString(cursor
                        .getColumnIndex("my_info_privatekey")));

                user.setSipAccountId(cursor.getLong(cursor
                        .getColumnIndex("my_info_sipaccountid")));
                user.setBindingID(cursor.getString(cursor
						.getColumnIndex("my_info_bindingid")));

                // The avatar columns are applied only when non-null, so a missing value keeps
                // whatever URL the reused userMe object already had. The same holds for the two
                // switch columns below.
                if (cursor.getBlob(cursor
                        .getColumnIndex("my_info_avatar_url")) != null) {
                    user.setHeadImgOrignal(cursor.getString(cursor
                            .getColumnIndex("my_info_avatar_url")));
                }

                if (cursor.getBlob(cursor
                        .getColumnIndex("my_info_thumbnail_url")) != null) {
                    user.setHeadImgThumb(cursor.getString(cursor
                            .getColumnIndex("my_info_thumbnail_url")));
                }

                if (null != cursor.getString(cursor
                        .getColumnIndex("my_info_show_phone_switch"))) {
                    user.setShowPhoneSwitch(cursor.getString(cursor
                            .getColumnIndex("my_info_show_phone_switch")));
                }
                if (null != cursor.getString(cursor
                        .getColumnIndex("my_info_screenshot_punish"))) {
                    // Stored as a "true"/"false" string and parsed back. Any other text gives
                    // false.
                    user.setScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor
                            .getColumnIndex("my_info_screenshot_punish"))));
                }
                user.setPasscodeSwitch(StringUtil.getDBSwicth(cursor
						.getString(cursor
								.getColumnIndex("my_info_passcode"))));
                user.setmPlatform(cursor.getString(cursor
						.getColumnIndex("my_info_platform")));
                user.setAppVer(cursor.getString(cursor
						.getColumnIndex("my_info_app_ver")));
                user.setAkeyId(cursor.getString(cursor
                        .getColumnIndex("my_info_akey_id")));
                user.setVersionCode(cursor.getLong(cursor
                        .getColumnIndex("my_info_ver_code")));
                return user;
            }
        }, "select * from my_info where my_info_name=?",
                new String[] { uname });
        String phoneNumber = MyPrivateInfoManager.getInstance().getSecurityPhone();
        if(null != phoneNumber && null != user) {
            user.setSecurityPhone(phoneNumber);
        }

        return user;
    }

    /**
     * The first call adopts the given object as userMe. Later calls merge the given user's fields
     * into the existing object, subject to the version-code rule in updateOldUserByNewUser.
     * Passing null once userMe exists throws, because the user's own record must never be cleared
     * this way.
     */
    public void updateUserMeInRam(User user) {
        if (userMe == null) {
            userMe = user;
        } else {
            if (user != null) {
                Log.w(TAG, "update user me in ram,old user hash:"
                        + userMe.hashCode() + ",new user hash:"
                        + user.hashCode());
                updateOldUserByNewUser(userMe, user);
            } else {
                throw new RuntimeException("Error User Me,Please Check Your Code!!!");
            }
        }
    }

    /**
     * Rejects null users, users with an empty nickname, and users with a null JID before touching
     * userMe or the database. It merges into userMe, then writes the my_info row. Only non-null
     * fields go into the ContentValues, so columns the argument leaves null keep their stored
     * values on update. The values are read from the argument, not from userMe, so the row follows
     * the argument even when the version check keeps userMe unchanged.
     */
    public void setUserMe(User user) {

        if(null == user || user.userNickNameIsempty() || null == user.getJID()){
            Log.w(TAG, "Invalid user, can not put into local db");
            return;
        }
        if (userMe == null && user != null) {
            userMe = user;
        } else {
            updateOldUserByNewUser(userMe, user);
        }
        ContentValues contentValues = new ContentValues();
        if (user.getName() != null) {
            contentValues.put("my_info_name", user.getName());
        }
        if (user.getNickName() != null) {
            contentValues.put("my_info_nickname", user.getNickName());
        }
        if (user.getRemark() != null) {
            contentValues.put("my_info_remark", user.getRemark());
        }
        if (user.getGender() != null) {
            contentValues.put("my_info_gender", user.getGender());
        }

		if (user.getContactName() != null) {
			contentValues.put("my_info_contactname", user.getContactName());
		}

        if (user.getRegion() != null) {
            contentValues.put("my_info_location", user.getRegion());
        }
        if (user.getGlobalID() != null) {
            contentValues.put("my_info_gloablid", user.getGlobalID());
        }
        if (user.getNamepy() != null) {
            contentValues.put("my_info_namepy", user.getNamepy());
        }
        if (user.getNameFirstChar() != null) {
            contentValues.put("my_info_namefirstchar",
                    user.getNameFirstChar());
        }
        if (user.getSortLetters() != null) {
            contentValues.put("my_info_sortletters", user.getSortLetters());
        }
        if (user.getNamecode() != null) {
            contentValues.put("my_info_namecode", user.getNamecode());
        }
        if (user.getPublicKey() != null) {
            contentValues.put("my_info_publickey", user.getPublicKey());
        }
        if (user.getPrivateKey() != null) {
            contentValues.put("my_info_privatekey", user.getPrivateKey());
        }
        // A negative account id is not written, so the stored SIP account id survives an update
        // from a user whose id is negative.
        if (user.getSipAccountId() >= 0) {
            contentValues.put("my_info_sipaccountid",
                    user.getSipAccountId());
        }
        if (user.getBindingID() != null) {
            contentValues.put("my_info_bindingid", user.getBindingID());
        }

        // The condition holds for both boolean values, so the passcode switch is written as "true"
        // or "false" on every save. The show-phone and screenshot columns below are handled the
        // same way.
        if (!user.getPasscodeSwitch() || user.getPasscodeSwitch()) {
            contentValues.put("my_info_passcode",
                    user.getPasscodeSwitch() + "");
        }
        if (user.getHeadImgOrignal() != null) {
            contentValues.put("my_info_avatar_url",
                    user.getHeadImgOrignal());
        }
        if (user.getHeadImgThumb() != null) {
            contentValues.put("my_info_thumbnail_url",
                    user.getHeadImgThumb());
        }

        // An empty or null platform is stored as "Android", which keeps the value that
        // updateVersionAndPlatformInfo compares against.
        if (user.getmPlatform() != null
                && !"".equals(user.getmPlatform())) {
            contentValues.put("my_info_platform", user.getmPlatform());
        } else {
            contentValues.put("my_info_platform", "Android");
        }

        contentValues.put("my_info_relationship", "me");
        if (!user.getShowPhoneSwitch() || user.getShowPhoneSwitch()) {
            contentValues.put("my_info_show_phone_switch",
                    user.getShowPhoneSwitch() + "");
        }
        if (user.getAkeyId() != null) {
            contentValues.put("my_info_akey_id", user.getAkeyId());
        }

        if (user.getAppVer() != null) {
            contentValues.put("my_info_app_ver", user.getAppVer());
        }

        if (user.getVersionCode() >= 0) {
            contentValues.put("my_info_ver_code", user.getVersionCode());
        }

        if(user.isScreenShotPunish() || !user.isScreenShotPunish()){
            contentValues.put("my_info_screenshot_punish", user.isScreenShotPunish() + "");
        }

        // Upsert by user name. It updates when a my_info row already exists for the name and
        // inserts otherwise. Both paths return -1 or do nothing when the helper field is null.
        if (isMyInfoExitsByName(user.getName())) {
            Log.d(TAG, "my info update");
            update("my_info", contentValues, "my_info_name=?", new String[]{user.getName()});
        } else {
            Log.d(TAG, "my info insert");
            insert("my_info", contentValues);
        }
    }

    /**
     * Reads the single akey_assistant row named "customerservice". The JID is not stored in the
     * table; it is rebuilt as u10000000000 at the configured XMPP service name. The app version
     * comes from the running app's config, not from the row.
     */
    public User getLocalCustomerService() {
        User user = null;
        if (null == getDBHelper(true)) {
            Log.w(TAG, "db helper is null");
            return null;
        }
        user = queryForObject(new DataBaseHelper.RowMapper<User>() {
            @Override
            public User mapRow(Cursor cursor, int index) {
                User u = new User();
                u.setName(cursor.getString(cursor
                        .getColumnIndex("akey_assistant_name")));
                u.setJID("u10000000000@"
                        + AppConfigManager.getInstance().getServer()
                        .getXmppServiceName());
                u.setGender(cursor.getString(cursor
                        .getColumnIndex("akey_assistant_gender")));
                u.setNickName(cursor.getString(cursor
                        .getColumnIndex("akey_assistant_nickname")));
                u.setRemark(cursor.getString(cursor
                        .getColumnIndex("akey_assistant_remark")));
                u.setContactName(cursor.getString(cursor
						.getColumnIndex("akey_assistant_contactname")));
				u.setRegion(cursor.getString(cursor
                        .getColumnIndex("akey_assistant_location")));

                u.setHeadImgOrignal(cursor.getString(cursor
                        .getColumnIndex("akey_assistant_avatar_url")));

                u.setHeadImgThumb(cursor.getString(cursor
                        .getColumnIndex("akey_assistant_thumbnail_url")));

                u.setAppVer(AppConfigManager.getInstance().getVersion());
                u.setVersionCode(cursor.getLong(cursor
                        .getColumnIndex("akey_assistant_ver_code")));
                u.setSortLetters(cursor.getString(cursor
                        .getColumnIndex("akey_assistant_sortletters")));

                return u;
            }
        }, "select * from akey_assistant where akey_assistant_name=?",
                new String[] { "customerservice" });

        return user;
    }

    /**
     * Accepts either a bare name or a JID, taking the part before '@' when one is present. Any key
     * containing "10000000000" is looked up as "customerservice". Example: "u10000000000@host"
     * becomes "u10000000000", then "customerservice". Null input or a null map gives false.
     */
    public boolean contactersContainsKey(String userNameOrJid) {
        boolean isContain = false;

        if ((userNameOrJid == null) || (contacters == null)) {
            isContain = false;
        } else {
            String key;
            if (userNameOrJid.contains("@")) {
                key = getUserNameByJid(userNameOrJid);
            } else {
                key = userNameOrJid;
            }

            if (key.contains("10000000000")) {
                key = "customerservice";
            }

            isContain = contacters.get(key) != null;
        }

        return isContain;
    }

    /**
     * Uses the same name and customer-service rules as contactersContainsKey. An empty argument
     * logs and returns null. A null map is replaced with an empty one, so this call returns null
     * but later calls find an empty cache rather than null.
     */
    public User getUserIncontacters(String nameOrJid) {
        User u = null;

        if(StringUtil.empty(nameOrJid)){
            Log.e(TAG, "jid is empty.");
        } else {
            if (contacters != null) {
                String userName = nameOrJid;
                if(nameOrJid.contains("@")){
                    userName = getUserNameByJid(nameOrJid);
                }
                if (userName == null) {
                    Log.e(TAG, "user name is null.");
                } else {
                    if(userName.contains("10000000000")){
                        u = contacters.get("customerservice");
                    } else {
                        u = contacters.get(userName);
                    }
                }
            } else {
                Log.e(TAG, "contacters is null.");
                contacters = new ConcurrentHashMap<String, User>();
            }
        }

        return u;
    }

    /**
     * Expects a JID or bare name and removes the friend only from memory; the contacts table is
     * left as it is.
     */
    public void delUserIncontacters(String userjid) {
        String name = getUserNameByJid(userjid);
        contacters.remove(name);
    }

    /**
     * Hashes the bare name exactly as the cache's keys were built. A JID without '@' is used
     * whole.
     */
    public User getUserIn_unsubscribe_contacters_cahe(String userjid) {
        String name = getUserNameByJid(userjid);
        int hashcode = name.hashCode();
        return unsubscribe_contacters_cahe.get(hashcode);
    }

    /**
     * Lazy initialization through the holder class. The JVM creates INSTANCE once, on first use of
     * Loader, without explicit locking.
     */
    public static ContacterManager getInstance() {
        return Loader.INSTANCE;
    }

    static class Loader {
        static final ContacterManager INSTANCE = new ContacterManager();
    }

    /**
     * Checks the contacts table by contact_name. Like the other existence checks below, it goes
     * through getDBHelper, which may fetch the helper on demand.
     */
    public boolean isUserExitsByName(String uname) {
        return getDBHelper(true)
                .isExistsByField("contacts", "contact_name", uname);
    }

    public boolean isCustomerServiceExitsByName(String uname) {
        return getDBHelper(true).isExistsByField("akey_assistant",
                "akey_assistant_name", uname);
    }

    public boolean isMyInfoExitsByName(String uname) {
        return getDBHelper(true).isExistsByField("my_info", "my_info_name",
                uname);
    }

    public boolean isStrangerExitsByName(String uname) {
        return getDBHelper(true).isExistsByField("strangers", "stg_name", uname);
    }


    /**
     * Runs synchronously on the caller's thread and removes only the database row. The in-memory
     * friend map is not touched.
     */
    public void delUserLocal(String name) {
        deleteByField("contacts", "contact_name", name);
    }

    /**
     * Runs on the worker and checks the helper field only when the handler executes. If destroy()
     * cleared the helper before then, the delete is skipped with a warning. Locking on the helper
     * keeps this batch delete from interleaving with other code that locks on it.
     */
    public void batchDeleteLocalUsers(final List<String> names) {
        addUserManagerWork(new BaseHandler() {

            @Override
            public void execute() {
                if (null == mDBHelper || null == names) {
                    Log.w(TAG, "some var is null,del-local-usrs-failed");
                    return;
                }
                synchronized (mDBHelper) {
                    getDBHelper(true).deleteByField("contacts",
                            "contact_name", names);
                }

            }
        });

    }

    /**
     * Maps every contacts row through assembleOneFriend. The result is whatever queryForList
     * returns, which is null when no helper can be obtained.
     */
    private List<User> getAllContactersFromDB() {
        return queryForList(new DataBaseHelper.RowMapper<User>() {
            @Override
            public User mapRow(Cursor cursor, int index) {
                return assembleOneFriend(cursor);
            }
        }, "select * from contacts", null, true);
    }

    /**
     * Builds a friend from one contacts row. The JID is not stored and is rebuilt as name@service
     * name. The alias column feeds the remark nickname through loadNicknameAndNamePY. The push and
     * screenshot flags are parsed with Boolean.parseBoolean, so null or any text other than
     * "true", in any case, gives false.
     */
    private User assembleOneFriend(Cursor cursor) {
        User u = new User();
        u.setName(cursor.getString(cursor.getColumnIndex("contact_name")));
        String nickname = cursor.getString(cursor
                .getColumnIndex("contact_nickname"));
        String namePY = cursor.getString(cursor
                .getColumnIndex("contact_namepy"));
        String sortLetter = cursor.getString(cursor
                .getColumnIndex("contact_sortletters"));
        String namecode = cursor.getString(cursor
                .getColumnIndex("contact_namecode"));
        String firstChar = cursor.getString(cursor
                .getColumnIndex("contact_namefirstchar"));
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        u.loadNicknameAndNamePY(nickname, namePY, sortLetter, namecode,
                firstChar, alias);
        u.setJID(u.getName() + "@"
                + AppConfigManager.getInstance().getServer()
                .getXmppServiceName());
        u.setRemark(cursor.getString(cursor.getColumnIndex("contact_remark")));
        u.setGender(cursor.getString(cursor.getColumnIndex("contact_gender")));

        u.setRegion(cursor.getString(cursor
                .getColumnIndex("contact_location")));
        u.setPublicKey(cursor.getString(cursor
                .getColumnIndex("contact_publickey")));
        u.setBindingID(cursor.getString(cursor
				.getColumnIndex("contact_bindingid")));
        u.setPasscodeSwitch(StringUtil.getDBSwicth(cursor.getString(cursor
				.getColumnIndex("passcode_switch"))));
        u.setAppVer(cursor.getString(cursor.getColumnIndex("app_ver")));
        u.setVersionCode(cursor.getLong(cursor.getColumnIndex("ver_code")));

        // Avatar URLs are set only when present, leaving the User's defaults for rows without
        // them.
        if (cursor.getString(cursor.getColumnIndex("original_avatar_url")) != null) {
            u.setHeadImgOrignal(cursor.getString(cursor
                    .getColumnIndex("original_avatar_url")));
        }

        if (cursor.getString(cursor.getColumnIndex("thumbnail_url")) != null) {
            u.setHeadImgThumb(cursor.getString(cursor
                    .getColumnIndex("thumbnail_url")));
        }

        String showPhoneSwitch = cursor.getString(cursor
                .getColumnIndex("show_phone_switch"));
        u.setShowPhoneSwitch(showPhoneSwitch);

        if (cursor.getString(cursor.getColumnIndex("akey_id")) != null) {
            u.setAkeyId(cursor.getString(cursor.getColumnIndex("akey_id")));
        }
        u.setmPlatform(cursor.getString(cursor.getColumnIndex("platform")));

        String pushStatusDb = cursor.getString(cursor.getColumnIndex("push_status"));

        u.setPushStatus(Boolean.parseBoolean(pushStatusDb));

        String screenSwitchStatusDb = cursor.getString(cursor.getColumnIndex("screen_shot_punish"));

        u.setScreenShotPunish(Boolean.parseBoolean(screenSwitchStatusDb));

        return u;
    }

    public void initDbhelper(DataBaseHelper dbHelper){
        mDBHelper = dbHelper;
    }

    /**
     * Hands the handler to the worker queue. It needs userWork to be non-null, which destroy()
     * breaks until initLocalContacters recreates it.
     */
    public void addUserManagerWork(BaseHandler handler) {
        userWork.addHandler(handler);
    }

    /**
     * Returns everything before the first '@', or the whole string when there is none. Example:
     * "u1@host/res" gives "u1". A null argument throws NullPointerException.
     */
    public String getUserNameByJid(String jid) {
        String[] array = jid.split("@");
        return array[0];
    }

    /**
     * Blocks on a server query for the bare name. On a hit it puts the user into the friend map at
     * once and queues the database write. It returns 0 on success and -1 when the server gives no
     * user for that name.
     */
    public int loadAndUpdateContacter(String jid) {
        String uName = StringUtil.getUserNameByJid(jid);
        HashMap<String, User> usersMap = getStrangerFromServer(uName);
        User user = usersMap != null ? usersMap.get(uName) : null;
        int result = -1;
        if (user != null) {
            addOneUserIntoContacters(user);
            saveOrUpdateUserInfoInDBWithWorker(user);
            result = 0;
        }
        return result;
    }

    /**
     * The order matters. The worker must exist, then the friend map is emptied, then userMe is
     * checked. Only after that are rows loaded, because the self-filter compares against the
     * configured user name. The user's own row and the customer-service entry are handled
     * separately, and the message refresh is queued last so it runs after the caches are rebuilt.
     */
    public void initLocalContacters() {
        if (userWork == null) {
            userWork = new Worker();
            userWork.initilize("ContacterManager WORK!");
        }

        if (contacters != null) {
            contacters.clear();
        } else {
            contacters = new ConcurrentHashMap<String, User>();
        }

        checkUserMe();

        List<User> allFriends = getAllContactersFromDB();

        for (User u : allFriends) {
            if (!AppConfigManager.getInstance().getUsername()
                    .equals(u.getName())) {
                addOneUserIntoContacters(u);
            }
        }

        User u = getLocalCustomerService();
        if (u != null) {
            addOneUserIntoContacters(u);
        }
        addUserManagerWork(new BaseHandler() {
            @Override
            public void execute() {
                MessageManager.getInstance().updateMessagesByLogin();
            }
        });
    }

    /**
     * The first call clones userMe and relabels the clone with the private-cloud name and image.
     * The sort letter "@" and thumb key "private_cloud" are set, and the bitmap is registered
     * under that same key so avatar lookups by thumb resolve to it. Later changes to userMe do not
     * reach this cached clone.
     */
    public User getPrivateCloud() {
        if(privateCloud == null){
            privateCloud = getUserMe().clone();
            privateCloud.setNickName(ApplicationContext.get().getResources().getString(R.string.private_cloud));
            privateCloud.setSortLetters("@");
            privateCloud.setName(ApplicationContext.get().getResources().getString(R.string.private_cloud));
            Bitmap cloudHeadImg = BitmapFactory.decodeResource(ApplicationContext.get().getResources(), R.drawable.private_cloud);
            privateCloud.setHeadImg(cloudHeadImg);
            privateCloud.setHeadImgThumb("private_cloud");
            AvatarManager.getInstance().addAvatarDataIntoMap("private_cloud",cloudHeadImg);
        }
        return privateCloud;
    }

    /**
     * Touching the stranger cache is enough; getmStranger allocates it and queues the database
     * load on first use.
     */
    public void initLocalStrangers() {
        getmStranger();
    }

    /**
     * Projection over ContactsContract phone rows. "data1" is the phone number column, and the two
     * index constants below follow this array's order.
     */
    private static final String[] PHONES_PROJECTION = new String[] { "display_name",
            "data1" };

    private static final int PHONES_DISPLAY_NAME_INDEX = 0;
    private static final int PHONES_NUMBER_INDEX = 1;

    /**
     * Rebuilds the map from the device address book. Numbers are normalized by removing '-',
     * spaces and "+86". Example: "+86 123-4567" is stored as "1234567". When two entries normalize
     * to the same number, the later one's name wins. A failed query is printed and leaves the map
     * empty.
     */
    public void initPhoneContacts() {

        Log.d(TAG, "init phone contacters start on " + DateUtil.getCurDateStr());

        if (phoneContacters != null) {
            phoneContacters.clear();
        } else {
            phoneContacters = new HashMap<String, String>();
        }

        synchronized (phoneContacters) {
            ContentResolver resolver = ApplicationContext.get().getContentResolver();
            Cursor phoneCursor = null;
            try {
                phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        PHONES_PROJECTION, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (phoneCursor != null) {
                while (phoneCursor.moveToNext()) {
                    // 得到手机号码
                    String phoneNumber = phoneCursor
                            .getString(PHONES_NUMBER_INDEX);
                    // 当手机号码为空或者为空字段时 跳过当前循环
                    if (TextUtils.isEmpty(phoneNumber)
                            || TextUtils.isEmpty(phoneNumber.trim()))
                        continue;
                    // 得到联系人名称
                    String contactName = phoneCursor
                            .getString(PHONES_DISPLAY_NAME_INDEX);

                    if (phoneNumber.contains("-")) {
                        phoneNumber = phoneNumber.replace("-", "");
                    }
                    if (phoneNumber.contains(" ")) {
                        phoneNumber = phoneNumber.replace(" ", "");
                    }
                    if (phoneNumber.contains("+86")) {
                        phoneNumber = phoneNumber.replace("+86", "");
                    }

                    phoneContacters.put(phoneNumber, contactName);
                }
                phoneCursor.close();
            }

            Log.i(TAG, "init phone contacters end on " + DateUtil.getCurDateStr());
        }
    }

    /**
     * Returns a new list of every cached friend except the logged-in user, checked through
     * isUserMebyJID. It throws if destroy() has nulled the map.
     */
    public List<User> getContacterList() {
        if (contacters == null){
            throw new RuntimeException("contacters is null");
        }
        User u;
        List<User> userList = new ArrayList<User>();
        Iterator<String> iterator = contacters.keySet().iterator();
        while (iterator.hasNext()) {
            u = contacters.get(iterator.next());
            if (u != null && !isUserMebyJID(u.getJID())) {
                userList.add(u);
            }
        }
        return userList;
    }

    /**
     * Excludes every customer-service account from the returned list. Each service's JID is built
     * as "u" plus its phone number, then the JID of that name, and friends whose JID matches are
     * skipped. Example: phone number "123" removes the friend whose JID is that of "u123". Unlike
     * getContacterList, the logged-in user is not filtered out here.
     */
    public List<User> getFilterContacterList() {
        if (contacters == null){
            throw new RuntimeException("contacters is null");
        }
        User u;
        List<User> users = new ArrayList<User>();
        List<CustomerService> services = CustomerService.getCustomerServiceList();

        List<String> jids = new ArrayList<String>();
        for(int i = 0, size = services.size(); i < size; i++){
            jids.add(StringUtil.getJidByName("u" + services.get(i).getPhoneNumber()));
        }

        ConcurrentHashMap<String, User> contacs = contacters;
        contacs.size();
        Iterator<String> iterator = contacs.keySet().iterator();
        while (iterator.hasNext()) {
            u = contacs.get(iterator.next());
            if(u != null && !jids.contains(u.getJID())) {
                users.add(u);
            }
        }
        return users;
    }

    /**
     * Exact key lookup only. It does no JID splitting and no customer-service redirect, so callers
     * must pass the bare name.
     */
    public User getContacterByUserName(String name) {
        User u = null;
        if (null == contacters || null == name) {
            Log.w(TAG, "some var is null get user failed:" + contacters
                    + ",name:" + name);
            return null;
        }
        u = contacters.get(name);
        return u;
    }

    /**
     * Queues the full-column upsert, so the write happens later on the worker thread, with the
     * User's field values at that time.
     */
    public void saveOrUpdateUserInfoInDBWithWorker(final User u) {
        addUserManagerWork(new BaseHandler() {
            @Override
            public void execute() {
                saveOrUpdateUserInDBWithoutWorker(u);
            }
        });
    }

    /**
     * If the user is a cached friend, the cached copy gets the new id and is put back into the
     * friend map. If not and the user is the logged-in account, it goes through setUserMe and
     * returns 1 without touching the contacts table. Otherwise it updates the contacts row, or
     * inserts one holding only contact_name and akey_id.
     */
    public long updateContacterAkeyIdInDB(User u, String akeyId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("akey_id", akeyId);

        User ru = getContacterByUserName(u.getName());
        if (ru != null) {
            ru.setAkeyId(akeyId);
            addOneUserIntoContacters(ru);
        } else {
            if (getUserMe().getJID().equals(u.getJID())) {
                u.setAkeyId(akeyId);
                setUserMe(u);
                return 1;
            }
        }
        if (isUserExitsByName(u.getName())) {
            return update("contacts", contentValues, "contact_name=?",
                    new String[] { u.getName() });
        } else {
            contentValues.put("contact_name", u.getName());
            return insert("contacts", contentValues);
        }
    }

    /**
     * Convenience form that wraps one update type in a list.
     */
    public Akeychat.UserPublicSetResponse updateUserPublicInfo(
            final User user, int type, UserPublicInfoErrorCodeListener listener) {
        List<Integer> typeList = new ArrayList<Integer>();
        typeList.add(type);
        return updateUserPublicInfo(user, typeList, listener);
    }


    /**
     * Builds one UserPublicSetRequest carrying the fields for every requested type; unknown types
     * add nothing. It sends the request and waits for the reply with the same packet ID. It
     * returns the server's response only on a clean reply and null otherwise. A null user, a
     * missing connection, or an empty type list returns null before anything is sent.
     */
    public Akeychat.UserPublicSetResponse updateUserPublicInfo(final User user, List<Integer> typeList, UserPublicInfoErrorCodeListener listener) {
        Akeychat.UserPublicSetResponse response = null;
        boolean isUpdateAkeyId = false;
        XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();


        if (user == null || conn == null || typeList == null || typeList.isEmpty()) {
            return response;
        }

        Akeychat.UserPublicSetRequest.Builder builder = Akeychat.UserPublicSetRequest.newBuilder();
        for (int type : typeList) {

            switch (type) {

                case UpdateMyInfoEvent.UPDATE_AVATAR:
                    builder.setPhotoOriginalUrl(user.getHeadImgOrignal());
                    builder.setPhotoThumbUrl(user.getHeadImgThumb());

                    break;

                case UpdateMyInfoEvent.UPDATE_REMARK:
                    builder.setRemark(user.getRemark());
                    break;

                case UpdateMyInfoEvent.UPDATE_REGION:
                    builder.setRegion(user.getRegion());
                    break;

                case UpdateMyInfoEvent.UPDATE_NICKNAME:
                    builder.setNickname(user.getNickName());

                    // Only the exact gender text "Female" is sent as Female. Any other value,
                    // including null, is sent as Male.
                    if (Akeychat.Sex.Female.toString().equals(user.getGender())) {
                        builder.setSex(Akeychat.Sex.Female);
                    } else {
                        builder.setSex(Akeychat.Sex.Male);
                    }

                    break;

                case UpdateMyInfoEvent.UPDATE_BINDID:
                    builder.setBindingId(user.getBindingID());
                    break;

                case UpdateMyInfoEvent.UPDATE_PUBLICKEY:
                    builder.setPublicKey(user.getPublicKey());
                    break;

                case UpdateMyInfoEvent.UPDATE_APP_PLT:
                    builder.setAppPlt(Akeychat.AppPlt.Android);
                    break;

                case UpdateMyInfoEvent.UPDATE_APP_VER:
                    builder.setAppVer(user.getAppVer());
                    break;

                case UpdateMyInfoEvent.UPDATE_SHOW_PHONE_SWITCH:
                    builder.setShowPhoneSwitch(user.getShowPhoneSwitch());
                    break;

                // Recorded so the error branch below reports codes 500 and 400 to the listener
                // only when the akey id was part of this request.
                case UpdateMyInfoEvent.UPDATE_AKEYID:
                    isUpdateAkeyId = true;
                    builder.setAkeyid(user.getAkeyId());
                    break;

                case UpdateMyInfoEvent.UPDATE_PASSCODE:
                    builder.setPasscode(user.getPasscodeSwitch());
                    break;

                case UpdateMyInfoEvent.UPDATE_SCREENSHOT_PUNISH:
                    builder.setScreenshotPunish(user.isScreenShotPunish());
                    break;

                default:
                    break;

            }
        }

        UserPublicInfoExtension req = new UserPublicInfoExtension(builder);
        final PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));

        try {
            conn.sendPacket(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when sync all ");
            collector.cancel();
            return null;
        }

        Packet packet = null;
        try {
            // On timeout nextResult yields null, the cast succeeds, and the null branch below logs
            // it, so the method returns null.
            packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            UserPublicInfoExtension extResponse = (UserPublicInfoExtension) packet;
            collector.cancel();

            if (extResponse == null) {
                Log.w(TAG, "response is null when  set publicinfo result");
            } else if (extResponse.getError() != null) {
                Log.w(TAG, "encounter excp (err code) when set publicinfo:"
                        + extResponse.getError().toString());
            } else {
                if (extResponse.getUserPublicSetResponse() != null) {
                    response = extResponse.getUserPublicSetResponse();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when sync all result");
            collector.cancel();
            // A ClassCastException means a non-null packet that is not this extension arrived, so
            // it is read as an error IQ. Codes 500, 501 and 400 are only logged or passed on;
            // every path still returns null here.
            if (e instanceof ClassCastException) {
                // the server answered with an error IQ instead of the expected extension
                IQ error = (IQ) packet;

                if (error.getError().getCode() == 500) {
                    String result = error.getError().getMessage();
                    Log.w(TAG, "set mypublicinfo 500:" + result);
                    if (isUpdateAkeyId && listener != null) {
                        listener.setErrorCode(error.getError().getCode());
                    }
                    return response;
                }

                if (error.getError().getCode() == 501) {
                    String result = error.getError().getMessage();
                    Log.w(TAG, "set mypublicinfo 501:" + result);
                    return response;
                }

                if (error.getError().getCode() == 400) {
                    String result = error.getError().getMessage();
                    Log.w(TAG, "set mypublicinfo 400:" + result);
                    if (isUpdateAkeyId && listener != null) {
                        listener.setErrorCode(error.getError().getCode());
                    }
                    return response;
                }
            }
        }

        return response;
    }

    /**
     * Looks in three places in order: the friend map, the stranger cache, then the server.
     * getOneStrangerByJid creates and caches a placeholder holding only the name and JID when no
     * stranger is cached, and returns it. A null JID returns null.
     */
    public User getUserInfoByJid(String jid) {
        User user = null;
        if (jid == null) {
            Log.w(TAG, "jid is null ,return null user");
        } else {
            user = getContacterByUserName(getUserNameByJid(jid));
            if (user == null) {
                user = getOneStrangerByJid(jid);
                if(user == null){
                    user = getUserByName(getUserNameByJid(jid), true);
                }
            }
        }

        return user;
    }

    /**
     * Same lookup order as getUserInfoByJid but takes a bare name. The stranger lookup creates a
     * placeholder entry when none exists.
     */
    public User getUserInfoByName(String name) {
        User user = getContacterByUserName(name);

        if (user == null) {
            user = getOneStrangerByName(name, true);

            if (user != null) {
                Log.i(TAG, "return user info in strangers br.");
            }else{
                user = getUserByName(name, true);
            }
        }

        return user;
    }

    /**
     * Persists the stranger asynchronously through StrangerSaveHandler on the worker queue. A null
     * user is logged and ignored.
     */
    public void saveStrangerIntoDB(final User savedUser) {
        if(savedUser == null){
            Log.w(TAG, "save user to local failed for null user");
            return;
        }
        addUserManagerWork(new StrangerSaveHandler(savedUser));
    }

    /**
     * Blocks on a server query. The result counts only when it has both a JID and a nickname;
     * anything else returns null. When needAddToStg is true, an accepted user is merged into the
     * stranger cache and queued for saving.
     */
    public User getUserByName(String name ,boolean needAddToStg) {
        User user = null;
        final HashMap<String, User> getStangers = getStrangerFromServer(name);
        if (getStangers != null) {
            user = getStangers.get(name);
        }

        if (user != null && user.getJID() != null
                && user.getNickName() != null) {
            if (needAddToStg) {
                addOrUpdateStrangerInRamAndDB(user);
            }
        } else {
            Log.w(TAG, "get one user from server failed,name:" + name);
            user = null;
        }

        return user;
    }

    /**
     * Sends a basic-info query for one key and blocks for the reply. It returns the reply's map of
     * queried users, which callers read by the bare name. It returns null on no connection, send
     * failure, timeout, or an error reply of any code.
     */
    public HashMap<String, User> getStrangerFromServer(String key) {
        XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
        final QueryUserBasicStranger req = new QueryUserBasicStranger(key);
        QueryUserBasicStranger queryUserBasicStranger = null;
        if (null == conn) {
            Log.w(TAG, "connection is null query user failed");
            return null;
        }
        // 创建一个响应对象
        final PacketCollector collector = conn
                .createPacketCollector(new PacketIDFilter(req.getPacketID()));

        try {
            conn.sendPacket(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query user ");
            return null;
        }

        Packet packet = null;
        try {
            packet = collector
                    .nextResult(SmackConfiguration.getPacketReplyTimeout());
            queryUserBasicStranger = (QueryUserBasicStranger) packet;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) whenquery user result");
            collector.cancel();
            if (e instanceof ClassCastException) {
                IQ error = (IQ) packet;

                if (error.getError().getCode() == 500) {
                    String result = error.getError().getMessage();
                    Log.w(TAG, "query user text:" + result);
                    return null;
                }

                if (error.getError().getCode() == 501) {
                    String result = error.getError().getMessage();
                    Log.w(TAG, "query user:" + result);
                    return null;
                }

                if (error.getError().getCode() == 400) {
                    return null;
                }
            }

            return null;
        }
        if (queryUserBasicStranger == null) {
            Log.w(TAG, "response is null when  query user result");
        } else {
            return queryUserBasicStranger.getmQueryedUsers();
        }
        return null;

    }

    /**
     * Asks the server to create a roster entry for the JID with the given tips text. No name or
     * groups are sent, and any XMPPException reaches the caller.
     */
    public void createSubscriber(String userJid, String nickname, String tips)
            throws XMPPException {
        RosterEntryRequest.createEntry(XmppConnectionManager
                .getInstance()
                .getConnection(),
                userJid, null, null, tips);
        Log.i(TAG, "createSubsriber tips:" + tips);
    }

    /**
     * Removes the roster entry when one exists, then drops the user from the friend map. If there
     * is no connection or roster it returns early and the friend map is left unchanged.
     */
    public void removeSubscriber(String userJid) throws XMPPException {
        Log.i(TAG, "remove subsriber :" + userJid);
        Roster roster = null;
        if (XmppConnectionManager.getInstance().getConnection() != null) {
            roster = XmppConnectionManager.getInstance().getConnection()
                    .getRoster();
        }
        if (roster == null) {
            Log.w(TAG, "roster is null");
            return;
        }
        RosterEntry entry = roster.getEntry(userJid);
        if (entry != null) {
            roster.removeEntry(entry);
        }
        contacters.remove(getUserNameByJid(userJid));
    }

    /**
     * Sends a bare presence of the given type to the target. It assumes a live connection; a null
     * connection throws.
     */
    public void sendSubscribe(Presence.Type type, String to) throws XMPPException {
        Presence presence = new Presence(type);
        presence.setTo(to);
        XmppConnectionManager.getInstance().getConnection()
                .sendPacket(presence);
    }

    /**
     * Stops the worker, closes the database, then empties and nulls the friend, stranger and
     * phone-contact caches. userMe, privateCloud, temporary users and the unsubscribe cache are
     * kept. After this, lookups needing the friend map return null or throw until
     * initLocalContacters runs.
     */
    public void destroy() {

        if (userWork != null) {
            userWork.destroy();
            userWork = null;
        }
        if (null != mDBHelper) {
            mDBHelper.closeDatabase(null);
            mDBHelper = null;
        }
        if (contacters != null) {
            contacters.clear();
            contacters = null;
        }

        if (mStrangers != null) {
            mStrangers.clear();
            mStrangers = null;
        }

        if (phoneContacters != null) {
            phoneContacters.clear();
            phoneContacters = null;
        }
    }

    /**
     * Keeps userMe only when it has a name equal to the configured account name. Otherwise it
     * reloads from my_info. This guards against holding a previous account's record after a user
     * switch.
     */
    public void checkUserMe() {
        if (userMe != null && !StringUtil.isEmptyString(userMe.getName())
                && AppConfigManager.getInstance().getUsername().equals(userMe.getName())) {
            Log.i(TAG, "user me is not null:" + userMe.hashCode() + ",userme:"
                    + userMe);
        } else {
            Log.e(TAG, "userMe is null!");
            userMe = getLocalUserMe(AppConfigManager.getInstance()
                    .getUsername());

        }
    }

    /**
     * The argument is ignored. It returns the shared helper and fetches it from DataBaseHelper
     * when the static field is null.
     */
    private DataBaseHelper getDBHelper(boolean isFriend) {
        if (mDBHelper == null) {
            Log.w(TAG, "dbhelper is null get again");
            mDBHelper = DataBaseHelper.getDataBaseHelper();
        }

        return mDBHelper;
    }

    /**
     * Ignores null users, users with a null name, and the logged-in account. A new stranger is
     * cached by reference, while a known one has the new fields merged into the cached object. The
     * argument itself is then queued for saving, whichever branch ran.
     */
    public void addOrUpdateStrangerInRamAndDB(User user) {
        if (user == null || user.getName() == null) {
            return;
        }
        if (user.getName() != null
                && user.getName().equals(
                AppConfigManager.getInstance().getUsername())) {
            return;
        }
        User stg = getOneStrangerByName(user.getName(), false);
        if (stg == null) {
            addOneStrangerIntoRam(user);
        } else {
            updateOldUserByNewUser(stg, user);
        }
        saveStrangerIntoDB(user);
    }

    public User getOneStrangerByJid(String jid) {
        String uName = getUserNameByJid(jid);
        return getOneStrangerByName(uName, true);
    }

    /**
     * Synchronized together with addOneStrangerIntoRam so that checking for an entry and creating
     * a placeholder cannot interleave with another insert. When isNeedInitialize is true the
     * result is never null: a placeholder with only name and JID is created and cached.
     */
    public synchronized User getOneStrangerByName(String uName, boolean isNeedInitialize) {
        User stg = getmStranger().get(uName.hashCode());
        if (stg == null && isNeedInitialize) {
            stg = new User();
            stg.setName(uName);
            stg.setJID(StringUtil.getJidByName(uName));
            addOneStrangerIntoRam(stg);
        }

        return stg;
    }

    /**
     * Only friends can get an alias. The alias is sent to the server as an extended property
     * first, and the in-memory remark nickname changes only when that call returns "success". The
     * database is not updated here.
     */
    public boolean setUserRemarkNickName(String jid, String name) {
        boolean result = false;
        result = false;
        Log.i(TAG, "setRemarkNickName IN > jid :" + jid + " newname remark :"
                + name);

        if (StringUtil.empty(jid) || name == null) {
            return result;
        }

        if (contactersContainsKey(jid)) {
            User user = getUserIncontacters(jid);
            if (user != null) {
                JSONObject json = new JSONObject();
                json.put("name", user.getName());
                json.put("alias", name);
                if ("success".equals(setUserExtendProperties(json))) {
                    user.setRemarkNickName(name);
                    result = true;
                }
                return result;
            }
            Log.i(TAG, "user is null");
        }
        Log.i(TAG, "NO THIS FRIEND");
        return result;
    }

    /**
     * The first call allocates the array with capacity 50 and queues getAllStrangersList. Until
     * that handler runs, callers see an empty or partly filled cache.
     */
    private SparseArray<User> getmStranger() {
        if (mStrangers == null) {
            mStrangers = new SparseArray<User>(50);
            addUserManagerWork(new BaseHandler() {
                @Override
                public void execute() {
                    getAllStrangersList();
                }
            });
        }
        return mStrangers;
    }

    /**
     * The returned list is not what fills the cache. Each row goes through assembleOneStranger,
     * which creates or fetches the cached entry, so the cache is filled as a side effect. A null
     * query result becomes an empty list.
     */
    private List<User> getAllStrangersList() {
        long time = System.currentTimeMillis();
        Log.i(TAG, "start query all strangers");
        List<User> stragers = queryForList(
                new DataBaseHelper.RowMapper<User>() {
                    @Override
                    public User mapRow(Cursor cursor, int index) {
                        return assembleOneStranger(cursor);
                    }
                }, "select * from strangers", null, false);
        if (stragers == null) {
            stragers = new ArrayList<User>();
        } else {
            long time2 = System.currentTimeMillis();
            Log.i(TAG, "query all strangers over,consume time:" + (time2 - time));
        }

        return stragers;
    }

    /**
     * Fetches or creates the cached stranger for the row's name and overwrites its fields with the
     * row, so cached strangers follow the table after a load. The alias argument is null because
     * the strangers table has no alias.
     */
    private User assembleOneStranger(Cursor cursor) {
        String uName = cursor.getString(cursor.getColumnIndex("stg_name"));
        User stg = getOneStrangerByName(uName, true);
        String nickname = cursor.getString(cursor
                .getColumnIndex("stg_nick_name"));
        String namePY = cursor
                .getString(cursor.getColumnIndex("stg_name_py"));
        String sortLetter = cursor.getString(cursor
                .getColumnIndex("stg_sort_letter"));
        String namecode = cursor.getString(cursor
                .getColumnIndex("stg_name_code"));
        String firstChar = cursor.getString(cursor
                .getColumnIndex("stg_name_initial"));
        stg.loadNicknameAndNamePY(nickname, namePY, sortLetter, namecode,
                firstChar, null);
        stg.setRemark(cursor.getString(cursor
                .getColumnIndex("stg_remark")));
        stg.setGender(cursor.getString(cursor
                .getColumnIndex("stg_gender")));
        stg.setRegion(cursor.getString(cursor
                .getColumnIndex("stg_location")));

        stg.setHeadImgOrignal(cursor.getString(cursor
                .getColumnIndex("stg_org_avt_url")));
        stg.setHeadImgThumb(cursor.getString(cursor
                .getColumnIndex("stg_thumb_url")));
        return stg;
    }

    /**
     * Removes only the cache entry. An empty name is refused so that the hash of "" is never used
     * as a key.
     */
    public void removeOneStrangerFromRam(String name) {
        if (TextUtils.isEmpty(name)) {
            Log.w(TAG, "user name is empty,do not delete stranger");
            return;
        }
        getmStranger().delete(name.hashCode());
    }


    public int deleteOneStrangerFromDB(String uName) {
        return deleteByField("strangers", "stg_name", uName);
    }

    public void deleteStrangersFromDB(ArrayList<String> uNames) {
        deleteByField("strangers", "stg_name", uNames);
    }

    /**
     * Returns -1 for a null user, the logged-in account, or a user with an empty display name.
     * Otherwise it returns the updated row count when a row exists for the name, or the insert
     * result.
     */
    public long addOneStrangerOrUpdateInDB(User user) {
        long result = -1;
        if (user == null
                || AppConfigManager.getInstance().getUsername()
                .equals(user.getName())) {
            // 不需要保存自己
            Log.w(TAG, "user is null or its me so save stranger failed.");
            return result;
        }

        boolean isStgExits = false;
        isStgExits = isStrangerExitsByName(user.getName());

        ContentValues contentValues = getStrangerContentValues(user);

        if(TextUtils.isEmpty(user.getDisplayName())){
            return result;
        }

        if (isStgExits) {
            result = update("strangers", contentValues, "stg_name=?",
                    new String[] { user.getName() });
        } else {
            result = insert("strangers", contentValues);
        }
        return result;
    }

    /**
     * Every column is written, including nulls, so an update replaces all stored stranger fields.
     * Gender must be non-null because toString is called on it.
     */
    private ContentValues getStrangerContentValues(User user) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("stg_name", user.getName());
        contentValues.put("stg_nick_name", user.getNickName());
        contentValues.put("stg_remark", user.getRemark());
        contentValues.put("stg_gender", user.getGender().toString());
        contentValues.put("stg_location", user.getRegion());
        contentValues.put("stg_name_py", user.getNamepy());

        contentValues.put("stg_name_initial", user.getNameFirstChar());
        contentValues.put("stg_sort_letter", user.getSortLetters());
        contentValues.put("stg_name_code", user.getNamecode());

        contentValues.put("stg_org_avt_url", user.getHeadImgOrignal());
        contentValues.put("stg_thumb_url", user.getHeadImgThumb());
        return contentValues;
    }

    /**
     * Defers the batch insert to the worker queue.
     */
    public void batchSaveStranger(final ArrayList<Object> strangers) {
        addUserManagerWork(new BaseHandler() {

            @Override
            public void execute() {
                batchSaveStrangerWithoutWorker(strangers);
            }
        });
    }

    /**
     * The first element decides how the whole list is read, as User or as GroupUser, so the list
     * must hold one type only. A mixed list throws ClassCastException. The logged-in account is
     * skipped. All rows are inserted in one call, with no existence check.
     */
    public void batchSaveStrangerWithoutWorker(ArrayList<Object> strangers) {
        if (null == mDBHelper || strangers == null || strangers.size() == 0) {
            return;
        }

        User user;
        long startTime = System.currentTimeMillis();
        ArrayList<ContentValues> contents = new ArrayList<ContentValues>();

        Object obj = strangers.get(0);
        if (obj instanceof User) {
            for(Object stranger : strangers) {
                user = (User) stranger;
                if (user != null
                        && !AppConfigManager.getInstance().getUsername()
                        .equals(user.getName())) {
                    contents.add(getStrangerContentValues(user));
                }
            }
        } else if (obj instanceof GroupUser){
            GroupUser groupuser;
            for(Object stranger : strangers) {
                groupuser = (GroupUser) stranger;
                if (groupuser != null
                        && !AppConfigManager.getInstance().getUsername()
                        .equals(groupuser.getName())) {
                    contents.add(getStrangerContentValues(((GroupUser) stranger).getUser()));
                }
            }
        }
        getDBHelper(false).insert("strangers", contents);
        long endTime = System.currentTimeMillis();
        Log.i(TAG,
                "batch save-stg consume time:" + (endTime - startTime)
                        + ",size:" + strangers.size());

    }

    /**
     * Looks in the friend map first, then the stranger cache, creating a placeholder only when
     * needInitialize is true. It asks the server only when nothing was found and needGetFromServer
     * is true; a server hit is cached and saved as a stranger.
     */
    public User getUserInfoByName(String name, boolean needGetFromServer,
            boolean needInitialize) {
        User u = contacters.get(name);
        if (u == null) {
            u = getOneStrangerByName(name, needInitialize);
            if (u == null && needGetFromServer) {
                u = getUserByName(name ,true);
            }
        }
        return u;
    }

    /**
     * Full upsert of a friend row using every column listed by getUpdatingColunms.
     */
    public long saveOrUpdateUserInDBWithoutWorker(User u) {
        return updateSpecifiedUserInfoInDB(u, getUpdatingColunms());
    }

    /**
     * Full upsert of the customer-service row. "akey_assistant_comment" is filled from the remark
     * nickname in updateSpecifiedCustomerServiceInDB.
     */
    public long saveOrUpdateCustomerServiceInDBWithoutWorker(User u) {
        String[] willUpdateColumns = new String[] {
                "akey_assistant_name",
                "akey_assistant_nickname",
                "akey_assistant_remark",
                "akey_assistant_gender",
                "akey_assistant_contactname",
                "akey_assistant_location",
                "akey_assistant_namepy",
                "akey_assistant_namefirstchar",
                "akey_assistant_sortletters",
                "akey_assistant_namecode",
                "akey_assistant_app_ver",
                "akey_assistant_comment",
                "akey_assistant_avatar_url",
                "akey_assistant_platform",
                "akey_assistant_ver_code",
                "akey_assistant_thumbnail_url",
                "akey_assistant_show_phone_switch",
                "akey_assistant_akey_id" };
        return updateSpecifiedCustomerServiceInDB(u, willUpdateColumns);
    }

    /**
     * Stores the flag as a "true"/"false" string, which assembleOneFriend parses back. It only
     * updates, so a friend without a row is left as it is.
     */
    public long updateContactPushStatus(User u) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("push_status", u.getPushStatus() + "");
        return update("contacts", contentValues, "contact_name=?",
                new String[] { u.getName() });
    }

    /**
     * Writes the alias together with the pinyin and sort fields, so sorting stays consistent with
     * the alias. It updates only and never inserts.
     */
    public long updateContactAlias(User u) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("alias", u.getRemarkNickName());
        contentValues.put("contact_namepy", u.getNamepy());
        contentValues.put("contact_namefirstchar", u.getNameFirstChar());
        contentValues.put("contact_sortletters", u.getSortLetters());
        contentValues.put("contact_namecode", u.getNamecode());
        return update("contacts", contentValues, "contact_name=?",
                new String[] { u.getName() });
    }

    /**
     * Name and JID are always copied, even when the update is refused. The rest is copied only
     * when the old version code is not greater than the new one. Example: old 5 and new 4 returns
     * -1 after copying only name and JID; old 5 and new 5 copies everything. Nickname, avatars and
     * akey id are overwritten only by non-empty or non-null values. Remark, region, binding id,
     * public key and app version are overwritten even with null.
     */
    private int updateOldUserByNewUser(User odlUser, User newUser) {
        int result = -1;
        if (odlUser == null || newUser == null) {
            Log.w(TAG, "old user does not in contacters or user is null");
            return result;
        }

        odlUser.setName(newUser.getName());
        odlUser.setJID(newUser.getJID());
        if (odlUser.getVersionCode() > newUser.getVersionCode()) {
            Log.w(TAG, "old-ver-code:" + odlUser.getVersionCode()
                    + ",new-ver-code:" + newUser.getVersionCode());
            return result;
        }

        odlUser.setVersionCode(newUser.getVersionCode());
        if (!StringUtil.empty(newUser.getNickName())) {
            odlUser.setNickName(newUser.getNickName());
        }
        if (newUser.getGender() != null) {
            odlUser.setGender(newUser.getGender().toString());
        }

        odlUser.setRemark(newUser.getRemark());
        odlUser.setRegion(newUser.getRegion());

        if (!StringUtil.empty(newUser.getHeadImgThumb())) {
            String newThumb = newUser.getHeadImgThumb();
            odlUser.setHeadImgThumb(newThumb);
        }
        if (!StringUtil.empty(newUser.getHeadImgOrignal())) {
            odlUser.setHeadImgOrignal(newUser.getHeadImgOrignal());
        }

        odlUser.setBindingID(newUser.getBindingID());
        odlUser.setPublicKey(newUser.getPublicKey());

        // The logged-in account's platform is not copied, so it keeps the value set locally by
        // updateVersionAndPlatformInfo and setUserMe.
        if(!AppConfigManager.getInstance().getUsername()
                .equals(newUser.getName())){
            odlUser.setmPlatform(newUser.getmPlatform());
        }
        odlUser.setAppVer(newUser.getAppVer());
        odlUser.setShowPhoneSwitch(newUser.getShowPhoneSwitch() + "");

        if (newUser.getAkeyId() != null) {
            odlUser.setAkeyId(newUser.getAkeyId());
        }
        odlUser.setPasscodeSwitch(newUser.getPasscodeSwitch());
        odlUser.setScreenShotPunish(newUser.isScreenShotPunish());
        result = 0;

        return result;
    }

    /**
     * Puts or replaces the friend under its name. A null map, a null user or a null name is logged
     * and ignored. Names starting with u10000000000 produce a printed stack trace for diagnostics,
     * but the insert still goes ahead.
     */
    public void addOneUserIntoContacters(User u) {
        if (null == contacters) {
            Log.w(TAG, "contacters is null add into contacters failed:" + u);
            return;
        }
        if (u == null || u.getName() == null) {
            String name = null;
            if (u != null) {
                name = u.getName();
            }

            Log.w(TAG, "user is null add into contacters failed:" + name);

            return;
        }

        if(u.getName().startsWith("u10000000000")){
            new Exception("custom service").printStackTrace();
        }

        contacters.put(u.getName(), u);
    }

    /**
     * Maps each requested column name to the matching User field; unknown names are ignored.
     * contact_name is always added so that an insert creates a usable row. It returns -1 for a
     * null user or an unset helper field, and 0 when there is nothing to write. Otherwise it
     * updates or inserts by name and returns the row count or the insert result.
     */
    public long updateSpecifiedUserInfoInDB(User u, String... columnNames) {
        long result = -1;
        if (u == null) {
            Log.w(TAG, "updaate user failed,user is null");
            return result;

        }
        // Checks the field directly instead of calling getDBHelper, so this fails until
        // initDbhelper, or an earlier getDBHelper call, has set the helper.
        if (mDBHelper == null) {
            Log.w(TAG, "updaate user failed,db is null,name:" + u.getName());
            return result;
        }
        if (columnNames == null || columnNames.length == 0) {
            Log.w(TAG, "column is empty,update user failed,u:" + u.getName());
            return 0;
        }

        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < columnNames.length; i++) {
            String columnName = columnNames[i];
            if ("contact_name".equals(columnName)) {
                contentValues.put("contact_name", u.getName());
            } else if ("contact_nickname".equals(columnName)) {
                contentValues.put("contact_nickname", u.getNickName());
            } else if ("contact_namepy".equals(columnName)) {
                contentValues.put("contact_namepy", u.getNamepy());
            } else if ("contact_namefirstchar".equals(columnName)) {
                contentValues.put("contact_namefirstchar", u.getNameFirstChar());
            } else if ("contact_sortletters".equals(columnName)) {
                contentValues.put("contact_sortletters", u.getSortLetters());
            } else if ("contact_remark".equals(columnName)) {
                contentValues.put("contact_remark", u.getRemark());
            } else if ("contact_gender".equals(columnName)) {
                contentValues.put("contact_gender", u.getGender().toString());
            } else if ("contact_location".equals(columnName)) {
                contentValues.put("contact_location", u.getRegion());
            } else if ("contact_publickey".equals(columnName)) {
                contentValues.put("contact_publickey", u.getPublicKey());
            } else if ("contact_bindingid".equals(columnName)) {
                contentValues.put("contact_bindingid", u.getBindingID());
            } else if ("passcode_switch".equals(columnName)) {
                contentValues.put("passcode_switch", u.getPasscodeSwitch() + "");

            } else if ("app_ver".equals(columnName)) {
                contentValues.put("app_ver", u.getAppVer());
            } else if ("alias".equals(columnName)) {
                contentValues.put("alias", u.getRemarkNickName());
            } else if ("original_avatar_url".equals(columnName)) {
                contentValues.put("original_avatar_url", u.getHeadImgOrignal());
            } else if ("platform".equals(columnName)) {
                contentValues.put("platform", u.getmPlatform());
            } else if ("thumbnail_url".equals(columnName)) {
                contentValues.put("thumbnail_url", u.getHeadImgThumb());
            } else if ("contact_namecode".equals(columnName)) {
                contentValues.put("contact_namecode", u.getNamecode());
            } else if ("show_phone_switch".equals(columnName)) {
                contentValues.put("show_phone_switch",
                        u.getShowPhoneSwitch() + "");
            } else if ("akey_id".equals(columnName)) {
                contentValues.put("akey_id", u.getAkeyId());
            } else if ("ver_code".equals(columnName)) {
                contentValues.put("ver_code", u.getVersionCode());
            } else if ("push_status".equals(columnName)) {
                contentValues.put("push_status", u.getPushStatus() + "");
            } else if("screen_shot_punish".equals(columnName)){
                contentValues.put("screen_shot_punish", u.isScreenShotPunish() + "");
            }
        }

        if (contentValues.size() == 0) {
            Log.w(TAG, "update user:" + u.getName() + "'s nothing");
            return 0;
        }

        if (!contentValues.containsKey("contact_name")) {
            contentValues.put("contact_name", u.getName());
        }

        boolean isUserExit = true;
        isUserExit = isUserExitsByName(u.getName());

        if (isUserExit) {
            result = update("contacts", contentValues, "contact_name=?",
                    new String[] { u.getName() });
        } else {
            result = insert("contacts", contentValues);
        }

        return result;

    }

    /**
     * Same scheme as updateSpecifiedUserInfoInDB, for the akey_assistant table. The name and
     * nickname checks form a separate if-chain from the rest, but since column names are distinct
     * each column is still matched once. "akey_assistant_headimg" is accepted and writes nothing.
     */
    public long updateSpecifiedCustomerServiceInDB(User u, String... columnNames) {
        long result = -1;
        if (u == null) {
            Log.w(TAG, "updaate user failed,user is null");
            return result;

        }
        if (mDBHelper == null) {
            Log.w(TAG, "updaate user failed,db is null,name:" + u.getName());
            return result;
        }
        if (columnNames == null || columnNames.length == 0) {
            Log.w(TAG, "column is empty,update user failed,u:" + u.getName());
            return 0;
        }

        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < columnNames.length; i++) {
            String columnName = columnNames[i];
            if ("akey_assistant_name".equals(columnName)) {
                contentValues.put("akey_assistant_name", u.getName());
            } else if ("akey_assistant_nickname".equals(columnName)) {
                contentValues.put("akey_assistant_nickname", u.getNickName());
            }

            if ("akey_assistant_remark".equals(columnName)) {
                contentValues.put("akey_assistant_remark", u.getRemark());
            } else if ("akey_assistant_namepy".equals(columnName)) {
                contentValues.put("akey_assistant_namepy", u.getNamepy());
            } else if ("akey_assistant_namefirstchar".equals(columnName)) {
                contentValues.put("akey_assistant_namefirstchar",
                        u.getNameFirstChar());
            } else if ("akey_assistant_sortletters".equals(columnName)) {
                contentValues.put("akey_assistant_sortletters",
                        u.getSortLetters());
            } else if ("akey_assistant_gender".equals(columnName)) {
                contentValues.put("akey_assistant_gender", u.getGender()
                        .toString());
            } else if ("akey_assistant_contactname".equals(columnName)) {
                contentValues.put("akey_assistant_contactname",
                        u.getContactName());
            } else if ("akey_assistant_location".equals(columnName)) {
                contentValues.put("akey_assistant_location", u.getRegion());
            } else if ("akey_assistant_gloablid".equals(columnName)) {
                contentValues.put("akey_assistant_gloablid", u.getGlobalID());
            } else if ("akey_assistant_publickey".equals(columnName)) {
                contentValues.put("akey_assistant_publickey", u.getPublicKey());
            } else if ("akey_assistant_privatekey".equals(columnName)) {
                contentValues.put("akey_assistant_privatekey",
                        u.getPrivateKey());
            } else if ("akey_assistant_sipaccountid".equals(columnName)) {
                contentValues.put("akey_assistant_sipaccountid",
                        u.getSipAccountId());
            } else if ("akey_assistant_bindingid".equals(columnName)) {
                contentValues.put("akey_assistant_bindingid", u.getBindingID());
            } else if ("akey_assistant_passcode".equals(columnName)) {
                contentValues.put("akey_assistant_passcode", u.getPasscodeSwitch());
            } else if ("akey_assistant_app_ver".equals(columnName)) {
                contentValues.put("akey_assistant_app_ver", u.getAppVer());
            } else if ("akey_assistant_comment".equals(columnName)) {
                contentValues.put("akey_assistant_comment", u.getRemarkNickName());
            } else if ("akey_assistant_avatar_url".equals(columnName)) {
                contentValues.put("akey_assistant_avatar_url",
                        u.getHeadImgOrignal());
            } else if ("akey_assistant_platform".equals(columnName)) {
                contentValues.put("akey_assistant_platform", u.getmPlatform());
            } else if ("akey_assistant_thumbnail_url".equals(columnName)) {
                contentValues.put("akey_assistant_thumbnail_url",
                        u.getHeadImgThumb());
            } else if ("akey_assistant_headimg".equals(columnName)) {

            }
            else if ("akey_assistant_namecode".equals(columnName)) {
                contentValues.put("akey_assistant_namecode", u.getNamecode());
            } else if ("akey_assistant_headimg_hash".equals(columnName)) {
                contentValues.put("akey_assistant_headimg_hash",
                        u.getHeadImgHash());
            } else if ("akey_assistant_show_phone_switch".equals(columnName)) {
                contentValues.put("akey_assistant_show_phone_switch",
                        u.getShowPhoneSwitch());
            } else if ("akey_assistant_akey_id".equals(columnName)) {
                contentValues.put("akey_assistant_akey_id", u.getAkeyId());
            } else if ("akey_assistant_ver_code".equals(columnName)) {
                contentValues.put("akey_assistant_ver_code", u.getVersionCode());
            }
        }

        if (contentValues.size() == 0) {
            Log.w(TAG, "update user:" + u.getName() + "'s nothing");
            return 0;
        }

        if (!contentValues.containsKey("akey_assistant_name")) {
            contentValues.put("akey_assistant_name", u.getName());
        }

        boolean isUserExit = true;

        isUserExit = isCustomerServiceExitsByName(u.getName());

        if (isUserExit) {
            result = update("akey_assistant", contentValues,
                    "akey_assistant_name=?", new String[] { u.getName() });
        } else {
            result = insert("akey_assistant", contentValues);
        }

        return result;

    }

    /**
     * Covers every column that updateSpecifiedUserInfoInDB knows, so
     * saveOrUpdateUserInDBWithoutWorker writes the complete friend row.
     */
    private String[] getUpdatingColunms() {
        return new String[] { "contact_name",
                "contact_nickname", "contact_remark", "contact_gender",
                "contact_location", "contact_namepy",
                "contact_namefirstchar", "contact_sortletters",
                "contact_namecode", "contact_publickey", "contact_bindingid",
                "passcode_switch", "app_ver", "ver_code", "alias",
                "original_avatar_url", "platform",
                "thumbnail_url", "show_phone_switch", "akey_id", "push_status",
                "screen_shot_punish"};
    }

    /**
     * Like getUserByName but without validating or caching the result. It returns null when the
     * server gives nothing for the name.
     */
    public User getOneStrangerFormServer(String name) {
        final HashMap<String, User> stragers = getStrangerFromServer(name);
        User stg = null;
        if (stragers != null) {
            stg = stragers.get(name);
        }

        return stg;
    }

    /**
     * Put replaces any stranger already stored under the same name hash.
     */
    public synchronized void addOneStrangerIntoRam(User u) {
        if (u == null || u.getName() == null) {
            Log.w(TAG, "u or name is null add failed");
            return;
        }

        getmStranger().put(u.getName().hashCode(), u);
    }


    /**
     * Cached only in memory and replaced by a later user with the same name.
     */
    public void addOneTempUser(User u) {
        if (u == null || u.getName() == null) {
            Log.w(TAG, "u or user name is null");
            return;
        }
        mTempUsers.put(u.getName().hashCode(), u);
    }

    public User getOneTempUser(String name) {
        User u = null;
        if (name == null) {
            Log.w(TAG, "name is null get tmp user fialed");
            return null;
        }
        u = mTempUsers.get(name.hashCode());
        return u;
    }

    /**
     * Asks the server for accounts matching the key and keeps only entries whose returned id
     * equals the key exactly. Each match is resolved as a cached friend, the logged-in user, or a
     * fresh server fetch; with several matches the last one wins. Any exception is swallowed, and
     * the user resolved so far, possibly null, is returned.
     */
    public User queryUserFromServer(final String key) {
        XMPPConnection conn = XmppConnectionManager.getInstance().getConnection();
        AsimIDForSearchExtension req = new AsimIDForSearchExtension(key);
        if (null == conn) {
            Log.w(TAG, "connection is null query user failed");
            return null;
        }
        final PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));

        User user = null;
        try {
            conn.sendPacket(req);
            AsimIDForSearchExtension asimIDForSearchExtension = (AsimIDForSearchExtension) collector.nextResult(
            SmackConfiguration.getPacketReplyTimeout());
            collector.cancel();

            if (asimIDForSearchExtension == null) {
                Log.w(TAG, "server_unavaiable");
                return null;
            } else {
                List<SearchUserWithAsimIdAndPhoneNumber> list = asimIDForSearchExtension.getAsimIdAndPhoneNumbers();
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        String username = list.get(i).getmName();
                        String akeyid = list.get(i).getmAsimId();
                        if (akeyid != null && akeyid.equals(key)) {
                            if (contactersContainsKey(username)) {
                                user = getUserIncontacters(StringUtil.getJidByName(username));
                            } else if (getUserMe().getName().equals(username)) {
                                user = getUserMe();
                            } else {
                                user = getOneStrangerFormServer(username);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "not find user");
            collector.cancel();
        }

        return user;
    }

    /**
     * Linear scan over the friend map that returns the first friend whose akey id equals the
     * argument. It returns null when there is no match, or when the map or the id is null.
     */
    public User getUserByAkeyId(String akeyid) {
        if (contacters == null || akeyid == null) {
            Log.w(TAG, "contacts or akey id is null,akeyid:" + akeyid);
            return null;
        }
        User u = null;

        Iterator<String> iterator = contacters.keySet().iterator();
        while (iterator.hasNext()) {
            u = contacters.get(iterator.next());
            if (akeyid.equals(u.getAkeyId())) {
                return u;
            }
        }

        Log.w(TAG, "do not find user by akeyid:" + akeyid);
        return null;
    }

    /**
     * Returns "success" only on a clean reply, after recording the reply's version code as the
     * "my_private_info" sync version. Otherwise it returns the reply's error text, a localized
     * message, the 500 error message, or null on timeout. setUserRemarkNickName depends on the
     * exact "success" string.
     */
    public String setUserExtendProperties(JSONObject json) {
        String status = null;
        XMPPConnection connection = null;

        if (json == null) {
            Log.w(TAG, "invalid properties name send sw failed");
            return status;
        }
        UserEXPropertySetExtension req = new UserEXPropertySetExtension(json);
        connection = XmppConnectionManager.getInstance().getConnection();
        if (connection == null) {
            Log.w(TAG, "connection is null set ex-properties failed");
            return StringUtil.getStringFromResource(R.string.net_err_op_failed);
        }
        PacketCollector collector = connection
                .createPacketCollector(new PacketIDFilter(req.getPacketID()));
        try {
            connection.sendPacket(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when ex-set properties ");
            return StringUtil.getStringFromResource(R.string.net_err_op_failed);
        }

        Packet packet = null;
        try {
            packet = collector
                    .nextResult(SmackConfiguration.getPacketReplyTimeout());
            UserEXPropertySetExtension response = (UserEXPropertySetExtension) packet;
            collector.cancel();

            if (response == null) {
                Log.w(TAG, "response is null when  set ex-properties result");
            } else if (response.getError() != null) {
                Log.w(TAG,
                        "encounter excp (err code) when  set ex-properties:"
                                + response.getError().toString());
                status = response.getError().toString();
            } else if (!response.isSuccess()) {
                status = StringUtil.getStringFromResource(R.string.unkown_error);
            } else {
                SyncManager.getSingleton().updateSyncInfo("my_private_info", response.getVersionCode());
                status = "success";
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when set ex-properties result");
            collector.cancel();
            if (e instanceof ClassCastException) {
                IQ error = (IQ) packet;

                if (error.getError().getCode() == 500) {
                    String result = error.getError().getMessage();
                    Log.w(TAG, "query user ex pro text:" + result);
                    return result;
                }

                if (error.getError().getCode() == 400) {
                    return StringUtil.getStringFromResource(R.string.server_error_try_later);
                }
            }

            return status;
        }
        return status;
    }

    /**
     * Turns the local setting named by key into the server's property values, mostly "on"/"off".
     * For "appLock", lock mode 0 is sent as "ABKey", 1 as "pattern", and anything else as "close",
     * always with the stored pattern code. "appLockPattern" and unknown keys send an empty
     * property object.
     */
    public String setMyPropertiesToServer(String key) {
        String status = null;
        if (TextUtils.isEmpty(key)) {
            Log.w(TAG, "illegal key:" + key);
            status = "empty key";
            return status;
        }
        XMPPConnection connection = null;
        HashMap<String, String> data = new HashMap<String, String>();
        if (key.equals("publicSwitch")) {
            String publicSwitch = AppConfigManager.getInstance()
                    .getPublicSwitch() ? "on" : "off";
            data.put("publicSwitch", publicSwitch);
        } else if (key.equals("showReceiptsLabel")) {
            String showReceiptSwitch = AppConfigManager.getInstance()
                    .getPrivacyShowSwitch() ? "on" : "off";
            data.put("showReceiptsLabel", showReceiptSwitch);
        } else if (key.equals("sendDestroyReceipts")) {
            String destroyReceiptSwitch = AppConfigManager.getInstance()
                    .getPrivacyDestroySwitch() ? "on" : "off";
            data.put("sendDestroyReceipts", destroyReceiptSwitch);
        } else if (key.equals("sendRecvReadReceipts")) {
            String readReceiptSwitch = AppConfigManager.getInstance()
                    .getPrivacyRecvAndReadSwitch() ? "on" : "off";
            data.put("sendRecvReadReceipts",
                    readReceiptSwitch);
        } else if (key.equals("secModeSwitchHidden")) {
            data.put("secModeSwitchHidden",
                    AppConfigManager.getInstance().isSecModeSwitchHide() ? "on":"off");
        } else if (key.equals("securityModeAutoClose")) {
            data.put("securityModeAutoClose",
                    AppConfigManager.getInstance().isSecurityAutoClose() ? "on":"off");
        } else if (key.equals("appLock")) {
            String appAutoLock = "close";
            int lockMode = AppConfigManager.getInstance().getLockMode();
            if (lockMode == 0) {
                appAutoLock = "ABKey";
            } else if (1 == lockMode) {
                appAutoLock = "pattern";
            }
            data.put("appLock", appAutoLock);
            data.put("appLockPattern", AppConfigManager.getInstance()
                    .getPatternUnlockCode());
        } else if (key.equals("appLockPattern")) {

        } else if (key.equals("autoScanABKey")) {
            data.put("autoScanABKey",
                    AppConfigManager.getInstance().isScanABKey() ? "on":"off");
        }

        JSONObject newProperties = new JSONObject();
        newProperties.putAll(data);
        UserPropertySetExtension req = new UserPropertySetExtension(
                newProperties);
        connection = XmppConnectionManager.getInstance().getConnection();
        if (connection == null) {
            Log.w(TAG, "connection is null set properties failed");
            return StringUtil.getStringFromResource(R.string.net_err_op_failed);
        }
        PacketCollector collector = connection
                .createPacketCollector(new PacketIDFilter(req.getPacketID()));
        try {
            connection.sendPacket(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when set properties ");
            return StringUtil.getStringFromResource(R.string.net_err_op_failed);
        }

        Packet packet = null;
        try {
            packet = collector
                    .nextResult(SmackConfiguration.getPacketReplyTimeout());
            UserPropertySetExtension response = (UserPropertySetExtension) packet;
            collector.cancel();

            if (response == null) {
                Log.w(TAG, "response is null when  set my properties result");
            } else if (response.getError() != null) {
                Log.w(TAG,
                        "encounter excp (err code) when  set my properties:"
                                + response.getError().toString());
                status = response.getError().toString();
            } else if (!response.isSuccess()) {
                status = StringUtil.getStringFromResource(R.string.unkown_error);
            } else {
                SyncManager.getSingleton().updateSyncInfo("my_private_info", response.getVersionCode());
                status = "success";
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when set my properties result");
            collector.cancel();
            // Unlike setUserExtendProperties, an error reply with code 501 is reported here as
            // "success". A timeout falls through with status still null.
            if (e instanceof ClassCastException) {
                IQ error = (IQ) packet;

                if (error.getError().getCode() == 500) {
                    String result = error.getError().getMessage();
                    Log.w(TAG, "query my pro text:" + result);
                    return result;
                }

                if (error.getError().getCode() == 501) {
                    String result = error.getError().getMessage();
                    Log.w(TAG, "query my pro text:" + result);
                    return "success";
                }

                if (error.getError().getCode() == 400) {
                    return StringUtil.getStringFromResource(R.string.server_error_try_later);
                }
            }

            return null;
        }
        return status;
    }

    /**
     * Returns -1 without writing when the helper field is unset; otherwise it returns whatever the
     * helper's insert returns.
     */
    public long insert(String table, ContentValues content) {
        if (null != mDBHelper) {
            return getDBHelper(true).insert(table, content);
        } else {
            Log.w(TAG, "db helper is null,insert failed");
            return -1;
        }

    }

    /**
     * Returns -1 when the helper field is unset, so callers cannot tell that case apart from an
     * insert failure.
     */
    public int update(String table, ContentValues values, String whereClause,
                      String[] whereArgs) {
        if (null != mDBHelper) {
            return getDBHelper(true).update(table, values, whereClause,
                    whereArgs);
        } else {
            Log.w(TAG, "db helper is null,update failed");
            return -1;
        }

    }

    /**
     * Returns null only when no helper can be obtained even after the on-demand fetch.
     */
    public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rowMapper, String sql,
                                    String[] selectionArgs, boolean isFriend) {
        if (getDBHelper(isFriend) == null) {
            Log.w(TAG, "query For List is failed for null db helper");
            return null;
        }
        return getDBHelper(isFriend).queryForList(rowMapper, sql,
                selectionArgs);
    }

    /**
     * Returns null when no helper can be obtained. The row mapper decides what a matching row
     * becomes.
     */
    public <T> T queryForObject(DataBaseHelper.RowMapper<T> rowMapper, String sql,
                                String[] args) {
        if (getDBHelper(true) == null) {
            Log.w(TAG, "query for obj failed for null db helper,sql:" + sql
                    + ",args:" + args);
            return null;
        }
        return getDBHelper(true).queryForObject(rowMapper, sql, args);
    }

    /**
     * Returns 0, meaning nothing deleted, when no helper can be obtained.
     */
    public int deleteByCondition(String table, String whereClause,
                                 String[] whereArgs) {
        if (getDBHelper(true) == null) {
            Log.w(TAG, "delete by condition is failed for null db helper");
            return 0;
        }
        return getDBHelper(true).deleteByCondition(table, whereClause,
                whereArgs);
    }

    public int deleteByField(String table, String field, String value) {
        if (getDBHelper(true) == null) {
            Log.w(TAG, "delete by field is failed for null db helper");
            return 0;
        }
        return getDBHelper(true).deleteByField(table, field, value);
    }

    public void deleteByField(String table, String field,
                              ArrayList<String> values) {
        if (getDBHelper(true) == null) {
            Log.w(TAG, "delete by field is failed for null db helper");

            return;
        }
        getDBHelper(true).deleteByField(table, field, values);
    }

    /**
     * Batch form used for strangers. It is silently skipped when no helper can be obtained.
     */
    public void insert(String table, List<ContentValues> contents) {
        if (getDBHelper(true) == null) {
            Log.w(TAG, "insert failed is failed for null db helper");
            return;
        }
        getDBHelper(true).insert(table, contents);
    }

    /**
     * A missing row or empty value counts as version 0. A stored value that is not a number would
     * make Long.parseLong throw.
     */
    public long getSyncInfoVersionCode(String type) {
        String verCode = getDBHelper(false).queryForObject(
                new DataBaseHelper.RowMapper<String>() {

                    @Override
                    public String mapRow(Cursor cursor, int index) {
                        return cursor.getString(cursor
                                .getColumnIndex("sync_ver_code"));
                    }
                }, "select * from sync_info where sync_type=?",
                new String[] { type });
        if (StringUtil.isEmptyString(verCode)) {
            verCode = "0";
        }
        return Long.parseLong(verCode);

    }

    /**
     * Writes the sync fields into userMe, creating it first when null, and returns it. Only fields
     * present in the response overwrite. Without a username it returns null, although an empty
     * userMe may already have been created. Nothing is persisted here; callers must save.
     */
    public User generateUserMePublicInfoBySyncResponse(
            Akeychat.UserPublicSyncResponse syncResponse) {
        User user = null;

        if (syncResponse != null) {
            ArrayList<User> users = new ArrayList<User>();
            if (userMe == null) {
                userMe = new User();
                Log.i(TAG,
                        "new user me obj in sync-me:" + userMe.hashCode());
            }
            if (syncResponse.hasUsername()) {
                userMe.setName(syncResponse.getUsername());
                userMe.setJID(userMe.getName() + "@"
                    + AppConfigManager.getInstance().getServer()
                    .getXmppServiceName());

                if (syncResponse.hasVersioncode()) {
                    userMe.setVersionCode(syncResponse.getVersioncode());
                }
                if (syncResponse.hasNickname()) {
                    userMe.setNickName(syncResponse.getNickname());
                }
                if (syncResponse.hasSex()) {
                    userMe.setGender(syncResponse.getSex().name());
                }

                if (syncResponse.hasRemark()) {
                    userMe.setRemark(syncResponse.getRemark());
                }
                if (syncResponse.hasRegion()) {
                    userMe.setRegion(syncResponse.getRegion());
                }
                if (syncResponse.hasPhotoThumbUrl()) {
                    userMe.setHeadImgThumb(syncResponse.getPhotoThumbUrl());
                }
                if (syncResponse.hasPhotoOriginalUrl()) {
                    userMe.setHeadImgOrignal(syncResponse.getPhotoOriginalUrl());
                }
                if (syncResponse.hasBindingId()) {
                    userMe.setBindingID(syncResponse.getBindingId());
                }
                if (syncResponse.hasPublicKey()) {
                    userMe.setPublicKey(syncResponse.getPublicKey());
                }
                if (syncResponse.hasShowPhoneSwitch()) {
                    userMe.setShowPhoneSwitch(syncResponse.getShowPhoneSwitch() + "");
                }
                if (syncResponse.hasAkeyid()) {
                    userMe.setAkeyId(syncResponse.getAkeyid());
                    Log.i(TAG, "my akey id is:" + syncResponse.getAkeyid());
                } else {
                    Log.i(TAG, "my akey id is empty");
                }
                if (syncResponse.hasPasscode()) {
                    userMe.setPasscodeSwitch(syncResponse.getPasscode());
                }
                if(syncResponse.hasScreenshotPunish()){
                    userMe.setScreenShotPunish(syncResponse.getScreenshotPunish());
                }
                user = userMe;
                Log.i(TAG, "sync my-info-userMe：" + userMe.toString());
            }

        }

        return user;
    }

    /**
     * Reads userMe directly, so userMe must already be loaded. The app version and platform are
     * corrected locally at once. The server push and save are queued on the worker, and only a
     * non-null response updates the version code, the "my_public_info" sync version and the
     * my_info row.
     */
    public void updateVersionAndPlatformInfo() {
        boolean needUpRepet = false;
        final ArrayList<Integer> list = new ArrayList<Integer>();

        String currentVer = AppConfigManager.getInstance().getVersion();

        Log.w(TAG, "current version:" + currentVer + ",user ver:"
                + userMe.getAppVer());
        if (!AppConfigManager.getInstance().getVersion()
                .equals(userMe.getAppVer())) {
            needUpRepet = true;
            list.add(UpdateMyInfoEvent.UPDATE_APP_VER);
            userMe.setAppVer(AppConfigManager.getInstance().getVersion());

        }
        if (!"Android".equals(userMe.getmPlatform())) {
            needUpRepet = true;
            list.add(UpdateMyInfoEvent.UPDATE_APP_PLT);
            userMe.setmPlatform("Android");
        }
        if (needUpRepet) {
            Log.i(TAG, "update user info:" + list.toString());
            addUserManagerWork(new BaseHandler() {

                @Override
                public void execute() {
                    Akeychat.UserPublicSetResponse re = ContacterManager
                            .getInstance().updateUserPublicInfo(userMe, list, null);

                    if (re != null) {
                        long verCode = re.getVersioncode();
                        userMe.setVersionCode(verCode);
                        SyncManager.getSingleton().updateSyncInfo(
                                "my_public_info", verCode);
                        setUserMe(userMe);
                    }
                }
            });

        }

    }

    /**
     * Reuses the cached customer-service entry when one exists and always resets its JID and its
     * "@" sort letter. Unlike the own-account path, missing optional fields are reset to defaults:
     * gender becomes Female and remark, region and avatar URLs become empty. A response without a
     * username returns null.
     */
    public User generateCustomerServiceInfoSyncResponse(
            Akeychat.AkeyXiaomiSyncResponse syncResponse) {
        User cService = null;
        if (syncResponse == null) {
            Log.w(TAG, "akey xiaomi response is null.");
            return null;
        }
        Log.d(TAG, "Customer Service info response :"
                + syncResponse.getVersioncode() + " "
                + syncResponse.getUsername());

        String name = syncResponse.getUsername();
        cService = getContacterByUserName(name);

        if (cService == null) {
            cService = new User();
            cService.setName(name);
        }

        cService.setJID("u10000000000@"
                + AppConfigManager.getInstance().getServer()
                .getXmppServiceName());
        cService.setSortLetters("@");

        if (syncResponse.hasUsername()) {
            cService.setName(syncResponse.getUsername());
            if (syncResponse.hasVersioncode()) {
                cService.setVersionCode(syncResponse.getVersioncode());
            }
            if (syncResponse.hasNickname()) {
                cService.setNickName(syncResponse.getNickname());
            }
            if (syncResponse.hasSex()) {
                cService.setGender(syncResponse.getSex().name());
            } else {
                cService.setGender(Akeychat.Sex.Female.name());
            }
            if (syncResponse.hasRemark()) {
                cService.setRemark(syncResponse.getRemark());
            } else {
                cService.setRemark("");
            }
            if (syncResponse.hasRegion()) {
                cService.setRegion(syncResponse.getRegion());
            } else {
                cService.setRegion("");
            }
            if (syncResponse.hasPhotoThumbUrl()) {

                cService.setHeadImgThumb(syncResponse.getPhotoThumbUrl());

            } else {
                cService.setHeadImgThumb("");
            }
            if (syncResponse.hasPhotoOriginalUrl()) {

                cService.setHeadImgOrignal(syncResponse.getPhotoOriginalUrl());

            } else {
                cService.setHeadImgOrignal("");
            }
            Log.d(TAG, "Customer Service :" + cService.toString());
        } else {
            Log.w(TAG, "do not has a user name," + syncResponse.toString());
            cService = null;
        }
        return cService;
    }

    /**
     * Updates the cached friend, or the cached or newly created stranger, in place. When the
     * response has a version code lower than the cached one, it returns null and leaves all other
     * fields as they are. Example: cached 7 and response 6 returns null; response 7 applies. Only
     * fields present in the response overwrite.
     */
    public User generateAFriend(
            Akeychat.UserPublicSyncResponse syncResponse) {
        User friend = null;
        if (syncResponse != null) {
            String name = syncResponse.getUsername();
            friend = getContacterByUserName(name);
            if (friend == null) {
                friend = getOneStrangerByName(name, true);
            }
            if (syncResponse.hasVersioncode()) {
                if (friend.getVersionCode() > syncResponse.getVersioncode()) {
                    Log.w(TAG,
                            "give up update,cur ver_code:"
                                    + friend.getVersionCode()
                                    + ",targer ver-code:"
                                    + syncResponse.getVersioncode());
                    return null;
                }
                friend.setVersionCode(syncResponse.getVersioncode());
            }
            if (syncResponse.hasUsername()) {
                friend.setName(syncResponse.getUsername());
                friend.setJID(StringUtil.getJidByName(friend.getName()));
            }
            if (syncResponse.hasNickname()) {
                friend.setNickName(syncResponse.getNickname());
            }
            if (syncResponse.hasSex()) {
                friend.setGender(syncResponse.getSex().toString());
            }
            if (syncResponse.hasRemark()) {
                friend.setRemark(syncResponse.getRemark());
            }
            if (syncResponse.hasRegion()) {
                friend.setRegion(syncResponse.getRegion());
            }
            if (syncResponse.hasPhotoThumbUrl()) {
                friend.setHeadImgThumb(syncResponse.getPhotoThumbUrl());
            }
            if (syncResponse.hasPhotoOriginalUrl()) {
                friend.setHeadImgOrignal(syncResponse.getPhotoOriginalUrl());
            }
            if (syncResponse.hasBindingId()) {
                friend.setBindingID(syncResponse.getBindingId());
            }
            if (syncResponse.hasPublicKey()) {
                friend.setPublicKey(syncResponse.getPublicKey());
            }
            if (syncResponse.hasAppPlt()) {
                friend.setmPlatform(syncResponse.getAppPlt().toString());
            }
            if (syncResponse.hasAppVer()) {
                friend.setAppVer(syncResponse.getAppVer());
            }
            if (syncResponse.hasShowPhoneSwitch()) {
                friend.setShowPhoneSwitch(syncResponse.getShowPhoneSwitch() + "");
            }
            if (syncResponse.hasAkeyid()) {
                friend.setAkeyId(syncResponse.getAkeyid());
            } else {
                Log.w(TAG, "no akey id:" + friend.getName());
            }
            if (syncResponse.hasPasscode()) {
                friend.setPasscodeSwitch(syncResponse.getPasscode());
            }
            if(syncResponse.hasScreenshotPunish()){
                friend.setScreenShotPunish(syncResponse.getScreenshotPunish());
            }
        }
        return friend;
    }

    /**
     * Builds a new User that is not cached anywhere. The version code is read even when the field
     * is absent, in which case protobuf returns its default value.
     */
    public User inflateFriend(Akeychat.UserPublicSyncResponse syncResponse) {
        User friend = null;
        if (syncResponse == null) {
            return null;
        }
        friend = new User();
        friend.setVersionCode(syncResponse.getVersioncode());
        if (syncResponse.hasUsername()) {
            friend.setName(syncResponse.getUsername());
            friend.setJID(StringUtil.getJidByName(friend.getName()));
        }
        if (syncResponse.hasNickname()) {
            friend.setNickName(syncResponse.getNickname());
        }
        if (syncResponse.hasSex()) {
            friend.setGender(syncResponse.getSex().toString());
        }
        if (syncResponse.hasRemark()) {
            friend.setRemark(syncResponse.getRemark());
        }
        if (syncResponse.hasRegion()) {
            friend.setRegion(syncResponse.getRegion());
        }
        if (syncResponse.hasPhotoThumbUrl()) {
            friend.setHeadImgThumb(syncResponse.getPhotoThumbUrl());
        }
        if (syncResponse.hasPhotoOriginalUrl()) {
            friend.setHeadImgOrignal(syncResponse.getPhotoOriginalUrl());
        }
        if (syncResponse.hasBindingId()) {
            friend.setBindingID(syncResponse.getBindingId());
        }
        if (syncResponse.hasPublicKey()) {
            friend.setPublicKey(syncResponse.getPublicKey());
        }
        if (syncResponse.hasAppPlt()) {
            friend.setmPlatform(syncResponse.getAppPlt().toString());
        }
        if (syncResponse.hasAppVer()) {
            friend.setAppVer(syncResponse.getAppVer());
        }
        if (syncResponse.hasShowPhoneSwitch()) {
            friend.setShowPhoneSwitch(syncResponse.getShowPhoneSwitch() + "");
        }
        if (syncResponse.hasAkeyid()) {
            friend.setAkeyId(syncResponse.getAkeyid());
        } else {
            Log.w(TAG, "no akey id:" + friend.getName());
        }
        if (syncResponse.hasPasscode()) {
            friend.setPasscodeSwitch(syncResponse.getPasscode());
        }
        if(syncResponse.hasScreenshotPunish()){
            friend.setScreenShotPunish(syncResponse.getScreenshotPunish());
        }

        return friend;
    }

    /**
     * Fills the cached stranger for the response's username, creating a placeholder first when
     * needed. It does no version check and does not persist.
     */
    public User generateAStranger(Akeychat.StrangerInfo syncResponse) {
        User friend = null;
        if (syncResponse == null) {
            return null;
        }
        friend = getOneStrangerByName(syncResponse.getUsername(), true);

        if (syncResponse.hasNickname()) {
            friend.setNickName(syncResponse.getNickname());
        }
        if (syncResponse.hasSex()) {
            friend.setGender(syncResponse.getSex().toString());
        }
        if (syncResponse.hasRemark()) {
            friend.setRemark(syncResponse.getRemark());
        }
        if (syncResponse.hasRegion()) {
            friend.setRegion(syncResponse.getRegion());
        }
        if (syncResponse.hasPhotoThumbUrl()) {
            friend.setHeadImgThumb(syncResponse.getPhotoThumbUrl());
        }
        if (syncResponse.hasPhotoOriginalUrl()) {
            friend.setHeadImgOrignal(syncResponse.getPhotoOriginalUrl());
        }
        if (syncResponse.hasAkeyid()) {
            friend.setAkeyId(syncResponse.getAkeyid());
        }
        return friend;
    }

    /**
     * Delegates to GroupManager and passes its result through unchanged.
     */
    public int syncGroupsListInfo(Akeychat.MucRoomSyncResponse syncResponse) {
        int result = -1;
        result = GroupManager.getInstance().syncGroupsListInfo(syncResponse);
        return result;

    }

    /**
     * Local data is removed first: call logs, notifications, the contacts row, chat history,
     * temporary chat data and notices. The friend-map check runs before removeSubscriber, which is
     * why it still sees the friend and can show the toast, keep a group member as a stranger, and
     * post the notice and events. The roster entry and the map entry are removed last, and
     * failures there are only logged.
     */
    public void safeDeleteAFriend(User deletedFriend){
        if (deletedFriend == null) {
            Log.w(TAG, "user not exist in list,delete user encounter error");
        } else {
            String jid = deletedFriend.getJID();
            String name = deletedFriend.getName();
            CallLogManager.getInstance().delCallLogsByName(name);
            NoticeManager.getInstance().clearIMMessageNotify(deletedFriend);
            ContacterManager.getInstance().delUserLocal(name);
            MessageManager.getInstance().delChatHisByName(jid);
            // 删除跟好友的临时聊天信息
            if (NewUnStableChatManager.getIntance().getUnstableChatOwner(
                    ContacterManager.getInstance().getUserMe()
                            .getJID(), jid) != null) {
                NoticeManager.getInstance().clearUnstableMessageNotify();
                NewUnStableChatManager.getIntance()
                        .deleteAllUnstableMessage();
            }
            NoticeManager.getInstance().delNoticeByWith(jid);

            if (ContacterManager.getInstance().contactersContainsKey(jid)) {
                if (deletedFriend != null) {
                    String hintStr = deletedFriend.getDisplayName();
                    String toast = StringUtil.getStringFromResource(R.string.navi_contacts)
                            + hintStr
                            + StringUtil.getStringFromResource(R.string.had_deleted);
                    EventBus.getDefault().post(new ToastEvent(toast));
                    if (GroupManager.getInstance()
                            .isSomeBodyInGroups(deletedFriend.getName())) {
                        Log.i(TAG,
                                "this guy in my room add him into stg:"
                                        + deletedFriend.getName());
                        ContacterManager.getInstance()
                                .addOrUpdateStrangerInRamAndDB(deletedFriend);
                    } else {
                        Log.i(TAG,
                                "this guy not in my  any room:"
                                        + deletedFriend.getName());
                    }
                }
                NoticeManager.getInstance().generateDeleteFriendNotice(
                        deletedFriend, "be_delete_friend_notify");
                ApplicationContext.sendRefreshMsgBrocast();

                EventBusUtils.sendEvent(new UserDeletedEvent(deletedFriend));
                Log.i(TAG, "remove : " + jid);
            }

            try {
                ContacterManager.getInstance().removeSubscriber(jid);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "", e);
            }

        }
    }

    /**
     * Decodes the embedded Base64 constant, parses it as a ChatSessionMessageStatusGetResponse,
     * and logs its text form. It changes no state, and parse failures are caught and logged.
     */
    public void parseProtoBufData(){
        String data = "CgsIABIHc3VjY2VzcxIcChY5NTU1NDQ0NjgxNDY3MTgyNTg2NTU1EHoYAhIcChYyNjQxODcwMzQxNDY3MTgyNTkwMzIzEHsYCBIcChYzNzEyNDY4NzAxNDY3MTgyNTkzMjg4EHwYAhIcChY5Mjg4NzI0NTYxNDY3MTgyNTk2MjMwEH0YCBIdChcxMTI0ODU1MjgwMTQ2NzE4MjYwMDAwMRB+GAISHQoXMTEzNzkxMTI4MDE0NjcxODI2MDA4MzcQfxgCEh4KFzExMjYyODIxNzYxNDY3MTgyNjAyMTE2EIABGAISHgoXMTEzNzY0OTU1MjE0NjcxODI2MDI5MTkQgQEYAhIeChcxMTUwOTAwNDU2MTQ2NzE4MjYwMzg3NRCCARgC";
        Log.i(TAG, "start parse");
        try {
            Log.i(TAG,"before parse");
            Akeychat.ChatSessionMessageStatusGetResponse response = Akeychat.ChatSessionMessageStatusGetResponse.parseFrom(Base64.decode(data));
            Log.i(TAG, "end parse");
            if(response == null){
                Log.w(TAG, "response is null");
                return;
            }
            Log.i(TAG, "msg status:"+response.toString());
        } catch (Exception e) {
            Log.w(TAG,"parse proto buf data excp");
            e.printStackTrace();
        }
    }

    /**
     * Requests one page of public users by country code, time and offset, and blocks for the
     * reply. A send failure is only logged, so the wait still runs and times out. It returns null
     * on no connection, no reply or an error reply; otherwise it returns the total count and the
     * page of users.
     */
    public AddressBookInfo queryPublicUser(String countryCode, int lastedTime, int offset) {
        AddressBookInfo info = new AddressBookInfo();
        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        QueryPublicUser req = new QueryPublicUser(countryCode,lastedTime,offset);
        QueryPublicUser response = null;
        if (null == connection) {
            Log.w(TAG, "connection is null query public user failed");
            return null;
        }
        // 创建一个响应对象
        final PacketCollector collector = connection
                .createPacketCollector(new PacketIDFilter(req.getPacketID()));

        try {
            connection.sendPacket(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query public user ");
        }

        try {
            Packet packet = collector
                    .nextResult(SmackConfiguration.getPacketReplyTimeout());
            response = (QueryPublicUser) packet;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query public user result");
            collector.cancel();
        }

        if (response == null) {
            Log.w(TAG, "encounter excp (no resp) when send public user info.");
            return null;
        } else if (response.getError() != null) {
            Log.w(TAG,
                    "encounter excp (err code) when send public user info."
                            + response.getError().toString());
            return null;
        } else {
            info.mTotalCount = response.getTotalCount();
            Log.i(TAG, "total address book count:" + info.mTotalCount);
            info.mUsers = response.getPublicUsers();
            return info;
        }

    }

    /**
     * Same request-and-wait pattern for public groups by name, time and offset. It returns null
     * when there is no connection, no reply or an error reply.
     */
    public PublicGroupInfo queryPublicGroup(String groupName, int lastedTime, int offset) {
        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if(null == connection){
            Log.w(TAG,"connection is null,query public-group failed.");
            return null;
        }
        QueryPublicGroupExtension req = new QueryPublicGroupExtension(groupName,lastedTime,offset);
        // 创建一个响应对象
        final PacketCollector collector = connection
                .createPacketCollector(new PacketIDFilter(req.getPacketID()));

        try {
            connection.sendPacket(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query public-group.");
        }

        QueryPublicGroupExtension groupsResponse = null;
        try {
            Packet packet = collector
                    .nextResult(SmackConfiguration.getPacketReplyTimeout());
            groupsResponse = (QueryPublicGroupExtension) packet;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query public-group result.");
            collector.cancel();
        }

        if (groupsResponse == null) {
            Log.w(TAG, "encounter excp (no resp) when query public-group info.");
            return null;
        } else if (groupsResponse.getError() != null) {
            Log.w(TAG,
                    "encounter excp (err code) when query public-group info."
                            + groupsResponse.getError().toString());
            return null;
        } else {
            PublicGroupInfo info = new PublicGroupInfo();
            info.mTotalCount = groupsResponse.getTotalCount();
            info.mGroups = groupsResponse.getmPublicGroups();
            return info;
        }
    }

    /**
     * Builds one entry per friend except "customerservice", with the value set to the inverse of
     * the stored push status. Example: push status true sends false. The builder is cleared before
     * each use, so entries do not carry fields over from each other.
     */
    public List<Akeychat.UserPrivateWithBoolean> getPushSwitchList(){
        List<Akeychat.UserPrivateWithBoolean> cacheList = new ArrayList<Akeychat.UserPrivateWithBoolean>();
        if (contacters == null) {
            Log.w(TAG,"contacter is null get null push status list");
            return cacheList;
        }
        User u = null;
        Iterator<String> iterator = contacters.keySet().iterator();

        Akeychat.UserPrivateWithBoolean.Builder upwb = Akeychat.UserPrivateWithBoolean.newBuilder();

        while (iterator.hasNext()) {
            String key = iterator.next();
            if("customerservice".equals(key)){
                Log.w(TAG, "akey xiaomi do not need caculate push status");
                continue;
            }
            u = contacters.get(key);
            if(u == null){
                Log.w(TAG, "sorry his(" + key + ") info is null,skit him/her");
                continue;
            }
            upwb.clear();
            upwb.setWithId(StringUtil.getJidByName(key));
            upwb.setValue(!u.getPushStatus());
            cacheList.add(upwb.build());
        }

        return cacheList;
    }

    /**
     * Builds one entry per friend that has a non-empty alias, keyed by the friend's JID. Friends
     * without an alias, the customer-service entry and null map values are skipped.
     */
    public List<Akeychat.UserPrivateWithString> getAliasList(){
        List<Akeychat.UserPrivateWithString> cacheList = new ArrayList<Akeychat.UserPrivateWithString>();
        if (contacters == null) {
            Log.w(TAG,"contacter is null get null push status list");
            return cacheList;
        }
        User u = null;
        Iterator<String> iterator = contacters.keySet().iterator();

        Akeychat.UserPrivateWithString.Builder upws = Akeychat.UserPrivateWithString.newBuilder();

        while (iterator.hasNext()) {
            String key = iterator.next();
            if("customerservice".equals(key)){
                Log.w(TAG, "akey xiaomi do not need caculate alias");
                continue;
            }
            u = contacters.get(key);
            if(u == null){
                Log.w(TAG, "sorry his(" + key + ") info is null,skit him/her");
                continue;
            }
            String alias = u.getRemarkNickName();
            if(TextUtils.isEmpty(alias)){
                Log.w(TAG, "user("+key+")'s alias is empty");
                continue;
            }
            upws.clear();
            upws.setWithId(StringUtil.getJidByName(key));
            upws.setValue(alias);
            cacheList.add(upws.build());
        }

        return cacheList;
    }

    /**
     * Builds one protobuf record per friend, skipping null entries, the customer-service account
     * and the logged-in user. Optional text fields are set only when non-empty. The builder is
     * cleared between friends, so an empty field cannot inherit the previous friend's value. A
     * null friend map returns null, not an empty list.
     */
    public List<Akeychat.UserPublicSyncResponse> getFriendInfoList() {
        ConcurrentHashMap<String, User> friends = contacters;
        List<Akeychat.UserPublicSyncResponse> friendsList = null;
        if (contacters == null) {
            Log.w(TAG, "contacters is null in get  friend info list");
            return friendsList;
        }
        friendsList = new ArrayList<Akeychat.UserPublicSyncResponse>();
        User u;
        Iterator<String> iterator = contacters.keySet().iterator();

        Akeychat.UserPublicSyncResponse.Builder userInfoBuilder = Akeychat.UserPublicSyncResponse
                .newBuilder();

        while (iterator != null && iterator.hasNext()) {
            String key = iterator.next();
            u = friends.get(key);
            if (u == null) {
                Log.w(TAG, "user info is null:" + key);
                continue;
            }
            if ("customerservice".equals(u.getName())) {
                Log.w(TAG, "its akey-xiaomi do not check in friends list ");
                continue;
            }
            if (AppConfigManager.getInstance().getUsername().equals(u.getName())) {
                Log.w(TAG, "its me do not check in friends list ");
                continue;
            }

            userInfoBuilder.clear();
            userInfoBuilder.setUsername(u.getName());
            userInfoBuilder.setVersioncode(u.getVersionCode());

            userInfoBuilder.setNickname(u.getNickName());
            userInfoBuilder.setSex(User.transformSex(u.getGender()));
            if (!TextUtils.isEmpty(u.getRemark())) {
                userInfoBuilder.setRemark(u.getRemark());
            }

            if (!TextUtils.isEmpty(u.getRegion())) {
                userInfoBuilder.setRegion(u.getRegion());
            }

            if (!TextUtils.isEmpty(u.getHeadImgThumb())) {
                userInfoBuilder.setPhotoThumbUrl(u.getHeadImgThumb());
            }
            if (!TextUtils.isEmpty(u.getHeadImgOrignal())) {
                userInfoBuilder.setPhotoOriginalUrl(u.getHeadImgOrignal());
            }
            if (!TextUtils.isEmpty(u.getBindingID())) {
                userInfoBuilder.setBindingId(u.getBindingID());
            }

            String publicKey = u.getPublicKey();
            if (!TextUtils.isEmpty(publicKey)) {
                userInfoBuilder.setPublicKey(publicKey);
            }
            userInfoBuilder.setAppPlt(User.transformPlatform(u.getmPlatform()));
            userInfoBuilder.setAppVer(u.getAppVer());
            userInfoBuilder.setShowPhoneSwitch(u.getShowPhoneSwitch());
            String akeyid = u.getAkeyId();
            if (!TextUtils.isEmpty(akeyid)) {
                userInfoBuilder.setAkeyid(akeyid);
            }
            userInfoBuilder.setPasscode(u.getPasscodeSwitch());
            userInfoBuilder.setScreenshotPunish(u.isScreenShotPunish());
            friendsList.add(userInfoBuilder.build());
        }

        return friendsList;

    }
}
