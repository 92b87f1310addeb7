package com.view.asim.manager;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.comm.Constant;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.event.SetAllMesageEvent;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.QueryModel;
import com.view.asim.utils.DateUtil;
import com.view.asim.worker.BaseHandler;
import com.view.asim.worker.Worker;

import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageManager {

	private DataBaseHelper mReadDBHelper = null;
	private Worker dbWork = null;


	/**
	 * 将cursor组装成一个chatMessage对象
	 * 本方法不会moveToFirst或moveToNext，只组装传入的cursor所在行
	 * @param cursor
	 */
	private ChatMessage assembleOneChatMessage(Cursor cursor){
		ChatMessage chatMsg = null;
		if(cursor == null){
			new Exception("cursor is null " + "assemble chat-msg" +" failed").printStackTrace();
		} else {
			chatMsg = new ChatMessage();
			chatMsg.setUniqueId(cursor.getString(cursor
					.getColumnIndex("unique_id")));
			chatMsg.setChatType(cursor.getString(cursor
					.getColumnIndex("chatType")));

			chatMsg.setContent(cursor.getString(cursor
					.getColumnIndex("content")));
			chatMsg.setType(cursor.getString(cursor
					.getColumnIndex("type")));
			// Card info is parsed from the content, so setContent must run before this.
			if("card".equals(chatMsg.getType())){
				chatMsg.loadsCardInfo(chatMsg.getContent());
			}
			chatMsg.setDestroy(cursor.getString(cursor
					.getColumnIndex("destroy")));
			chatMsg.setmAttention(cursor.getString(cursor
					.getColumnIndex("attention_msg")));
			chatMsg.setDir(cursor.getString(cursor
					.getColumnIndex("dir")));
			chatMsg.setFrom(cursor.getString(cursor
					.getColumnIndex("src")));
			chatMsg.setFromHD(cursor.getString(cursor
					.getColumnIndex("src_hd")));
			chatMsg.setId(cursor.getString(cursor
					.getColumnIndex("_id")));
			chatMsg.setReadStatus(cursor.getString(cursor
					.getColumnIndex("readStatus")));
			String status = cursor.getString(cursor
					.getColumnIndex("status"));
			chatMsg.setStatus(status);
			String securityOptions = cursor.getString(cursor.getColumnIndex("security"));
			// One security option string sets both the security field and the key type.
			chatMsg.setSecurityBySecurityOptions(securityOptions);
			chatMsg.setAKeyTypeBySecurityOptions(securityOptions);
			chatMsg.setTimestamp(cursor.getString(cursor
					.getColumnIndex("timestamp")));
			chatMsg.setWith(cursor.getString(cursor
					.getColumnIndex("with")));
			String attachment = cursor.getString(cursor
					.getColumnIndex("attachment"));
			if (attachment != null) {
				chatMsg.setAttachment(Attachment.loads(attachment));
			}
			String replyInfo = cursor.getString(cursor
					.getColumnIndex("replyInfo"));
			chatMsg.setReplyInfo(replyInfo);
			String beAtJids = cursor.getString(cursor.getColumnIndex("at_msg"));
			long seqNO = cursor.getLong(cursor.getColumnIndex("seq_no"));
			chatMsg.setmSeqNO(seqNO);
			JSONArray jids = (JSONArray) JSONArray.parse(beAtJids);
			chatMsg.setmBeAtJidsList(jids);

			/**
			 * 暂态群组消息的特殊化处理
			 */
			if("unstable".equals(chatMsg.getChatType())){
				chatMsg.setUnStableChatOwner(chatMsg.getFrom());
			}
		}

		return chatMsg;
	}



	/**
	 * 直接对rawQuery之后的结果进行统计计数
	 * @param sql sql语句
	 * @param selectionArgs 语句参数
	 * @return 计数，db helper为空时返回0
	 */
	public synchronized int getCount(String sql,String[] selectionArgs){
		int count = 0;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager","get count failed for null db helper,sql:" + sql + ",args:" + selectionArgs);
			count = 0;
		} else {
			count = getDBHelper(true).getCount(sql, selectionArgs);
		}
		return count;
	}

	/**
	 * 查询信息表主键uid
	 * @param sql sql语句
	 * @param selectionArgs 语句参数
	 * @return 信息表信息
	 */
	public HashMap<String,String> queryForMsgUid(String sql,String[] selectionArgs){
		HashMap<String,String> data = null;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager","query for msg uid failed for null db helper,sql:" + sql + ",args:" + selectionArgs);
		} else {
			Cursor cursor = null;
			try {
				cursor = getDBHelper(true).getReadableDatabase().rawQuery(sql,selectionArgs);
				data = new HashMap<>();
				while (cursor.moveToNext()) {
					data.put(cursor.getString(0),"");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
		return data;
	}

	/**
	 * 规则统计
	 */
	public HashMap<String, String> queryCountForSession(String sql,
			String[] selectionArgs) {
		HashMap<String, String> data = null;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager",
					"query count for session failed for null db helper,sql:"
							+ sql + ",args:" + selectionArgs);
		} else {
			Cursor cursor = null;
			try {
				cursor = getDBHelper(true).getReadableDatabase().rawQuery(sql,
						selectionArgs);
				data = new HashMap<String, String>();
				while (cursor.moveToNext())
					data.put(cursor.getString(0), cursor.getString(1));

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

		}
		return data;
	}

	/**
	 * 按会话批量删除主键小于给定值的消息
	 * @param data 会话与主键上限
	 */
	private void batchDeleteData(HashMap<String,String> data){
		SQLiteDatabase db = getDBHelper(false).getWritableDatabase();
		try{
			db.beginTransaction();
			// All sessions are deleted in one transaction. A value that is not an integer throws,
			// setTransactionSuccessful is skipped, and every delete already run in the batch is
			// rolled back.
			for(Map.Entry<String,String> item:data.entrySet()){
				// Values of 0 or below are skipped. For example, the entry ("a", "120") deletes
				// rows of session "a" with _id 1 to 119 and keeps row 120.
				if(Integer.parseInt(item.getValue()) > 0){
					Log.e("MessageManager","start delete:"+item.getKey());
					db.execSQL("delete from im_msg_his where with=? and _id <?",
							new Object[]{item.getKey(), item.getValue()});
				}
			}
			db.setTransactionSuccessful();
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(db != null)
				db.endTransaction();
		}
	}


	/**
	 * 直接对rawQuery之后的结果作为对象列表返回
	 * @param rowMapper 转化类
	 * @param sql sql语句
	 * @param selectionArgs 语句参数
	 * @return List对象，db helper为空时返回null
	 */
	public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rowMapper,String sql,String[] selectionArgs){
		List<T> datas = null;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager","query for list failed for null db helper,sql:"
					+ sql + ",args:" + selectionArgs);
		} else {
			datas = getDBHelper(true).queryForList(rowMapper, sql, selectionArgs);
		}

		return datas;
	}
	/**
	 * 直接对rawQuery之后的结果作为hashmap返回
	 */
	public <T> HashMap<String, T> queryForHashMap(DataBaseHelper.RowMapper<T> rowMapper,
			String sql,String[] selectionArgs,String key) {

		HashMap<String, T> datas = null;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager", "query for list failed for null db helper,sql:"
					+ sql + ",args:" + selectionArgs);
		} else {
			datas = getDBHelper(true).queryForHashMap(rowMapper, sql,selectionArgs,key);
		}

		return datas;
	}

	/**
	 * 查询单条对象
	 * @param rowMapper 行转化器
	 * @param sql sql语句
	 * @param args 参数
	 * @return 得到的对象，如果没有返回null
	 */
	public <T> T queryForObject(DataBaseHelper.RowMapper<T> rowMapper, String sql, String[] args) {
		T result = null;
		if (getDBHelper(true) == null) {
			Log.w("MessageManager",
					"query for obj failed for null db helper,sql:"
							+ sql + ",args:" + args);
		} else {
			result = getDBHelper(true).queryForObject(rowMapper, sql, args);
		}

		return result;
	}

	/**
	 * 更新数据，以给的表，id，和内容为准进行更新
	 * @param table 要更新的表
	 * @param id 更新的id
	 * @param values 设置新值
	 * @return 受影响的行数
	 */
	public int updateById(String table, String id, ContentValues values) {
		int count = 0;
		if (getDBHelper(false) == null) {
			Log.w("MessageManager", "update by id failed for null db helper,table:" + table
					+ ",id:" + id + ",values:" + values);
		} else {
			count = getDBHelper(false).updateById(table, id, values);
		}
		return count;
	}

	/**
	 * 根据条件删除数据
	 * @param table 表名
	 * @param whereClause 删除条件
	 * @param whereArgs 参数
	 * @return 受影响的行数
	 */
	public int deleteByCondition(String table, String whereClause,
			String[] whereArgs) {
		int count = 0;
		if (getDBHelper(false) == null) {
			Log.w("MessageManager", "delete by condition is failed for null db helper");
		} else {
			count = getDBHelper(false).deleteByCondition(table, whereClause,
					whereArgs);
		}

		return count;
	}
	public void deleteByConditions(String table, String condition, List<String> args) {
		if (getDBHelper(false) == null) {
			Log.w("MessageManager", "delete by condition is failed for null db helper");
		} else {
			getDBHelper(false).deleteByConditions(table, condition, args);
		}
	}




	/**
	 * 查询会话中所有未读且未隐藏消息的唯一id
	 * @param with
	 * @param isSingleChat
	 */
	private ArrayList<String> getAllUnreadMessageId(String with,boolean isSingleChat){
		String sql;
		String chatType = isSingleChat?
				"single":"group";
		ArrayList<String> idList = new ArrayList<String>();
		try {
			SQLiteDatabase db = getDBHelper(true).getReadableDatabase();
			sql = "select unique_id from im_msg_his where with = ? and chatType=? and readStatus=? and status!=? ";
			Cursor cursor = db.rawQuery(sql, new String[]{
							with,chatType,"unread",
							"hide"
					}
			);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				String id = cursor.getString(cursor.getColumnIndex("unique_id"));
				Log.i("MessageManager", "list item:"+id);
				idList.add(id);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idList;
	}

	/**
	 * 查询所有需要上报阅读回执的不是阅后即焚消息的主键
	 * @param with
	 * @param isSingleChat
	 */
	private ArrayList<String> getAllUnreadNerverBurnMessageId(String with,boolean isSingleChat){
		String sql;
		String chatType = isSingleChat?
				"single":"group";
		ArrayList<String> idList = new ArrayList<String>();
		try {
			SQLiteDatabase db = getDBHelper(true).getReadableDatabase();
			sql = "select unique_id from im_msg_his where with = ? and chatType=? and readStatus=? and status!=? and destroy=?";
			Cursor cursor = db.rawQuery(sql, new String[]{
							with,chatType,"unread",
							"hide","never_burn"
					}
			);
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				String id = cursor.getString(cursor.getColumnIndex("unique_id"));
				Log.i("MessageManager", "list item:"+id);
				idList.add(id);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idList;
	}

	/**
	 * 查询所有需要标记为阅后即焚的消息
	 * @param with
	 * @param isSingleChat
	 */
	private List<ChatMessage> getAllUnreadShouldBurnMessageId(String with,boolean isSingleChat){
		String sql;
		String chatType = isSingleChat?
				"single":"group";
		List<ChatMessage> chatMessages = null;
		try {
			sql = "select *  from im_msg_his where with = ? and chatType=? and dir=? and status!=? and destroy !=?";
			chatMessages = queryForList(
					getChatMessageRowMapper(),sql,
					new String[]{
							with,chatType,"recv_message",
							"hide",
							"never_burn"
					}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return chatMessages;
	}
	/**
	 * 将所有信息改为已读
	 * @param b
	 */
	public void setAllUnreadMessageToRead(final ChatHisBean b,final boolean isSingle){
		BaseHandler handler = new BaseHandler() {
			@Override
			public void execute() {

				String with = b.getWith();
				// These ids must be read before updateReadStatusFor* marks the rows read, because
				// the query matches readStatus 'unread' and would then find nothing to put in the
				// receipt.
				ArrayList<String> unReadMsgIdList = getAllUnreadNerverBurnMessageId(with, isSingle);
				Intent intent = new Intent();
				intent.setAction(Constant.READ_RECEIPTS_ACTION);
				intent.putExtra("immessage.receipts.key.peer",
						b.getWith());
				if(isSingle){
					MessageManager.getInstance().updateReadStatusForSingle(with, "read");
					NoticeManager.getInstance().clearMessageNotify();
					intent.putExtra("message.prop.type.chat",
							"single");
				}else{
					MessageManager.getInstance().updateReadStatusForGroup(with, "read");
					NoticeManager.getInstance().clearMessageNotify();
					intent.putExtra("message.prop.type.chat",
							"group");
				}
				SessionManager.getInstance().updateSessionUnreadCountbyWith(b.getWith(),0,""+ DateUtil.getRightTime());

				intent.putStringArrayListExtra("immessage.receipts.key.messages",
						unReadMsgIdList);
				EventBus.getDefault().post(new SetAllMesageEvent(intent));
				// This picks received messages that are not never_burn and not yet hidden,
				// whatever their read status, so earlier read ones are burned too.
				List<ChatMessage> unburnMsgList = getAllUnreadShouldBurnMessageId(with, isSingle);
				if(unburnMsgList == null || unburnMsgList.size() == 0){
					Log.w("MessageManager","there is nothing un burn message");
				}else{
					Intent burnIntent = new Intent();
					burnIntent.setAction(Constant.DESTROY_RECEIPTS_ACTION);
					// Attachments are deleted and a destroy receipt is broadcast for each message
					// before the update below overwrites content and attachment with 'hide'.
					for(ChatMessage msg:unburnMsgList){
						deleteAttachment(msg);
						burnIntent.putExtra("immessage.receipts.key.message",msg);
						ApplicationContext.get().sendBroadcast(burnIntent);
					}
					// escape single quotes so the value stays a string literal
					String safeWith = with == null ? null : with.replace("'", "''");
					// The WHERE here repeats the conditions of getAllUnreadShouldBurnMessageId, so
					// exactly the messages just broadcast become hidden. Once status is 'hide',
					// later queries that test status != 'hide' skip them.
					StringBuilder sql = new StringBuilder();
					sql.append("update ");
					sql.append("im_msg_his");
					sql.append(" set ");
					sql.append("content = 'hide', ");
					sql.append("status= 'hide', ");
					sql.append("attachment= 'hide' " );
					sql.append(" where with = '" + safeWith + "'");
					sql.append("and chatType=");
					sql.append("'");
					if(isSingle){
						sql.append("single");
					}else{
						sql.append("group");
					}
					sql.append("'");
					sql.append(" and dir=");
					sql.append("'");
					sql.append("recv_message");
					sql.append("'");
					sql.append("  and status!=");
					sql.append("'");
					sql.append("hide");
					sql.append("'");
					sql.append("  and  destroy !=");
					sql.append("'");
					sql.append("never_burn");
					sql.append("'");
					String updateSQL = sql.toString();
					Log.w("MessageManager", "update should burn message to hide:" + updateSQL);
					getDBHelper(false).execSQL(updateSQL);

				}


			}
		};
		dbWork.addHandler(handler);

	}
	/**
	 * 查询有无加密未读消息
	 * @param with
	 * @param isSingle
	 */
	public boolean hasUnreadEncryptedMsg(String with,boolean isSingle){
		boolean result = false;
		ArrayList<String> unReadMsgIdList = getAllUnreadMessageId(with, isSingle);
		if(unReadMsgIdList.isEmpty()){
			return result;
		}
		for(String id:unReadMsgIdList){
			ChatMessage msg = getOneMessageByUniqueId(id);
			if(msg != null){
				android.util.Log.e("MessageManager", msg.toString());
				if("encryption".equals(msg.getSecurity())){
					result = true;
					return result;
				}
			}
		}
		return result;
	}
	/**
	 * 从信息表中统计各群组收到过消息的成员列表
	 */
	public HashMap<String,ArrayList<String>> queryGroupsMembersFromMsgs(){
		HashMap<String,ArrayList<String>> result = new HashMap<>();
		if (mReadDBHelper == null) {
			Log.w("MessageManager","query for list failed for null db helper");
		} else {
			List<QueryModel> datas = mReadDBHelper.queryForList(new DataBaseHelper.RowMapper<QueryModel>() {
				@Override
				public QueryModel mapRow(Cursor cursor, int row) {
					String with = cursor.getString(cursor.getColumnIndex("with"));
					String src = cursor.getString(cursor.getColumnIndex("src"));
					QueryModel model = null;
					if (src == null) {
						Log.w("MessageManager","src is null query from msg excp");
					} else {
						model = new QueryModel();
						model.setKey(with);
						model.setValue(src.split("@")[0]);
					}
					return model;
				}
			}, "select with,src from im_msg_his where chatType='group' and status !='hide' and dir='recv_message' group by with,src" ,null);
			if(datas != null && datas.size() != 0){
				for(QueryModel data:datas){
					String key = (String) data.getKey();
					ArrayList<String> values = result.get(key);
					if(values == null){
						values = new ArrayList<>();
						result.put(key,values);
					}
					values.add((String)data.getValue());
				}
			}

		}
		return result;
	}


	public static List<ChatMessage> pullSingleChatMessage(String sessionId, long startSeqNO, long count) {
		List<ChatMessage> messages = null;
		// A null or empty session id, or a start sequence of 0 or less, returns null without
		// pulling. The count is not checked.
		if (TextUtils.isEmpty(sessionId) || startSeqNO <= 0) {
			Log.w("MessageManager", "illegal params cancel pull,,session id:" + sessionId + ",seqNO:" + startSeqNO);
		} else {
			messages = pullSingleChatMessageFromServer(sessionId, startSeqNO, count);
		}
		return messages;
	}

	public static List<ChatMessage> pullGroupChatMessage(String sessionId, long startSeqNO, long count) {
		List<ChatMessage> messages = null;
		if (TextUtils.isEmpty(sessionId) || startSeqNO <= 0) {
			Log.w("MessageManager", "illegal params cancel pull,,session id:" + sessionId + ",seqNO:" + startSeqNO);
		} else {
			messages = pullGroupChatMessageFromServer(sessionId, startSeqNO, count);
		}
		return messages;
	}

	public static ChatMessage getLastSessionMessage(String uid) {
		StringBuilder sql = new StringBuilder();
		ChatMessage message = null;
		try {
			// With a bare max(), SQLite fills the other columns from the row holding the largest
			// timestamp, so this yields the newest message of the session. Returns null for a null
			// uid.
			sql.append("select max(timestamp");
			sql.append("),* from im_msg_his where  with=? ");
			if (uid != null) {
				message = getInstance().queryForObject(getInstance().getChatMessageRowMapper(), sql.toString(), new String[]{uid});
			} else {
				Log.w("MessageManager", "with is null get last at message failed.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
}
