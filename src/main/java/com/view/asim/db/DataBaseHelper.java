/*
 * Opens one SQLite database per logged-in user through SDCardSQLiteOpenHelper and keeps a single
 * static instance for the process. getInstance replaces it when the user name changes,
 * getDataBaseHelper opens it lazily for the saved user name, and close clears it so the next
 * request opens a fresh one. onCreate and onUpgrade run the same create-if-missing statements.
 * Write helpers fetch the writable database on each call, and batch variants run in one
 * transaction and log their exceptions. Query helpers map rows through a RowMapper and return
 * empty or null results on error.
 */
package com.view.asim.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 当前登录用户的数据库(存放在sdcard上，见SDCardSQLiteOpenHelper)，所有manager共用一个实例。
 * 表结构在第一次打开时由onCreate建立。
 */
public class DataBaseHelper extends SDCardSQLiteOpenHelper {

	private static final String TAG = "DataBaseHelper";

	/**
	 * Version passed by getDataBaseHelper; callers of getInstance choose their own.
	 */
	public static final int DB_VERSION = 34;

	/**
	 * Every write to it happens under the DataBaseHelper.class lock, either in a static
	 * synchronized method or in the block inside close().
	 */
	private static volatile DataBaseHelper mInstance = null;

	/**
	 * The name given to the superclass as the database name, and the key getInstance compares to
	 * decide whether the current instance can be reused.
	 */
	private final String mUserName;

	/**
	 * 把游标的一行转换为一个对象
	 */
	public interface RowMapper<T> {
		/**
		 * @param cursor 已移到当前行的游标
		 * @param index 当前行号(从0开始)
		 */
		T mapRow(Cursor cursor, int index);
	}

	/**
	 * Every statement uses "if not exists", so running the array against an existing database only
	 * adds missing tables and leaves current tables and their columns as they are.
	 */
	private static final String[] CREATE_TABLES = {
		"create table if not exists im_msg_his (_id integer primary key autoincrement, unique_id text, "
				+ "status text, readStatus text, content text, with text, src text, src_hd text, type text, "
				+ "dir text, chatType text, security text, destroy text, attention_msg text, attachment text, "
				+ "replyInfo text, at_msg text, timestamp integer, seq_no integer)",
		"create table if not exists contacts (_id integer primary key autoincrement, contact_name text, "
				+ "contact_nickname text, contact_namepy text, contact_namefirstchar text, "
				+ "contact_sortletters text, contact_namecode text, alias text, contact_remark text, "
				+ "contact_gender text, contact_location text, contact_publickey text, contact_bindingid text, "
				+ "passcode_switch text, app_ver text, ver_code integer, original_avatar_url text, "
				+ "thumbnail_url text, show_phone_switch text, akey_id text, platform text, push_status text, "
				+ "screen_shot_punish text)",
		"create table if not exists strangers (_id integer primary key autoincrement, stg_name text, "
				+ "stg_nick_name text, stg_remark text, stg_gender text, stg_location text, stg_name_py text, "
				+ "stg_name_initial text, stg_sort_letter text, stg_name_code text, stg_org_avt_url text, "
				+ "stg_thumb_url text)",
		"create table if not exists my_info (_id integer primary key autoincrement, my_info_name text, "
				+ "my_info_nickname text, my_info_remark text, my_info_gender text, my_info_contactname text, "
				+ "my_info_location text, my_info_gloablid text, my_info_namepy text, "
				+ "my_info_namefirstchar text, my_info_sortletters text, my_info_namecode text, "
				+ "my_info_publickey text, my_info_privatekey text, my_info_sipaccountid text, "
				+ "my_info_bindingid text, my_info_passcode text, my_info_avatar_url text, "
				+ "my_info_thumbnail_url text, my_info_platform text, my_info_relationship text, "
				+ "my_info_show_phone_switch text, my_info_akey_id text, my_info_app_ver text, "
				+ "my_info_ver_code integer, my_info_screenshot_punish text)",
		"create table if not exists akey_assistant (_id integer primary key autoincrement, "
				+ "akey_assistant_name text, akey_assistant_nickname text, akey_assistant_remark text, "
				+ "akey_assistant_namepy text, akey_assistant_namefirstchar text, "
				+ "akey_assistant_sortletters text, akey_assistant_gender text, akey_assistant_contactname text, "
				+ "akey_assistant_location text, akey_assistant_gloablid text, akey_assistant_publickey text, "
				+ "akey_assistant_privatekey text, akey_assistant_sipaccountid text, "
				+ "akey_assistant_bindingid text, akey_assistant_passcode text, akey_assistant_app_ver text, "
				+ "akey_assistant_comment text, akey_assistant_avatar_url text, akey_assistant_platform text, "
				+ "akey_assistant_thumbnail_url text, akey_assistant_namecode text, "
				+ "akey_assistant_headimg_hash text, akey_assistant_show_phone_switch text, "
				+ "akey_assistant_akey_id text, akey_assistant_ver_code integer)",
		"create table if not exists groups (_id integer primary key autoincrement, group_name text, "
				+ "group_simplename text, group_nickname text, group_owner text, group_security text, "
				+ "group_news text, group_avatarurl text, members_info text, group_only_owner_voice text, "
				+ "group_only_audio text, akey_id text, allow_search_by_akey_id text, attention_list text, "
				+ "ver_code integer, screen_punish text, push_status text, public_group text)",
		"create table if not exists im_notice (_id integer primary key autoincrement, title text, content text, "
				+ "with text, src text, type text, status text, readStatus text, dispStatus text, time text, "
				+ "avatarUrl text)",
		"create table if not exists calllogs (_id integer primary key autoincrement, name text, type text, "
				+ "time text, duration integer, security text)",
		"create table if not exists my_private_info (_id integer primary key autoincrement, "
				+ "my_private_info_type text, my_private_info_typevalue text)",
		"create table if not exists sync_info (_id integer primary key autoincrement, sync_type text, "
				+ "sync_ver_code integer)",
		"create table if not exists simple_data (_id integer primary key autoincrement, key text, value text)",
	};

