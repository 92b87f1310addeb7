/*
 * Keeps the local copy of the signed-in user's public profile, private settings, customer-service
 * contact, friend list and group list in step with the server over XMPP. It stores one version
 * number per section in the sync_info table. syncData reads the local versions and sends them in
 * one AllSyncIQ. For each section whose returned version is newer, it applies the data through
 * ContacterManager, GroupManager and related managers, then records the new version. checkSomeInfo
 * compares MD5 digests of locally rebuilt protobuf messages with the server's digests and
 * re-fetches every section that differs. prepareForSyncCheck runs that check three minutes later,
 * at most once per 24 hours, using a timestamp kept in simple_data.
 */
package com.view.asim.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.event.LoadLocalDataSuccessEvent;
import com.view.asim.event.RefreshMyInfoEvent;
import com.view.asim.event.SyncFriendsFinishEvent;
import com.view.asim.model.AllInfoCheckIQ;
import com.view.asim.model.AllSyncIQ;
import com.view.asim.model.Group;
import com.view.asim.model.QueryModel;
import com.view.asim.model.User;
import com.view.asim.utils.Base64;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.MD5;
import com.view.asim.utils.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

/**
 * An enum with one constant, so the JVM creates exactly one instance, which getSingleton returns.
 * Throughout the class, sections are addressed by fixed integer keys in SparseArray maps: 1
 * my_public_info, 2 my_private_info, 3 akey_assistant, 4 friends_list, 5 groups_list.
 */
public enum SyncManager {
    Singleton;
    private String TAG = SyncManager.class.getSimpleName();
    /**
     * Created lazily and cached by getDBHelper; every database access in this class goes through
     * that method.
     */
    private DataBaseHelper mDBHelper;
    /**
     * Handle of the pending delayed digest check; prepareForSyncCheck replaces it and destroy
     * cancels it.
     */
    private Subscription mSyncCheckSub;

    public static SyncManager getSingleton() {
        return Singleton;
    }

    /**
     * 同步数据 目前提供此接口给其它的类使用
     *
     * @param types
     */
    public int syncData(String[] types) {
        Log.i(TAG, "start sync my info:" + types.toString());
        // Every section that actually syncs overwrites ret, so the returned value reflects only
        // the last section that needed syncing. It stays 0 when no section is newer on the server,
        // and it is -1 when the request itself fails or when that last section failed.
        int ret = 0;
        // Each value in this map is read back below as a primitive long under keys 1 to 5, so
        // types must name all five sections, as syncAll does.
        SparseArray<Long> allInfo = getSyncInfoVersionCode(types);
        AllSyncIQ allSyncIQ = getSyncInfoResponse(allInfo);
        if (null == allSyncIQ) {// 同步失败
            ret = -1;
        } else {
            //同步自己的基本信息
            Akeychat.UserPublicSyncResponse userPublicSyncResponse = allSyncIQ
                    .getmAllSyncResponse().getUserPublicSyncResponse();
            // A section is applied only when the server's version is strictly higher. For example,
            // local 3 with remote 3 keeps the local data, while local 3 with remote 4 applies the
            // response.
            long localVerCode = allInfo.get(1);
            long remoteVerCode = userPublicSyncResponse.getVersioncode();
            if (localVerCode < remoteVerCode) {//需要同步该条数据
                ret = syncMyPublicInfo(userPublicSyncResponse);
            }
            // These two calls run whether or not the public info changed, so platform and version
            // info and AKey setup are refreshed on every sync that got a reply.
            ContacterManager.getInstance().updateVersionAndPlatformInfo();//同步完以后，需要把版本和平台信息更新一下
            AKeyManager.getInstance().syncEndLoadAkey();//同步完以后需要重新设定AKey
            Log.i(TAG, "public info  local-ver:" + localVerCode
                    + ",remote-ver:" + remoteVerCode);

            //同步自己的私有信息
            Akeychat.UserPrivateSyncResponse privateSyncResponse = allSyncIQ.getmAllSyncResponse().getUserPrivateSyncResponse();
            localVerCode = allInfo.get(2);
            remoteVerCode = privateSyncResponse.getVersioncode();
            if (localVerCode < remoteVerCode) {//需要同步该条数据
                ret = syncMyPrivateInfo(privateSyncResponse);
            }
            //加载隐私数据
            AppConfigManager.getInstance().loadSecurityConfig();
            // Security config is reloaded and LoadLocalDataSuccessEvent is posted on every sync
            // that got a reply, after any private-info update has been applied, so listeners see
            // the updated settings.
            EventBus.getDefault().post(new LoadLocalDataSuccessEvent(AppConfigManager.getInstance().isComplete()));
            Log.i(TAG, "private info  local-ver:" + localVerCode
                    + ",remote-ver:" + remoteVerCode);

            //同步小米信息
            Akeychat.AkeyXiaomiSyncResponse xiaomiSyncResponse = allSyncIQ
                    .getmAllSyncResponse().getAkeyXiaomiSyncResponse();
            localVerCode = allInfo.get(3);
            remoteVerCode = xiaomiSyncResponse.getVersioncode();
            if (localVerCode < remoteVerCode) {//需要同步该条数据
                ret = syncAkeyXiaoMiInfo(xiaomiSyncResponse);
            }
            Log.i(TAG, "xiaomi info  local-ver:" + localVerCode
                    + ",remote-ver:" + remoteVerCode);


            //同步好友列表信息
            Akeychat.FriendsSyncResponse friendsInfo = allSyncIQ
                    .getmAllSyncResponse().getFriendsSyncResponse();
            localVerCode = allInfo.get(4);
            remoteVerCode = friendsInfo.getVersioncode();
            if (localVerCode < remoteVerCode) {//需要同步该条数据
                ret = syncFriendsListInfo(friendsInfo);
            }
            Log.i(TAG, "friends info  local-ver:" + localVerCode
                    + ",remote-ver:" + remoteVerCode);


            //同步群列表信息
            Akeychat.MucRoomSyncResponse mucInfo = allSyncIQ
                    .getmAllSyncResponse().getMucRoomSyncResponse();
            localVerCode = allInfo.get(5);
            remoteVerCode = mucInfo.getVersioncode();
            if (localVerCode < remoteVerCode) {//需要同步该条数据
                ret = ContacterManager.getInstance().syncGroupsListInfo(mucInfo);
            } else {
                // When the group list is already current, no group data is applied, but the
                // groups' sort letters are still recomputed.
                GroupManager.getInstance().refreshSortLettersAmongGroups();
            }
            //处理焦点列表，别名列表，推送状态
            hanldeOtherPrivateProperties(privateSyncResponse);

            Log.i(TAG, "groups info  local-ver:" + localVerCode
                    + ",remote-ver:" + remoteVerCode);

            Log.i(TAG, "end sync all info");

        }
        return ret;
    }

    /**
     * Applies the per-contact and per-group lists carried in the private response: aliases, focus
     * lists and push states. Each list is applied only when withProperties is present and that
     * list has at least one entry, so an empty list leaves local values untouched. syncData and
     * handleSyncInfoCheckResult both call it after friends and groups have been applied, because
     * entries only reach contacts and groups that already exist locally.
     */
    private void hanldeOtherPrivateProperties(Akeychat.UserPrivateSyncResponse privateSyncResponse) {
        boolean hasWithPro = privateSyncResponse.hasWithProperties();
        // 设置别名
        if (hasWithPro && (privateSyncResponse.getWithProperties().getAliasCount() > 0)) {
            doAliasList(privateSyncResponse);
        }
        // 设置焦点
        if (hasWithPro && (privateSyncResponse.getWithProperties().getFocusListCount() > 0)) {
            doFocusList(privateSyncResponse);
        }
        // 设置推送状态
        if (hasWithPro && (privateSyncResponse.getWithProperties().getPushstatusCount() > 0)) {
            doPushStatus(privateSyncResponse);
        }
    }

    /**
     * Requests all five sections in one round trip; the names match the sync_type values that
     * getSyncInfoVersionCode and updateSyncInfo use in sync_info.
     */
    public int syncAll() {
        Log.i(TAG, "start sync all info");
        String[] types = new String[]{"my_public_info",
                "my_private_info", "akey_assistant",
                "friends_list", "groups_list"};
        return syncData(types);
    }

    /**
     * 同步小米信息
     *
     * @param xiaoMidata 服务器返回的数据
     * @return 同步结果 0为成功，否则为失败
     */
    public int syncAkeyXiaoMiInfo(Akeychat.AkeyXiaomiSyncResponse xiaoMidata) {
        // Returns -1 when the response is null or ContacterManager builds no user from it. On
        // success, the customer-service user is written to the database, added to the in-memory
        // contacts, and its version is stored under akey_assistant.
        int flag = -1;
        if (null == xiaoMidata) {
            Log.w(TAG, "akey xiaomi sync info is null");
        } else {
            User xiaoMiUser = ContacterManager.getInstance().generateCustomerServiceInfoSyncResponse(xiaoMidata);
            if (null == xiaoMiUser) {
                Log.w(TAG, "generate xiao mi is null");
            } else {
                Log.i(TAG, "akey xiao mi:" + xiaoMiUser.toString());
                ContacterManager.getInstance().saveOrUpdateCustomerServiceInDBWithoutWorker(xiaoMiUser);
                ContacterManager.getInstance().addOneUserIntoContacters(xiaoMiUser);
                updateSyncInfo("akey_assistant", xiaoMidata.getVersioncode());
                flag = 0;
            }
        }
        return flag;
    }

