/*
 * The singleton has two halves. Rows in the notice table are written by saveNotice and read newest
 * first through query. Status bar notifications are posted by show and removed by cancel. Each
 * notification kind has a fixed id and each conversation or requester a tag, so one kind can show
 * several notifications at once. mShownTags records the tags that show added, so whole kinds, or
 * tags under a prefix, can be cancelled later. The notice builders fill a row through newNotice
 * and save it, then, depending on the kind, post a notification, send the refresh broadcast or
 * post a RefreshNoticeRedPointEvent.
 */
package com.view.asim.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.view.asim.R;
import com.view.asim.activity.AsimApplication;
import com.view.asim.activity.MainActivity;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.event.RefreshNoticeRedPointEvent;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
import com.view.asim.model.Notice;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.UnStableCallInfo;
import com.view.asim.model.User;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 通知：好友和群组的通知存在 im_notice 表(请求、结果、群变动)，以及状态栏上的新消息、好友请求、
 * 入群申请、@我等提醒。
 *
 * 好友通知的状态：别人请求加我为 add_request，我请求加别人为 wait_accept，成为好友后为 complete；
 * 入群申请：我发出的(group_request_notify_1)为 wait_reply，发给我这个群主的(group_request_notify_2)
 * 为 wait_handle。
 */
public class NoticeManager {
	private static final String TAG = "NoticeManager";
	private static final String TABLE = "im_notice";

	/**
	 * Notification ids, one per kind. Within a kind the tag tells notifications apart, so
	 * (ID_MESSAGE, a user's JID) and (ID_MESSAGE, a group name) are two separate notifications.
	 */
	private static final int ID_MESSAGE = 1;
	private static final int ID_UNSTABLE = 2;
	private static final int ID_UNSTABLE_CALL = 3;
	private static final int ID_ROSTER = 4;
	private static final int ID_FRIEND = 5;
	private static final int ID_GROUP_AT = 6;

	private DataBaseHelper mDBHelper;
	/**
	 * Only stored and returned here; nothing else in this class reads it.
	 */
	private User mCurrentCallUser;
	/**
	 * Set from outside and shown as the badge number, only on ID_MESSAGE notifications and only
	 * when it is positive.
	 */
	private int mNewNoticeCount;
	/** 各类状态栏提醒当前显示着的 tag */
	private final Map<Integer, Set<String>> mShownTags = new HashMap<Integer, Set<String>>();

	private static class Loader {
		static NoticeManager INSTANCE = new NoticeManager();
	}

	public static NoticeManager getInstance() {
		return Loader.INSTANCE;
	}

	private NoticeManager() {
	}

	public void init(DataBaseHelper helper) {
		mDBHelper = helper;
	}

	private DataBaseHelper getDBHelper() {
		if (mDBHelper == null) {
			// Falls back to the global helper when init was not called; callers treat a null
			// result as no database.
			mDBHelper = DataBaseHelper.getDataBaseHelper();
		}
		return mDBHelper;
	}

	// ---------------- 通知表 ----------------

	private final DataBaseHelper.RowMapper<Notice> mMapper = new DataBaseHelper.RowMapper<Notice>() {
		@Override
		public Notice mapRow(Cursor cursor, int index) {
			Notice n = new Notice();
			n.setId(cursor.getString(cursor.getColumnIndex("_id")));
			n.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			n.setContent(cursor.getString(cursor.getColumnIndex("content")));
			n.setWith(cursor.getString(cursor.getColumnIndex("with")));
			n.setSrc(cursor.getString(cursor.getColumnIndex("src")));
			n.setType(cursor.getString(cursor.getColumnIndex("type")));
			n.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			n.setReadStatus(cursor.getString(cursor.getColumnIndex("readStatus")));
			n.setDispStatus(cursor.getString(cursor.getColumnIndex("dispStatus")));
			n.setTime(cursor.getString(cursor.getColumnIndex("time")));
			n.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatarUrl")));
			return n;
		}
	};

