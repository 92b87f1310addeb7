/*
 * Keeps the user's chat groups in an in-memory map keyed by simple name (the text before "@"),
 * mirrors them into the "groups" table through a shared DataBaseHelper, and keeps both in step
 * with the server. Each server operation (create, destroy, quit, invite, kick, property update,
 * join request and reply, owner transfer, alias) sends a custom IQ, waits on a PacketCollector
 * filtered by that packet's ID for the Smack reply timeout, then checks the reply for null, an
 * error and a success flag. A per-group version code and a list version code stored under
 * "groups_list" decide whether a reply is applied locally or a full list sync is pulled through
 * SyncManager. Queued database work runs on one Worker, and two EventBus handlers run requests off
 * the caller's thread. initDbHelper must run before any database method writes or reads; until
 * then they log and return neutral values.
 */
package com.view.asim.manager;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.event.AddSpecialAttentionListResultEvent;
import com.view.asim.event.CancelSpecialAttentionListResultEvent;
import com.view.asim.event.DoHandleJoinGroupRequestEvent;
import com.view.asim.event.GMemNicknameChangedEvent;
import com.view.asim.event.HandleJoinGroupRequestFinishEvent;
import com.view.asim.event.JoinGroupFinishEvent;
import com.view.asim.event.KickMemberEvent;
import com.view.asim.event.RefreshGroupMemberEvent;
import com.view.asim.event.StartTransferGroupOwnerEvent;
import com.view.asim.event.ToastEvent;
import com.view.asim.event.TransferGroupOwnerFinishEvent;
import com.view.asim.model.AllSyncIQ;
import com.view.asim.model.CreateGroupExtension;
import com.view.asim.model.DestroyGroupExtension;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.InviteGroupMemberExtension;
import com.view.asim.model.JoinAllMucroomExtension;
import com.view.asim.model.JoinGroupRequestModel;
import com.view.asim.model.KickGroupMemberExtension;
import com.view.asim.model.MUCMemberAliasUpdate;
import com.view.asim.model.Notice;
import com.view.asim.model.QueryJoinGroupRequestExtension;
import com.view.asim.model.QueryStrangeMucrooms;
import com.view.asim.model.QuitGroupExtension;
import com.view.asim.model.ReplyJoinGroupExtension;
import com.view.asim.model.RequestJoinGroupExtension;
import com.view.asim.model.SetGroupAliasExtension;
import com.view.asim.model.TransferGroupExtension;
import com.view.asim.model.UpdateGroupInfoExtension;
import com.view.asim.model.User;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.GroupSaveHandler;
import com.view.asim.worker.Worker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;

public class GroupManager {
	private static final String TAG = "GroupManager";
	/**
	 * Single background queue built in the constructor; every BaseHandler passed to
	 * addGroupManagerWork runs here, after the caller has returned. destory sets it to null.
	 */
	private Worker groupWork = null;
	private ConcurrentHashMap<String, Group> groups = null;
	/**
	 * Groups found by a server search rather than joined; keyed by simpleName.hashCode(), so two
	 * simple names with equal hash codes share one slot and the later put replaces the earlier.
	 */
	private SparseArray<Group> mTempGroups = null;
	/**
	 * Static, so shared by the single instance and kept across calls; null until initDbHelper and
	 * again after destory. Every database wrapper at the end of the class checks it before use.
	 */
	private static DataBaseHelper mDBHelper = null;
	private HashMap<String, JSONArray> mNeedAckMsgIds;

	public void setmTempGroups(SparseArray<Group> mTempGroups) {
		this.mTempGroups = mTempGroups;
	}

	/**
	 * Lazily creates the temp array with room for 5 entries. getOneGroupFromTempGroup reads the
	 * field directly, so it returns null until this getter, the setter or addOneIntoTempGroup has
	 * created the array.
	 */
	public SparseArray<Group> getmTempGroups() {
		if (mTempGroups == null) {
			mTempGroups = new SparseArray<Group>(5);
		}
		return mTempGroups;
	}

	/**
	 * Registration makes the two onEventAsync methods receive their events on an EventBus
	 * background thread, so they may block on network replies. The worker thread is started after
	 * registration.
	 */
	public GroupManager() {
		groupWork = new Worker();
		EventBus.getDefault().register(this);
		groupWork.initilize("GroupManager work");
		if (groups == null) {
			groups = new ConcurrentHashMap<String, Group>(50);
		}
	}

	/**
	 * Holder idiom: the JVM initializes Loader on the first getInstance call and runs class
	 * initialization once, so only one GroupManager is ever constructed, even with concurrent
	 * first calls.
	 */
	static class Loader {
		static final GroupManager INSTANCE = new GroupManager();
	}

	public static GroupManager getInstance() {
		return Loader.INSTANCE;
	}

	public ConcurrentHashMap<String, Group> getGroups() {
		return groups;
	}

	/**
	 * Returns 0 when a sync reply with a body came back and was applied, -1 when the sync call or
	 * its body is null. The result of syncGroupsListInfo is not checked, so 0 is returned even
	 * when stranger handling inside it fails.
	 */
	public int startSyncGroupList() {
		SparseArray<Long> syncContent = new SparseArray<Long>();
		long verCode = ContacterManager.getInstance()
				.getSyncInfoVersionCode("groups_list");
		/*
		 * 首次同步
		 */
		if (verCode <= 0) {
			verCode = 0;
		}

		/*
		 * 同步群列表
		 */
		syncContent.put(5, verCode);
		AllSyncIQ groupSync = SyncManager.getSingleton().getSyncInfoResponse(
				syncContent);
		if (groupSync == null) {
			Log.w(TAG, "group sync is null sync failed");
		} else {
			Akeychat.AllSyncResponse response = groupSync
					.getmAllSyncResponse();
			if (response == null) {
				Log.w(TAG, "response is null sync failed");
			} else {
				Akeychat.MucRoomSyncResponse mucSyncRes = response
						.getMucRoomSyncResponse();
				syncGroupsListInfo(mucSyncRes);
				return 0;
			}
		}
		return -1;
	}

	/**
	 * Handlers run later on groupWork, not on the calling thread; callers must not expect the work
	 * to be done when this returns.
	 */
	public void addGroupManagerWork(BaseHandler handler) {
		groupWork.addHandler(handler);
	}

	/**
	 * Loads every row at startup and fills the map. getAllGroupsFromDB returns null when no helper
	 * is set, which skips both the loop and the second timing log. Rows sharing a simple name
	 * overwrite each other in the map, the last row read winning.
	 */
	public void initGroupLocal() {
		long startTime = System.currentTimeMillis();
		List<Group> allGroups = getAllGroupsFromDB();
		if (allGroups != null) {
			long endTime = System.currentTimeMillis();
			Log.i(TAG, "load groups from db,consume time:" + (endTime - startTime));

			for (Group g : allGroups) {
				addGroupToRam(g);
			}

			long endTime2 = System.currentTimeMillis();
			Log.i(TAG, "add groups into ram,consume time:" + (endTime2 - endTime));
		}
		
	}

	/**
	 * Recomputes the pinyin sort letters of every member of every group on the worker thread, so
	 * the caller does not wait for it. syncGroupsListInfo queues this after each applied sync,
	 * once names and nicknames may have changed.
	 */
	public void refreshSortLettersAmongGroups() {
		addGroupManagerWork(new BaseHandler() {
			@Override
			public void execute() {
				for (String key : groups.keySet()) {
					Group g = groups.get(key);
					Iterator<String> iterator = g.getMemberMap().keySet()
							.iterator();
					while (iterator.hasNext()) {
						String name = iterator.next();
						GroupUser gu = g.getMemberMap().get(name);
						if (gu != null) {
							gu.refreshPY();
						}
					}
				}
			}

		});
	}

	public void initDbHelper(DataBaseHelper helper) {
		mDBHelper = helper;
	}

	/**
	 * Reads every column of every row and maps each through assembleOneGroup; returns null when
	 * the helper is not set.
	 */
	private List<Group> getAllGroupsFromDB() {
		return queryForList(new DataBaseHelper.RowMapper<Group>() {
			@Override
			public Group mapRow(Cursor cursor, int index) {
				return assembleOneGroup(cursor);
			}
		}, "select * from groups ", null);
	}

	/**
	 * Builds a Group from one row. Boolean columns are stored as the text of the boolean (see
	 * getGroupContentValues) and read back with Boolean.parseBoolean, so null or any text other
	 * than "true" reads as false.
	 */
	private Group assembleOneGroup(Cursor cursor) {
		Group group = new Group(cursor.getString(cursor
				.getColumnIndex("group_name")));
		group.setSimpleName(group.getName().split("@")[0]);
		String nickname = cursor.getString(cursor
				.getColumnIndex("group_nickname"));
		group.setNickName(nickname);
		String owner = cursor.getString(cursor
				.getColumnIndex("group_owner"));
		group.setOwner(owner);
		String sec = cursor.getString(cursor
				.getColumnIndex("group_security"));
		group.setSecurity(Boolean.parseBoolean(sec));
		String news = cursor.getString(cursor
				.getColumnIndex("group_news"));
		group.setNews(news);
		String avatarUrl = cursor.getString(cursor
				.getColumnIndex("group_avatarurl"));
		group.setAvatarUrl(avatarUrl);
		String onlyAudio = cursor.getString(cursor
				.getColumnIndex("group_only_audio"));
		group.setOnlyAudio(Boolean.parseBoolean(onlyAudio));
		String onlyOwnerVoice = cursor.getString(cursor
				.getColumnIndex("group_only_owner_voice"));
		group.setOnlyOwnerVoice(Boolean.parseBoolean(onlyOwnerVoice));
		String akeyId = cursor.getString(cursor.getColumnIndex("akey_id"));
		group.setAkeyId(akeyId);
		String sch = cursor.getString(cursor
				.getColumnIndex("allow_search_by_akey_id"));
		group.setAllowSearchByAkeyId(Boolean.parseBoolean(sch));
		/*
		 * 成员信息
		 */
		String json = cursor.getString(cursor.getColumnIndex("members_info"));
		ConcurrentHashMap<String, GroupUser> members = loadGroupMembers(json,
				group.getSimpleName());
		group.setMemberList(members);

		// A malformed attention list comes back as null from loadSpecailAttentionList and is
		// stored as null on the group.
		String attentionList = cursor.getString(cursor
				.getColumnIndex("attention_list"));
		group.setmAttentionList(loadSpecailAttentionList(attentionList));

		String pushStatus = cursor.getString(cursor
				.getColumnIndex("push_status"));
		group.setPushStatus(Boolean.parseBoolean(pushStatus));
		long version = cursor.getLong(cursor
				.getColumnIndex("ver_code"));
		group.setmVersionCode(version);
		
		String screenPunish = cursor.getString(cursor
				.getColumnIndex("screen_punish"));
		group.setScreenShotPunish(Boolean.parseBoolean(screenPunish));
		
		String publicGroup = cursor.getString(cursor
				.getColumnIndex("public_group"));
		group.setPubilcGroup(Boolean.parseBoolean(publicGroup));
		return group;
	}

	/**
	 * Deletes by the group_simplename column, so pass a simple name, not a full room name. The log
	 * shows the count returned by deleteByField, which is 0 when no helper is set.
	 */
	public void delGroupBySimplenameLocal(String name) {
		if (mDBHelper == null) {
			Log.d(TAG, "mDBHelper id null");
			return;
		} else {
			int ret = deleteByField(
					"groups",
					"group_simplename", name);
			Log.i(TAG, "delete group by simplelocal name:" + name + ",result:"
					+ ret);
		}
	}

	/**
	 * Deletes every row whose group_name is in the list in one call, so pass full room names here,
	 * unlike delGroupBySimplenameLocal.
	 */
	public void delGroupsInDB(ArrayList<String> gNames) {
		if (mDBHelper == null) {
			Log.d(TAG, "mDBHelper id null");
			return;
		} else {
			deleteByField("groups",
					"group_name", gNames);
		}
	}

	/**
	 * The save is only queued; the row is written later on the worker thread by GroupSaveHandler.
	 */
	private void addGroupToLocal(Group group) {
		addGroupManagerWork(new GroupSaveHandler(group));
	}

	/**
	 * To deternime a group if exists by groups name.
	 * 
	 * @param name
	 * @return exits or not
	 */
	public boolean groupExists(String name) {
		// Accepts a full JID or a simple name, since split("@")[0] returns the whole string when
		// there is no "@". name must not be null.
		return groupExistsInGroupmanagerBySimplename(name.split("@")[0]);
	}

	public boolean groupExistsInGroupmanagerBySimplename(
			String siplenamename) {
		return groups == null ? false : groups.containsKey(siplenamename);
	}

	/**
	 * To get a group's info by group's name.
	 */
	public Group getGroupbySimplename(String simplenamename) {
		if (groups == null) {
			Log.e(TAG, "groups is null,this is innormal.");
			return null;
		}
		return groups.get(simplenamename);
	}