    /**
     * 设置好友焦点
     *
     * @param privateSyncResponse
     */
    public void doFocusList(Akeychat.UserPrivateSyncResponse privateSyncResponse) {
        // Each entry's value is JSON array text parsed with fastjson; an empty value gives null,
        // which clears that group's attention list. Entries whose withId matches no local group by
        // simple name are skipped. All matched groups are written together by one batchSaveGroup
        // call after the loop.
        int focusListCount = privateSyncResponse.getWithProperties()
                .getFocusListCount();
        if (focusListCount > 0) {
            List<Akeychat.UserPrivateWithString> focusListList = privateSyncResponse
                    .getWithProperties().getFocusListList();
            JSONArray focusListJsonArray = null;
            GroupManager.getInstance().getGroups();
            ArrayList<Group> willAddToDBGroupList = new ArrayList<>();
            for (int i = 0; i < focusListList.size(); i++) {
                Akeychat.UserPrivateWithString userPrivateWithString = focusListList.get(i);
                String withId = userPrivateWithString.getWithId();
                String value = userPrivateWithString.getValue();
                Log.i(TAG, withId + "'s focus list:" + value);
                focusListJsonArray = StringUtil.isEmptyString(value) ? null : JSONArray.parseArray(value);
                Group group = GroupManager.getInstance().getGroupbySimplename(withId);
                if (null != group) {
                    group.setmAttentionList(focusListJsonArray);
                    willAddToDBGroupList.add(group);
                }
            }
            GroupManager.getInstance().batchSaveGroup(willAddToDBGroupList);
        }
    }

    /**
     * 同步用户自己的私有信息
     */
    public int syncMyPrivateInfo(Akeychat.UserPrivateSyncResponse myPrivateSyncInfo) {
        // Returns -1 only for a null response. Otherwise it applies every field present in the
        // response and records the response's version under my_private_info.
        int ret;
        if (null == myPrivateSyncInfo) {
            Log.w(TAG, "sync-pri-info response is null");
            ret = -1;
        } else {
            //处理隐私信息
            generateUserMePrivateInfoSyncResponse(myPrivateSyncInfo);
            //更新数据库中的记录
            updateSyncInfo("my_private_info", myPrivateSyncInfo.getVersioncode());
            ret = 0;
        }
        return ret;
    }

    /**
     * Copies each optional field that is present in the response into MyPrivateInfoManager; absent
     * fields keep their current local values. Most boolean settings go through setPrivacySwitch
     * with a string key naming the setting. Lock mode, unlock pattern, security phone and the
     * hidden-switch flag have their own setters.
     */
    public void generateUserMePrivateInfoSyncResponse(Akeychat.UserPrivateSyncResponse privateSyncResponse) {
        Log.d(TAG, "My Private info response :" + privateSyncResponse.getVersioncode() + " " + privateSyncResponse.getUsername());
        if (privateSyncResponse.hasSendRecvReadReceipts()) {
            Log.d(TAG, "My Private info SendRecvReadReceipts :" + privateSyncResponse.getSendRecvReadReceipts());
            MyPrivateInfoManager.getInstance()
                    .setPrivacySwitch(privateSyncResponse.getSendRecvReadReceipts(), "sendRecvReadReceipts");
        }
        if (privateSyncResponse.hasSendDestroyReceipts()) {
            MyPrivateInfoManager.getInstance()
                    .setPrivacySwitch(privateSyncResponse.getSendDestroyReceipts(), "sendDestroyReceipts");
        }
        if (privateSyncResponse.hasShowReceiptsLabel()) {
            Log.d(TAG, "My Private info ShowReceiptsLabel :" + privateSyncResponse.getShowReceiptsLabel());
            MyPrivateInfoManager.getInstance().setPrivacySwitch(privateSyncResponse.getShowReceiptsLabel(), "showReceiptsLabel");
        }
        if (privateSyncResponse.hasSecurityModeAutoClose()) {
            Log.d(TAG, "My Private info SecurityModeAutoClose :" + privateSyncResponse.getSecurityModeAutoClose());
            MyPrivateInfoManager.getInstance()
                    .setPrivacySwitch(privateSyncResponse.getSecurityModeAutoClose(), "securityModeAutoClose");
        }
        if (privateSyncResponse.hasAppLock()) {
            Log.d(TAG, "AppLock is " + privateSyncResponse.getAppLock());
            // The server's app-lock value is converted by appLockModeTransform before it is stored
            // as the local lock mode. caculatePrivateInfoMd5 also passes the local mode through
            // appLockModeTransform when it rebuilds the message.
            int appLock = AKeyManager.getInstance().appLockModeTransform(privateSyncResponse.getAppLock());
            MyPrivateInfoManager.getInstance()
                    .setLockMode(appLock);
        }
        if (privateSyncResponse.hasAppLockPattern()) {
            Log.d(TAG, "My Private info AppLockPattern :" + privateSyncResponse.getAppLockPattern());
            MyPrivateInfoManager.getInstance().setPatternUnlockCode(privateSyncResponse.getAppLockPattern());
        }
        if (privateSyncResponse.hasSecModeSwitchHidden()) {
            Log.d(TAG, "My Private info SecModeSwitchHidden :" + privateSyncResponse.getSecModeSwitchHidden());
            MyPrivateInfoManager.getInstance().setSecModeSwitchHidden(privateSyncResponse.getSecModeSwitchHidden());
        }
        if (privateSyncResponse.hasAutoScanABKey()) {
            Log.d(TAG, "My Private info AutoScanABKey :" + privateSyncResponse.getAutoScanABKey());
            MyPrivateInfoManager.getInstance().setPrivacySwitch(privateSyncResponse.getAutoScanABKey(), "autoScanABKey");
        }
        if (privateSyncResponse.hasPhonesearch()) {
            Log.d(TAG, "My Private info Phonesearch :" + privateSyncResponse.getPhonesearch());
            MyPrivateInfoManager.getInstance().setPrivacySwitch(privateSyncResponse.getPhonesearch(), "phonesearch");
        }
        if (privateSyncResponse.hasAkeyidsearch()) {
            Log.d(TAG, "My Private info Akeyidsearch :" + privateSyncResponse.getAkeyidsearch());
            MyPrivateInfoManager.getInstance().setPrivacySwitch(privateSyncResponse.getAkeyidsearch(), "akeyidsearch");
        }
        if (privateSyncResponse.hasSecurityphone()) {
            Log.d(TAG, "My Private info Securityphone :" + privateSyncResponse.getSecurityphone());
            MyPrivateInfoManager.getInstance().setSecurityPhone(privateSyncResponse.getSecurityphone());
        }
        if (privateSyncResponse.hasPushsoundswitch()) {
            Log.d(TAG, "My Private info Pushsoundswitch :" + privateSyncResponse.getPushsoundswitch());
            MyPrivateInfoManager.getInstance().setPrivacySwitch(privateSyncResponse.getPushsoundswitch(), "pushsoundswitch");
        }
        if(privateSyncResponse.hasPasscodeAuthTouchID()){
            MyPrivateInfoManager.getInstance().setPrivacySwitch(privateSyncResponse.getPasscodeAuthTouchID(), "touch_id");
        }
        if(privateSyncResponse.hasPublicSwitch()){
            Log.d(TAG, "My Private info PublicSwitch :" + privateSyncResponse.getPublicSwitch());
            MyPrivateInfoManager.getInstance().setPrivacySwitch(privateSyncResponse.getPublicSwitch(), "public_switch");
        }
    }


    /**
     * 同步用户自己的基本信息
     */
    public int syncMyPublicInfo(Akeychat.UserPublicSyncResponse myPublicSyncInfo) {
        // Returns -1 for a null response or when no user is built from it. On success the built
        // user becomes the current user and a RefreshMyInfoEvent is posted. The version stored is
        // the one carried on the built user.
        int flag = -1;
        if (null != myPublicSyncInfo) {
            //处理公用信息
            User userMe = ContacterManager.getInstance().generateUserMePublicInfoBySyncResponse(myPublicSyncInfo);
            if (null != userMe) {
                ContacterManager.getInstance().setUserMe(userMe);
                EventBus.getDefault().post(new RefreshMyInfoEvent());
                updateSyncInfo("my_public_info", userMe.getVersionCode());
                flag = 0;
            }
        }
        return flag;
    }

    /**
     * 解析别名列表
     */
    public void doAliasList(Akeychat.UserPrivateSyncResponse privateSyncResponse) {
        // For every entry whose withId is a known contact key, the value becomes that contact's
        // remark nickname and is persisted through updateContactAlias. Ids that are not contacts
        // are ignored.
        Log.d(TAG, "My Private info AliasCount :" + privateSyncResponse.getWithProperties().getAliasCount());
        int aliastCount = privateSyncResponse.getWithProperties().getAliasCount();
        if (aliastCount > 0) {
            List<Akeychat.UserPrivateWithString> aliasList = privateSyncResponse.getWithProperties().getAliasList();
            for (int i = 0; i < aliasList.size(); i++) {
                Akeychat.UserPrivateWithString userPrivateWithString = aliasList.get(i);
                Log.d(TAG, "Alias getWithId :" + userPrivateWithString.getWithId() + "getValue :" + userPrivateWithString.getValue());
                boolean isNeedToSet = ContacterManager.getInstance().contactersContainsKey(userPrivateWithString.getWithId());
                if (isNeedToSet) {
                    User contacter = ContacterManager.getInstance()
                            .getContacterByUserName(userPrivateWithString.getWithId());
                    if (null != contacter) {
                        contacter.setRemarkNickName(userPrivateWithString.getValue());
                        ContacterManager.getInstance().updateContactAlias(contacter);
                    }
                }
            }
        }
    }