	private DataBaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
		mUserName = name;
	}

	/**
	 * 取得用户name的数据库，换了用户时关闭上一个用户的数据库
	 */
	public static synchronized DataBaseHelper getInstance(String name, int version) {
		// Reuse needs a non-null name equal to the current one; a null name always closes the
		// current database and builds a new instance.
		if (mInstance != null && name != null && name.equals(mInstance.mUserName)) {
			return mInstance;
		}
		if (mInstance != null) {
			Log.i(TAG, "close db of " + mInstance.mUserName + " for " + name);
			// close() takes the DataBaseHelper.class lock again and clears mInstance; this static
			// synchronized method already holds that lock and Java locks are reentrant, so it does
			// not block.
			mInstance.close();
		}
		// Built with the application context from ApplicationContext.get(), not a caller's
		// context.
		mInstance = new DataBaseHelper(ApplicationContext.get(), name, version);
		return mInstance;
	}

	/**
	 * 当前用户的数据库；还没有打开时按已保存的用户名打开，没有用户名时返回null
	 */
	public static synchronized DataBaseHelper getDataBaseHelper() {
		if (mInstance == null) {
			String username = AppConfigManager.getInstance().getUsername();
			// Returns null when no user is saved, so every caller must check for null.
			if (StringUtil.empty(username)) {
				Log.w(TAG, "no user name, no database");
				return null;
			}
			getInstance(username, DB_VERSION);
		}
		return mInstance;
	}

	/**
	 * 关闭并释放当前用户的数据库，下次使用时重新打开
	 */
	public static synchronized void destroy() {
		if (mInstance != null) {
			mInstance.close();
			mInstance = null;
		}
	}

	/**
	 * 关闭后这个实例不再对应用户的数据库文件，因此也不再作为当前实例
	 */
	@Override
	public void close() {
		// Only the current instance clears the static field; an older instance closed after being
		// replaced leaves the new one in place.
		super.close();
		synchronized (DataBaseHelper.class) {
			if (mInstance == this) {
				mInstance = null;
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "create tables of " + mUserName);
		for (String sql : CREATE_TABLES) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "upgrade db from " + oldVersion + " to " + newVersion);
		// Re-running onCreate adds tables that did not exist in the old version; a column added to
		// an existing table's statement does not reach databases created earlier.
		onCreate(db);
	}

	/**
	 * 关闭游标(可为null)和数据库
	 */
	public void closeDatabase(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		// This closes the whole helper, not just the cursor, and close() also drops it as the
		// current instance, so the next getDataBaseHelper call opens the database again.
		close();
	}

	public long insert(String table, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			Log.w(TAG, "insert into " + table + " failed, no db");
			// -1 matches what SQLiteDatabase.insert returns when a row cannot be inserted, so
			// callers have one failure value to check.
			return -1;
		}
		return db.insert(table, null, values);
	}

	/**
	 * 在一个事务中插入多行，任何一行失败则全部不插入
	 */
	public void insert(String table, List<ContentValues> valuesList) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null || valuesList == null) {
			Log.w(TAG, "batch insert into " + table + " failed");
			return;
		}
		db.beginTransaction();
		try {
			for (ContentValues values : valuesList) {
				// insertOrThrow throws where insert would return -1, so one bad row reaches the
				// catch, setTransactionSuccessful is skipped and endTransaction rolls back the
				// whole batch.
				db.insertOrThrow(table, null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// The error is only logged; the caller gets no result and cannot tell a rolled-back
			// batch from a committed one.
			Log.e(TAG, "batch insert into " + table + " failed:" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			Log.w(TAG, "update " + table + " failed, no db");
			// -1 for a missing database, unlike db.update, which returns the number of rows
			// changed (0 or more).
			return -1;
		}
		return db.update(table, values, whereClause, whereArgs);
	}

	/**
	 * 在一个事务中逐行更新：valuesList的第i项按whereArgs的第i项更新
	 */
	public void update(String table, List<ContentValues> valuesList, String whereClause,
			List<String[]> whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null || valuesList == null || whereArgs == null) {
			Log.w(TAG, "batch update " + table + " failed");
			return;
		}
		db.beginTransaction();
		try {
			// Pairs by position and stops at the shorter list: three value sets with two argument
			// arrays run two updates, and the third value set is ignored.
			for (int i = 0; i < valuesList.size() && i < whereArgs.size(); i++) {
				db.update(table, valuesList.get(i), whereClause, whereArgs.get(i));
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "batch update " + table + " failed:" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public int updateById(String table, String id, ContentValues values) {
		// The id is bound as text for _id=?, and SQLite converts it for the comparison with the
		// integer column, so "5" matches row 5.
		return update(table, values, "_id=?", new String[] { id });
	}

	public int deleteByCondition(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			Log.w(TAG, "delete from " + table + " failed, no db");
			// 0 here looks the same as a delete that matched no rows.
			return 0;
		}
		return db.delete(table, whereClause, whereArgs);
	}

	/**
	 * 在一个事务中对每个参数执行一次带一个?的删除条件
	 */
	public void deleteByConditions(String table, String whereClause, List<String> args) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null || args == null) {
			Log.w(TAG, "batch delete from " + table + " failed");
			return;
		}
		db.beginTransaction();
		try {
			for (String arg : args) {
				// Each delete binds a single argument, so whereClause needs one ?; all deletes of
				// the batch commit or roll back together.
				db.delete(table, whereClause, new String[] { arg });
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "batch delete from " + table + " failed:" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public int deleteByField(String table, String field, String value) {
		// Only value is bound; field is pasted into the SQL text, so it has to be a column name
		// from code.
		return deleteByCondition(table, field + "=?", new String[] { value });
	}

	public void deleteByField(String table, String field, List<String> values) {
		deleteByConditions(table, field + "=?", values);
	}

	public boolean isExistsByField(String table, String field, String value) {
		// limit 1 caps the count at 1, so the result is true as soon as any row matches; on a
		// query error getCount returns 0 and this gives false.
		return getCount("select 1 from " + table + " where " + field + "=? limit 1",
				new String[] { value }) > 0;
	}

	public void execSQL(String sql) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			Log.w(TAG, "exec sql failed, no db:" + sql);
			return;
		}
		db.execSQL(sql);
	}

	/**
	 * 隐藏群里已不在群中的成员的消息
	 *
	 * @param members 群名(im_msg_his.with) -> 成员jid列表(im_msg_his.src)
	 */
	public void hideMessage(HashMap<String, ArrayList<String>> members) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null || members == null) {
			Log.w(TAG, "hide message failed");
			return;
		}
		ContentValues values = new ContentValues();
		values.put("status", "hide");
		db.beginTransaction();
		try {
			for (Map.Entry<String, ArrayList<String>> entry : members.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				for (String jid : entry.getValue()) {
					// Sets status to "hide" on group-chat rows whose with is the group and whose
					// src is that member, whatever status they had; rows of other chat types are
					// untouched.
					db.update("im_msg_his", values, "with=? and src=? and chatType=?",
							new String[] { entry.getKey(), jid, "group" });
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "hide message failed:" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * @return 查询结果的行数，出错时为0
	 */
	public int getCount(String sql, String[] selectionArgs) {
		int count = 0;
		Cursor cursor = null;
		try {
			// Any failure, including an exception while opening the database, is logged and gives
			// 0, the same value as a query with no rows.
			cursor = getReadableDatabase().rawQuery(sql, selectionArgs);
			count = cursor.getCount();
		} catch (Exception e) {
			Log.e(TAG, "get count failed:" + e.getMessage() + ",sql:" + sql);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * @return 每行转换后的对象，没有结果时为空列表
	 */
	public <T> List<T> queryForList(RowMapper<T> rowMapper, String sql, String[] selectionArgs) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery(sql, selectionArgs);
			int index = 0;
			while (cursor.moveToNext()) {
				// If mapRow or the cursor throws partway, the rows mapped so far stay in the list
				// and the partial list is returned.
				list.add(rowMapper.mapRow(cursor, index++));
			}
		} catch (Exception e) {
			Log.e(TAG, "query for list failed:" + e.getMessage() + ",sql:" + sql);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * @param key 作为键的列名
	 * @return 列key的值 -> 该行转换后的对象，键重复时后面的行覆盖前面的
	 */
	public <T> HashMap<String, T> queryForHashMap(RowMapper<T> rowMapper, String sql,
			String[] selectionArgs, String key) {
		HashMap<String, T> map = new HashMap<String, T>();
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery(sql, selectionArgs);
			int keyIndex = cursor.getColumnIndex(key);
			int index = 0;
			while (cursor.moveToNext()) {
				// A NULL in the key column becomes the map's null key; as with the list, an error
				// midway returns the entries added so far.
				map.put(cursor.getString(keyIndex), rowMapper.mapRow(cursor, index++));
			}
		} catch (Exception e) {
			Log.e(TAG, "query for map failed:" + e.getMessage() + ",sql:" + sql);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return map;
	}

	/**
	 * @return 第一行转换后的对象，没有结果时为null
	 */
	public <T> T queryForObject(RowMapper<T> rowMapper, String sql, String[] args) {
		T result = null;
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().rawQuery(sql, args);
			// Only the first row is mapped, always with index 0; further matching rows are
			// ignored.
			if (cursor.moveToFirst()) {
				result = rowMapper.mapRow(cursor, 0);
			}
		} catch (Exception e) {
			Log.e(TAG, "query for object failed:" + e.getMessage() + ",sql:" + sql);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