	/**
	 * @return 新通知的 id(也写回 notice)，失败时 -1
	 */
	public long saveNotice(Notice notice) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null || notice == null) {
			return -1;
		}
		ContentValues cv = new ContentValues();
		cv.put("title", notice.getTitle());
		cv.put("content", notice.getContent());
		cv.put("with", notice.getWith());
		cv.put("src", notice.getSrc());
		cv.put("type", notice.getType());
		cv.put("status", notice.getStatus());
		cv.put("readStatus", notice.getReadStatus());
		cv.put("dispStatus", notice.getDispStatus());
		cv.put("time", notice.getTime());
		cv.put("avatarUrl", notice.getAvatarUrl());
		// On failure the notice's id is left unchanged.
		long id = helper.insert(TABLE, cv);
		if (id != -1) {
			notice.setId("" + id);
		}
		return id;
	}

	private List<Notice> query(String where, String[] args) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null) {
			return new ArrayList<Notice>();
		}
		// The where text is concatenated into the SQL, so only fixed clauses from this class are
		// passed in, with values going through args. Results come newest first, with _id breaking
		// time ties.
		return helper.queryForList(mMapper, "select * from im_notice where " + where + " order by time desc, _id desc", args);
	}

	/** 与 with 有关的通知，新的在前；没有时为空表 */
	public List<Notice> getNoticeByWith(String with) {
		// "" + with turns a null into the text "null" rather than passing a null argument; the
		// other lookups use the same pattern.
		return query("with=?", new String[] { "" + with });
	}

	public Notice getNoticeById(String id) {
		List<Notice> list = query("_id=?", new String[] { "" + id });
		return list.isEmpty() ? null : list.get(0);
	}

	public List<Notice> getNoticesByWithSrcAndStatus(String with, String src, String status) {
		return query("with=? and src=? and status=?", new String[] { "" + with, "" + src, "" + status });
	}

	/**
	 * 分页取通知列表
	 *
	 * @param kind "friend" 好友通知(含没有类型的)，"group" 群组通知
	 * @param page 从 1 开始的页号
	 */
	public List<Notice> getAllNoticeListByDispStatus(String dispStatus, String kind, int page, int pageSize) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null) {
			return new ArrayList<Notice>();
		}
		// Any kind other than "group" selects friend notices, including rows whose type is null or
		// empty.
		String kindWhere = "group".equals(kind) ? "type like 'group%'" : "(type is null or type='' or type like '%friend%')";
		// Page 3 with pageSize 20 skips 40 rows, and a page of 0 or below is treated as page 1.
		int offset = Math.max(0, page - 1) * pageSize;
		return helper.queryForList(mMapper, "select * from im_notice where dispStatus=? and " + kindWhere
				+ " order by time desc, _id desc limit ? offset ?", new String[] { "" + dispStatus, "" + pageSize, "" + offset });
	}

	/** 还在等待(wait_*)的通知 */
	public List<Notice> getAllNoticesStatusIsWait() {
		// The LIKE pattern matches every status that begins with wait, such as wait_accept,
		// wait_reply and wait_handle.
		return query("status like ?", new String[] { "wait%" });
	}

	/** 显示着的未读通知数 */
	public int getUnreadNoticeCount() {
		DataBaseHelper helper = getDBHelper();
		if (helper == null) {
			return 0;
		}
		// Counts only rows that are both unread and displayed, so hidden notices never add to the
		// count.
		return helper.getCount("select _id from im_notice where readStatus=? and dispStatus=?", new String[] { "unread", "display" });
	}

	/** type 必须相同，src、status 为 null 时不比较 */
	public boolean isNoticeExists(String with, String type, String src, String status) {
		// The clause grows with the optional filters, and args is kept in the same order as the
		// placeholders.
		StringBuilder where = new StringBuilder("with=? and type=?");
		List<String> args = new ArrayList<String>();
		args.add("" + with);
		args.add("" + type);
		if (src != null) {
			where.append(" and src=?");
			args.add(src);
		}
		if (status != null) {
			where.append(" and status=?");
			args.add(status);
		}
		return !query(where.toString(), args.toArray(new String[args.size()])).isEmpty();
	}

	/** memberName 申请过加入我的群 groupName */
	public boolean isSomebodyRequestJoinTheGroup(String groupName, String memberName) {
		// Any status counts here, so a request that was already handled still returns true.
		return isNoticeExists(groupName, "group_request_notify_2", memberName, null);
	}

	/**
	 * Shared by the single-column setters below; a null id or a missing database returns 0 rows
	 * changed.
	 */
	private int updateById(String id, String column, String value) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null || id == null) {
			return 0;
		}
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		return helper.updateById(TABLE, id, cv);
	}

	public int updateStatusById(String id, String status) {
		return updateById(id, "status", status);
	}

	public int updateDispStatusById(String id, String dispStatus) {
		return updateById(id, "dispStatus", dispStatus);
	}

	public int updateReadStatusById(String id, String readStatus) {
		return updateById(id, "readStatus", readStatus);
	}

	public int updateTimeById(String id, String time) {
		return updateById(id, "time", time);
	}

	public int updateContentById(String id, String content) {
		return updateById(id, "content", content);
	}

	/** 再次向对方发出好友请求：时间更新，状态回到等待对方同意 */
	public int updateNoticeById(String id, String time) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null || id == null) {
			return 0;
		}
		ContentValues cv = new ContentValues();
		cv.put("time", time);
		cv.put("status", "wait_accept");
		return helper.updateById(TABLE, id, cv);
	}

	/** 与 jid 的好友通知由 oldStatus 改为 newStatus(并显示、更新时间) */
	public int updateAddFriendNotice(String jid, String oldStatus, String newStatus) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null) {
			return 0;
		}
		ContentValues cv = new ContentValues();
		cv.put("status", newStatus);
		cv.put("dispStatus", "display");
		cv.put("time", DateUtil.getCurDateStr());
		// Only the friend notice currently in oldStatus moves, so other notices for the same JID
		// are left untouched.
		int n = helper.update(TABLE, cv, "with=? and type=? and status=?",
				new String[] { "" + jid, "add_friend_notify", "" + oldStatus });
		// The refresh broadcast goes out even when no row matched.
		ApplicationContext.sendRefreshNoticeBrocast();
		return n;
	}

	public int updateStatusByWithAndSrc(String with, String src, String type, String status) {
		return updateStatusByWithAndSrc(with, src, type, status, null);
	}

	/**
	 * @param oldStatus 不为 null 时只改处于这个状态的通知
	 */
	public int updateStatusByWithAndSrc(String with, String src, String type, String status, String oldStatus) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null) {
			return 0;
		}
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		if (oldStatus == null) {
			// Without oldStatus, every row with this with, src and type is changed, whatever its
			// current status.
			return helper.update(TABLE, cv, "with=? and src=? and type=?", new String[] { "" + with, "" + src, "" + type });
		}
		return helper.update(TABLE, cv, "with=? and src=? and type=? and status=?",
				new String[] { "" + with, "" + src, "" + type, oldStatus });
	}

	public int delNoticeByWith(String with) {
		DataBaseHelper helper = getDBHelper();
		return helper == null || with == null ? 0 : helper.deleteByField(TABLE, "with", with);
	}

	public int delNoticeById(String id) {
		DataBaseHelper helper = getDBHelper();
		return helper == null || id == null ? 0 : helper.deleteByField(TABLE, "_id", id);
	}

	/** 删除这些 JID 的全部通知(在调用线程上) */
	public void batchDeleteNoticesWithoutWorker(List<String> withs) {
		DataBaseHelper helper = getDBHelper();
		if (helper != null && withs != null) {
			helper.deleteByField(TABLE, "with", withs);
		}
	}

	/** 不再是群主：删掉这个群还没处理的入群申请 */
	public int deleteHandlingGroupRequest(String groupName) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null) {
			return 0;
		}
		// Only applications still in wait_handle are removed; answered ones remain.
		return helper.deleteByCondition(TABLE, "with=? and type=? and status=?",
				new String[] { "" + groupName, "group_request_notify_2", "wait_handle" });
	}

	// ---------------- 生成通知 ----------------

	private static Notice newNotice(String with, String title, String type, String status, String readStatus) {
		Notice n = new Notice();
		n.setWith(with);
		n.setTitle(title);
		n.setType(type);
		n.setStatus(status);
		n.setReadStatus(readStatus);
		n.setDispStatus("display");
		// Every generated notice starts displayed and stamped with the current time, and callers
		// choose read or unread.
		n.setTime(DateUtil.getCurDateStr());
		return n;
	}

	private static String str(int resId) {
		// Strings come from the application context's resources, so callers need no Context.
		return ApplicationContext.get().getString(resId);
	}

	private static String displayName(User u, String jid) {
		if (u != null && !TextUtils.isEmpty(u.getDisplayName())) {
			return u.getDisplayName();
		}
		// Falls back to the part of the JID before @, so "u123@host" gives "u123"; a null JID
		// gives an empty string.
		return jid == null ? "" : jid.split("@")[0];
	}

	private static String groupTitle(Group g) {
		if (g == null) {
			return "";
		}
		return TextUtils.isEmpty(g.getNickName()) ? g.getSimpleName() : g.getNickName();
	}

	/**
	 * 我请求加 u 为好友：替换与 u 的旧好友通知，等待对方同意
	 *
	 * @return 通知 id，失败时 -1
	 */
	public long newAddFriendRequestNotice(User u) {
		if (u == null || u.getJID() == null) {
			return -1;
		}
		DataBaseHelper helper = getDBHelper();
		if (helper != null) {
			// Earlier friend notices with u are deleted first, so the new row takes the place of
			// any previous request with that JID.
			helper.deleteByCondition(TABLE, "with=? and type=?", new String[] { u.getJID(), "add_friend_notify" });
		}
		// Saved as read and in wait_accept; nothing here posts a notification.
		Notice n = newNotice(u.getJID(), displayName(u, u.getJID()), "add_friend_notify", "wait_accept", "read");
		n.setContent(displayName(u, u.getJID()));
		n.setAvatarUrl(u.getHeadImgThumb());
		return saveNotice(n);
	}

	/**
	 * from 请求加我为好友：存一条未读的请求通知，提醒并通知界面
	 */
	public long newFriendAddRequestNotice(String from, String tips) {
		String jid = StringUtil.getJidByName(from);
		User u = ContacterManager.getInstance().getUserInfoByName(StringUtil.getUserNameByJid(jid), true, false);
		Notice n = newNotice(jid, displayName(u, jid), "add_friend_notify", "add_request", "unread");
		n.setContent(TextUtils.isEmpty(tips) ? str(R.string.notice_friend_request) : tips);
		n.setAvatarUrl(u == null ? null : u.getHeadImgThumb());
		long id = saveNotice(n);
		// The notification, broadcast and red dot event follow only when the row was saved.
		if (id != -1) {
			dispatchRosterNotify(jid, String.format(str(R.string.notify_friend_request), n.getTitle()));
			ApplicationContext.sendRefreshNoticeBrocastForAddFreindOver(n);
			EventBusUtils.sendEvent(new RefreshNoticeRedPointEvent());
		}
		return id;
	}

	/** 隐藏了的好友请求又收到一次：重新显示为未读，提醒并通知界面 */
	public void newFriendAddRequestNoticeUpdate(Notice notice, String tips) {
		if (notice == null) {
			return;
		}
		DataBaseHelper helper = getDBHelper();
		if (helper == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("time", DateUtil.getCurDateStr());
		cv.put("readStatus", "unread");
		cv.put("dispStatus", "display");
		// A null tips keeps the stored content, and the in-memory notice is updated alongside so
		// callers see the new state.
		if (tips != null) {
			cv.put("content", tips);
			notice.setContent(tips);
		}
		helper.updateById(TABLE, notice.getId(), cv);
		notice.setReadStatus("unread");
		notice.setDispStatus("display");
		// The tag is the notice's with, the same JID tag newFriendAddRequestNotice used, so a
		// repeated request replaces the earlier roster notification instead of adding another.
		dispatchRosterNotify(notice.getWith(), String.format(str(R.string.notify_friend_request), notice.getTitle()));
		ApplicationContext.sendRefreshNoticeBrocastForAddFreindOver(notice);
		EventBusUtils.sendEvent(new RefreshNoticeRedPointEvent());
	}

	/** 与 from 成为了好友 */
	public long newNoticeCreate(String from, String tips) {
		String jid = StringUtil.getJidByName(from);
		User u = ContacterManager.getInstance().getUserInfoByJid(jid);
		Notice n = newNotice(jid, displayName(u, jid), "acc_friend_notify", "complete", "unread");
		n.setContent(TextUtils.isEmpty(tips) ? str(R.string.notice_friend_added) : tips);
		n.setAvatarUrl(u == null ? null : u.getHeadImgThumb());
		long id = saveNotice(n);
		if (id != -1) {
			// Sound is requested here, but show plays it only when the user's message sound switch
			// is on.
			show(ID_FRIEND, jid, n.getTitle(), n.getContent(), true);
			ApplicationContext.sendRefreshNoticeBrocastForAddFreindOver(n);
			EventBusUtils.sendEvent(new RefreshNoticeRedPointEvent());
		}
		return id;
	}

	/**
	 * @param type delete_friend_notify 我删除了 u；be_delete_friend_notify u 删除了我
	 */
	public long generateDeleteFriendNotice(User u, String type) {
		if (u == null) {
			return -1;
		}
		// Being deleted by the other side is saved as unread, while my own deletion is saved as
		// already read.
		boolean beDeleted = "be_delete_friend_notify".equals(type);
		Notice n = newNotice(u.getJID(), displayName(u, u.getJID()), type, "complete", beDeleted ? "unread" : "read");
		n.setContent(str(beDeleted ? R.string.notice_friend_deleted : R.string.notice_friend_delete));
		n.setAvatarUrl(u.getHeadImgThumb());
		long id = saveNotice(n);
		ApplicationContext.sendRefreshNoticeBrocast();
		return id;
	}

	/**
	 * A null group saves nothing and returns -1 without broadcasting; otherwise the refresh
	 * broadcast is sent whether or not the insert succeeded.
	 */
	private long saveGroupNotice(Group g, String type, String status, String readStatus, String src, String content) {
		if (g == null) {
			return -1;
		}
		Notice n = newNotice(g.getName(), groupTitle(g), type, status, readStatus);
		n.setSrc(src);
		n.setContent(content);
		n.setAvatarUrl(g.getAvatarUrl());
		long id = saveNotice(n);
		ApplicationContext.sendRefreshNoticeBrocast();
		return id;
	}

	/**
	 * src records who acted: me for create and quit, and the group owner for an invitation.
	 */
	public long newGroupCreateNotice(Group g) {
		return saveGroupNotice(g, "group_create_notify", "complete", "read", AppConfigManager.getInstance().getUsername(),
				str(R.string.notice_group_created));
	}

	public long newGroupInvitedNotice(Group g) {
		return saveGroupNotice(g, "group_invited_notify", "complete", "unread", g == null ? null : g.getOwner(),
				str(R.string.notice_group_invited));
	}

	public long newGroupQuitNotice(Group g) {
		return saveGroupNotice(g, "group_quit_notify", "complete", "read", AppConfigManager.getInstance().getUsername(),
				str(R.string.notice_group_quit));
	}

	/** A group change told as the app words it (the server's reason is a code, not text for the user) */
	private long saveGroupChangeNotice(String subject, String groupName, String type, int resId) {
		Notice n = newNotice(groupName, TextUtils.isEmpty(subject) ? StringUtil.getUserNameByJid(groupName) : subject,
				type, "complete", "unread");
		n.setContent(str(resId));
		long id = saveNotice(n);
		ApplicationContext.sendRefreshNoticeBrocast();
		return id;
	}

	public long newGroupKickedNotice(String subject, String groupName, String reason) {
		return saveGroupChangeNotice(subject, groupName, "group_kicked_notify", R.string.notice_group_kicked);
	}

	public long newGroupDestroyedNotice(String subject, String groupName, String reason) {
		return saveGroupChangeNotice(subject, groupName, "group_destroyed_notify", R.string.notice_group_destroyed);
	}

	/** requester(我)申请加入群 g，等待群主回复 */
	public long newGroupRequestNotice1(Group g, String requester) {
		if (g == null) {
			return -1;
		}
		DataBaseHelper helper = getDBHelper();
		if (helper != null) {
			// An earlier pending application by the same requester to this group is removed first,
			// so re-applying leaves one wait_reply row instead of stacking them.
			helper.deleteByCondition(TABLE, "with=? and src=? and type=? and status=?",
					new String[] { g.getName(), "" + requester, "group_request_notify_1", "wait_reply" });
		}
		return saveGroupNotice(g, "group_request_notify_1", "wait_reply", "read", requester, str(R.string.notice_group_request_sent));
	}

	/** requester 申请加入我的群 g，等我处理 */
	public long newGroupRequestNotice2(Group g, String requester, String reason) {
		if (g == null) {
			return -1;
		}
		DataBaseHelper helper = getDBHelper();
		if (helper != null) {
			// The owner's side gets the same replacement, so repeated applications from one
			// requester keep a single wait_handle row for isSomebodyRequestJoinTheGroup and
			// deleteHandlingGroupRequest to find.
			helper.deleteByCondition(TABLE, "with=? and src=? and type=? and status=?",
					new String[] { g.getName(), "" + requester, "group_request_notify_2", "wait_handle" });
		}
		User u = ContacterManager.getInstance().getUserInfoByName(requester, false, false);
		// When a reason is given, it is appended after a space to the formatted line.
		String content = String.format(str(R.string.notice_group_request_recv), displayName(u, requester))
				+ (TextUtils.isEmpty(reason) ? "" : " " + reason);
		long id = saveGroupNotice(g, "group_request_notify_2", "wait_handle", "unread", requester, content);
		// The red dot event is posted even when saving failed.
		EventBusUtils.sendEvent(new RefreshNoticeRedPointEvent());
		return id;
	}

	// ---------------- 状态栏提醒 ----------------

	public User getmCurrentCallUser() {
		return mCurrentCallUser;
	}

	public void setmCurrentCallUser(User user) {
		mCurrentCallUser = user;
	}

	/** 会话列表统计出的未读消息总数，显示在新消息提醒上 */
	public void setNewNoticeCount(int count) {
		mNewNoticeCount = count;
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) ApplicationContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void show(int id, String tag, String title, String text, boolean playSound) {
		Context context = ApplicationContext.get();
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The kind id serves as the request code, so notifications of one kind share one
		// PendingIntent that opens MainActivity.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pi);
		if (id == ID_MESSAGE && mNewNoticeCount > 0) {
			builder.setNumber(mNewNoticeCount);
		}
		// Sound and vibration need both the caller's request and the user's switch.
		if (playSound && AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch()) {
			builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		}
		// Posting again with the same tag and id replaces that notification, and adding the tag to
		// a set keeps the record free of duplicates.
		getNotificationManager().notify(tag, id, builder.build());
		synchronized (mShownTags) {
			Set<String> tags = mShownTags.get(id);
			if (tags == null) {
				tags = new HashSet<String>();
				mShownTags.put(id, tags);
			}
			tags.add(tag);
		}
	}

	private void cancel(int id, String tag) {
		// Cancelling a tag that is not showing is harmless, since the platform call does nothing
		// and the set has nothing to remove.
		getNotificationManager().cancel(tag, id);
		synchronized (mShownTags) {
			Set<String> tags = mShownTags.get(id);
			if (tags != null) {
				tags.remove(tag);
			}
		}
	}

	/** 取消 id 类提醒中 tag 以 prefix 开头的(prefix 为 null 时全部) */
	private void cancelAll(int id, String prefix) {
		List<String> tags;
		synchronized (mShownTags) {
			Set<String> shown = mShownTags.get(id);
			// The tags are copied under the lock and cancelled outside it, because cancel removes
			// entries from the same set, which would break iteration over it.
			tags = shown == null ? new ArrayList<String>() : new ArrayList<String>(shown);
		}
		for (String tag : tags) {
			if (prefix == null || tag.startsWith(prefix)) {
				cancel(id, tag);
			}
		}
	}

	private static int unreadOf(String with) {
		SessionExtension session = SessionManager.getInstance().getSession(with);
		return session == null ? 0 : session.getUnread();
	}

	private void dispatchRosterNotify(String tag, String text) {
		show(ID_ROSTER, tag, str(R.string.app_name), text, true);
	}

	/**
	 * 单聊新消息提醒：显示与 u 的会话的未读数
	 *
	 * @param isUpdate 只刷新(例如消息被销毁后)：未读为 0 时取消提醒
	 * @param isUnStable 阅后即焚会话的消息
	 */
	public void dispatchIMMessageNotify(User u, boolean isUpdate, boolean isUnStable, boolean playSound) {
		if (u == null || u.getJID() == null) {
			return;
		}
		int id = isUnStable ? ID_UNSTABLE : ID_MESSAGE;
		int unread = unreadOf(u.getJID());
		// A normal chat at 0 unread is cancelled, and an update at 0 unread is cancelled for
		// either kind. An unstable message that is not an update is shown even at 0, since its
		// text carries no count.
		if (unread <= 0 && (isUpdate || !isUnStable)) {
			cancel(id, u.getJID());
			return;
		}
		String text = isUnStable ? str(R.string.get_a_text_message) : String.format(str(R.string.notify_new_messages), unread);
		// Updates never ring, whatever playSound says.
		show(id, u.getJID(), displayName(u, u.getJID()), text, playSound && !isUpdate);
	}

	/**
	 * 群聊新消息提醒：显示这个群会话的未读数
	 */
	public void dispatchIMGroupMessageNotify(Group g, User u, boolean playSound, boolean isUpdate) {
		if (g == null) {
			return;
		}
		int unread = unreadOf(g.getName());
		// When nothing is unread, the group's notification is removed instead of being shown with
		// 0.
		if (unread <= 0) {
			cancel(ID_MESSAGE, g.getName());
			return;
		}
		show(ID_MESSAGE, g.getName(), groupTitle(g), String.format(str(R.string.notify_new_messages), unread),
				playSound && !isUpdate);
	}

	/** 群里有人@我、回复我或是我的特别关注 */
	public void dispatchIMGroupAtMessageNotify(Group g, User u, boolean playSound, ChatMessage msg) {
		if (g == null) {
			return;
		}
		// The sender is the part of the message's from before @, else the user's name, else empty.
		// The tag is group/sender, so each sender in a group has their own mention notification.
		String src = msg != null && msg.getFrom() != null ? msg.getFrom().split("@")[0] : (u == null ? "" : u.getName());
		show(ID_GROUP_AT, g.getName() + "/" + src, groupTitle(g),
				String.format(str(R.string.notify_group_at), displayName(u, src), groupTitle(g)), playSound);
	}

	private Group groupOf(String with) {
		if (with == null) {
			return null;
		}
		// A with that maps to no group gives null, which the dispatchers below turn into no
		// notification.
		return GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(with));
	}

	/**
	 * 群消息提醒；正在这个群里聊天时不提醒
	 *
	 * @param isUpdate 只刷新未读数(消息被销毁后)，不响铃
	 */
	public void dispathGroupMsg(String from, String with, boolean isUpdate) {
		// Nothing is shown while this conversation is the app's current chat target.
		if (with != null && with.equals(AsimApplication.getmCurrentChatUser())) {
			return;
		}
		Group g = groupOf(with);
		// A fresh message rings, while an update only refreshes the count silently.
		dispatchIMGroupMessageNotify(g, g == null ? null : g.getUserByJid(from), !isUpdate, isUpdate);
	}

	public void dispathGroupAtMsg(String from, String with, ChatMessage msg) {
		if (with != null && with.equals(AsimApplication.getmCurrentChatUser())) {
			return;
		}
		Group g = groupOf(with);
		dispatchIMGroupAtMessageNotify(g, g == null ? null : g.getUserByJid(from), true, msg);
	}

	/** 阅后即焚会话的来电提醒，我邀请对方时(callstate_calling)为去电提醒 */
	public void dispatchUnStableInCallNotify(UnStableCallInfo info) {
		if (info == null || info.getJID() == null) {
			return;
		}
		User u = ContacterManager.getInstance().getUserIncontacters(info.getJID());
		// There is one tag per JID, so a new call state for the same peer replaces its earlier
		// call notification.
		show(ID_UNSTABLE_CALL, info.getJID(), displayName(u, info.getJID()), "callstate_calling".equals(info.getState())
				? str(R.string.unstablechatcall_state_unstablechatcalling) + displayName(u, info.getJID())
						+ str(R.string.unstablechatcall_state_unstablechatcalling1)
				: displayName(u, info.getJID()) + str(R.string.unstablechatcall_state_incoming), true);
	}

	/**
	 * 我的入群申请有了结果
	 *
	 * @param reply "allow" 或 "reject"
	 */
	public void dispatchGroupRequestReply(Group g, String ownerNickName, String reply) {
		if (g == null) {
			return;
		}
		// Any reply other than "reject" is treated as allowed.
		int resId = "reject".equals(reply) ? R.string.notify_group_request_rejected : R.string.notify_group_request_allowed;
		dispatchRosterNotify(g.getName(), String.format(str(resId), ownerNickName, groupTitle(g)));
	}

	/** 有人申请加入我的群 */
	public void dispatchNewGroupRequest(Group g, String requesterName) {
		if (g == null) {
			return;
		}
		// Tagged group/requester, so applications from different people to one group show
		// separately.
		dispatchRosterNotify(g.getName() + "/" + requesterName,
				String.format(str(R.string.notify_group_request), requesterName, groupTitle(g)));
	}

	public void clearIMMessageNotify(User u) {
		if (u != null) {
			clearIMMessageNotify(u.getJID());
		}
	}

	public void clearIMMessageNotify(String with) {
		if (with != null) {
			// Both the normal and the unstable kinds are cleared for this conversation, since
			// either one may be showing for it.
			cancel(ID_MESSAGE, with);
			cancel(ID_UNSTABLE, with);
		}
	}

	/** 单聊和群聊的新消息提醒 */
	public void clearMessageNotify() {
		cancelAll(ID_MESSAGE, null);
	}

	/** 好友请求和入群申请的提醒 */
	public void clearRosterMessageNotify() {
		cancelAll(ID_ROSTER, null);
	}

	/** 成为好友的提醒 */
	public void clearFriendMessageNotify() {
		cancelAll(ID_FRIEND, null);
	}

	public void clearUnstableMessageNotify() {
		cancelAll(ID_UNSTABLE, null);
	}

	public void clearUnstableAndUCallMessageNotify() {
		cancelAll(ID_UNSTABLE, null);
		cancelAll(ID_UNSTABLE_CALL, null);
	}

	/** 群 groupName 中 srcName 的@提醒 */
	public void clearGroupAtMessageNotify(String groupName, String srcName) {
		cancel(ID_GROUP_AT, groupName + "/" + srcName);
	}

	public void clearAllGroupAtMessagesNotify(String groupName) {
		// The trailing / keeps group g1 from also clearing g10's mentions, because tags look like
		// g1/alice.
		cancelAll(ID_GROUP_AT, groupName + "/");
	}

	public void clearAllMessageNotify() {
		// Cancels every notification the app has posted, not only those in mShownTags, then
		// empties the record to match.
		getNotificationManager().cancelAll();
		synchronized (mShownTags) {
			mShownTags.clear();
		}
	}
}