    /**
     * 解析推送状态
     */
    public void doPushStatus(Akeychat.UserPrivateSyncResponse privateSyncResponse) {
        // Each entry is applied to a contact and, separately, to a group. The stored push status
        // is the inverse of the server value: true gives pushStatus false, and false gives true.
        // The contact check uses the full withId, but both lookups use only the part before the
        // first '@', so "abc@host" is looked up as "abc". Matched groups are saved together by one
        // batchSaveGroup call.
        Log.d(TAG, "My Private info ContacterPushstatusCount :" + privateSyncResponse.getWithProperties().getPushstatusCount());
        int pushStausCount = privateSyncResponse.getWithProperties().getPushstatusCount();
        if (pushStausCount > 0) {
            List<Akeychat.UserPrivateWithBoolean> pushstatusList = privateSyncResponse.getWithProperties().getPushstatusList();
            ArrayList<Group> willAddToDBGroupList = new ArrayList<>();
            for (int i = 0; i < pushstatusList.size(); i++) {
                Akeychat.UserPrivateWithBoolean userPrivateWithBoolean = pushstatusList.get(i);
                Log.d(TAG, "Pushstatus getWithId :" + userPrivateWithBoolean.getWithId() + "getValue :" + userPrivateWithBoolean.getValue());
                boolean isNeedToSet = ContacterManager.getInstance().contactersContainsKey(userPrivateWithBoolean.getWithId());
                String userName = userPrivateWithBoolean.getWithId();
                Log.d(TAG, "userName :" + userName + " isNeedToSet :" + isNeedToSet);
                if (isNeedToSet) {
                    User contacter = ContacterManager.getInstance()
                            .getContacterByUserName(userPrivateWithBoolean.getWithId().split("@")[0]);
                    if (null != contacter) {
                        Log.d(TAG, "set pushStatus :" + !userPrivateWithBoolean.getValue());
                        contacter.setPushStatus(!userPrivateWithBoolean.getValue());
                        ContacterManager.getInstance().updateContactPushStatus(contacter);
                    }
                }
                Group group = GroupManager.getInstance().getGroupbySimplename(userPrivateWithBoolean.getWithId().split("@")[0]);
                if (null != group) {
                    Log.d(TAG, "set pushStatus :" + !userPrivateWithBoolean.getValue() + "," + "with:");
                    group.setPushStatus(!userPrivateWithBoolean.getValue());
                    willAddToDBGroupList.add(group);
                }
            }
            GroupManager.getInstance().batchSaveGroup(willAddToDBGroupList);
        }
    }

    /**
     * 获取需要同步的东西的版本号
     *
     * @param type
     * @return
     */
    public SparseArray<Long> getSyncInfoVersionCode(String[] type) {
        // Builds one query that joins the requested types with OR. For example,
        // {"friends_list","groups_list"} gives SELECT * FROM sync_info WHERE
        // sync_type='friends_list' or sync_type='groups_list'. Rows map to keys 1 to 5, and a
        // requested known type with no row gets version 0, so every known requested type has an
        // entry. Unknown type names get no entry, and a null or empty array returns null instead
        // of a map.
        SparseArray<Long> verCode = new SparseArray<>();
        StringBuilder strSql = new StringBuilder();
        if (null != type && type.length != 0) {
            int count = type.length;
            strSql.append("SELECT * FROM sync_info WHERE ");
            for (int i = 0; i < count; i++) {
                strSql.append("sync_type");
                strSql.append("=");
                strSql.append("'" + type[i] + "'");
                if (i < (count - 1)) {
                    strSql.append(" or ");
                }
            }
            Log.i(TAG, "sync all-sql:" + strSql.toString());
            List<QueryModel> queryModels = getDBHelper().queryForList(new DataBaseHelper.RowMapper<QueryModel>() {
                @Override
                public QueryModel mapRow(Cursor cursor, int i) {
                    // With a null cursor an empty QueryModel is returned; its null key matches
                    // none of the type names below, so it adds nothing to the map.
                    QueryModel queryModel = new QueryModel();
                    if (cursor != null) {
                        String syncType = cursor.getString(cursor.getColumnIndex("sync_type"));
                        long syncVerCode = cursor.getLong(cursor.getColumnIndex("sync_ver_code"));
                        queryModel.setKey(syncType);
                        queryModel.setValue(syncVerCode);
                        Log.i(TAG, "we get sync info,type:" + syncType + ",ver_code:" + syncVerCode);
                    }
                    return queryModel;
                }
            }, strSql.toString(), null);
            if (null != queryModels && queryModels.size() > 0) {
                for (QueryModel queryModel : queryModels) {
                    if (null != queryModel) {
                        String type1 = (String) queryModel.getKey();
                        if ("my_public_info".equals(type1)) {
                            verCode.put(1, (Long) queryModel.getValue());
                        } else if ("my_private_info".equals(type1)) {
                            verCode.put(2, (Long) queryModel.getValue());
                        } else if ("akey_assistant".equals(type1)) {
                            verCode.put(3, (Long) queryModel.getValue());
                        } else if ("friends_list".equals(type1)) {
                            verCode.put(4, (Long) queryModel.getValue());
                        } else if ("groups_list".equals(type1)) {
                            verCode.put(5, (Long) queryModel.getValue());
                        }
                    }
                }
            }
            // This second pass fills the gaps left by types that were never synced and so have no
            // row. Storing 0 for them means any positive remote version in syncData counts as
            // newer and triggers a full apply.
            for (int i = 0; i < count; i++) {
                String type1 = type[i];
                if ("my_public_info".equals(type1)) {
                    Long temp = verCode.get(1);
                    if (null == temp)
                        verCode.put(1, 0L);
                } else if ("my_private_info".equals(type1)) {
                    Long temp = verCode.get(2);
                    if (null == temp)
                        verCode.put(2, 0L);
                } else if ("akey_assistant".equals(type1)) {
                    Long temp = verCode.get(3);
                    if (null == temp)
                        verCode.put(3, 0L);
                } else if ("friends_list".equals(type1)) {
                    Long temp = verCode.get(4);
                    if (null == temp)
                        verCode.put(4, 0L);
                } else if ("groups_list".equals(type1)) {
                    Long temp = verCode.get(5);
                    if (null == temp)
                        verCode.put(5, 0L);
                }
            }
        } else {
            verCode = null;
            Log.w(TAG, "type is empty ");
        }
        return verCode;
    }

    /**
     * Fetches the shared helper from DataBaseHelper on first use and caches it in mDBHelper for
     * later calls.
     */
    private DataBaseHelper getDBHelper() {
        if (null == mDBHelper) {
            Log.w(TAG, "dbhelper is null get again");
            mDBHelper = DataBaseHelper.getDataBaseHelper();
        }
        return mDBHelper;
    }

    /**
     * 向服务器发送所有的信息
     *
     * @param syncContent
     * @return
     */
    public AllSyncIQ getSyncInfoResponse(SparseArray<Long> syncContent) {
        // Sends an AllSyncIQ built from the section versions, then blocks for up to Smack's packet
        // reply timeout waiting for the reply with the same packet ID. It returns null when there
        // is no connection, sending throws, no reply arrives, the reply is not an AllSyncIQ, or
        // the reply carries an error. Only a clean AllSyncIQ reply is returned to the caller.
        AllSyncIQ allSyncIQResponse = null;
        AllSyncIQ allSyncIQ = new AllSyncIQ(syncContent);
        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if (null == connection) {
            Log.w(TAG, "connection is null sync all failed");
        } else {
            // The collector is created before sending so that a fast reply is not missed. Each
            // exit path below cancels it so it stops gathering packets.
            PacketCollector collector = connection
                    .createPacketCollector(new PacketIDFilter(allSyncIQ.getPacketID()));
            Packet packet = null;
            try {
                connection.sendPacket(allSyncIQ);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "encounter excp(fail) when sync all ");
                collector.cancel();
                return allSyncIQResponse;
            }
            AllSyncIQ allInfoResponse = null;
            try {
                packet = collector.nextResult(SmackConfiguration
                        .getPacketReplyTimeout());
                // A reply of another IQ type, such as an error IQ, fails this cast. The catch
                // block then reads its error code: 500 and 501 are logged with their message, 400
                // is not. Every branch returns null.
                allInfoResponse = (AllSyncIQ) packet;
                collector.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "encounter excp(fail) when sync all result");
                collector.cancel();
                if (e instanceof ClassCastException) {
                    if (((IQ) packet).getError().getCode() == 500) {
                        String errCode500 = ((IQ) packet).getError()
                                .getMessage();
                        Log.w(TAG, "query my pro text:" + errCode500);
                        return allSyncIQResponse;
                    } else if (((IQ) packet).getError().getCode() == 501) {
                        String errCode501 = ((IQ) packet).getError()
                                .getMessage();
                        Log.w(TAG, "sync all:" + errCode501);
                        return allSyncIQResponse;
                    } else if (((IQ) packet).getError().getCode() == 400) {
                        return allSyncIQResponse;
                    }
                }
                return allSyncIQResponse;
            }