	/**
	 * 获取所有的群组(内存)
	 * 
	 * @return
	 */
	public ArrayList<Group> getAllGroup() {
		ArrayList<Group> allgroups = new ArrayList<Group>();
		if (groups == null) {
			Log.d(TAG, "groups is null.");
			return allgroups;
		}
		Iterator<String> iterator = groups.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Group group = groups.get(key);
			if (group != null) {
				allgroups.add(group);
			}
		}
		return allgroups;
	}

	/**
	 * Destroy a group At server.
	 * 
	 * @param name
	 * @return
	 */
	public boolean destroyOneGroup(String name) {
		DestroyGroupExtension destroyGroup = new DestroyGroupExtension(
				name.split("@")[0]);
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		DestroyGroupExtension destroyResponse = null;
		PacketCollector collector = connection
				.createPacketCollector(new PacketIDFilter(
						destroyGroup.getPacketID()));

		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(destroyGroup);
		} catch (Exception ex) {
			collector.cancel();
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when quit group .");
			return false;
		}

		/*
		 * To get response from server.
		 */
		Packet packet = null;
		try {
			// nextResult returns null when the reply timeout passes; casting null succeeds, so a
			// timeout reaches the "no resp" branch below rather than the catch.
			packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			destroyResponse = (DestroyGroupExtension) packet;
			collector.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when parse quit group  result");
			// call back for not exist group
			if ((packet != null)
					&& (packet.getError().getMessage().contains("is not exists"))) {
				// just quit
				NoticeManager.getInstance().clearIMMessageNotify(name);
				deleteGroupInRamByGroupName(name);
				ApplicationContext.sendRefreshGroupInfoBrocast(null);
				ApplicationContext.sendRefreshMsgBrocast();
				ApplicationContext.sendRefreshGroupListBrocast();
				delGroupBySimplenameLocal(getSimpleNameByGroupname(name));
				syncGroupsListInfo();
				return true;
			}
			return false;
		}

		/*
		 * To check reponse if legal
		 */
		if (destroyResponse == null) {
			Log.w(TAG,
					"encounter excp (no resp) when send quit group  message");
			return false;
		} else if (destroyResponse.getError() != null) {
			Log.w(TAG,
					"encounter excp (err code) when send quit group ."
							+ destroyResponse.getError().toString());
			return false;
		} else if (!destroyResponse.isDestroyGroupSuccess()) {
			return false;
		} else {
			// On success the group is removed only if it is still in the map; otherwise false is
			// returned even though the server destroyed it. The list version from the reply is
			// stored directly instead of running a full sync.
			if (groups != null) {
				long listVersionCode = destroyResponse.getmListVersionCode();
				String simpleName = getSimpleNameByGroupname(name);
				// determine if destroy has happened.
				if (groupExistsInGroupmanagerBySimplename(simpleName)) {
					try {
						NoticeManager.getInstance().clearIMMessageNotify(name);
						deleteGroupInRamByGroupName(name);
						ApplicationContext.sendRefreshGroupInfoBrocast(null);
						ApplicationContext.sendRefreshMsgBrocast();
						ApplicationContext.sendRefreshGroupListBrocast();
						delGroupBySimplenameLocal(getSimpleNameByGroupname(name));
						updateGroupsListSyncInfo(listVersionCode);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Removes each group's session messages, notices and map entry one by one, then deletes all
	 * rows in one batch. Names must be full room names because the batch delete matches
	 * group_name.
	 */
	public void deleteGroups(ArrayList<String> names) {
		if ((names == null) || (names.size() == 0)) {
			Log.i(TAG, "do not need delete groups data");
		} else {
			Iterator<String> iterator = names.iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				MessageManager.getInstance().deleteSessionMessage(name);
				NoticeManager.getInstance().clearIMMessageNotify(name);
				NoticeManager.getInstance().delNoticeByWith(name);
				deleteGroupInRamByGroupName(name);
			}
			delGroupsInDB(names);
		}
	}

	/**
	 * Local cleanup only; it sends nothing to the server (quitFromExistGroup does that). Strangers
	 * are deleted first, while the group is still in the map, because deleteStrangersInGroupFromDB
	 * reads its member list from there. Returns false when the group is not held.
	 */
	public boolean quitGroup(String name) {
		boolean isquit = false;
		if ((groups != null) && (groupExistsInGroupmanagerBySimplename(getSimpleNameByGroupname(name)))) {
			deleteStrangersInGroupFromDB(name);
			NoticeManager.getInstance().clearAllGroupAtMessagesNotify(name);
			groups.remove(getSimpleNameByGroupname(name));
			NoticeManager.getInstance().clearRosterMessageNotify();
			NoticeManager.getInstance().clearIMMessageNotify(name);
			delGroupBySimplenameLocal(getSimpleNameByGroupname(name));
			isquit = true;
		}
		return isquit;
	}

	/**
	 * Rejects a group without a simple name or a JID list. The map is updated at once; the
	 * database row is only queued.
	 */
	public void addGroupIntoRamAndDB(Group group) {
		if ((group.getSimpleName() == null)
				|| (group.getJidsStrList() == null)) {
			Log.w(TAG, "group name is home or member list is null");
			return;
		}
		if (groups == null) {
			Log.w(TAG, "groups is null");
			return;
		}
		addGroupToRam(group);
		addGroupToLocal(group);
	}

	/**
	 * Replaces any group already stored under the same simple name.
	 */
	public void addGroupToRam(Group group) {
		if (groups == null || group == null) {
			Log.w(TAG, "add group :" + group + " failed");
			return;
		}
		groups.put(group.getSimpleName(), group);
	}

	/**
	 * setMaxChars(0) asks the room to send no history on join. Joins under my user name and blocks
	 * up to the reply timeout.
	 */
	public void joinWithoutHistory(MultiUserChat muc) throws XMPPException {
		DiscussionHistory dh = new DiscussionHistory();
		dh.setMaxChars(0);
		muc.join(ContacterManager.getInstance().getUserMe().getName(), null,
				dh, SmackConfiguration.getPacketReplyTimeout());
	}

	/**
	 * duration is cast to int seconds of history; values above Integer.MAX_VALUE wrap.
	 */
	public void joinWithHistory(MultiUserChat muc, long duration)
			throws XMPPException, Exception {
		DiscussionHistory dh = new DiscussionHistory();
		dh.setSeconds((int) duration);
		muc.join(ContacterManager.getInstance().getUserMe().getName(), null,
				dh, SmackConfiguration.getPacketReplyTimeout());

	}

	/**
	 * Unlike the other join methods the nickname comes from AppConfigManager, and a null muc only
	 * logs instead of throwing.
	 */
	public void joinWithSince(MultiUserChat muc, Date since)
			throws XMPPException, Exception {
		DiscussionHistory dh = new DiscussionHistory();
		dh.setSince(since);
		if (muc != null) {
			muc.join(AppConfigManager.getInstance().getUsername(), null, dh,
					SmackConfiguration.getPacketReplyTimeout());
		} else {
			Log.w(TAG, "muc is null join failed");
		}
	}

	/**
	 * To add one member into a exists group .
	 * 
	 * @param groupName
	 * @return
	 * @throws XMPPException
	 */
	public int inviteMemberIntoExistGroup(String groupName,
			ArrayList<String> selectUsers) throws XMPPException {
		InviteGroupMemberExtension inviteExt = null;
		org.json.JSONArray toInvite = new org.json.JSONArray();
		Group group = getGroupbySimplename(groupName.split("@")[0]);
		List<String> owners = new ArrayList<String>();
		ConcurrentHashMap<String, GroupUser> membersMap = group
				.getMemberMap();
		if (membersMap == null) {
			return -1;
		}
		Iterator<String> iterator = membersMap.keySet().iterator();
		while (iterator.hasNext()) {
			String name = iterator.next();
			owners.add(membersMap.get(name).getUser().getJID());
		}
		for (String u : selectUsers) {
			if (!owners.contains(u)) {
				owners.add(u);
				toInvite.put(u.split("@")[0]);
			}
		}
		inviteExt = inviteMember(group.getSimpleName(), toInvite);
		if (inviteExt == null) {
			return -1;
		} else {
			group.setMuc(new MultiUserChat(XmppConnectionManager.getInstance()
					.getConnection(), groupName));
			User user = null;
			ArrayList<Object> needSaveIntoDB = null;
			// Users unknown as contacts are fetched as strangers and saved in one batch after the
			// loop. Each new member is keyed by the JID's simple name and gets a tips message; the
			// join-request notice for every selected user is marked allowed, even for those
			// already in the group.
			for (String u : selectUsers) {
				if (group.getMemberByJID(u) == null) {
					user = ContacterManager.getInstance().getUserIncontacters(u);
					if (user == null) {
						user = ContacterManager.getInstance()
								.getOneStrangerByJid(u);
						if (needSaveIntoDB == null) {
							needSaveIntoDB = new ArrayList<Object>();
						}
						needSaveIntoDB.add(user);
					}
					GroupUser groupUser = new GroupUser(user);
					groupUser.refreshPY();
					group.getMemberMap().put(u.split("@")[0], groupUser);
					long rightTime = DateUtil.getRightTime();
					String content = StringUtil.generateGroupTipsContent(
							R.string.x_enjoin_group, groupName, u);
					MessageManager.getInstance().generateOneTipsMessage(
							StringUtil.getJidByName(group.getOwner()),
							groupName, "group", "recv_message", rightTime,
							content, true);
				}
				NoticeManager.getInstance().updateStatusByWithAndSrc(groupName,
						u.split("@")[0], "group_request_notify_2",
						"allow_join_group_2");
			}
			if ((needSaveIntoDB != null) && (needSaveIntoDB.size() > 0)) {
				ContacterManager.getInstance().batchSaveStranger(needSaveIntoDB);
			}

			long versionCode = inviteExt.getmGroupVersionCode();
			long listVersionCode = inviteExt.getmListVersionCode();
			// If the server's group version is more than one ahead, other changes were missed, so
			// a full list sync runs. Example: local 7, remote 8 gives 7 > 7 false, so the version
			// and members are saved locally; remote 10 gives 9 > 7, so it syncs.
			if (versionCode - 1 > group.getmVersionCode()) {
				syncGroupsListInfo(listVersionCode);
			} else {
				group.setmVersionCode(versionCode);
				updateGroupMembersInfoInDB(group);
				updateGroupsListSyncInfo(listVersionCode);
			}
			EventBus.getDefault().post(new RefreshGroupMemberEvent(group.getSimpleName()));
			return 0;
		}
	}

	/**
	 * To quit from a exists group .
	 * 
	 * @param groupName
	 * @return
	 * @throws XMPPException
	 */
	public String quitFromExistGroup(String groupName) throws XMPPException {
		QuitGroupExtension quitGroup = new QuitGroupExtension(
				groupName.split("@")[0]);
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		QuitGroupExtension quitResponse = null;
		PacketCollector collector = connection
				.createPacketCollector(new PacketIDFilter(
						quitGroup.getPacketID()));

		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(quitGroup);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when quit group .");
			return "quit_failed";
		}

		/*
		 * To get response from server.
		 */
		try {
			quitResponse = (QuitGroupExtension) collector
					.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when parse quit group  result");
			return "quit_failed";
		}

		/*
		 * To check reponse if legal
		 */
		if (quitResponse == null) {
			Log.w(TAG,
					"encounter excp (no resp) when send quit group  message");
			return "quit_failed";
		} else if (quitResponse.getError() != null) {
			Log.w(TAG,
					"encounter excp (err code) when send quit group ."
							+ quitResponse.getError().toString());
			return "quit_failed";
		} else if (quitResponse.isQuitGroupSuccess()) {
			long listVersionCode = quitResponse.getmListVersionCode();
			updateGroupsListSyncInfo(listVersionCode);
			return "quit_success";
		} else {
			Log.w(TAG, "quit failed for result is not success");
			return "quit_failed";
		}
	}

	/**
	 * To kick members from a exists group .
	 * 
	 * @param groupName
	 * @return
	 * @throws XMPPException
	 */
	public String kickMemberFromExistGroup(String groupName, org.json.JSONArray jids)
			throws XMPPException {
		String simpleName = getSimpleNameByGroupname(groupName);
		org.json.JSONArray names = new org.json.JSONArray();
		try {
			for (int i = 0; i < jids.length(); i++) {
				String jid = jids.getString(i);
				names.put(jid.split("@")[0]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		KickGroupMemberExtension kickMem = new KickGroupMemberExtension(
				simpleName, names);
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		KickGroupMemberExtension kickResponse = null;
		PacketCollector collector = connection
				.createPacketCollector(new PacketIDFilter(
						kickMem.getPacketID()));

		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(kickMem);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when kick group memebr.");
			return "kick_failed";
		}

		/*
		 * To get response from server.
		 */

		Packet packet = null;
		try {
			// A reply of another packet class fails the cast. If its error text says the members
			// are "not in the room", they are treated as already gone: removed locally with tips
			// messages and hidden history, the members saved, a full list sync run, and success
			// reported.
			packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			kickResponse = (KickGroupMemberExtension) packet;
			collector.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when parse kick group mem result,"
					+ packet.getError().getMessage());
			/*
			 * maybe have some sync err for kick time.
			 */
			if (packet.getError().getMessage().contains("not in the room")) {
				Group group = getGroupbySimplename(simpleName);
				for (int i = 0; i < jids.length(); i++) {
					try {
						String jid = jids.getString(i);
						String content = StringUtil.generateGroupTipsContent(
								R.string.x_removed_group, groupName, jid);
						MessageManager.getInstance().generateOneTipsMessage(
								StringUtil.getJidByName(group.getOwner()),
								groupName, "group", "recv_message",
								DateUtil.getRightTime(), content, false);
						group.getMemberMap().remove(jid.split("@")[0]);
						MessageManager.getInstance()
								.hideAllMessagesByGroupAndMember(groupName, jid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				updateGroupMembersInfoInDB(group);
				syncGroupsListInfo();
				ApplicationContext.sendRefreshGroupInfoBrocast(groupName);
				return "kick_success";
			}
			return "kick_failed";
		}

		/*
		 * To check reponse if legal
		 */
		if (kickResponse == null) {
			Log.w(TAG, "encounter excp (no resp) when send kick group mem message");
			return "kick_failed";
		} else if (kickResponse.getError() != null) {
			Log.w(TAG, "encounter excp (err code) when send kick group member."
							+ kickResponse.getError().toString());
			return "kick_failed";
		} else if (!kickResponse.isKickGroupMemberSuccess()) {
			return "kick_failed";
		} else {
			// Each kicked JID gets a removal tips message, is dropped from the member map by
			// simple name, and has its messages in this group hidden.
			Group group = getGroupbySimplename(simpleName);
			String jid=null;
			for (int i = 0; i < jids.length(); i++) {
				try {
					jid = jids.getString(i);
					String content = StringUtil.generateGroupTipsContent(
							R.string.x_removed_group, groupName, jid);
					MessageManager.getInstance().generateOneTipsMessage(
							StringUtil.getJidByName(group.getOwner()),
							groupName, "group", "recv_message",
							DateUtil.getRightTime(), content, false);
					group.getMemberMap().remove(jid.split("@")[0]);
					MessageManager.getInstance()
							.hideAllMessagesByGroupAndMember(groupName, jid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			long versionCode = kickResponse.getmGroupVersionCode();
			long listVersionCode = kickResponse.getmListVersionCode();
			Log.i(TAG, "kick-g-member,local-g-ver-code:"
					+ group.getmVersionCode() + ",remote-ver-code:"
					+ versionCode + ",list-ver-code:" + listVersionCode);
			// Same version rule as inviting: local 4 with remote 5 gives 4 < 4 false, so the new
			// version and members are saved; remote 7 gives 4 < 6, so a full list sync runs
			// instead.
			if (group.getmVersionCode() < versionCode - 1) {
				syncGroupsListInfo(listVersionCode);
			} else {
				group.setmVersionCode(versionCode);
				updateGroupMembersInfoInDB(group);
				updateGroupsListSyncInfo(listVersionCode);
			}
			/*
			 * send broadcat to refresh ui.
			 */
			Intent intent = new Intent();
			intent.setAction(Constant.RECV_REQUEST_GROUPINFO_REFRESH_ACTION);
			intent.putExtra("aim_group", group.getName());
			// jid still holds the last element of the array, so KickMemberEvent names only the
			// last kicked member when several are kicked at once.
			EventBus.getDefault().post(new KickMemberEvent(jid.split("@")[0], group.getSimpleName()));
			ApplicationContext.get().sendBroadcast(intent);
			return "kick_success";
		}
	}

	/**
	 * Returns the server's reply, or null on send failure, timeout, a reply of another class or an
	 * error. A reply without an error is returned without checking any success flag.
	 */
	public InviteGroupMemberExtension inviteMember(String simpleName,
			org.json.JSONArray list) {
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		InviteGroupMemberExtension invite = new InviteGroupMemberExtension(
				simpleName, list);
		InviteGroupMemberExtension inviteResponse = null;
		PacketCollector collector = connection
				.createPacketCollector(new PacketIDFilter(invite.getPacketID()));

		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(invite);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when invite group memebr.");
			return null;
		}

		/*
		 * To get response from server.
		 */
		try {
			inviteResponse = (InviteGroupMemberExtension) collector
					.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when parse invite group mem result");
			return null;
		}

		/*
		 * To check reponse if legal
		 */
		if (inviteResponse == null) {
			Log.w(TAG,
					"encounter excp (no resp) when send invite group mem message");
			return null;
		} else if (inviteResponse.getError() != null) {
			Log.w(TAG, "encounter excp (err code) when send invite group member."
							+ inviteResponse.getError().toString());
			return null;
		} else {
			return inviteResponse;
		}
	}

	/**
	 * Builds a default group name: my display name, then each selected contact's nickname, with
	 * the splitflag string between them. Users not found as contacts add nothing, but the
	 * separator is still appended. Names over 15 characters keep their first 12 plus "...", so a
	 * 20-character name becomes 15 characters.
	 */
	public String initGroupNameByMember(List<String> users) {
		String name;
		if (users.size() == 0) {
			name = ContacterManager.getInstance().getUserMe().getDisplayName();
		} else {
			name = ContacterManager.getInstance().getUserMe().getDisplayName()
					+ ApplicationContext.get().getResources()
							.getString(R.string.splitflag);
			int total = users.size();
			int count = 0;

			for (String u : users) {
				User user = ContacterManager.getInstance().getUserIncontacters(
						u);
				if (user != null) {
					name += user.getNickName();
				}
				count++;
				if (count < total) {
					name = name
							+ ApplicationContext.get().getString(
									R.string.splitflag);
				}
			}
		}
		if (name.length() > 15) {
			name = name.substring(0, 12) + "...";
		}
		return name;
	}

	/**
	 * Null-safe form of the split used elsewhere; returns null for null input.
	 */
	public String getSimpleNameByGroupname(String roomName) {
		return roomName != null ? roomName.split("@")[0] : null;
	}

	/**
	 * Membership is checked by the simple name of with against the group found by the simple name
	 * of groupname; false when the group is not held.
	 */
	public boolean userIsInGroup(String groupname, String with) {
		User u = new User();
		u.setJID(with);
		Group group = getGroupbySimplename(getSimpleNameByGroupname(groupname));
		boolean isin = false;
		if (group == null) {
			Log.i(TAG, "groupname ："+groupname+"group is not exits");
			return false;
		} else {
			String name=with.split("@")[0];
			isin=group.isMemberInGroup(name);
		}
		return isin;
	}

	/**
	 * Inserts the full row synchronously on the caller's thread. Exceptions are printed, not
	 * thrown, and the result is -1 when no helper is set.
	 */
	public void saveGroupIntoDB(Group group) {
		Log.i(TAG, "save group, groupname: " + group.getName());
		ContentValues contentValues = getGroupContentValues(group);
		try {
			long ret = insert("groups", contentValues);
			Log.i(TAG, "save group result:" + ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues the batch insert on the worker; batchSaveGroupWithoutWorker does the same work on the
	 * caller's thread, which the sync path uses.
	 */
	public void batchSaveGroup(final ArrayList<Group> groupList) {
		addGroupManagerWork(new BaseHandler() {
			@Override
			public void execute() {
				batchSaveGroupWithoutWorker(groupList);
			}
		});
	}

	public void batchSaveGroupWithoutWorker(final ArrayList<Group> groupList) {
		if (groupList == null) {
			Log.w(TAG, "group list is null");
			return;
		}
		Log.i(TAG, "save group count: " + groupList.size());
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		for (Group g : groupList) {
			ContentValues contentValues = getGroupContentValues(g);
			valuesList.add(contentValues);
		}
		try {
			insert("groups", valuesList);
			Log.i(TAG, "batch save success");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps every group field to its column. Booleans are stored as their text ("true"/"false") so
	 * assembleOneGroup can read them back with parseBoolean. attention_list is left out when null,
	 * so an update with these values keeps the stored list.
	 */
	private ContentValues getGroupContentValues(Group group) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("group_name", group.getName());
		contentValues.put("group_simplename",
				group.getSimpleName());
		contentValues.put("group_nickname",
				group.getNickName());
		contentValues.put("group_owner", group.getOwner());
		contentValues.put("group_security",
				("" + group.isSecurity()));
		contentValues.put("group_news", group.getNews());
		contentValues.put("group_avatarurl",
				group.getAvatarUrl());
		contentValues.put("members_info", new JSONArray(
				group.getMemberInfoList()).toString());
		contentValues.put("group_only_owner_voice", ""
				+ group.isOnlyOwnerVoice());
		contentValues.put("group_only_audio",
				("" + group.isOnlyAudio()));
		contentValues.put("akey_id", group.getAkeyId());
		contentValues.put("allow_search_by_akey_id", ""
				+ group.getAllowSearchByAkeyId());
		if (group.getmAttentionList() != null) {
			contentValues.put("attention_list", group
					.getmAttentionList().toString());
		}
		contentValues.put("ver_code",
				group.getmVersionCode());
		contentValues.put("screen_punish",
				"" + group.isScreenShotPunish());
		contentValues.put("push_status",
				"" + group.getPushStatus());
		contentValues.put("public_group",
				"" + group.isPubilcGroup());
		return contentValues;
	}

	/**
	 * Writes only the member JSON and version code, matched by simple name. The update result is
	 * not checked; with no helper it logs and returns -1 from update.
	 */
	public void updateGroupMembersInfoInDB(Group group) {
		ContentValues contentValues = new ContentValues();
		JSONArray membersInfo = new JSONArray(group.getMemberInfoList());
		contentValues.put("members_info",
				membersInfo.toString());
		contentValues.put("ver_code",
				group.getmVersionCode());
		update("groups", contentValues,
				"group_simplename=?",
				new String[] { group.getSimpleName() });
	}

	public void updateGroupAttentionListInDB(Group group) {
		ContentValues contentValues = new ContentValues();
		JSONArray atten = new JSONArray(group.getmAttentionList());
		contentValues.put("attention_list",
				atten.toString());
		if (mDBHelper != null) {
			update("groups", contentValues,
					"group_simplename=?",
					new String[] { group.getSimpleName() });
		} else {
			Log.w(TAG,
					"dbhelper is null,update attention list failed");
		}
	}

	/**
	 * values[i] and args[i] describe the same group, so the batch update keeps them in the same
	 * order.
	 */
	public void updateGroupsMembersInfoInDB(ArrayList<Group> groups) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		ArrayList<String[]> args = new ArrayList<String[]>();
		for (Group group : groups) {
			JSONArray membersInfo = new JSONArray(group.getMemberInfoList());
			ContentValues contentValues = new ContentValues();
			contentValues.put("members_info",
					membersInfo.toString());
			contentValues.put("ver_code",
					group.getmVersionCode());
			values.add(contentValues);
			args.add(new String[] { group.getSimpleName() });
		}
		update("groups", values,
				"group_simplename=?", args);
	}

	/**
	 * Rewrites the full row of each group, matched by simple name, in one batch call.
	 */
	public void batchUpdateGroupIntoDB(ArrayList<Group> groups) {
		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
		ArrayList<String[]> args = new ArrayList<String[]>();
		for (Group group : groups) {
			ContentValues contentValues = getGroupContentValues(group);
			values.add(contentValues);
			args.add(new String[] { group.getSimpleName() });
		}
		update("groups", values,
				"group_simplename=?", args);
	}

	public void updateWholeGroupInfoInDB(Group group) {
		if (mDBHelper == null) {
			Log.w(TAG, "updateGroup mDBHelper is null-update-whole-g-info");
			return;
		}
		ContentValues contentValues = getGroupContentValues(group);
		update("groups", contentValues,
				"group_simplename=?",
				new String[] { group.getSimpleName() });
	}

	/**
	 * A null helper shows up as the caught NullPointerException, and the method then returns
	 * false.
	 */
	public boolean isGroupExitsInDbBySimpleName(String simplename) {
		boolean flag = false;
		try {
			flag = mDBHelper.isExistsByField(
					"groups",
					"group_simplename", simplename);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.d(TAG, "GroupExitsInDbBySimpleName mDBHelper id null");
		}
		return flag;
	}

	/**
	 * Parses a JSON array of objects with "username" and "nickname" into members keyed by user
	 * name. Example: [{"username":"bob","nickname":"B"}] gives {"bob" -> GroupUser for bob with
	 * nickname B}. Entries with an empty username, and users that cannot be resolved, are left
	 * out. My own name maps to getUserMe. A parse error returns the entries built before it; null
	 * or empty input returns an empty map.
	 */
	public ConcurrentHashMap<String, GroupUser> loadGroupMembers(String json,
			String simpleName) {
		ConcurrentHashMap<String, GroupUser> tempGroupM = new ConcurrentHashMap<String, GroupUser>();
		if ((json == null) || (json.length() == 0)) {
			return tempGroupM;
		}
		try {
			JSONArray members = JSONArray.parseArray(json);
			for (int i = 0; i < members.size(); i++) {
				JSONObject memberInfo = members.getJSONObject(i);
				String name = memberInfo.getString("username");
				String nickname = memberInfo.getString("nickname");
				if (StringUtil.isEmptyString(name)) {
					Log.w(TAG,"user name is null," + name + ",nick:" + nickname
							+ ",in group:" + simpleName);
					continue;
				}
				User user = null;
				if (!AppConfigManager.getInstance().getUsername()
						.equals(name)) {
					user = ContacterManager.getInstance().getUserInfoByName(name, true, false);
				} else {
					user = ContacterManager.getInstance().getUserMe();
				}
				if (user == null) {
					Log.w(TAG, "load null member:" + simpleName + ",name:"
							+ name + ",this member will get from server");
				} else {
					GroupUser gUser = new GroupUser(user);
					gUser.loadNickname(nickname);
					tempGroupM.put(name, gUser);
				}
			}
		} catch (com.alibaba.fastjson.JSONException e) {
			e.printStackTrace();
			Log.w(TAG,"load group :" + simpleName + "'s members error");
		}
		return tempGroupM;
	}

	/**
	 * Returns null when the text is not a valid JSON array.
	 */
	public JSONArray loadSpecailAttentionList(String json) {
		JSONArray array = null;
		try {
			array = JSONArray.parseArray(json);
		} catch (com.alibaba.fastjson.JSONException e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * Stops the worker, closes the database, empties and drops the map, and unregisters from
	 * EventBus. The singleton itself stays; afterwards map-based methods see groups as null and
	 * return their empty or false results.
	 */
	public void destory() {
		if (groupWork != null) {
			Log.d(TAG, "groupWork destroy");
			groupWork.destroy();
			groupWork = null;
		}
		if (mDBHelper != null) {
			mDBHelper.closeDatabase(null);
			mDBHelper = null;
		}
		if (groups != null) {
			groups.clear();
			groups = null;
		}
		EventBus.getDefault().unregister(this);
	}

	public void deleteGroupInRamByGroupName(String name) {
		deleteGroupInRamByGroupSimepleName(getSimpleNameByGroupname(name));
	}

	/**
	 * Prints a stack trace on null input so the caller can be found in the log; nothing is
	 * removed.
	 */
	public void deleteGroupInRamByGroupSimepleName(String simpleName) {
		if ((groups == null) || (simpleName == null)) {
			new Exception("remove group excp").printStackTrace();
			Log.w(TAG,"some var is null delete group form ram failed,simple name:"
							+ simpleName);
			return;
		}
		removeOneGroupFromRam(simpleName);
	}

	/**
	 * name is a member's user name (simple name); the group is found from the simple name of
	 * groupName. Linear scan over the member names.
	 */
	public boolean isMemberInGroupByName(String name, String groupName) {
		if ((name == null) || (groupName == null)) {
			Log.w(TAG, "some var is null,groupname:" + groupName
					+ ",name:" + name);
			return false;
		}
		Group g = groups.get(getSimpleNameByGroupname(groupName));
		if (g == null) {
			Log.w(TAG, "g is null jedge failed");
			return false;
		}
		ArrayList<String> members = g.getMemberListName();
		for (int i = 0; i < members.size(); i++) {
			if (members.get(i).equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns full room names, built fresh each call; an empty list when the map is null.
	 */
	public List<String> getGroupsNameList() {
		List<String> list = new ArrayList<String>();
		if (groups != null) {
			int size = groups.size();
			Group sGroup = null;
			Iterator<String> iterator = groups.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				try {
					sGroup = groups.get(key);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				if (sGroup != null) {
					list.add(sGroup.getName());
				} else {
					Log.w(TAG, "get one group error,index:" + key
							+ ",mSimpleGroups:" + sGroup);
				}
			}
			if (list == null) {
				list = new ArrayList<String>();
			}
		}
		return list;
	}

	/**
	 * Accepts either form of the name: anything containing "@" is cut to the part before it.
	 */
	public boolean isGroupExist(String nameOrSimpleName) {
		if ((groups == null) || (nameOrSimpleName == null)) {
			Log.w(TAG, "groups or simple name is null,"
					+ nameOrSimpleName);
			return false;
		} else {
			if (nameOrSimpleName.contains("@")) {
				return (groups.get(nameOrSimpleName.split("@")[0]) != null);
			} else {
				return (groups.get(nameOrSimpleName) != null);
			}
		}
	}

	/**
	 * To create a new group with some member(already select) with reason
	 * 
	 * @param selectUsers
	 * @param reason
	 * @return created results
	 */
	public String createOneGroup(ArrayList<String> selectUsers, String reason) {
		String room = null;
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		String myName = AppConfigManager.getInstance().getUsername();
		MultiUserChat muc = null;
		GroupUser aGroupUser = null;
		/*
		 * create group
		 */
		try {
			// The room id is my user name, "_", then DateUtil.getCurDateLong(), so "alice" gives
			// "alice_" followed by that value; the service part is appended below.
			room = myName + "_" + DateUtil.getCurDateLong();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "create failed for room excp");
			return "group_create_fail";
		}

		String roomName = room + "@" + "conference."
				+ AppConfigManager.getInstance().getServer().getXmppServiceName();
		Log.i(TAG, "roomName :" + roomName);

		User me = ContacterManager.getInstance().getUserMe();
		if (me == null) {
			Log.w(TAG, "user me is null");
			return "group_create_fail";
		}

		/*
		 * set group info
		 */
		Group aGroup = new Group(roomName);
		aGroup.setAvatarUrl("");
		aGroup.setNews("");
		aGroup.setOnlyAudio(false);
		aGroup.setOnlyOwnerVoice(false);

		String bindid = me.getBindingID();
		// The group is marked secure when my binding ID is set; null, the empty string and the
		// text "null" all count as unset.
		if ((bindid == null) || ("".equals(bindid)) || ("null".equals(bindid))) {
			aGroup.setSecurity(false);
		} else {
			aGroup.setSecurity(true);
		}

		String simpleName = getSimpleNameByGroupname(roomName);
		if (!groupExistsInGroupmanagerBySimplename(simpleName)) { // doule check
			aGroup.setSimpleName(getSimpleNameByGroupname(roomName));
			aGroup.setName(roomName);
			String roomNickName = initGroupNameByMember(selectUsers);
			aGroup.setNickName(roomNickName);
			// The public flag depends only on the app type: any type other than 1 creates a public
			// group.
			if (AppConfigManager.getAppType() != 1) {
				aGroup.setPubilcGroup(true);
			} else {
				aGroup.setPubilcGroup(false);
			}
			

			/*
			 * add create member: include me
			 */
			ConcurrentHashMap<String, GroupUser> memberList = new ConcurrentHashMap<String, GroupUser>();
			User userMe = ContacterManager.getInstance().getUserMe();
			if (userMe == null) {
				userMe = ContacterManager.getInstance().getLocalUserMe(
						AppConfigManager.getInstance().getUsername());
				if (userMe == null) {
					userMe = ContacterManager.getInstance().getUserByName(
							AppConfigManager.getInstance().getUsername(),
							false);
					if (userMe == null) {
						Log.w(TAG, "can't get userme so return null.");
						return null;
					}
				}
			}
			aGroup.setOwner(userMe.getName());
			if (!selectUsers.contains(userMe.getJID())) {
				aGroupUser = new GroupUser(userMe);
				aGroupUser.refreshPY();
				memberList.put(userMe.getName(), aGroupUser);
			}

			/*
			 * other members.
			 */
			if (selectUsers.size() > 0) {
				User aUser = null;
				// Selected users unknown as contacts are skipped, so the group can be created with
				// fewer members than were selected.
				for (String jid : selectUsers) {
					if (jid.equals(ContacterManager.getInstance().getUserMe()
							.getJID())) {
						aUser = ContacterManager.getInstance().getUserMe();
					} else {
						aUser = ContacterManager.getInstance()
								.getUserIncontacters(jid);
						if (aUser == null) {
							Log.w(TAG,"can't get userme so some error happened null,jid:" + jid);
							continue;
						}
					}
					Log.i(TAG, "add one meber into group,jid:" + jid);
					aGroupUser = new GroupUser(aUser);
					aGroupUser.refreshPY();
					memberList.put(aUser.getName(), aGroupUser);
				}
			}

			if (memberList.size() < 1) {
				Log.w(TAG, "group memebr list is err ,so create failed.");
				return "group_create_fail";
			} else {
				aGroup.setMemberList(memberList);
			}
			// The group is put in the map before the request is sent, and each failure path up to
			// the join removes it again.
			addGroupToRam(aGroup);
			CreateGroupExtension req = new CreateGroupExtension(aGroup, reason);
			PacketCollector collector = connection
					.createPacketCollector(new PacketIDFilter(req.getPacketID()));

			/*
			 * To send packet to server
			 */
			try {
				connection.sendPacket(req);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.w(TAG, "encounter excp(fail) when creating group.");
				collector.cancel();
				removeOneGroupFromRam(aGroup.getSimpleName());
				return "group_create_fail";
			}

			/*
			 * To get response from server.
			 */
			CreateGroupExtension createResponse = null;
			try {
				createResponse = (CreateGroupExtension) collector
						.nextResult(SmackConfiguration.getPacketReplyTimeout());
				collector.cancel();
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.w(TAG, "encounter excp(fail) when parse create group result");
				removeOneGroupFromRam(aGroup.getSimpleName());
				return "group_create_fail";
			}

			/*
			 * To check reponse if legal
			 */
			if (createResponse == null) {
				Log.w(TAG,
						"encounter excp (no resp) when send create group message");
				/*
				 * need delete the group.
				 */
				removeOneGroupFromRam(aGroup.getSimpleName());
				return "group_create_fail";
			} else if (createResponse.getError() != null) {
				Log.w(TAG,
						"encounter excp (err code) when send create group message:"
								+ createResponse.getError().toString());
				removeOneGroupFromRam(aGroup.getSimpleName());
				return "group_create_fail";
			} else if (!createResponse.isCreateGroupSuccess()) {
				Log.w(TAG, "create group failed.");
				removeOneGroupFromRam(aGroup.getSimpleName());
				return "group_create_fail";
			} else {
				/*
				 * add groups into local db and ram.
				 */
				muc = new MultiUserChat(connection, roomName);
				try {
					/*
					 * join group
					 */
					joinWithoutHistory(muc);
				} catch (XMPPException e) {
					e.printStackTrace();
					Log.w(TAG,"create group failed for joinwith history failed.");
					removeOneGroupFromRam(aGroup.getSimpleName());
					return "group_create_fail";
				}

				/*
				 * save and update sync info
				 */
				long versionCode = createResponse.getmGroupVersionCode();
				long listVersionCode = createResponse.getmListVersionCode();
				Log.i(TAG, "g-v-code:" + versionCode
						+ ",list-v-code:" + listVersionCode);
				// A version code of -1 in either field is treated as failure. On success the group
				// is marked joined, stored in the map again and queued for saving, and the list
				// version is recorded.
				if ((versionCode != -1) && (listVersionCode != -1)) {
					aGroup.setJoined(true);
					aGroup.setmVersionCode(versionCode);
					addGroupIntoRamAndDB(aGroup);
					updateGroupsListSyncInfo(listVersionCode);
				} else {
					return "group_create_fail";
				}
			}
			return roomName;
		}
		return roomName;
	}

	private void removeOneGroupFromRam(String simpleName) {
		if ((simpleName == null) || (groups == null)) {
			Log.w(TAG, " some var is null remove failed:" + simpleName);
			return;
		}
		groups.remove(simpleName);
	}

	/**
	 * To get groups info from server by who and all or not;
	 * @param connection
	 * @param isAll
	 * @param groupName
	 * @return groups info
	 * @throws XMPPException
	 */
	public QueryStrangeMucrooms getGroupsInfoFromServer(
			XMPPConnection connection, boolean isAll, String groupName)
			throws XMPPException {
		QueryStrangeMucrooms req = new QueryStrangeMucrooms(groupName);
		QueryStrangeMucrooms groupInfoResponse = null;
		Packet response = null;

		PacketCollector collector = connection
				.createPacketCollector(new PacketIDFilter(req.getPacketID()));

		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(req);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG,
					"encounter excp(fail) when send query group message");
			throw new XMPPException("GroupExtension message send  failed.");
		}

		/*
		 * To get response from server.
		 */
		try {
			response = collector.nextResult(SmackConfiguration
					.getPacketReplyTimeout());
			groupInfoResponse = (QueryStrangeMucrooms) response;
			collector.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (response instanceof IQ) {
				Log.w(TAG,"query group error,err-info:" + response.getError().getMessage());
			}
			Log.w(TAG,"encounter excp(fail) when parse query group message result:" + response.getError().getMessage());
			throw new XMPPException(response.getError().getMessage());
		}

		/*
		 * To check reponse if legal
		 */
		if (groupInfoResponse == null) {
			Log.w(TAG,
					"encounter excp (no resp) when send query group message");
			throw new XMPPException("No response from server");
		} else if (groupInfoResponse.getError() != null) {
			Log.w(TAG,
					"encounter excp (err code) when send query group message:"
							+ groupInfoResponse.getError().toString());
			if ("feature-not-implemented(501)".equals(groupInfoResponse.getError()
					.toString())) {
				Log.w(TAG, "feature-not-implemented(501)");
			}
			throw new XMPPException("failed response from server:"
					+ groupInfoResponse.getError().toString());
		} else {
			return groupInfoResponse;
		}
	}

	/**
	 * For each group in localMembers, collects the local JIDs missing from that group's entry in
	 * allMembers (every JID when the group has no entry) and hides their messages in one call.
	 * Example: local {g1: [a, b]} and all {g1: {a}} hides b's messages in g1.
	 */
	private void deleteInvalidGroupMsg(HashMap<String, HashMap<String, String>> allMembers,
			HashMap<String, ArrayList<String>> localMembers) {
		if ((allMembers == null) || (allMembers.size() == 0)) {
			Log.w(TAG, "all members is empty");
			return;
		}
		if ((localMembers == null) || (localMembers.size() == 0)) {
			Log.w(TAG, "local is null return,gName" + localMembers);
			return;
		}
		Iterator<String> iterator = localMembers.keySet().iterator();
		HashMap<String, ArrayList<String>> needDeleteMsg = null;
		long time1 = System.currentTimeMillis();
		while (iterator.hasNext()) {
			String groupKey = iterator.next();
			ArrayList<String> local = localMembers.get(groupKey);
			HashMap<String, String> members = allMembers.get(groupKey);
			for (int i = 0; i < local.size(); i++) {
				String jid = local.get(i);
				if ((members == null) || (!members.containsKey(jid))) {
					Log.i(
							TAG,
							"will delete group:" + groupKey + "'s member:"
									+ jid + "'s message");
					if (needDeleteMsg == null) {
						needDeleteMsg = new HashMap<String, ArrayList<String>>();
					}
					ArrayList<String> deleteMsgMembers = needDeleteMsg.get(groupKey);
					if (deleteMsgMembers == null) {
						deleteMsgMembers = new ArrayList<String>();
						needDeleteMsg.put(groupKey, deleteMsgMembers);
					}
					deleteMsgMembers.add(jid);
				}
			}
		}
		long time2 = System.currentTimeMillis();
		Log.i(TAG, "iterate local members,consume time:" + (time2 - time1));
		if (needDeleteMsg != null && needDeleteMsg.size() > 0) {
			MessageManager.getInstance().hideGroupMsgAfterRefreshGroup(
					needDeleteMsg);
		}
		long time3 = System.currentTimeMillis();
		Log.i(TAG, "hide memberss message,consume time:" + (time3 - time2));
	}

	/**
	 * Deletes from the stranger store every member of this group who belongs to no other held
	 * group. The group must be in the map. getMultipleGroupsMembersNameList rebuilds the union of
	 * all other groups for each member, so the cost grows with members times all memberships.
	 */
	public void deleteStrangersInGroupFromDB(String gName) {
		Group group = getGroupbySimplename(getSimpleNameByGroupname(gName));
		ArrayList<String> needDelete = new ArrayList<String>();
		for (String name : group.getMemberListName()) {
			if (!isOneMemberInOtherGroup(gName, name)) {
				// need delete
				needDelete.add(name);
			}
		}
		ContacterManager.getInstance().deleteStrangersFromDB(needDelete);
	}

	/**
	 * Sends property/value pairs to the server; properties[i] pairs with values[i], so both arrays
	 * must have the same length. Returns "success", "failed" when the server's return code is not
	 * 0, or null on send failure, timeout or error reply.
	 */
	public String updateGroupInfoToServer(Group g, String[] properties,
			String[] values) {
		String result = null;
		int len = properties.length;
		UpdateGroupInfoExtension update = new UpdateGroupInfoExtension(
				g.getSimpleName(), properties, values);
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		UpdateGroupInfoExtension updateResponse = null;
		PacketCollector collector = connection
				.createPacketCollector(new PacketIDFilter(
						update.getPacketID()));

		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(update);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG,
					"encounter excp(fail) when update group info .");
			return null;
		}

		/*
		 * To get response from server.
		 */
		Packet packet = null;
		try {
			packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			updateResponse = (UpdateGroupInfoExtension) packet;
			collector.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG,
					"encounter excp(fail) when parse update group info result");
			// When a reply of another class comes back for an "akeyid" change and its error says
			// the id "is exist", the user is told through a ToastEvent.
			if ("akeyid".equals(properties[0])
					&& packet.getError().getMessage().contains("is exist")) {
				EventBus.getDefault().post(new ToastEvent(StringUtil.getStringFromResource(R.string.search_asimid_exist)));
			}
			return null;
		}

		/*
		 * To check reponse if legal
		 */
		if (updateResponse == null) {
			Log.w(TAG,
					"encounter excp (no resp) when send update group info  message");

			return null;
		} else if (updateResponse.getError() != null) {
			Log.w(TAG, "encounter excp (err code) when send update group info ."
							+ updateResponse.getError().toString());
			return null;
		} else {
			org.json.JSONArray updateProperty = new org.json.JSONArray();
			int i;
			for (i = 0; i < properties.length; i++) {
				updateProperty.put(properties[i]);
			}
			Akeychat.MucRoomSetPropertiesResponse response = updateResponse
					.getmUpdateResult();
			if (response.getResult().getReturnCode() == 0) {
				long groupVersionCode = response.getVersioncode();
				long mucRoomListVersionCode = response.getListversioncode();
				Log.i(TAG, "update group info,local ver-code:"
						+ g.getmVersionCode() + ",remote-ver-code:"
						+ groupVersionCode);
				// Version rule: local 3 with remote 4 applies the values locally and saves them;
				// remote 6 gives 3 < 5, so a full list sync runs. A remote version not above the
				// local one changes nothing but still reports success.
				if (g.getmVersionCode() < groupVersionCode - 1) {
					int ret = syncGroupsListInfo(mucRoomListVersionCode);
					Log.i(TAG, "sync all ret:" + ret);
					result = "success";
				} else {
					if (groupVersionCode > g.getmVersionCode()) {
						g.setmVersionCode(groupVersionCode);
						String property;
						// Property names not listed here leave the group unchanged, though they
						// are still passed to the database update, where getGroupSaveContentValues
						// skips them too.
						for (i = 0; i < len; i++) {
							property = properties[i];
							if ("subject".equals(property)) {
								g.setNickName(values[i]);
							} else if ("news".equals(property)) {
								g.setNews(values[i]);
							} else if ("security".equals(property)) {
								g.setSecurity(Boolean.parseBoolean(values[i]));
							} else if ("avatarUrl".equals(property)) {
								g.setAvatarUrl(values[i]);
							} else if ("only_owner_voice".equals(property)) {
								g.setOnlyOwnerVoice(Boolean
										.parseBoolean(values[i]));
							} else if ("only_audio".equals(property)) {
								g.setOnlyAudio(Boolean.parseBoolean(values[i]));
							} else if ("akeyid".equals(property)) {
								g.setAkeyId(values[i]);
							} else if ("akeyidsearchswitch".equals(property)) {
								g.setAllowSearchByAkeyId(Boolean
										.parseBoolean(values[i]));
							} else if("screenshot_punish".equals(property)){
								g.setScreenShotPunish(Boolean.parseBoolean(values[i]));
							}else if ("public_group".equals(property)) {
								g.setPubilcGroup(Boolean.parseBoolean(values[i]));
							}
						}
						updateGroupBasicInfoToDB(g, updateProperty);
						updateGroupsListSyncInfo(mucRoomListVersionCode);
					}
					result = "success";
				}
			} else {
				Log.i(TAG, "update group-failed-check " + properties[0]
						+ " failed");
				result = "failed";
			}
		}
		return result;
	}

	/**
	 * Saves only the columns named in modifys, plus ver_code. Returns "success" when exactly one
	 * row was updated, "failed" otherwise, and null when the helper, group or list is null.
	 */
	public String updateGroupBasicInfoToDB(Group group, org.json.JSONArray modifys) {
		String result = null;
		if (mDBHelper == null) {
			Log.d(TAG, "updateGroup mDBHelper id null");
			return result;
		} else if ((group == null) || (modifys == null)) {
			Log.w(TAG, "group is null, " + group + "or modifys is null,"
					+ modifys);
			return result;
		} else {
			ContentValues contentValues = getGroupSaveContentValues(group,
					modifys);
			if (contentValues.size() == 0) {
				Log.w(TAG, "content values is 0,do not save");
				return "not_save";
			}
			int ret = update("groups", contentValues,
					"group_simplename=?",
					new String[] { group.getSimpleName() });
			return ret == 1 ? "success" : "failed";

		}
	}

	/**
	 * groups[i] pairs with modifys[i], so modifys needs at least as many entries as groups. Groups
	 * with nothing to write are left out of the batch.
	 */
	public void updateGroupsBasicInfoToDB(ArrayList<Group> groups,
			ArrayList<org.json.JSONArray> modifys) {
		if (mDBHelper == null) {
			Log.d(TAG, "updateGroup mDBHelper id null");
			return;
		} else if ((groups == null) || (modifys == null)) {
			Log.w(TAG, "group is null, " + groups + "or modifys is null,"
					+ modifys);
			return;
		} else {
			ArrayList<ContentValues> willUpdateContents = new ArrayList<ContentValues>();
			ArrayList<String[]> whereArgs = new ArrayList<String[]>();
			for (int i = 0; i < groups.size(); i++) {
				Group group = groups.get(i);
				org.json.JSONArray modify = modifys.get(i);
				ContentValues contentValues = getGroupSaveContentValues(group,
						modify);
				if (contentValues.size() != 0) {
					willUpdateContents.add(contentValues);
					whereArgs.add(new String[] { group.getSimpleName() });
				}
			}
			update("groups", willUpdateContents,
					"group_simplename=?", whereArgs);
		}
	}

	/**
	 * Translates server property names to columns ("subject" to group_nickname, "akeyid" to
	 * akey_id, and so on); unknown names add nothing. ver_code is always added, so the result has
	 * at least one value.
	 */
	private ContentValues getGroupSaveContentValues(Group group,
			org.json.JSONArray modifys) {
		ContentValues contentValues = new ContentValues();
		for (int i = 0; i < modifys.length(); i++) {
			try {
				String someGroupInfo = modifys.getString(i);
				if ("news".equals(someGroupInfo)) {
					contentValues.put("group_news",
							group.getNews());
				} else if ("avatarUrl".equals(someGroupInfo)) {
					contentValues.put("group_avatarurl",
							group.getAvatarUrl());
				} else if ("subject".equals(someGroupInfo)) {
					contentValues.put("group_nickname",
							group.getNickName());
				} else if ("security".equals(someGroupInfo)) {
					contentValues.put("group_security", ""
							+ group.isSecurity());
				} else if ("only_owner_voice".equals(someGroupInfo)) {
					contentValues.put(
							"group_only_owner_voice", ""
									+ group.isOnlyOwnerVoice());
				} else if ("only_audio".equals(someGroupInfo)) {
					contentValues.put("group_only_audio",
							"" + group.isOnlyAudio());
				} else if ("akeyid".equals(someGroupInfo)) {
					contentValues.put("akey_id",
							group.getAkeyId());
				} else if ("akeyidsearchswitch".equals(someGroupInfo)) {
					contentValues.put(
							"allow_search_by_akey_id", ""
									+ group.getAllowSearchByAkeyId());
				} else if ("owner".equals(someGroupInfo)) {
					contentValues.put("group_owner",
							group.getOwner());
				} else if ("screenshot_punish".equals(someGroupInfo)) {
					contentValues.put("screen_punish",
							"" + group.isScreenShotPunish());
				} else if ("push_status".equals(someGroupInfo)) {
					contentValues.put("push_status",
							group.getPushStatus() + "");
				} else if ("public_group".equals(someGroupInfo)) {
					contentValues.put("public_group",
							group.isPubilcGroup() + "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		contentValues.put("ver_code",
				group.getmVersionCode());
		return contentValues;
	}

	/**
	 * Returns the union of member user names across all held groups except gName, using a HashMap
	 * as a set. gName must be a full room name because it is compared with getName. Returns null
	 * when no groups are held.
	 */
	public HashMap<String, String> getMultipleGroupsMembersNameList(String gName) {
		if ((groups == null) || (groups.size() == 0)) {
			return null;
		}
		HashMap<String, String> names = new HashMap<String, String>();
		for (String groupName : getGroupsNameList()) {
			if (groupName.equals(gName)) {
				continue;
			}
			Group g = groups.get(groupName.split("@")[0]);
			ArrayList<String> oneGroupNames = g.getMemberListName();
			if ((oneGroupNames != null) && (oneGroupNames.size() != 0)) {
				for (String name : oneGroupNames) {
					if (!names.containsKey(name)) {
						names.put(name, name);
					}
				}
			}
		}
		return names;
	}

	public boolean isOneMemberInOtherGroup(String gName, String name) {
		HashMap<String, String> names = getMultipleGroupsMembersNameList(gName);
		return names == null ? false : names.containsKey(name);
	}

	/**
	 * To query a group info by account id, and put into temp groups.
	 * 
	 * @param akeyid
	 * @return if search ,always search form server; in this case affectBySwitch
	 *         is invalid
	 */
	public SparseArray<Group> searchGroupByAkeyId(String akeyid,
			boolean affectBySwitch) {
		if ((akeyid == null) || (akeyid.length() < 4)) {
			Log.w(TAG, "invalid akeyid search failed");
			return null;
		}
		Object obj = queryStrangeGroupFromServer(akeyid);
		SparseArray<Group> array = null;
		if (obj instanceof SparseArray<?>) {
			array = (SparseArray<Group>) obj;
		}
		return array;
	}

	/*
	 * check if the key(simplename) is exist in tempgroup, or return a null
	 * group.
	 */
	public Group getOneGroupFromTempGroup(String simpleName) {
		Group group = null;
		if ((mTempGroups == null) || (simpleName == null)) {
			Log.w(TAG, "mtemp groups or simple name is null,"
					+ simpleName);
			return group;
		}
		group = getmTempGroups().get(simpleName.hashCode());
		return group;
	}

	public void addOneIntoTempGroup(Group g) {
		if ((g == null) || (g.getSimpleName() == null)) {
			Log.w(TAG, "g or simple name is null,add failed");
			return;
		}
		getmTempGroups().put(g.getSimpleName().hashCode(), g);
	}

	/**
	 * Sends a request to join the group with the given simple name.
	 * @param simpleName
	 * @param tips
	 */
	public String sendJoinGroupRequest(String simpleName, String tips) {
		String res = null;
		if ((simpleName == null) || (simpleName.length() < 4)) {
			Log.w(TAG, "invalid simgple name send failed");
			return res;
		}
		RequestJoinGroupExtension req = new RequestJoinGroupExtension(
				simpleName, tips);
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		if (connection == null) {
			Log.w(TAG, "connection is null send failed");
			return res;
		}
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(req.getPacketID()));
		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(req);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG,
					"encounter excp(fail) when  join group ");
			return res;
		}

		/*
		 * To get response from server.
		 */
		Packet packet = null;
		RequestJoinGroupExtension response = null;
		try {
			packet = collector.nextResult(SmackConfiguration
					.getPacketReplyTimeout());
			response = (RequestJoinGroupExtension) packet;
			collector.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when join group  result");
			/*
			 * parse error info ,this muse be error xml...
			 */
			if (ex instanceof ClassCastException) {
				IQ error = (IQ) packet;
				if (error.getError().getCode() == 500) {
					String result = error.getError().getMessage();
					Log.w("GroupManager", "set akeyid error text:"+result);
					JSONObject json = JSONObject.parseObject(result);
					return json.getString("description");
				}
			}
			return res;
		}

		/*
		 * To check reponse if legal
		 */
		if (response == null) {
			Log.w(TAG, "response is null when  join group  result");
			return res;
		} else if (response.getError() != null) {
			Log.w(TAG,
					"encounter excp (err code) when  join group  :"
							+ response.getError().toString());
			return response.getError().toString();
		} else if (response.isSuccess()) {
			res = "success";
		}
		return res;
	}

	/**
	 * On success the notice is built from the temp group, so the group must have been put there by
	 * a search first; otherwise no notice is made. Failures show the server text or a generic
	 * message.
	 */
	public void handleRequestJoinGroupResult(JoinGroupFinishEvent event){
		String res = event.mResult;
		String simpleName = event.mSimpleName;
		if ("success".equals(res)) {
			Group g = getOneGroupFromTempGroup(simpleName);
			if (g == null) {
				Log.w(TAG, "g is null not generate notice");
			} else {
				NoticeManager.getInstance()
						.newGroupRequestNotice1(g, AppConfigManager.getInstance().getUsername());
			}

		} else {
			if(res != null)
				AkeyChatUtils.showToast(res);
			else
				AkeyChatUtils.showToast(StringUtil.getStringFromResource(R.string.request_failed));
		}
	}

	/**
	 * Replies to join-group requests received by this user.
	 * @param simpleName
	 * @param requster
	 * @param reply
	 * @return
	 */
	public ReplyJoinGroupExtension replyJoinGroupRequest(String[] simpleName,
			String[] requster, String[] reply) {
		if ((simpleName == null) || (simpleName.length < 1)) {
			Log.w(TAG, "invalid simgple name send reply failed");
			return null;
		}
		ReplyJoinGroupExtension req = new ReplyJoinGroupExtension(simpleName,
				requster, reply);
		ReplyJoinGroupExtension response = null;
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		if (connection == null) {
			Log.w(TAG, "connection is null send reply failed");
			return null;
		}
		PacketCollector collector = connection
				.createPacketCollector(new PacketIDFilter(req.getPacketID()));

		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(req);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG,
					"encounter excp(fail) when  reply");
			return null;
		}
		/*
		 * To get response from server.
		 */
		Packet packet = null;
		try {
			packet = collector.nextResult(SmackConfiguration
					.getPacketReplyTimeout());
			response = (ReplyJoinGroupExtension) packet;
			collector.cancel();
		} catch (Exception ex) {
			collector.cancel();
			ex.printStackTrace();
			if (ex instanceof ClassCastException) {
				IQ error = (IQ) packet;
				if (error.getError().getCode() == 500) {
					String result = error.getError().getMessage();
					Log.w("GroupManager", "set akeyid error text:"+result);
					EventBus.getDefault().post(new ToastEvent(result));
					return null;
				}else if(error.getError().getCode() == 400){
					String errorMsg = error.getError().getMessage();
					if (errorMsg!=null) {
						if(errorMsg.contains("MucRoomRequestNotFoundException")){
							//请求不存在
							response = new ReplyJoinGroupExtension();
							response.mHint = StringUtil.getStringFromResource(R.string.join_group_request_not_exist);
							return response;
						}
					}
				}
			}
			Log.w(TAG, "encounter excp(fail) when reply result");
			return null;
		}

		/*
		 * To check reponse if legal
		 */
		if (response == null) {
			Log.w(TAG, "response is null when  reply result");
			return null;
		} else if (response.getError() != null) {
			Log.w(TAG, "encounter excp (err code) when  reply  :"
					+ response.getError().toString());
			response.mHint = response.getError().toString();
			return response;
		} else {
			response.mHint = response.getmResult();
			return response;
		}
	}

	/**
	 * refeash gorup request.
	 * @return result code
	 */
	public int queryJoinGroupRequestFromServer() {
		QueryJoinGroupRequestExtension req = new QueryJoinGroupRequestExtension();
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		if (connection == null) {
			Log.w(TAG, "connection is null send request failed");
			return -1;
		}
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(req.getPacketID()));
		QueryJoinGroupRequestExtension response = null;

		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(req);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG,"encounter excp(fail) when  request ");
			return -1;
		}
		/*
		 * To get response from server.
		 */
		try {
			response = (QueryJoinGroupRequestExtension) collector
					.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when request result");
			return -1;
		}

		/*
		 * To check reponse if legal
		 */
		if (response == null) {
			Log.w(TAG, "response is null when  request result");
			return -1;
		} else if (response.getError() != null) {
			if (response.getError().toString()
					.contains("feature-not-implemented")) {
				return 0;
			} else {
				Log.w(TAG, "encounter excp (err code) when request :"
						+ response.getError().toString());
				return -1;
			}
		} else {
			SparseArray<JoinGroupRequestModel> models = response
					.getmRequests();
			if ((models != null) && (models.size() > 0)) {
				for (int i = 0; i < models.size(); i++) {
					JoinGroupRequestModel model = models.get(models.keyAt(i));
					// "from" entries name a group held locally and a requester; the requester is
					// fetched from the server and kept in memory when unknown. "to" entries build
					// a minimal group from the reply and a notice addressed to the requester.
					// Entries for groups not held are skipped.
					if ("from".equals(model.getmDirection())) {
						Group g = getGroupbySimplename(model.getmSimpleName());
						if (g == null) {
							Log.w(TAG,"g is null some err plse check:"+ model.getmSimpleName());
							continue;
						}
						String requester = model.getmRequester();
						User user = ContacterManager.getInstance()
								.getUserInfoByName(requester, false, false);
						if (user == null) {
							user = ContacterManager.getInstance()
									.getOneStrangerFormServer(requester);
							ContacterManager.getInstance().addOneStrangerIntoRam(
									user);
						}

						NoticeManager.getInstance().newGroupRequestNotice2(g,
								requester, model.getmReason());
					} else if ("to".equals(model.getmDirection())) {
						Group g = new Group(model.getmSimpleName()
								+ "@conference."
								+ AppConfigManager.getInstance().getServer()
										.getXmppServiceName());
						g.setHeadImg(model.getmAvatar());
						g.setNickName(model.getmGroupNickname());
						NoticeManager.getInstance().newGroupRequestNotice1(g,
								model.getmRequester());
					}
				}
			} else {
				// With no requests on the server, waiting notices are settled locally by
				// membership. Example: a "group_request_notify_2" notice for bob in g1 becomes
				// allowed if bob is now in g1, rejected if not; "group_request_notify_1" is
				// rejected also when the group is gone.
				List<Notice> waitStatusNotices = NoticeManager
						.getInstance().getAllNoticesStatusIsWait();
				if ((waitStatusNotices != null) && waitStatusNotices.size() > 0) {
					for (int i = 0; i < waitStatusNotices.size(); i++) {
						Notice notice = waitStatusNotices.get(i);
						String src = notice.getSrc();
						String with = notice.getWith();
						if ("group_request_notify_2".equals(notice.getType())
								&& ("wait_handle"
										.equals(notice.getStatus()))) {
							if (isMemberInGroupByName(src, with)) {
								notice.setStatus("allow_join_group_2");
							} else {
								notice.setStatus("reject_join_group_2");
							}
						} else if ("group_request_notify_1".equals(notice
								.getType())
								&& ("wait_reply".equals(notice.getStatus()))) {
							if (!groupExists(with)) { // group is not exist.
								notice.setStatus("reject_join_group_1");
							} else if (isMemberInGroupByName(src, with)) {
								notice.setStatus("allow_join_group_1");
							} else {
								notice.setStatus("reject_join_group_1");
							}
						}
						NoticeManager.getInstance().updateStatusById(
								notice.getId(), notice.getStatus());
					}
				}
			}
			return 0;
		}
	}

	/**
	 * To add a groupmemebr in single chat display ui,into special attention list.
	 * @param g
	 * @param name
	 * @param comes
	 */
	public void addGroupMemebrIntoSpecialAttentionList(final Group g,
			final String name, final String comes) {
		addGroupManagerWork(new BaseHandler() {
			@Override
			public void execute() {
				if ((g == null) || (name == null)) {
					Log.w(TAG, "g or name is null,add atten failed,name:"
							+ name);
					return;
				}

				JSONArray array = g.getmAttentionList();
				if (array == null) {
					array = new JSONArray();
					array.add(name);
					g.setmAttentionList(array);
				} else {
					if (!array.contains(name)) {
						array.add(name);
					}
				}
				JSONObject json = new JSONObject();
				json.put("name", g.getSimpleName());
				json.put("focusList", g.getmAttentionList().toString());

				String result = ContacterManager.getInstance().setUserExtendProperties(json);
				if ("success".equals(result)) {
					// update to db
					ContentValues contentValues = new ContentValues();
					contentValues.put(
							"attention_list",
							array.toString());
					if (mDBHelper != null) {
						update("groups", contentValues,
								"group_simplename=?",
								new String[] { g.getSimpleName() });
					} else {
						Log.w(TAG,
								"dbhelper is null,update atten list failed");
					}
					/*
					 * send event to update User attr
					 */
					User u = g.getUserByName(name);
					String content;
					if (u != null) {
						content = StringUtil.getStringFromResource(R.string.had_do_x)
								+ u.getDisplayName()
								+ StringUtil.getStringFromResource(R.string.add_attention_list_success);
					} else {
						content = StringUtil.getStringFromResource(R.string.add_attention_success);
					}
					EventBus.getDefault().post(
							new AddSpecialAttentionListResultEvent(
									"success", content, g.getSimpleName(), name,
									comes));
				} else if (result != null) {
					array.remove(name);
					if(result.contains("internal-server-error")){
						// from server
						EventBus.getDefault().post(
								new AddSpecialAttentionListResultEvent(
										"failed", StringUtil.getStringFromResource(R.string.internal_server_error),
										g.getSimpleName(), name, comes));
					}else{
						// from server
						EventBus.getDefault().post(
								new AddSpecialAttentionListResultEvent(
										"failed", result, g.getSimpleName(), name,
										comes));
					}
					
				}
			}

		});
	}

	/**
	 * To remove a group member from the special attention list.
	 * 
	 * @param g
	 * @param name
	 * @param comes
	 */
	public void cancelGroupMemebrIntoSpecialAttentionList(final Group g,
			final String name,final String comes) {
		addGroupManagerWork(new BaseHandler() {
			@Override
			public void execute() {
				if ((g == null) || (name == null)) {
					Log.w(TAG, "g or name is null,add atten failed,name:"
							+ name);
					return;
				}
				JSONArray array = g.getmAttentionList();
				if (array == null) {
					Log.w(TAG, "atten list is null,return");
				} else {
					array.remove(name);
					JSONObject json = new JSONObject();
					json.put("name", g.getSimpleName());
					json.put("focusList", g.getmAttentionList().toString());
					String result = ContacterManager.getInstance().setUserExtendProperties(json);
					if ("success".equals(result)) {
						// update to db
						ContentValues contentValues = new ContentValues();
						contentValues.put(
								"attention_list",
								array.toString());
						if (mDBHelper != null) {
							update("groups",
									contentValues,
									"group_simplename=?",
									new String[] { g.getSimpleName() });
						} else {
							Log.w(TAG,
									"dbhelper is null,update atten list failed");
						}
						/*
						 * send event to update User attr
						 */
						User u = g.getUserByName(name);
						String content;
						if (u != null) {
							content = StringUtil.getStringFromResource(R.string.cancel_x)
									+ u.getDisplayName()
									+ StringUtil.getStringFromResource(R.string.x_special_attention);
						} else {
							content = StringUtil.getStringFromResource(R.string.cancel_success);
						}
						EventBus.getDefault().post(
								new CancelSpecialAttentionListResultEvent(
										"success", content, g.getSimpleName(),
										name, comes));
					} else if (result != null) {
						array.add(name);
						if(result.contains("internal-server-error")){
							// from server
							EventBus.getDefault().post(
									new CancelSpecialAttentionListResultEvent(
											"failed", StringUtil.getStringFromResource(R.string.internal_server_error),
											g.getSimpleName(), name, comes));
						}else{
							// from server
							EventBus.getDefault().post(
									new CancelSpecialAttentionListResultEvent(
											"failed", result,
											g.getSimpleName(), name, comes));
						}
					}
				}
			}
		});
	}

	/**
	 * Returns "success", a server error or result text, a network-error string on send failure,
	 * the JSON "description" of a 500 error, or null. After server success the new owner is set in
	 * memory and the row updated; "success" is returned whether or not the row update succeeded.
	 * The group must be held in the map.
	 */
	public String transferGroupOwner(String simpleName, String uName) {
		String res = null;
		if ((simpleName == null) || (simpleName.length() < 4)) {
			Log.w(TAG, "invalid simgple name send akyid failed");
			return res;
		}

		TransferGroupExtension req = new TransferGroupExtension(simpleName,
				uName);
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		if (connection == null) {
			Log.w(TAG, "connection is null send ak id failed");
			return res;
		}
		TransferGroupExtension response = null;
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(req.getPacketID()));

		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(req);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG,
					"encounter excp(fail) when  set akeyid");
			return ApplicationContext.get().getString(R.string.net_err_op_failed);
		}

		/*
		 * To get response from server.
		 */
		Packet packet = null;
		try {
			packet = collector.nextResult(SmackConfiguration
					.getPacketReplyTimeout());
			response = (TransferGroupExtension) packet;
			collector.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
			/*
			 * parse error info ,this muse be error xml...
			 */
			if (ex instanceof ClassCastException) {
				IQ error = (IQ) packet;
				if (error.getError().getCode() == 500) {
					String result = error.getError().getMessage();
					Log.w("GroupManager", "set akeyid error text:" + result);
					JSONObject json = JSONObject.parseObject(result);
					return json.getString("description");
				}
			} else {
				Log.w(TAG, "encounter excp(fail) when set akeyid result");
			}
			return null;
		}

		/*
		 * To check reponse if legal
		 */
		if (response == null) {
			Log.w(TAG, "response is null when  set akeyid result");
			return null;
		} else if (response.getError() != null) {
			Log.w(TAG,"encounter excp (err code) when  set ak id  :"+ response.getError().toString());
			return response.getError().toString();
		} else if (!response.isSuccess()) {
			return response.getmResult();
		} else {
			/*
			 * update owner in local group
			 */
			Group g = getGroupbySimplename(simpleName);
			g.setOwner(uName);
			ContentValues contentValues = new ContentValues();
			contentValues.put("group_owner",
					g.getOwner());
			if (mDBHelper != null) {
				if (update("groups",
						contentValues, "group_simplename=?",
						new String[] { g.getSimpleName() }) >= 1) {
					return "success";
				}
			} else {
				Log.w(TAG,
						"dbhelper is null,remote success,but local fialed,terrible,and nothing to do for now");
			}
			return "success";
		}
	}

	/**
	 * Linear scan over held groups; returns the first whose akey id equals the given one.
	 */
	public Group getGroupByAkeyId(String akeyid) {
		if ((groups == null) || (akeyid == null)) {
			Log.w(TAG, "groups or akey id is null,fialed for getting group by akeyid:"
							+ akeyid);
			return null;
		}
		Iterator<String> iterator = groups.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Group group = groups.get(key);
			if (akeyid.equals(group.getAkeyId())) {
				return group;
			}
		}
		return null;
	}

	/**
	 * 查询陌生群
	 * @param akid
	 * @return
	 */
	public Object queryStrangeGroupFromServer(String akid){
		QueryStrangeMucrooms query;
		try {
			query = getGroupsInfoFromServer(
					XmppConnectionManager.getInstance().getConnection(), false,
					akid);
			if (query == null) {
				return "error";
			}
		} catch (XMPPException e) {
			e.printStackTrace();
			Log.i(TAG, "query group encounter excp,err-info:" + e.getMessage());
			if (e.getMessage().contains("the room is not exist")){
				Log.i(TAG, "query group encounter excp,empty br.");
				return "empty";
			}
			return "error";
		}
		Akeychat.MucroomBasicGetResponse response = query
				.getStrangerMucroomsResponse();
		List<Akeychat.MucroomBasicSearchInfo> roomList = response
				.getMucroomsList();
		SparseArray<Group> array = new SparseArray<Group>();
		Group group = null;
		for (Akeychat.MucroomBasicSearchInfo roomInfo : roomList) {
			try {
				group = generateAGroup(roomInfo.getMucroom());
			} catch (Exception ex) {
				ex.printStackTrace();
				continue;
			}
			User owner = ContacterManager.getInstance()
					.generateAStranger(roomInfo.getOwner());
			group.setmOwner(owner);
			array.put(group.getSimpleName().hashCode(), group);
			addOneIntoTempGroup(group);
		}
		
		group = array.get(akid.hashCode());
		return array;
	}

	/**
	 * Returns the request itself with mHint set when there is no connection, the send fails, or a
	 * 500/501 error reply arrives; otherwise the reply with mHint set to its error text or result,
	 * or null.
	 */
	public SetGroupAliasExtension setGroupAlias(String simpleName, String alias) {
		SetGroupAliasExtension res = null;
		if ((simpleName == null) || (simpleName.length() < 4)) {
			Log.w(TAG, "invalid simgple name send akyid failed");
			return res;
		}

		SetGroupAliasExtension req = new SetGroupAliasExtension(simpleName,
				alias);
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		if (connection == null) {
			Log.w(TAG, "connection is null send ak id failed");
			req.mHint = StringUtil.getStringFromResource(R.string.net_err_op_failed);
			return req;
		}
		SetGroupAliasExtension response = null;
		PacketCollector collector = connection
				.createPacketCollector(new PacketIDFilter(req.getPacketID()));

		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(req);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG,
					"encounter excp(fail) when  set akeyid");
			req.mHint = StringUtil.getStringFromResource(R.string.net_err_op_failed);
			return req;
		}

		/*
		 * To get response from server.
		 */
		Packet packet = null;
		try {
			packet = collector.nextResult(SmackConfiguration
					.getPacketReplyTimeout());
			response = (SetGroupAliasExtension) packet;
			collector.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
			/*
			 * parse error info ,this muse be error xml...
			 */
			if (ex instanceof ClassCastException) {
				IQ error = (IQ) packet;
				if (error.getError().getCode() == 500) {
					String result = error.getError().getMessage();
					Log.w("GroupManager", "set akeyid error text:" + result);
					req.mHint = JSONObject.parseObject(result).getString(
							"description");
					return req;
				}else if (error.getError().getCode() == 501) {
					Log.w("GroupManager", "feature-not-implemtent");
					req.mHint = StringUtil.getStringFromResource(R.string.feature_not_implement);
					return req;
				}
			} else {
				Log.w(TAG, "encounter excp(fail) when set akeyid result");
			}
			return null;
		}

		/*
		 * To check reponse if legal
		 */
		if (response == null) {
			Log.w(TAG, "response is null when  set akeyid result");
			return null;
		} else if (response.getError() != null) {
			Log.w(TAG, "encounter excp (err code) when  set ak id  :"
					+ response.getError().toString());
			response.mHint = response.getError().toString();
			return response;
		} else {
			response.mHint = response.getmResult();
			return response;
		}
	}

	/**
	 * Database wrappers: each checks the shared helper and returns a neutral value when it is null
	 * (insert -1, update -1, queries null, delete 0), so callers need no null check of their own.
	 */
	public void insert(String table, List<ContentValues> valueList) {
		if(mDBHelper != null){
			mDBHelper.insert(table, valueList);
		}else{
			Log.w(TAG, "db helper is null,insert failed");
		}
	}

	public long insert(String table, ContentValues content) {
		if(mDBHelper != null){
			return mDBHelper.insert(table, content);
		}else{
			Log.w(TAG, "db helper is null,insert failed");
		}
		return -1;
	}

	public int update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		if(mDBHelper != null){
			return mDBHelper.update(table, values, whereClause, whereArgs);
		}else{
			Log.w(TAG, "db helper is null,update failed");
		}
		return -1;
	}

	public void update(String table, ArrayList<ContentValues> values,
			String whereClause, ArrayList<String[]> whereArgs) {
		if(mDBHelper != null){
			mDBHelper.update(table, values, whereClause, whereArgs);
		}else{
			Log.w(TAG, "db helper is null,update failed");
		}
	}

	public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rowMapper, String sql,
			String[] selectionArgs) {
		if(mDBHelper == null){
			Log.w(TAG, "query for list failed for null db helper,sql:" + sql + ",args:" + selectionArgs);
			return null;
		}
		return mDBHelper.queryForList(rowMapper, sql, selectionArgs);
	}

	public <T> T queryForObject(DataBaseHelper.RowMapper<T> rowMapper, String sql,
			String[] args) {
		if(mDBHelper == null){
			Log.w(TAG, "query for obj failed for null db helper,sql:" + sql + ",args:" + args);
			return null;
		}
		return mDBHelper.queryForObject(rowMapper, sql, args);
	}

	public int deleteByField(String table, String field, String value) {
		if(mDBHelper == null){
			Log.w(TAG, "delete by filed is failed for null db helper");
			return 0;
		}
		return mDBHelper.deleteByField(table, field, value);
	}

	public void deleteByField(String table, String field, List<String> value) {
		if(mDBHelper == null){
			Log.w(TAG, "delete by filed is failed for null db helper");
			return;
		}
		mDBHelper.deleteByField(table, field, value);
	}

	/**
	 * Optional protobuf fields are copied only when set, so unset ones keep the Group defaults.
	 * Members unknown locally get a bare User with name and JID so the map always has an entry for
	 * each listed member name.
	 */
	public Group generateAGroup(Akeychat.MucRoomInfo roomInfo) {
		Group group = new Group(
				StringUtil.getGroupNameBySimpleName(roomInfo
						.getMucroommname()));
		group.setmVersionCode(roomInfo.getVersioncode());
		if(roomInfo.hasSubject())
			group.setNickName(roomInfo.getSubject()); // name
		group.setOwner(roomInfo.getOwner());
		if(roomInfo.hasNews())
			group.setNews(roomInfo.getNews());
		if(roomInfo.hasSecurity())
			group.setSecurity(roomInfo.getSecurity());
		if(roomInfo.hasAvatarUrl())
			group.setAvatarUrl(roomInfo.getAvatarUrl());
		if(roomInfo.hasOnlyOwnerVoice())
			group.setOnlyOwnerVoice(roomInfo.getOnlyOwnerVoice());
		if(roomInfo.hasOnlyAudio())
			group.setOnlyAudio(roomInfo.getOnlyAudio());
		if(roomInfo.hasAkeyid())
			group.setAkeyId(roomInfo.getAkeyid());
		if(roomInfo.hasAkeyidsearch())
			group.setAllowSearchByAkeyId(roomInfo.getAkeyidsearch());
		if (roomInfo.hasScreenshotPunish()) {
			group.setScreenShotPunish(roomInfo.getScreenshotPunish());
		}
		if (roomInfo.getMemberinfolistCount() > 0) {
			List<Akeychat.MucMemberInfo> members = roomInfo
					.getMemberinfolistList();
			if (members != null) {
				ConcurrentHashMap<String, GroupUser> memMap = new ConcurrentHashMap<String, GroupUser>();
				for (Akeychat.MucMemberInfo memberInfo : members) {
					String userName = memberInfo.getUsername();
					User u;
					if (!AppConfigManager.getInstance().getUsername()
							.equals(userName)) {
						u = ContacterManager.getInstance()
								.getUserInfoByName(userName);
					} else {
						u = ContacterManager.getInstance().getUserMe();
					}
					if (u == null) {
						u = new User();
						u.setName(userName);
						u.setJID(StringUtil.getJidByName(userName));
					}
					GroupUser gUser = new GroupUser(u);
					if (memberInfo.hasNickname()) {
						gUser.setmNickname(memberInfo.getNickname());
					}
					memMap.put(userName, gUser);
				}
				group.setMemberList(memMap);
			}
		}
		if(roomInfo.hasIsPublic()) {
			group.setPubilcGroup(roomInfo.getIsPublic());
		}
		if(roomInfo.hasMemberCount()) {
			group.setMemberCount(roomInfo.getMemberCount());
		}
		return group;
	}

	/**
	 * Always requests a sync from the stored list version; keyAt(0) needs the returned array to
	 * hold at least one entry. Returns -1 when no sync reply arrives.
	 */
	public int syncGroupsListInfo() {
		SparseArray<Long> group = SyncManager.getSingleton()
				.getSyncInfoVersionCode(
						new String[] { "groups_list" });
		long localVerCode = group.get(group.keyAt(0));
		Log.w("GroupManager", "local ver code:" + localVerCode);
		AllSyncIQ friendsSyncIQ = SyncManager.getSingleton()
				.getSyncInfoResponse(group);
		if (friendsSyncIQ == null) {
			return -1;
		}
		return syncGroupsListInfo(friendsSyncIQ.getmAllSyncResponse()
				.getMucRoomSyncResponse());
	}

	/**
	 * Requests a sync only when the remote list version is newer. Example: local 12 and remote 12
	 * return 0 with no request; remote 13 pulls and applies the changes.
	 */
	public int syncGroupsListInfo(long remoteVerCode) {
		SparseArray<Long> group = SyncManager.getSingleton()
				.getSyncInfoVersionCode(
						new String[] { "groups_list" });
		long localVerCode = group.get(group.keyAt(0));
		Log.w("GroupManager", "remote ver code:" + remoteVerCode
				+ ",local ver code:" + localVerCode);
		if (remoteVerCode > localVerCode) {
			AllSyncIQ friendsSyncIQ = SyncManager.getSingleton()
					.getSyncInfoResponse(group);
			if (friendsSyncIQ == null) {
				return -1;
			}
			return syncGroupsListInfo(friendsSyncIQ.getmAllSyncResponse()
					.getMucRoomSyncResponse());
		}
		return 0;
	}

	/**
	 * handleStranger runs first; when it returns -1 nothing else is applied and the stored list
	 * version stays, so the next sync repeats the same range. Otherwise groups are added, deleted
	 * and updated, the new list version is stored, and sort letters are refreshed.
	 */
	public int syncGroupsListInfo(Akeychat.MucRoomSyncResponse response) {
		int ret = handleStranger(response);
		if (ret == 0) {
			handleNewAddedGroup(response);
			handleDeletedGroup(response);
			handleUpdatedGroup(response);
			updateGroupsListSyncInfo(response.getVersioncode());
			refreshSortLettersAmongGroups();
			return 0;
		}
		return ret;
	}

	/**
	 * Updates are matched to held groups by simple name; a group not held makes
	 * updateGroupByMucRoomUpdateInfo return false and is not written.
	 */
	private void handleUpdatedGroup(Akeychat.MucRoomSyncResponse response) {
		int updateCount = response.getUpdateMucRoomsCount();
		if (updateCount > 0) {
			List<Akeychat.MucRoomUpdateInfo> updateList = response.getUpdateMucRoomsList();
			ArrayList<Group> groupList = new ArrayList<Group>();
			for (Akeychat.MucRoomUpdateInfo updateInfo : updateList) {
				Group group = getGroupbySimplename(updateInfo.getMucroommname());
				boolean isGroupUpdate = updateGroupByMucRoomUpdateInfo(group, updateInfo);
				if (isGroupUpdate) {
					groupList.add(group);
				}
			}
			batchUpdateGroupIntoDB(groupList);
		}
	}

	private void handleDeletedGroup(Akeychat.MucRoomSyncResponse response) {
		int deleteCount = response.getDeleteMucRoomsCount();
		if (deleteCount > 0) {
			List<String> deleteList = response.getDeleteMucRoomsList();
			if (deleteList != null) {
				ArrayList<String> groupNameList = new ArrayList<String>(deleteList.size());
				for (String gName : deleteList) {
					if ((gName != null) && (!gName.contains("@conference."))) {
						groupNameList.add(StringUtil.getGroupNameBySimpleName(gName));
					}
				}
				deleteGroups(groupNameList);
			}
		}
	}

	/**
	 * New groups go into the map and are inserted synchronously on the caller's thread, not
	 * queued.
	 */
	private void handleNewAddedGroup(Akeychat.MucRoomSyncResponse response) {
		int addCount = response.getAddMucRoomsCount();
		if (addCount > 0) {
			List<Akeychat.MucRoomInfo> addList = response.getAddMucRoomsList();
			ArrayList<Group> groupList = new ArrayList<Group>();
			for (Akeychat.MucRoomInfo roomInfo : addList) {
				Group group = generateAGroup(roomInfo);
				groupList.add(group);
				addGroupToRam(group);
			}
			batchSaveGroupWithoutWorker(groupList);
		}
	}

	/**
	 * Saves every stranger in the reply in one synchronous batch. Returns -1 only when the count
	 * is positive but the list is null, otherwise 0.
	 */
	public int handleStranger(Akeychat.MucRoomSyncResponse response) {
		int strangerCount = response.getSyncMucStrangersCount();
		if (strangerCount > 0) {
			List<Akeychat.StrangerInfo> strangerInfos = response.getSyncMucStrangersList();
			if (strangerInfos == null) {
				Log.w(TAG, "null strangers-info");
				return -1;
			}
			ArrayList<Object> newStrangers = new ArrayList<Object>();
			for (Akeychat.StrangerInfo stgInfo : strangerInfos) {
				User stg = ContacterManager.getInstance().generateAStranger(stgInfo);
				newStrangers.add(stg);
				if(stg != null){
					if (StringUtil.isEmptyString(stg.getNickName())) {
						Log.i(TAG, "the group user is err:" + stg);
						continue;
					}
				}else{
					Log.i(TAG, "the group user is null-in-handle-stg");
				}
			}
			ContacterManager.getInstance().batchSaveStrangerWithoutWorker(newStrangers);
		}
		return 0;
	}

	/**
	 * Applies one server update to g and returns whether any stored field changed. A new version
	 * code alone does not count; an owner counts only when it differs. Protobuf list getters
	 * return an empty list rather than null, so a present member list marks the group as changed.
	 */
	public boolean updateGroupByMucRoomUpdateInfo(Group g,
			Akeychat.MucRoomUpdateInfo updateInfo) {
		boolean isUpdate = false;
		if ((updateInfo == null) || (g == null)) {
			Log.w(TAG, "some var is null:" + g);
			return isUpdate;
		}
		if(updateInfo.hasVersioncode()){
			g.setmVersionCode(updateInfo.getVersioncode());
		}
		if (updateInfo.hasSubject()) {
			isUpdate = true;
			g.setNickName(updateInfo.getSubject());
		}
		if (updateInfo.hasOwner()) {
			String oldOwner = g.getOwner();
			String newOwner = updateInfo.getOwner();
			if (!newOwner.equals(oldOwner)) {
				isUpdate = true;
				g.setOwner(newOwner);
			}
		}
		if (updateInfo.hasNews()) {
			isUpdate = true;
			g.setNews(updateInfo.getNews());
		}
		if (updateInfo.hasSecurity()) {
			isUpdate = true;
			g.setSecurity(updateInfo.getSecurity());
		}
		if (updateInfo.hasAvatarUrl()) {
			isUpdate = true;
			g.setAvatarUrl(updateInfo.getAvatarUrl());
		}
		if (updateInfo.hasOnlyOwnerVoice()) {
			isUpdate = true;
			g.setOnlyOwnerVoice(updateInfo.getOnlyOwnerVoice());
		}
		if (updateInfo.hasOnlyAudio()) {
			isUpdate = true;
			g.setOnlyAudio(updateInfo.getOnlyAudio());
		}
		if (updateInfo.hasAkeyid()) {
			isUpdate = true;
			g.setAkeyId(updateInfo.getAkeyid());
		}
		if (updateInfo.hasAkeyidsearch()) {
			isUpdate = true;
			g.setAllowSearchByAkeyId(updateInfo.getAkeyidsearch());
		}
		if(updateInfo.hasScreenshotPunish()){
			isUpdate = true;
			g.setScreenShotPunish(updateInfo.getScreenshotPunish());
		}
		List<Akeychat.MucMemberUpdateInfo> updateMembers = updateInfo.getMemberinfolistList();
		if (updateMembers != null) {
			isUpdate = true;
			// Each member update is applied as adds, then deletes, then nickname changes, so a
			// name both added and deleted in one update ends up removed. Unknown added users get a
			// bare User that is also kept as a stranger in memory.
			for (Akeychat.MucMemberUpdateInfo updateMem : updateMembers) {
				ConcurrentHashMap<String, GroupUser> memMap = g.getMemberMap();
				/*
				 * add
				 */
				String tmpUserName;
				User u;
				GroupUser gUser;
				List<Akeychat.MucMemberInfo> addList = updateMem.getAddMucMembersList();
				if ((addList != null) && (addList.size() > 0)) {
					isUpdate = true;
					for (Akeychat.MucMemberInfo mInfo : addList) {
						tmpUserName = mInfo.getUsername();
						u = ContacterManager.getInstance().getUserInfoByName(tmpUserName);
						if (u == null) {
							Log.w(TAG, "user is null,update group member excp:" + tmpUserName);
							u = new User();
							u.setName(tmpUserName);
							u.setJID(StringUtil.getJidByName(tmpUserName));
							ContacterManager.getInstance().addOneStrangerIntoRam(u); // if the stanger is not in, add him.
						}
						gUser = new GroupUser(u);
						String nickname = mInfo.getNickname();
						if (mInfo.hasNickname()) {
							gUser.setmNickname(nickname);
						}
						memMap.put(tmpUserName, gUser);
					}
				}

				/*
				 * delete
				 */
				List<String> deleteList = updateMem.getDeleteMucMembersList();
				if ((deleteList != null) && (deleteList.size() > 0)) {
					isUpdate = true;
					for (String uName : deleteList) {
						memMap.remove(uName);
					}
				}
				if ("u10000000000_1000000000000".equals(g.getSimpleName())) {
					Log.i(TAG, "after the group delete:" + memMap.size());
				}

				/*
				 * update
				 */
				List<Akeychat.MucMemberInfo> updateList = updateMem.getUpdateMucMembersList();
				if ((updateList != null) && (updateList.size() > 0)) {
					isUpdate = true;
					for (Akeychat.MucMemberInfo mInfo : updateList) {
						tmpUserName = mInfo.getUsername();
						gUser = memMap.get(tmpUserName);
						if (mInfo.hasNickname()) {
							if (gUser != null) {
								gUser.setmNickname(mInfo.getNickname());
							} else {
								Log.w(TAG, "some err happen,g user is null,update nickname failed:" + gUser);
							}
						}
					}
				}
			}
		}
		if(updateInfo.hasIsPublic()) {
			isUpdate = true;
			g.setPubilcGroup(updateInfo.getIsPublic());
		}
		return isUpdate;
	}

	/**
	 * Stores the group list version under "groups_list", the key the sync methods read back.
	 */
	public void updateGroupsListSyncInfo(long verCode) {
		SyncManager.getSingleton().updateSyncInfo("groups_list", verCode);
	}

	public boolean isSomeBodyInGroups(String uName) {
		if ((groups == null) || (uName == null)) {
			Log.w(TAG, "some var is null,uname:" + uName);
			return false;
		}
		Iterator<String> iterator = groups.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Group g = groups.get(key);
			if ((g != null) && g.isMemberInGroup(uName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Updates the row by full room name when it exists; otherwise inserts the whole group with the
	 * new push status, so a group missing from the table is saved here.
	 */
	public void updateGroupPushStatus(boolean pushStatus, Group group) {
		ContentValues values = new ContentValues();
		values.put("push_status", "" + pushStatus);
		if (mDBHelper == null) {
			Log.d(TAG, "updateGroup mDBHelper id null");
		} else if (mDBHelper.isExistsByField("groups",
				"group_name", group.getName())) {
			mDBHelper.update("groups", values,
					"group_name=?", new String[] { group.getName() });
		} else {
			values = getGroupContentValues(group);
			values.put("push_status", "" + pushStatus);
			mDBHelper.insert("groups",
					values);
		}
	}
	
	/**
	 * Runs on an EventBus background thread because replyJoinGroupRequest blocks on the network. A
	 * null reply posts a finish event with a null result. On "success", allow adds the requester
	 * locally using the version rule (remote 6 with local 5 saves locally, remote 8 syncs), reject
	 * marks the notice, ignore deletes it.
	 */
	public void onEventAsync(DoHandleJoinGroupRequestEvent event) {
		Notice notice = event.mNotice;
		String simpleName = notice.getWith().split("@")[0];
		ReplyJoinGroupExtension response = replyJoinGroupRequest(
				new String[] { simpleName },
				new String[] { notice.getSrc() },
				new String[] { event.mOption });
		if (response == null) {
			EventBus.getDefault().post(new HandleJoinGroupRequestFinishEvent(notice.getWith(), notice.getSrc(), event.mOption, null));
			return;
		} else {
			String result = response.mHint;
			NoticeManager noticeManager = NoticeManager.getInstance();
			if ("success".equals(result)) {
				if ("allow".equals(event.mOption)) {
					long versionCode = response.getmGroupVersionCode(simpleName);
					long listVersionCode = response.getmListVersionCode();
					noticeManager.updateStatusById(notice.getId(),
							"allow_join_group_2");
					/*
					 * we add user in locla , and send tips message
					 */
					Group group = getGroupbySimplename(simpleName);
					Log.i(TAG, "handle join group event,r-g-v-c:"
							+ versionCode + ",l-g-v-c:"
							+ (group != null ? group.getmVersionCode() : -1) + ",list-g-v-c:"
							+ listVersionCode);
					if ((group != null) && (group.getMemberMap() != null)) {
						User u = ContacterManager
								.getInstance()
								.getUserInfoByName(notice.getSrc(), true, false);
						String jid = StringUtil.getJidByName(notice.getSrc());
						/*
						 * add user into ram
						 */
						if (group.getMemberByJID(jid) == null) {
							if (versionCode - 1 > group.getmVersionCode()) {
								syncGroupsListInfo(listVersionCode);
							} else {
								group.setmVersionCode(versionCode);
								GroupUser gUser = new GroupUser(u);
								gUser.refreshPY();
								group.getMemberMap().put(notice.getSrc(), gUser);
								updateGroupMembersInfoInDB(group);
								updateGroupsListSyncInfo(listVersionCode);
							}
						}

						/*
						 * generate messages
						 */
						StringBuilder sb = new StringBuilder();
						sb.append(StringUtil.getStringFromResource(R.string.me));
						sb.append(" ");
						sb.append(StringUtil.getStringFromResource(R.string.you_allow_x));
						sb.append(" ");
						sb.append(u.getDisplayName());
						sb.append(" ");
						sb.append(StringUtil.getStringFromResource(R.string.x_join_group));
						long time = DateUtil.getRightTime();
						MessageManager
								.getInstance()
								.generateOneTipsMessage(u.getJID(),group.getName(),
										"group","recv_message",time,sb.toString(), false);
					} else {
						Log.w(TAG, "group is null,simple name:" + simpleName);
					}
				} else if ("reject".equals(event.mOption)) {
					noticeManager.updateStatusById(notice.getId(),
							"reject_join_group_2");
				} else if ("ignore".equals(event.mOption)) {
					noticeManager.delNoticeById(notice.getId());
				}
				EventBus.getDefault().post(new HandleJoinGroupRequestFinishEvent(notice.getWith(), notice.getSrc(), event.mOption, result));
			} else {
				// A hint equal to the request-not-exist string, as built by replyJoinGroupRequest
				// for a 400 error, deletes the stale notice before the failure event is posted.
				if(StringUtil.getStringFromResource(R.string.join_group_request_not_exist).equals(result)){
					// the request no longer exists
					noticeManager.delNoticeById(notice.getId());
				}
				EventBus.getDefault().post(new HandleJoinGroupRequestFinishEvent(notice.getWith(), notice.getSrc(), event.mOption, result));
				return;
			}
		}
	}
	
	/**
	 * Applies a group member alias update pushed by the server.
	 */
	public void handleGroupMemberAliasUpdate(MUCMemberAliasUpdate memberInfo, String simpleName) {
		if (memberInfo != null) {
			Log.i(TAG, "get muc member info:" + memberInfo.getMemberInfo().toString());
			Group g = GroupManager.getInstance().getGroupbySimplename(
					simpleName);
			Akeychat.MucRoomUpdatePresenceMessage update = memberInfo
					.getMemberInfo().getUpdateMessage();
			long versionCode = update.getVersioncode();
			long listVersionCode = update.getListversioncode();
			String name = update.getUsername();
			String nickname = update.getNickname();
			Log.i(TAG, "r-g-v-code:" + versionCode + ",l-g-v:"
					+ (g != null ? g.getmVersionCode() : -1) + ",list-v-c:" + listVersionCode);
			if (g != null) {
				GroupUser gu = g.getMemberByName(name);
				if (gu != null) {
					gu.setmNickname(nickname);
				}
				if (versionCode - 1 == g.getmVersionCode()) {
					g.setmVersionCode(versionCode);
					GroupManager.getInstance().updateGroupMembersInfoInDB(g);
					GroupManager.getInstance().updateGroupsListSyncInfo(
							listVersionCode);
				} else if (versionCode > g.getmVersionCode()) {
					GroupManager.getInstance()
							.syncGroupsListInfo(listVersionCode);
				} else {
					Log.w(TAG, "illegal ver-code-alias,ignore");
				}
				EventBus.getDefault().post(new GMemNicknameChangedEvent(name, simpleName));
			} else {
				Log.w(TAG, "g is null update member info failed");
			}
		} else {
			Log.w(TAG, "muc member info update alisa is null");
		}
	}
	
	/**
	 * Runs the blocking transfer on an EventBus background thread and reports the result; on
	 * success pending join-request handling for the group is cleared.
	 */
	public void onEventAsync(StartTransferGroupOwnerEvent event) {
		String simpleName = event.mGroupSimpleName;
		String result = transferGroupOwner(simpleName, event.mNewOwner);
		EventBus.getDefault().post(new TransferGroupOwnerFinishEvent(result, event.mNewOwner));
		if ("success".equals(result)) {
			NoticeManager.getInstance().deleteHandlingGroupRequest(
					StringUtil.getGroupNameBySimpleName(simpleName));
		} else {
			Log.w(TAG, "other failed br");
		}
	}
	
	public void generateTransferGroupOnwerTipsMessage(String fromUserName, Group g) {
		String newOwerName = g.getUserByName(g.getOwner()).getName();
		GroupUser oldOwnergu = null;
		if (isMemberInGroupByName(fromUserName, g.getName())) {
			oldOwnergu = g.getMemberByName(fromUserName);
		}

		String content;
		if (AppConfigManager.getInstance().getUsername()
				.equals(newOwerName)) {
			if (oldOwnergu != null) {
				content = oldOwnergu.getDisplayName()
						+ " "
						+ StringUtil.getStringFromResource(R.string.x_transfer_group_to_x)
						+ StringUtil.getStringFromResource(R.string.me);
			} else {
				content = StringUtil
						.getStringFromResource(R.string.original_group_owner)
						+ " "
						+ StringUtil.getStringFromResource(R.string.x_transfer_group_to_x)
						+ StringUtil.getStringFromResource(R.string.me);
			}
		} else {
			if (oldOwnergu != null) {
				content = oldOwnergu.getDisplayName()
						+ " "
						+ StringUtil.getStringFromResource(R.string.x_transfer_group_to_x)
						+ g.getUserByName(g.getOwner()).getDisplayName();
			} else {
				content = StringUtil
						.getStringFromResource(R.string.original_group_owner)
						+ " "
						+ StringUtil.getStringFromResource(R.string.x_transfer_group_to_x)
						+ g.getUserByName(g.getOwner()).getDisplayName();
			}
		}
		MessageManager
				.getInstance()
				.generateOneTipsMessage(
						StringUtil.getJidByName(g.getOwner()),
						g.getName(),
						"group",
						"recv_message",
						DateUtil.getRightTime(),
						content,
						false);
	}

	public long getGroupListVersionCode() {
		return ContacterManager.getInstance().getSyncInfoVersionCode("groups_list");
	}

	/**
	 * Returns "success" when the reply type is "result", the error text on an error reply, and
	 * null on no connection, send failure, timeout or any other type.
	 */
	public String joinAllMucroomToServer() {
		String result = null;
		XMPPConnection connection = XmppConnectionManager.getInstance()
				.getConnection();
		if (connection == null) {
			Log.w(TAG, "connection is null,join-all-mucroom failed");
			return result;
		}
		JoinAllMucroomExtension joinAllMucroom = new JoinAllMucroomExtension();
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(joinAllMucroom.getPacketID()));

		/*
		 * To send packet to server
		 */
		try {
			connection.sendPacket(joinAllMucroom);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when join-all-mucroom to server.");
			return result;
		}

		IQ response = null;
		try {
			Packet packet = collector.nextResult(SmackConfiguration
					.getPacketReplyTimeout());
			response = (IQ) packet;
			collector.cancel();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.w(TAG, "encounter excp(fail) when parse join-all-mucroom result.");
			return result;
		}

		if (response == null) {
			Log.w(TAG,
					"encounter excp (no resp) when send join-all-mucroom info.");
		} else if ((response.getError() != null)) {
			Log.w(TAG, "encounter excp (err code) when send join-all-mucroom info."
					+ response.getError().toString());
			result = response.getError().toString();
		} else {
			String typeStr = response.getType().toString();
			if ("result".equals(typeStr)) {
				Log.i(TAG, "join-all-mucroom successful");
				result = "success";
			} else {
				Log.i(TAG, "join-all-mucroom failed");
			}
		}
		return result;
	}
	
	/**
	 * One builder is reused and cleared before each group. The value sent is the inverse of the
	 * group's push status.
	 */
	public List<Akeychat.UserPrivateWithBoolean> getPushSwitchList() {
		List<Akeychat.UserPrivateWithBoolean> list = new ArrayList<Akeychat.UserPrivateWithBoolean>();
		if (groups == null) {
			Log.w(TAG,
					"contacter is null get null push status list");
			return list;
		}
		Group g = null;
		Iterator<String> iterator = groups.keySet().iterator();
		Akeychat.UserPrivateWithBoolean.Builder upwb = Akeychat.UserPrivateWithBoolean.newBuilder();
		while (iterator.hasNext()) {
			String key = iterator.next();
			g = groups.get(key);
			if (g == null) {
				Log.w(TAG, "sorry its(" + key + ") info is null,skit it");
				continue;
			}
			upwb.clear();
			upwb.setWithId(g.getName());
			upwb.setValue(!g.getPushStatus());
			list.add(upwb.build());
		}
		return list;
	}
	
	/**
	 * Groups with no attention list, or an empty one, are skipped. The id is a JID built from the
	 * simple-name key, and the value is the list as JSON text.
	 */
	public List<Akeychat.UserPrivateWithString> getFocusList() {
		List<Akeychat.UserPrivateWithString> list = new ArrayList<Akeychat.UserPrivateWithString>();
		if (groups == null) {
			Log.w(TAG, "contacter is null get null push status list");
			return list;
		}
		Group g = null;
		Iterator<String> iterator = groups.keySet().iterator();
		Akeychat.UserPrivateWithString.Builder upws = Akeychat.UserPrivateWithString.newBuilder();
		while (iterator.hasNext()) {
			String key = iterator.next();
			g = groups.get(key);
			if (g == null) {
				Log.w(TAG, "sorry its(" + key + ") info is null,skit it");
				continue;
			}
			JSONArray focusArray = g.getmAttentionList();
			if ((focusArray == null) || (focusArray.size() == 0)) {
				Log.w(TAG, "user(" + key + ")'s alias is empty");
				continue;
			}

			upws.clear();
			upws.setWithId(StringUtil.getJidByName(key));
			upws.setValue(focusArray.toJSONString());
			list.add(upws.build());
		}
		return list;
	}

	/**
	 * Returns null when the map is null. Optional text fields are set only when non-empty. Members
	 * are sorted by user name before being added, so the same members always produce the same
	 * order.
	 */
	public List<Akeychat.MucRoomInfo> getGroupInfoList() {
		ConcurrentHashMap<String, Group> groupLists = groups;
		List<Akeychat.MucRoomInfo> groupsList = null;
		if (groups == null) {
			Log.w(TAG,
					"contacters is null in get  friend info list");
			return groupsList;
		}
		groupsList = new ArrayList<Akeychat.MucRoomInfo>();
		Iterator<String> iterator = groups.keySet().iterator();
		Akeychat.MucRoomInfo.Builder groupInfoBuilder = Akeychat.MucRoomInfo
				.newBuilder();
		Group g;
		while ((iterator != null) && (iterator.hasNext())) {
			String key = iterator.next(); // group simple name
			g = groupLists.get(key);
			if (g == null) {
				Log.w(TAG, "user info is null:" + key);
				continue;
			}
			groupInfoBuilder.clear();
			groupInfoBuilder.setMucroommname(g.getSimpleName());
			groupInfoBuilder.setVersioncode(g.getmVersionCode());
			groupInfoBuilder.setSubject(g.getNickName());
			groupInfoBuilder.setOwner(g.getOwner());
			if (!TextUtils.isEmpty(g.getNews())) {
				groupInfoBuilder.setNews(g.getNews());
			}
			groupInfoBuilder.setSecurity(g.isSecurity());
			if (!TextUtils.isEmpty(g.getAvatarUrl())) {
				groupInfoBuilder.setAvatarUrl(g.getAvatarUrl());
			}
			groupInfoBuilder.setOnlyOwnerVoice(g.isOnlyOwnerVoice());
			groupInfoBuilder.setOnlyAudio(g.isOnlyAudio());
			if (!TextUtils.isEmpty(g.getAkeyId())) {
				groupInfoBuilder.setAkeyid(g.getAkeyId());
			}
			groupInfoBuilder.setAkeyidsearch(g.getAllowSearchByAkeyId());
			groupInfoBuilder.setScreenshotPunish(g.isScreenShotPunish());
			List<Akeychat.MucMemberInfo> memberInfoList = g.getMucMemberInfoList();
			if (memberInfoList != null) {
				int size = memberInfoList.size();
				if (size > 0) {
					Collections.sort(memberInfoList, new Comparator<Akeychat.MucMemberInfo>() {
						@Override
						public int compare(Akeychat.MucMemberInfo lhs,
								Akeychat.MucMemberInfo rhs) {
							return lhs.getUsername().compareTo(rhs.getUsername());
						}
					});
				}
				for (Akeychat.MucMemberInfo info: memberInfoList) {
					groupInfoBuilder.addMemberinfolist(info);
				}
			}
			groupInfoBuilder.setIsPublic(g.isPubilcGroup());
			groupsList.add(groupInfoBuilder.build());
		}
		return groupsList;
	}
}
