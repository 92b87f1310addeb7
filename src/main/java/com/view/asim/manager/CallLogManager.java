/*
 * A singleton that reads, inserts and deletes call log rows through DataBaseHelper, mapping each
 * row to a CallLogs object. Reads follow AKeyManager.isSecurity(): outside security mode only rows
 * whose security column is "plain" are returned. Every public method first gets a helper, and does
 * nothing or returns an empty result when none is available.
 */
package com.view.asim.manager;

import android.content.ContentValues;
import android.database.Cursor;

import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.model.CallLogs;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 通话记录(calllogs表)。表里的name是通话对方去掉"u"前缀的用户名(SearchManager按"u"||name关联联系人)，
 * 本类对外一律用带"u"的用户名。
 */
public class CallLogManager {
	private static final String TAG = "CallLogManager";
	private static final String TABLE = "calllogs";

	private DataBaseHelper mDBHelper;

	private static class Loader {
		static CallLogManager INSTANCE = new CallLogManager();
	}

	public static CallLogManager getInstance() {
		return Loader.INSTANCE;
	}

	private CallLogManager() {
	}

	public void init(DataBaseHelper helper) {
		mDBHelper = helper;
	}

	/**
	 * Falls back to the global helper when init was not called; the result may still be null,
	 * which every caller checks.
	 */
	private DataBaseHelper getDBHelper() {
		if (mDBHelper == null) {
			mDBHelper = DataBaseHelper.getDataBaseHelper();
		}
		return mDBHelper;
	}

	/** "u1380000" 与 "1380000" 都得到表里的 "1380000" */
	private static String toLogName(String userName) {
		return userName != null && userName.startsWith("u") ? userName.substring(1) : userName;
	}

	private final DataBaseHelper.RowMapper<CallLogs> mMapper = new DataBaseHelper.RowMapper<CallLogs>() {
		@Override
		public CallLogs mapRow(Cursor cursor, int index) {
			CallLogs log = new CallLogs();
			log.setId(cursor.getString(cursor.getColumnIndex("_id")));
			// The prefix is added back on read, so names leaving this class always carry it.
			log.setName("u" + cursor.getString(cursor.getColumnIndex("name")));
			log.setType(cursor.getString(cursor.getColumnIndex("type")));
			log.setTime(cursor.getString(cursor.getColumnIndex("time")));
			log.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
			log.setSecurity(cursor.getString(cursor.getColumnIndex("security")));
			return log;
		}
	};

	/**
	 * 每个通话对方最近的一条记录，按时间从新到旧；键是对方的用户名("u"+name)。
	 * 非安全模式下只看明文通话。
	 */
	public LinkedHashMap<String, CallLogs> getRecentCallLogs() {
		LinkedHashMap<String, CallLogs> map = new LinkedHashMap<String, CallLogs>();
		DataBaseHelper helper = getDBHelper();
		if (helper == null) {
			Log.w(TAG, "no db, no call logs");
			return map;
		}
		List<CallLogs> logs;
		if (AKeyManager.isSecurity()) {
			// Rows come newest first, with the larger _id breaking ties between equal times; the
			// loop below depends on this order.
			logs = helper.queryForList(mMapper, "select * from calllogs order by time desc, _id desc", null);
		} else {
			logs = helper.queryForList(mMapper, "select * from calllogs where security=? order by time desc, _id desc",
					new String[] { "plain" });
		}
		// Because rows arrive newest first, the first row seen for a name is its latest call, and
		// the LinkedHashMap keeps names in that order. For example, rows A(10:05), B(10:03),
		// A(09:00) give A then B, with A holding its 10:05 call.
		for (CallLogs log : logs) {
			if (!map.containsKey(log.getName())) {
				map.put(log.getName(), log);
			}
		}
		return map;
	}

	/** 与 userName 的通话记录，新的在前；非安全模式下只有明文通话 */
	public List<CallLogs> getCallLogsByName(String userName) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null || userName == null) {
			return new java.util.ArrayList<CallLogs>();
		}
		if (AKeyManager.isSecurity()) {
			return helper.queryForList(mMapper, "select * from calllogs where name=? order by time desc, _id desc",
					new String[] { toLogName(userName) });
		}
		return helper.queryForList(mMapper, "select * from calllogs where name=? and security=? order by time desc, _id desc",
				new String[] { toLogName(userName), "plain" });
	}

	/** 记下一通电话；log 的 name 是对方的用户名("u"+号码) */
	public void saveCallLog(CallLogs log) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null) {
			Log.w(TAG, "no db, call log not saved");
			return;
		}
		ContentValues values = new ContentValues();
		// Stored without the prefix, so "u1380000" is saved as "1380000", which the mapper turns
		// back into "u1380000" on read.
		values.put("name", toLogName(log.getName()));
		values.put("type", log.getType());
		values.put("time", log.getTime());
		values.put("duration", log.getDuration());
		values.put("security", log.getSecurity());
		helper.insert(TABLE, values);
	}

	public void delCallLogsByName(String userName) {
		DataBaseHelper helper = getDBHelper();
		if (helper == null || userName == null) {
			return;
		}
		int n = helper.deleteByField(TABLE, "name", toLogName(userName));
		Log.i(TAG, "delete call logs of " + userName + ":" + n);
	}

	public void delCallLogsByNames(List<String> userNames) {
		if (userNames == null) {
			return;
		}
		for (String name : userNames) {
			delCallLogsByName(name);
		}
	}

	/**
	 * 删掉已不是联系人的通话记录(列表只显示联系人的通话记录)
	 */
	public void checkCalllogValidity() {
		DataBaseHelper helper = getDBHelper();
		// Nothing is deleted while the contact list is null.
		if (helper == null || ContacterManager.getInstance().getContacters() == null) {
			return;
		}
		List<String> names = helper.queryForList(new DataBaseHelper.RowMapper<String>() {
			@Override
			public String mapRow(Cursor cursor, int index) {
				return cursor.getString(0);
			}
		}, "select distinct name from calllogs", null);
		for (String name : names) {
			// Table names lack the prefix, so it is added before the contact lookup; a row
			// "1380000" survives only if "u1380000" is a contact.
			if (!ContacterManager.getInstance().contactersContainsKey("u" + name)) {
				delCallLogsByName(name);
			}
		}
	}
}