            // nextResult gives null when the timeout passes without a reply, which ends here and
            // returns null.
            if (null == allInfoResponse) {
                Log.w(TAG, "response is null when  sync all result");
            } else {
                if (null != allInfoResponse.getError()) {
                    Log.w(TAG, "encounter excp (err code) when sync all:"
                            + allInfoResponse.getError().toString());
                } else {
                    allSyncIQResponse = allInfoResponse;
                }
            }
        }
        return allSyncIQResponse;
    }

    /**
     * 同步好友信息
     *
     * @return
     */
    public int syncFriendsListInfo() {
        // The query names only friends_list, so the map holds a single entry under key 4 and
        // keyAt(0) reads it. The status returned by the response-taking overload is ignored, so
        // this returns 0 whenever a reply arrives.
        SparseArray<Long> syncContent = getSyncInfoVersionCode(new String[]{"friends_list"});
        long verCode = syncContent.get(syncContent.keyAt(0));
        Log.w(TAG, "local ver code:" + verCode);
        AllSyncIQ allSyncIQ = getSyncInfoResponse(syncContent);
        int flag;
        if (null == allSyncIQ) {// 同步失败
            Log.w(TAG, "sync failed");
            flag = -1;
        } else {
            syncFriendsListInfo(allSyncIQ.getmAllSyncResponse().getFriendsSyncResponse());
            flag = 0;
        }
        return flag;
    }


    /**
     * 同步好友列表信息
     *
     * @param friendsSyncResponse
     */
    public int syncFriendsListInfo(Akeychat.FriendsSyncResponse friendsSyncResponse) {
        // Applies a friends delta in three passes: additions, then deletions, then updates. Only
        // after all three does it store the new friends_list version and post
        // SyncFriendsFinishEvent. A null list makes it return -1 partway through, with earlier
        // passes already applied and the version not stored, so the next sync requests the same
        // delta again.
        int sucesscode = -1;
        if (null == friendsSyncResponse) {
            return sucesscode;
        }
        List<Akeychat.UserPublicSyncResponse> newFriends = friendsSyncResponse.getAddFriendsList();
        if (null == newFriends) {
            Log.w(TAG, "newFriends is null sync failed");
            return -1;
        }
        int size = newFriends.size();
        for (int i = 0; i < size; i++) {
            Akeychat.UserPublicSyncResponse aFriend = newFriends.get(i);
            // An entry whose username equals this literal is skipped instead of being added as a
            // friend.
            if (aFriend.getUsername().equals("u10000000000")) {
                Log.w(TAG, "akey assistant in user list,ignore it");
            } else {
                User u = ContacterManager.getInstance().generateAFriend(aFriend);
                if (null != u) {
                    Log.i(TAG, "add one friend:" + u.getName() + ",his ver:" + u.getVersionCode());
                    ContacterManager.getInstance().addOneUserIntoContacters(u);
                    ContacterManager.getInstance().saveOrUpdateUserInDBWithoutWorker(u);
                }
            }
        }
        int deleteCount = friendsSyncResponse.getDeleteFriendsCount();
        if (deleteCount > 0) {
            List<String> userNameList = friendsSyncResponse.getDeleteFriendsList();
            if (null == userNameList) {
                Log.w(TAG, "deleteFriends is null sync failed");
                return -1;
            }
            Log.i(TAG, "will delete friends count:" + userNameList.size());
            // Before a deleted friend is removed from the contacts, a copy of that friend is kept
            // in tempUsers (keyed by name) if they appear in no local group. The notice step below
            // can then still use the friend's details after the contact is gone.
            HashMap<String, User> tempUsers = new HashMap<String, User>();
            for (String onFriendName : userNameList) {
                if (!GroupManager.getInstance().isSomeBodyInGroups(onFriendName)) {
                    User tempUser = ContacterManager.getInstance().getUserInfoByName(onFriendName);
                    tempUsers.put(tempUser.getName(), tempUser);
                }
                ContacterManager.getInstance().delUserIncontacters(onFriendName);
            }

            // After the local rows are deleted, a removed friend who still appears in a local
            // group is kept as a stranger. The code uses the in-memory contact if one is still
            // present, otherwise the server's stranger record, otherwise a bare User holding only
            // the name and the derived JID. These strangers are put in RAM and then saved in one
            // batch.
            ArrayList<Object> willAddToStgers = new ArrayList<>();
            ContacterManager.getInstance().batchDeleteLocalUsers(userNameList);
            ArrayList<String> deleteFriendsJid = new ArrayList<String>(userNameList.size());
            for (String userName : userNameList) {
                User friendToStranger = ContacterManager.getInstance().getContacterByUserName(userName);
                if (GroupManager.getInstance().isSomeBodyInGroups(userName)) {
                    if (null == friendToStranger) {
                        friendToStranger = ContacterManager.getInstance().getOneStrangerFormServer(userName);
                        if (null == friendToStranger) {
                            friendToStranger = new User();
                            friendToStranger.setName(userName);
                            friendToStranger.setJID(StringUtil.getJidByName(userName));
                        }
                    }
                    ContacterManager.getInstance().addOneStrangerIntoRam(friendToStranger);
                    willAddToStgers.add(friendToStranger);
                }
                // A JID is collected for every deleted name, not only group members. Stored
                // notices and call logs for all deleted friends are therefore removed before the
                // new deletion notices are generated.
                deleteFriendsJid.add(StringUtil.getJidByName(userName));
            }
            ContacterManager.getInstance().batchSaveStrangerWithoutWorker(willAddToStgers);

            NoticeManager.getInstance().batchDeleteNoticesWithoutWorker(deleteFriendsJid);

            CallLogManager.getInstance().delCallLogsByNames(userNameList);

            // A be_delete_friend_notify notice is generated for each deleted JID that now resolves
            // to a stranger. If that stranger has an empty nickname and a tempUsers copy exists,
            // the copy is used so the notice carries the former friend's details.
            for (String onFriendName : deleteFriendsJid) {
                User usr = ContacterManager.getInstance().getOneStrangerByJid(onFriendName);
                if (null != usr) {
                    if (TextUtils.isEmpty(usr.getNickName())) {
                        User temp = tempUsers.get(usr.getName());
                        if (null != temp) {
                            NoticeManager.getInstance().generateDeleteFriendNotice(temp, "be_delete_friend_notify");
                        } else {
                            NoticeManager.getInstance().generateDeleteFriendNotice(usr, "be_delete_friend_notify");
                        }
                    } else {
                        NoticeManager.getInstance().generateDeleteFriendNotice(usr, "be_delete_friend_notify");
                    }
                }
            }
            tempUsers.clear();
        }

        // Each updated entry is rebuilt with generateAFriend and written to the database; entries
        // from which no user is built are skipped.
        int updateCount = friendsSyncResponse.getUpdateFriendsCount();
        if (updateCount > 0) {
            List<Akeychat.UserPublicSyncResponse> updateFriendsList = friendsSyncResponse
                    .getUpdateFriendsList();
            if (null == updateFriendsList) {
                Log.w(TAG, "deleteFriends is null sync failed");
                return -1;
            }
            for (int i = 0; i < updateFriendsList.size(); i++) {
                Akeychat.UserPublicSyncResponse aFriend = updateFriendsList
                        .get(i);
                User u = ContacterManager.getInstance().generateAFriend(aFriend);
                if (null != u) {
                    Log.i(TAG, "update a friend," + aFriend.getUsername());
                    ContacterManager.getInstance().saveOrUpdateUserInDBWithoutWorker(u);
                }
            }
        }

        Log.i(TAG, "current friends list version code:" + friendsSyncResponse.getVersioncode());
        updateFriendsListSyncInfo(friendsSyncResponse.getVersioncode());
        EventBus.getDefault().post(new SyncFriendsFinishEvent());
        sucesscode = 0;
        return sucesscode;
    }


    /**
     * 更新数据库中同步的版本号
     *
     * @param verCode
     */
    public void updateFriendsListSyncInfo(long verCode) {
        updateSyncInfo("friends_list", verCode);
    }


    /**
     * 更新数据库中同步的版本号
     *
     * @param verCode
     */
    public void updateSyncInfo(String type, long verCode) {
        // Upserts the stored version of one section. An existing row changes only when its stored
        // version is lower than verCode, so versions never move backwards: a stored 7 with verCode
        // 5 stays 7, while verCode 9 sets 9. A type with no row is inserted with verCode as given.
        ContentValues values = new ContentValues();
        values.put("sync_ver_code", verCode);
        if (getDBHelper().isExistsByField(
                "sync_info",
                "sync_type", type)) {
            getDBHelper().update("sync_info",
                    values,
                    "sync_type=? and sync_ver_code<" + verCode,
                    new String[]{type});
        } else {
            values.put("sync_type", type);
            getDBHelper().insert("sync_info", values);
        }
    }


    /**
     * 同步自己的私有信息
     *
     * @param remoteVerCode
     */
    public int syncMyPrivateInfo(long remoteVerCode) {
        // Compares a given remote version with the stored private-info version and sends a request
        // only when the remote version is at least 2 higher. For example, local 4 with remote 5
        // returns 0 without a request, while remote 6 fetches and applies the private response. It
        // returns -1 when that request fails.
        int ret = 0;
        SparseArray<Long> syncContent = getSyncInfoVersionCode(new String[]{
                "my_private_info"});
        // The query names only my_private_info, so the map holds a single entry under key 2 and
        // keyAt(0) reads it.
        long localVerCode = syncContent.get(syncContent.keyAt(0));
        Log.w(TAG, "remote ver code:" + remoteVerCode + ",local ver code:" + localVerCode);
        if (remoteVerCode - 1 > localVerCode) {
            AllSyncIQ allSyncIQ = getSyncInfoResponse(syncContent);
            if (null == allSyncIQ) {// 同步失败
                ret = -1;
            } else {
                ret = syncMyPrivateInfo(allSyncIQ
                        .getmAllSyncResponse().getUserPrivateSyncResponse());
            }
        }
        return ret;
    }

    /**
     * 同步好友信息
     *
     * @param remoteVerCode
     */
    public int syncFriendsListInfo(long remoteVerCode) {
        // Uses the same threshold as syncMyPrivateInfo(long): when remote - 1 <= local, for
        // example remote 5 and local 4, nothing is requested and 0 is returned. Otherwise the
        // friends delta is fetched and applied, and 0 is returned whatever syncFriendsListInfo
        // reports; a failed request returns -1.
        int ret;
        SparseArray<Long> syncContent = getSyncInfoVersionCode(new String[]{"friends_list"});
        long localVerCode = syncContent.get(syncContent.keyAt(0));
        Log.w(TAG, "remote ver code:" + remoteVerCode + ",local ver code:" + localVerCode);
        if (remoteVerCode - 1 <= localVerCode) {
            ret = 0;
        } else {
            AllSyncIQ allSyncIQ = getSyncInfoResponse(syncContent);
            if (null == allSyncIQ) {// 同步失败
                ret = -1;
            } else {
                syncFriendsListInfo(allSyncIQ
                        .getmAllSyncResponse().getFriendsSyncResponse());
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Sends an AllInfoCheckIQ that flags which sections to check and waits for the reply with the
     * matching packet ID. It uses the same send, wait, cast and error steps as getSyncInfoResponse
     * and returns null on any failure. The error code of a reply that is not an AllInfoCheckIQ is
     * read only when a packet was actually received.
     */
    public AllInfoCheckIQ getAllInfoCheckResponse(SparseArray<Boolean> checkInfo) {
        AllInfoCheckIQ allInfoCheckIQ = null;
        AllInfoCheckIQ request = new AllInfoCheckIQ(checkInfo);
        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if (null == connection) {
            Log.w(TAG, "connection is null sync all failed");
        } else {
            PacketCollector collector = connection
                    .createPacketCollector(new PacketIDFilter(request.getPacketID()));
            Packet packet = null;
            try {
                connection.sendPacket(request);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "encounter excp(fail) when sync all ");
                collector.cancel();
                return allInfoCheckIQ;
            }
            AllInfoCheckIQ allInfoCheckIQResponse = null;
            try {
                packet = collector.nextResult(SmackConfiguration
                        .getPacketReplyTimeout());
                allInfoCheckIQResponse = (AllInfoCheckIQ) packet;
                collector.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "encounter excp(fail) when sync all result");
                collector.cancel();
                if (e instanceof ClassCastException) {
                    if (null != packet) {
                        if (((IQ) packet).getError().getCode() == 500) {
                            String errCode500 = ((IQ) packet).getError()
                                    .getMessage();
                            Log.w(TAG, "query my pro text:" + errCode500);
                            return allInfoCheckIQ;
                        } else if (((IQ) packet).getError().getCode() == 501) {
                            String errCode501 = ((IQ) packet).getError()
                                    .getMessage();
                            Log.w(TAG, "sync all:" + errCode501);
                            return allInfoCheckIQ;
                        } else if (((IQ) packet).getError().getCode() == 400) {
                            return allInfoCheckIQ;
                        }
                    }
                }
                return allInfoCheckIQ;
            }
            if (null == allInfoCheckIQResponse) {
                Log.w(TAG, "response is null when  sync all result");
            } else {
                if (null != allInfoCheckIQResponse.getError()) {
                    Log.w(TAG, "encounter excp (err code) when sync all:"
                            + allInfoCheckIQResponse.getError().toString());
                } else {
                    allInfoCheckIQ = allInfoCheckIQResponse;
                }
            }
        }
        return allInfoCheckIQ;
    }

    /**
     * 检测数据是否正确，如果不正确需要继续同步，默认服务器的数据是正确的
     */
    public int checkAllInfo() {
        // Flags all five sections, keys 1 to 5, for digest checking and returns checkSomeInfo's
        // result unchanged.
        SparseArray<Boolean> checkContens = new SparseArray<>(5);
        checkContens.put(1, true);
        checkContens.put(2, true);
        checkContens.put(3, true);
        checkContens.put(4, true);
        checkContens.put(5, true);
        return checkSomeInfo(checkContens);
    }

    /**
     * 检查某些用户信息
     *
     * @param checkInfo
     * @return
     */
    public int checkSomeInfo(SparseArray<Boolean> checkInfo) {
        // Returns -1 when the check request fails or gives no check response. Otherwise it
        // compares each section's server MD5 with a locally computed one; a section matches only
        // when both digests are non-null and equal. Every mismatched section is requested again
        // and applied through handleSyncInfoCheckResult. If every section matches, it returns 0
        // without a second request. All five local digests are computed whichever sections were
        // flagged.
        int ret = -1;
        AllInfoCheckIQ checkResult = getAllInfoCheckResponse(checkInfo);
        if (null == checkResult) {
            Log.w(TAG, "check failed we need check it again");
        } else {
            Akeychat.AllInfoCheckResponse allCheckResponse = checkResult.getmAllCheckResponse();
            if (null == allCheckResponse) {
                Log.w(TAG, "check response is null check failed need check it again");
            } else {
                String serverPublicInfoMd5 = allCheckResponse.getPublicInfoMessageMd5();
                String serverPrivateInfoMd5 = allCheckResponse.getPrivateInfoMessageMd5();
                String serverXiaoMiInfoMd5 = allCheckResponse.getAkeyXiaomiInfoMessageMd5();
                String serverFriendListInfoMd5 = allCheckResponse.getFriendsMessageMd5();
                String serverMucRoomListInfoMd5 = allCheckResponse.getMucroomsMessageMd5();
                String localPublicInfoMd5 = caculatePublicInfoMd5();
                String localPrivateInfoMd5 = caculatePrivateInfoMd5();
                String localXiaoMiInfoMd5 = caculateAkeyXiaoMiInfoMd5();
                String localFriendListInfoMd5 = caculateFriendInfoMd5();
                String localMucRoomListInfoMd5 = caculateGroupInfoMd5();

                SparseArray<Long> needSync = new SparseArray<>(5);
                if (null != serverPublicInfoMd5
                        && null != localPublicInfoMd5
                        && serverPublicInfoMd5.equals(localPublicInfoMd5)) {//检测结果正确
                    Log.i(TAG, "result is same,local-pub-md5:" + localPublicInfoMd5
                            + ",server-md5:" + serverPublicInfoMd5);
                } else {
                    Log.w(TAG, "public info excp need sync it,server-pub-md5:" +
                            serverPublicInfoMd5 + ",local-pub-md5:" + localPublicInfoMd5);
                    // Version 0 is sent, so the request asks for the section as if nothing were
                    // stored locally. The handlers called through handleSyncInfoCheckResult treat
                    // the returned lists as the complete set and overwrite and prune local data
                    // against them.
                    needSync.put(1, 0L);//需要同步
                }


                if (null != serverPrivateInfoMd5
                        && null != localPrivateInfoMd5
                        && serverPrivateInfoMd5.equals(localPrivateInfoMd5)) {//检测结果正确
                    Log.i(TAG, "result is same,local-pri-md5:" + localPrivateInfoMd5
                            + ",server-md5:" + serverPrivateInfoMd5);
                } else {
                    Log.w(TAG, "private info excp need sync it,server-pri-md5:" +
                            serverPrivateInfoMd5 + ",local-pri-md5:" + localPrivateInfoMd5);
                    needSync.put(2, 0L);//需要同步
                }

                if (null != serverXiaoMiInfoMd5
                        && null != localXiaoMiInfoMd5
                        && serverXiaoMiInfoMd5.equals(localXiaoMiInfoMd5)) {//检测结果正确
                    Log.i(TAG, "result is same,local-xiaomi-md5:" + localXiaoMiInfoMd5
                            + ",server-md5:" + serverXiaoMiInfoMd5);
                } else {
                    Log.w(TAG, "xiaomi info excp need sync it,server-x-md5:" +
                            serverXiaoMiInfoMd5 + ",local-x-md5:" + localXiaoMiInfoMd5);
                    needSync.put(3, 0L);//需要同步
                }

                if (null != serverFriendListInfoMd5
                        && null != localFriendListInfoMd5
                        && serverFriendListInfoMd5.equals(localFriendListInfoMd5)) {//检测结果正确
                    Log.i(TAG, "result is same,local-friends-md5:" + localFriendListInfoMd5
                            + ",server-md5:" + serverFriendListInfoMd5);
                } else {
                    Log.w(TAG, "friend info excp need sync it,server-f-md5:" +
                            serverFriendListInfoMd5 + ",local-f-md5:" + localFriendListInfoMd5);
                    needSync.put(4, 0L);//需要同步
                }

                if (null != serverMucRoomListInfoMd5
                        && null != localMucRoomListInfoMd5
                        && serverMucRoomListInfoMd5.equals(localMucRoomListInfoMd5)) {//检测结果正确
                    Log.i(TAG, "result is same,local-group-md5:" + localMucRoomListInfoMd5
                            + ",server-md5:" + serverMucRoomListInfoMd5);
                } else {
                    Log.w(TAG, "group info excp need sync it,server-g-md5:" +
                            serverMucRoomListInfoMd5 + ",local-g-md5:" + localMucRoomListInfoMd5);
                    needSync.put(5, 0L);//需要同步
                }

                if (needSync.size() > 0) {
                    // If this second request fails, ret stays -1. prepareForSyncCheck then records
                    // no check time, so the check is not held back by the 24-hour window the next
                    // time it is scheduled.
                    AllSyncIQ syncResult = getSyncInfoResponse(needSync);
                    if (null == syncResult) {
                        Log.w(TAG, "sync-info-check-result is null");
                    } else {
                        ret = handleSyncInfoCheckResult(syncResult);
                    }
                } else {
                    Log.i(TAG, "everything is ok do not need sync anything");
                    ret = 0;
                }
            }
        }
        return ret;
    }

    private int handleSyncInfoCheckResult(AllSyncIQ syncResult) {
        // Applies each section present in the response and combines the results with bitwise OR.
        // Every handler returns 0 or -1, and -1 has all bits set, so one failure makes the total
        // -1: 0|-1 = -1 and -1|0 = -1. Sections absent from the response are only logged and count
        // as success. Alias, focus and push-status lists are applied last.
        int ret = -1;
        if (null == syncResult) {
            Log.w(TAG, "error data check sync-info-failed");
        } else {
            Akeychat.AllSyncResponse allResponse = syncResult.getmAllSyncResponse();
            if (null == allResponse) {
                Log.w(TAG, "all sync response is null");
            } else {
                ret = 0;
                if (allResponse.hasUserPublicSyncResponse()) {
                    ret = handlePublicInfoSyncCheckResult(allResponse.getUserPublicSyncResponse());
                    Log.i(TAG, "after handle pub info,ret:" + ret);
                } else {
                    Log.w(TAG, "do not return pub info");
                }
                if (allResponse.hasUserPrivateSyncResponse()) {
                    ret |= handlePrivateInfoSyncCheckResult(allResponse.getUserPrivateSyncResponse());
                    Log.i(TAG, "after handle pri info,ret:" + ret);
                } else {
                    Log.w(TAG, "do not return pri info");
                }
                if (allResponse.hasAkeyXiaomiSyncResponse()) {
                    ret |= handleXiaoMiInfoSyncCheckResult(allResponse.getAkeyXiaomiSyncResponse());
                    Log.i(TAG, "after handle xiaomi info,ret:" + ret);
                } else {
                    Log.w(TAG, "do not return xiao mi info");
                }
                if (allResponse.hasFriendsSyncResponse()) {
                    ret |= handleFriendInfoSyncCheckResult(allResponse.getFriendsSyncResponse());
                    Log.i(TAG, "after handle friend info,ret:" + ret);
                } else {
                    Log.w(TAG, "do not return friend info");
                }
                if (allResponse.hasMucRoomSyncResponse()) {
                    ret |= handleGroupInfoSyncCheckResult(allResponse.getMucRoomSyncResponse());
                    Log.i(TAG, "after handle group info,ret:" + ret);
                } else {
                    Log.w(TAG, "do not return group info");
                }
                if (allResponse.hasUserPrivateSyncResponse()) {//处理焦点列表，别名列表，推送状态
                    hanldeOtherPrivateProperties(allResponse.getUserPrivateSyncResponse());
                }
            }
        }
        return ret;
    }

    private int handlePublicInfoSyncCheckResult(Akeychat.UserPublicSyncResponse syncResponse) {
        // Overwrites the current user object in place from the response. Sex defaults to Male when
        // missing, and remark, region, photo URLs, binding id and public key reset to an empty
        // string. Username, version, nickname, platform, app version, phone switch, akey id,
        // passcode and screenshot settings keep their local values when absent. The version stored
        // afterwards is whatever the user then holds, and updateVersionAndPlatformInfo runs last.
        int ret = -1;
        if (null == syncResponse) {
            ret = -1;
            Log.w(TAG, "public info response is null sync-pub failed");
        } else {
            User me = ContacterManager.getInstance().getUserMe();
            if (syncResponse.hasUsername()) {//有用户名
                me.setName(syncResponse.getUsername());
                me.setJID(StringUtil.getJidByName(me.getName()));
            }
            if (syncResponse.hasVersioncode()) {//版本号
                me.setVersionCode(syncResponse.getVersioncode());
            }
            if (syncResponse.hasNickname()) {//昵称
                me.setNickName(syncResponse.getNickname());
            }
            if (syncResponse.hasSex()) {//性别
                me.setGender(syncResponse.getSex().toString());
            } else {
                me.setGender(Akeychat.Sex.Male.toString());
            }
            if (syncResponse.hasRemark()) {//备注
                me.setRemark(syncResponse.getRemark());
            } else {
                me.setRemark("");
            }
            if (syncResponse.hasRegion()) {//地区
                me.setRegion(syncResponse.getRegion());
            } else {
                me.setRegion("");
            }
            if (syncResponse.hasPhotoThumbUrl()) {//缩略图
                me.setHeadImgThumb(syncResponse.getPhotoThumbUrl());
            } else {
                me.setHeadImgThumb("");
            }
            if (syncResponse.hasPhotoOriginalUrl()) {//原始头像
                me.setHeadImgOrignal(syncResponse.getPhotoOriginalUrl());
            } else {
                me.setHeadImgOrignal("");
            }
            if (syncResponse.hasBindingId()) {//绑定id
                me.setBindingID(syncResponse.getBindingId());
            } else {
                me.setBindingID("");
            }
            if (syncResponse.hasPublicKey()) {//公钥id
                me.setPublicKey(syncResponse.getPublicKey());
            } else {
                me.setPublicKey("");
            }
            if (syncResponse.hasAppPlt()) {//平台
                me.setmPlatform(syncResponse.getAppPlt().toString());
            }
            if (syncResponse.hasAppVer()) {//版本号
                me.setAppVer(syncResponse.getAppVer());
            }
            if (syncResponse.hasShowPhoneSwitch()) {//显示电话号码
                me.setShowPhoneSwitch(syncResponse.getShowPhoneSwitch() + "");
            }
            if (syncResponse.hasAkeyid()) {//akyid
                me.setAkeyId(syncResponse.getAkeyid());
            } else {
                Log.w(TAG, "no akey id:" + me.getName());
            }
            if (syncResponse.hasPasscode()) {//设置密码锁
                me.setPasscodeSwitch(syncResponse.getPasscode());
            }
            if (syncResponse.hasScreenshotPunish()) {//设置截屏惩罚
                me.setScreenShotPunish(syncResponse.getScreenshotPunish());
            }
            ContacterManager.getInstance().setUserMe(me);
            updateSyncInfo("my_public_info", me
                    .getVersionCode());
            ContacterManager.getInstance().updateVersionAndPlatformInfo();
            ret = 0;
        }
        return ret;
    }

    private int handlePrivateInfoSyncCheckResult(Akeychat.UserPrivateSyncResponse syncResponse) {
        // A null check in front of syncMyPrivateInfo; a non-null response follows the normal
        // private-info path, including storing its version.
        int ret;
        if (null == syncResponse) {
            ret = -1;
            Log.w(TAG, "private info response is null sync-pri failed");
        } else {
            ret = syncMyPrivateInfo(syncResponse);
        }
        return ret;
    }

    private int handleXiaoMiInfoSyncCheckResult(Akeychat.AkeyXiaomiSyncResponse syncResponse) {
        // A null check in front of syncAkeyXiaoMiInfo; a non-null response is saved, added to the
        // contacts and its version stored like a normal sync.
        int ret;
        if (null == syncResponse) {
            ret = -1;
            Log.w(TAG, "xiaomi info response is null sync-pri failed");
        } else {
            ret = syncAkeyXiaoMiInfo(syncResponse);
        }
        return ret;
    }


    private int handleFriendInfoSyncCheckResult(Akeychat.FriendsSyncResponse syncResponse) {
        // Treats addFriends as the complete server friend list. A user missing locally is built
        // and saved. An existing user is compared with the server's copy through
        // complareFriendInfo and replaced by it when they differ. Local contacts whose name is not
        // in the server list are then deleted, and the friends_list version is stored. A null list
        // returns -1 and stores nothing.
        int ret = -1;
        if (null == syncResponse) {
            ret = -1;
            Log.w(TAG, "friend info response is null sync-pri failed");
        } else {
            List<Akeychat.UserPublicSyncResponse> syncList = syncResponse.getAddFriendsList();
            if (null != syncList) {//服务器返回的列表不为空，遍历所有对象，获取name，存储在集合中
                int size = syncList.size();
                // Used only as a set of the server's usernames for the containment check against
                // local contacts below.
                Map<String, String> userNames = new HashMap<>(size);
                for (int i = 0; i < size; i++) {
                    Akeychat.UserPublicSyncResponse publicInfo = syncList.get(i);
                    if (null == publicInfo) {
                        Log.w(TAG, "data is null,index of:" + i);
                    } else {
                        String userName = publicInfo.getUsername();
                        userNames.put(userName, userName);
                        User u = ContacterManager.getInstance().getContacterByUserName(userName);
                        if (null == u) {//本地找不到该用户的信息
                            u = ContacterManager.getInstance().generateAFriend(publicInfo);
                            ContacterManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(u);
                        } else {//如果本地有东西，那么检测本地东西和服务器返回的东西是否有不同
                            User serverUser = ContacterManager.getInstance().inflateFriend(publicInfo);
                            if (!u.complareFriendInfo(serverUser)) {//两者不相等，以服务器返回的为准
                                Log.w(TAG, "local user info:" + u + ",server user info:" + serverUser);
                                ContacterManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(serverUser);
                            }
                        }

                    }
                }
                List<User> friendsInLocal = ContacterManager.getInstance().getContacterList();
                List<String> willDeleteList = null;
                if (null == friendsInLocal || friendsInLocal.size() == 0) {//本地列表为空，把服务器返回的名字（客服除外）加入待删除列表
                    Set<String> nameSet = userNames.keySet();
                    for (String userName : nameSet) {
                        if (!"customerservice".equals(userName)) {
                            if (null == willDeleteList) {
                                willDeleteList = new ArrayList<>();
                            }
                            willDeleteList.add(userName);
                        }
                    }
                } else {//本地有东西，那么用服务器传来的东西依次和本地的所有的东西比较，如果响依次不等，从联系人列表删除
                    for (User f : friendsInLocal) {
                        String userName = f.getName();
                        if (!userNames.containsKey(userName)) {
                            if (null == willDeleteList) {
                                willDeleteList = new ArrayList<>();
                            }
                            willDeleteList.add(userName);
                        }
                    }
                }
                if (null != willDeleteList && willDeleteList.size() > 0) {//删除需要删除的联系人
                    ContacterManager.getInstance().batchDeleteLocalUsers(willDeleteList);
                }
                updateSyncInfo("friends_list", syncResponse.getVersioncode());
                ret = 0;
            } else {
                Log.w(TAG, "this is illegal ,do not continue check friend data.");
            }
        }
        return ret;
    }

    /**
     * 处理群
     *
     * @param syncResponse 服务器返回的
     * @return
     */
    private int handleGroupInfoSyncCheckResult(Akeychat.MucRoomSyncResponse syncResponse) {
        // Works like the friend handler but for groups, keyed by simple name, after handleStranger
        // has processed the whole response. Missing groups are built and saved; differing ones are
        // replaced by the server's copy through addGroupIntoRamAndDB. Local groups whose simple
        // name is absent from the server list are deleted by full name, so an empty server list
        // deletes every local group. A null list returns -1 without storing the version.
        int ret = -1;
        if (null == syncResponse) {
            ret = -1;
            Log.w(TAG, "group info response is null sync-pri failed");
        } else {
            GroupManager.getInstance().handleStranger(syncResponse);
            List<Akeychat.MucRoomInfo> syncList = syncResponse.getAddMucRoomsList();
            if (null != syncList) {//服务器返回的列表不为空，遍历所有对象，获取name，存储在集合中
                int size = syncList.size();
                Map<String, String> groupSimpleNames = new HashMap<>(size);
                for (int i = 0; i < size; i++) {
                    Akeychat.MucRoomInfo groupInfo = syncList.get(i);
                    if (null == groupInfo) {
                        Log.w(TAG, "data is null,index of:" + i);
                    } else {
                        String groupSimpleName = groupInfo.getMucroommname();
                        groupSimpleNames.put(groupSimpleName, groupSimpleName);
                        Group g = GroupManager.getInstance().getGroupbySimplename(groupSimpleName);
                        if (null == g) {//本地找不到该群的信息
                            g = GroupManager.getInstance().generateAGroup(groupInfo);
                            GroupManager.getInstance().saveGroupIntoDB(g);
                        } else {//如果本地有东西，那么检测本地东西和服务器返回的东西是否有不同
                            Group serverG = GroupManager.getInstance().generateAGroup(groupInfo);
                            if (!g.compareGroupInfo(serverG)) {//两者不相等，以服务器返回的为准
                                Log.w(TAG, "local group info:" + g + ",server group info:" + serverG);
                                GroupManager.getInstance().addGroupIntoRamAndDB(serverG);
                            }
                        }

                    }
                }
                // Local groups are matched by each Group's own simple name, but deleteGroups
                // receives the full group names.
                Map<String, Group> localGroupMap = GroupManager.getInstance().getGroups();
                ArrayList<String> willDeleteGroupsNameList = new ArrayList<>();
                if (null == groupSimpleNames || groupSimpleNames.size() == 0) {//用户不在任何群中
                    Log.w(TAG, "we think you are nothing group so delete all your local group data");
                    if (null != localGroupMap) {
                        Set<String> localGroupSimpleNameSet = localGroupMap.keySet();
                        for (String groupsimplename : localGroupSimpleNameSet) {
                            Group temG = localGroupMap.get(groupsimplename);
                            willDeleteGroupsNameList.add(temG.getName());
                        }
                    }
                } else {//本地有东西，那么用服务器传来的东西依次和本地的所有的东西比较，如果响依次不等，从群列表删除
                    if (null != localGroupMap) {
                        Set<String> localGroupSimpleNameSet = localGroupMap.keySet();
                        for (String groupsimplename : localGroupSimpleNameSet) {
                            Group temG = localGroupMap.get(groupsimplename);
                            String groupName = temG.getName();
                            String groupSName = temG.getSimpleName();
                            if (!groupSimpleNames.containsKey(groupSName)) {
                                willDeleteGroupsNameList.add(groupName);
                            }
                        }
                    }
                }
                if (null != willDeleteGroupsNameList && willDeleteGroupsNameList.size() > 0) {//删除需要删除的群
                    GroupManager.getInstance().deleteGroups(willDeleteGroupsNameList);
                }
                updateSyncInfo("groups_list", syncResponse.getVersioncode());
                ret = 0;
            } else {
                Log.w(TAG, "this is illegal ,do not continue check group data.");
            }
        }
        return ret;
    }

    /**
     * 计算基本信息的md5
     */
    private String caculatePublicInfoMd5() {
        // Rebuilds the public-info message from the current user and the stored my_public_info
        // version, then hashes it: protobuf bytes, then Base64 text, then MD5. A matching digest
        // requires identical bytes. Optional text fields are therefore set only when non-empty,
        // because in proto2 a field set to "" counts as present and is serialized, which changes
        // the bytes.
        Akeychat.UserPublicSyncResponse.Builder publicInfoBuilder = Akeychat.UserPublicSyncResponse.newBuilder();
        User userMe = ContacterManager.getInstance().getUserMe();
        publicInfoBuilder.setUsername(userMe.getName());
        // For this one-type query getSyncInfoVersionCode always supplies key 1, with 0 when the
        // section was never synced, so a value is always there to unbox.
        publicInfoBuilder.setVersioncode(getSyncInfoVersionCode(new String[]{"my_public_info"}).get(1));
        publicInfoBuilder.setNickname(userMe.getNickName());
        publicInfoBuilder.setSex(User.transformSex(userMe.getGender()));
        if (!TextUtils.isEmpty(userMe.getRemark())) {
            publicInfoBuilder.setRemark(userMe.getRemark());
        }
        if (!TextUtils.isEmpty(userMe.getRegion())) {
            publicInfoBuilder.setRegion(userMe.getRegion());
        }
        if (!TextUtils.isEmpty(userMe.getHeadImgThumb())) {
            publicInfoBuilder.setPhotoThumbUrl(userMe.getHeadImgThumb());
        }
        if (!TextUtils.isEmpty(userMe.getHeadImgOrignal())) {
            publicInfoBuilder.setPhotoOriginalUrl(userMe.getHeadImgOrignal());
        }
        if (!TextUtils.isEmpty(userMe.getBindingID())) {
            publicInfoBuilder.setBindingId(userMe.getBindingID());
        }
        if (!TextUtils.isEmpty(userMe.getPublicKey())) {
            publicInfoBuilder.setPublicKey(userMe.getPublicKey());
        }
        if (!TextUtils.isEmpty(userMe.getmPlatform())) {
            publicInfoBuilder.setAppPlt(User.transformPlatform(userMe.getmPlatform()));
        }
        if (!TextUtils.isEmpty(userMe.getAppVer())) {
            publicInfoBuilder.setAppVer(userMe.getAppVer());
        }
        publicInfoBuilder.setShowPhoneSwitch(userMe.getShowPhoneSwitch());
        if (!TextUtils.isEmpty(userMe.getAkeyId())) {
            publicInfoBuilder.setAkeyid(userMe.getAkeyId());
        }
        publicInfoBuilder.setPasscode(userMe.getPasscodeSwitch());
        publicInfoBuilder.setScreenshotPunish(userMe.isScreenShotPunish());
        Akeychat.UserPublicSyncResponse reponse = publicInfoBuilder.build();
        Log.i(TAG, "public info:" + reponse.toString());
        return MD5.MD5Encode(Base64.encodeBytes(reponse.toByteArray()));
    }

    /**
     * 计算私有信息的md5
     */
    public String caculatePrivateInfoMd5() {
        // Rebuilds the private-info message from AppConfigManager settings, the user's security
        // phone and the stored my_private_info version, then hashes it the same way as the public
        // info. Contact and group push states are merged into one list. Each repeated list is
        // sorted by withId before it is added, because repeated fields serialize in insertion
        // order and the same entries in another order would give a different digest.
        Akeychat.UserPrivateSyncResponse.Builder privateInfoBuilder = Akeychat.UserPrivateSyncResponse
                .newBuilder();
        String selfName = AppConfigManager.getInstance().getUsername();
        privateInfoBuilder.setUsername(selfName);//设置名字
        SparseArray<Long> myPrivate = getSyncInfoVersionCode(new String[]{"my_private_info"});
        privateInfoBuilder.setVersioncode(myPrivate.get(2));
        privateInfoBuilder.setSendDestroyReceipts(AppConfigManager.getInstance()
                .getPrivacyDestroySwitch());
        privateInfoBuilder.setSendRecvReadReceipts(AppConfigManager.getInstance()
                .getPrivacyRecvAndReadSwitch());
        privateInfoBuilder.setShowReceiptsLabel(AppConfigManager.getInstance()
                .getPrivacyShowSwitch());
        privateInfoBuilder.setSecurityModeAutoClose(AppConfigManager.getInstance()
                .isSecurityAutoClose());
        privateInfoBuilder.setAppLock(AKeyManager.appLockModeTransform(AppConfigManager.getInstance()
                .getLockMode()));
        String pattern = AppConfigManager.getInstance()
                .getPatternUnlockCode();
        if (!TextUtils.isEmpty(pattern)) {
            privateInfoBuilder.setAppLockPattern(pattern);
        }
        privateInfoBuilder.setAutoScanABKey(AppConfigManager.getInstance()
                .isScanABKey());
        privateInfoBuilder.setPhonesearch(AppConfigManager.getInstance()
                .getSearchPhoneNum());
        privateInfoBuilder.setAkeyidsearch(AppConfigManager.getInstance()
                .getSearchAsimId());
        String securityPhone = ContacterManager.getInstance().getUserMe().getSecurityPhone();
        if (!TextUtils.isEmpty(securityPhone)) {
            privateInfoBuilder.setSecurityphone(securityPhone);
        }
        privateInfoBuilder.setPushsoundswitch(AppConfigManager.getInstance()
                .getPrivacyMessageNoticeVoiceSwitch());
        Akeychat.UserPrivateWithProperties.Builder userPrivateWithPro = Akeychat.UserPrivateWithProperties.newBuilder();
        List<Akeychat.UserPrivateWithBoolean> contacterPushstatusList = ContacterManager.getInstance().getPushSwitchList();
        List<Akeychat.UserPrivateWithBoolean> groupPushstatusList = GroupManager.getInstance().getPushSwitchList();
        contacterPushstatusList.addAll(groupPushstatusList);
        // The sort sets a fixed order, so two equal sets of push states always produce identical
        // bytes; alias and focus lists below are sorted the same way.
        if (null != contacterPushstatusList && contacterPushstatusList.size() > 0) {
            // 先排序
            Collections.sort(contacterPushstatusList, new Comparator<Akeychat.UserPrivateWithBoolean>() {
                @Override
                public int compare(Akeychat.UserPrivateWithBoolean lhs, Akeychat.UserPrivateWithBoolean rhs) {
                    return lhs.getWithId().compareTo(rhs.getWithId());
                }
            });
            int i = 0;
            for (Akeychat.UserPrivateWithBoolean b : contacterPushstatusList) {
                Log.i(TAG, "after sort,id:" + b.getWithId() + ",i=" + (i++));
                userPrivateWithPro.addPushstatus(b);
            }
        }
        List<Akeychat.UserPrivateWithString> contacterAliasList = ContacterManager.getInstance().getAliasList();
        if (null != contacterAliasList && contacterAliasList.size() > 0) {
            Collections.sort(contacterAliasList, new Comparator<Akeychat.UserPrivateWithString>() {
                @Override
                public int compare(Akeychat.UserPrivateWithString lhs, Akeychat.UserPrivateWithString rhs) {
                    return lhs.getWithId().compareTo(rhs.getWithId());
                }
            });
            for (Akeychat.UserPrivateWithString b : contacterAliasList) {
                userPrivateWithPro.addAlias(b);
            }
        }
        List<Akeychat.UserPrivateWithString> groupFocusList = GroupManager.getInstance().getFocusList();
        if (null != groupFocusList && groupFocusList.size() > 0) {
            Collections.sort(groupFocusList, new Comparator<Akeychat.UserPrivateWithString>() {
                @Override
                public int compare(Akeychat.UserPrivateWithString lhs, Akeychat.UserPrivateWithString rhs) {
                    return lhs.getWithId().compareTo(rhs.getWithId());
                }
            });
            for (Akeychat.UserPrivateWithString b : groupFocusList) {
                userPrivateWithPro.addFocusList(b);
            }
        }
        privateInfoBuilder.setWithProperties(userPrivateWithPro.build());
        privateInfoBuilder.setSecModeSwitchHidden(AppConfigManager.getInstance().isSecModeSwitchHide());
        privateInfoBuilder.setPasscodeAuthTouchID(AppConfigManager.getInstance().getTouchId());
        Akeychat.UserPrivateSyncResponse reponse = privateInfoBuilder.build();
        Log.i(TAG, "private info:" + reponse.toString());
        return MD5.MD5Encode(Base64.encodeBytes(reponse.toByteArray()));
    }

    /**
     * 计算小米信息md5
     */
    public String caculateAkeyXiaoMiInfoMd5() {
        // Rebuilds the customer-service message from the local contact named customerservice and
        // the stored akey_assistant version. Unlike the public-info digest, text fields here are
        // set even when empty, so an empty local value is serialized as a present field.
        User xiaomi = ContacterManager.getInstance().getContacterByUserName("customerservice");
        Akeychat.AkeyXiaomiSyncResponse.Builder info = Akeychat.AkeyXiaomiSyncResponse.newBuilder();
        info.setUsername(xiaomi.getName());
        info.setVersioncode(getSyncInfoVersionCode(new String[]{"akey_assistant"}).get(3));
        info.setNickname(xiaomi.getNickName());
        info.setSex(User.transformSex(xiaomi.getGender()));
        info.setRemark(xiaomi.getRemark());
        info.setRegion(xiaomi.getRegion());
        info.setPhotoThumbUrl(xiaomi.getHeadImgThumb());
        info.setPhotoOriginalUrl(xiaomi.getHeadImgOrignal());
        Akeychat.AkeyXiaomiSyncResponse reponse = info.build();
        Log.i(TAG, "akey xiao mi info:" + reponse.toString());
        return MD5.MD5Encode(Base64.encodeBytes(reponse.toByteArray()));
    }

    /**
     * 计算朋友信息md5
     */
    public String caculateFriendInfoMd5() {
        // Hashes the stored friends_list version plus every local friend, sorted by username and
        // placed in addFriends. That is the same field handleFriendInfoSyncCheckResult reads as
        // the full friend list.
        Akeychat.FriendsSyncResponse.Builder info = Akeychat.FriendsSyncResponse.newBuilder();
        info.setVersioncode(getSyncInfoVersionCode(new String[]{"friends_list"}).get(4));
        List<Akeychat.UserPublicSyncResponse> friendInfoList = ContacterManager.getInstance().getFriendInfoList();
        if (null != friendInfoList && friendInfoList.size() > 0) {
            Collections.sort(friendInfoList, new Comparator<Akeychat.UserPublicSyncResponse>() {
                @Override
                public int compare(Akeychat.UserPublicSyncResponse lhs, Akeychat.UserPublicSyncResponse rhs) {
                    return lhs.getUsername().compareTo(rhs.getUsername());
                }
            });
            for (Akeychat.UserPublicSyncResponse b : friendInfoList) {
                info.addAddFriends(b);
            }
        }
        Akeychat.FriendsSyncResponse reponse = info.build();
        Log.i(TAG, "friend list info:" + reponse.toString());
        return MD5.MD5Encode(Base64.encodeBytes(reponse.toByteArray()));
    }

    /**
     * 计算群信息md5
     */
    public String caculateGroupInfoMd5() {
        // Hashes the stored groups_list version plus every local group, sorted by room name and
        // placed in addMucRooms, the field handleGroupInfoSyncCheckResult reads as the full group
        // list.
        Akeychat.MucRoomSyncResponse.Builder info = Akeychat.MucRoomSyncResponse.newBuilder();
        info.setVersioncode(getSyncInfoVersionCode(new String[]{"groups_list"}).get(5));
        List<Akeychat.MucRoomInfo> groupInfoList = GroupManager.getInstance().getGroupInfoList();
        if (null != groupInfoList && groupInfoList.size() > 0) {
            Collections.sort(groupInfoList, new Comparator<Akeychat.MucRoomInfo>() {
                @Override
                public int compare(Akeychat.MucRoomInfo lhs, Akeychat.MucRoomInfo rhs) {
                    return lhs.getMucroommname().compareTo(rhs.getMucroommname());
                }
            });
            for (Akeychat.MucRoomInfo b : groupInfoList) {
                info.addAddMucRooms(b);
            }
        }
        Akeychat.MucRoomSyncResponse reponse = info.build();
        Log.i(TAG, "group list info:" + reponse.toString());
        return MD5.MD5Encode(Base64.encodeBytes(reponse.toByteArray()));
    }

    /**
     * 准备检测数据同步
     * 3分钟后开始检测
     */
    public void prepareForSyncCheck() {
        // Any pending check is cancelled first, so repeated calls leave at most one timer waiting.
        if (null != mSyncCheckSub && !mSyncCheckSub.isUnsubscribed())
            mSyncCheckSub.unsubscribe();
        Log.i(TAG, "prepare for sync check");
        // RxJava's timer emits once on its computation scheduler by default, so the blocking
        // network and database work in onNext runs three minutes later and off the calling thread.
        mSyncCheckSub = Observable
                .timer(3, TimeUnit.MINUTES)
                .subscribe(new Subscriber<Long>() {
                    @Override
                    public void onCompleted() {
                        Log.i(TAG, "sync-check-complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.w(TAG, "error happen");
                    }

                    @Override
                    public void onNext(Long aLong) {
                        Log.i(TAG, "start sync-data-check");
                        long lastCheckTime = getLastDataCheckTime();
                        // The check runs only if more than 86,400,000 ms (24 hours) have passed
                        // since the stored time, and the time is updated only when checkAllInfo
                        // returns 0. For example, with no stored time the value is 0, so the first
                        // check always runs; a failed check keeps the old time, so the next
                        // scheduled run checks again.
                        if ((DateUtil.getRightTime() - lastCheckTime) > (24 * 60 * 60 * 1000)) {//和上次操作大于24h
                            int ret = checkAllInfo();
                            if (0 == ret) {
                                long updateTimeResult = updateCheckTimeIntoDatabase(DateUtil.getRightTime());
                                Log.i(TAG, "check data time update result:" + updateTimeResult);
                            }
                        } else {
                            Log.w(TAG, "last check time:" + lastCheckTime + "(" + DateUtil.getMillon(lastCheckTime) + "),do not need check");
                        }
                    }
                });
    }


    public long getLastDataCheckTime() {
        // Reads the value column of the simple_data row keyed check_sync. A null query result is
        // read as 0, which lets the 24-hour test in prepareForSyncCheck pass.
        Long time = getDBHelper().queryForObject(new DataBaseHelper.RowMapper<Long>() {
            @Override
            public Long mapRow(Cursor cursor, int i) {
                Long time = cursor.getLong(cursor.getColumnIndex("value"));
                if (null == time) {
                    Log.w(TAG, "nothing data check time");
                    time = 0L;
                }
                return time;
            }
        }, "SELECT * FROM simple_data WHERE key=?", new String[]{"check_sync"});
        long lastCheckTime;
        if (null == time) {
            Log.w(TAG, "time is null");
            lastCheckTime = 0L;
        } else {
            lastCheckTime = time;
        }
        return lastCheckTime;
    }

    public long updateCheckTimeIntoDatabase(long timestamp) {
        // Upserts the check_sync row in simple_data and returns whatever DataBaseHelper's update
        // or insert returns.
        ContentValues values = new ContentValues();
        values.put("key", "check_sync");
        values.put("value", timestamp);
        return getDBHelper().isExistsByField(
                "simple_data",
                "key",
                "check_sync") ?
                getDBHelper().update("simple_data", values,
                        "key=?",
                        new String[]{"check_sync"})
                :
                getDBHelper().insert("simple_data", values);

    }


    /**
     * 清理工作
     */
    public void destroy() {
        // Cancels the pending delayed check if its subscription is still active; with no active
        // subscription it does nothing.
        if (null != mSyncCheckSub && !mSyncCheckSub.isUnsubscribed())
            mSyncCheckSub.unsubscribe();
    }
}
