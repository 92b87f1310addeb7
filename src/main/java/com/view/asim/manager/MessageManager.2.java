package com.view.asim.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.StringUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageManager {

    // for simple chat
	public synchronized List<ChatMessage> querySingleMessageList(String with, String timestamp, int offset) {
		List<ChatMessage> chatMessageList = null;
		
		StringBuilder queryMessageString = new StringBuilder();
		
		try {
			if (StringUtil.empty(with)) {
				return null;
			} else {
				if (offset < 0) { // 获取修改时间之前的消息
					queryMessageString.append(" SELECT * FROM (SELECT * FROM " + "im_msg_his" + " WHERE " + "with" + "=? ");
					queryMessageString.append(" and chatType=\"single\" ");
					queryMessageString.append(" and status!=\"hide\" ");
					queryMessageString.append(" and " + "timestamp" + " "); 
					queryMessageString.append(" < ");
					queryMessageString.append("?");
					queryMessageString.append(" ORDER BY timestamp DESC LIMIT ? , ? )");
					// 重新排序
					queryMessageString.append(" ORDER BY timestamp ASC");
				} else { // 获取修改时间之后的消息
					queryMessageString.append(" SELECT * FROM " + "im_msg_his" + " WHERE " + "with" + "=? ");
					queryMessageString.append(" AND chatType='single' ");
					queryMessageString.append(" AND status!='hide' ");
					queryMessageString.append(" AND " + "timestamp" + " ");
					queryMessageString.append(" > ");
					queryMessageString.append(" ? ");
					queryMessageString.append(" ORDER BY timestamp ASC LIMIT ? , ? ");
				}
				Log.i("MessageManager", "query message sql:" + queryMessageString.toString());
				 long timeDiff = System.currentTimeMillis();
				 int left_limit = 0, right_limit = Math.abs(offset);
                // Argument order must match the placeholders: with, timestamp, then the LIMIT
                // offset and count.
                chatMessageList = queryForList(getChatMessageRowMapper(), queryMessageString.toString(), new String[]{with, "" + timestamp, "" + left_limit, "" + right_limit});
				long tempTime = System.currentTimeMillis();
					
				if (chatMessageList != null) {
					Log.w("MessageManager", "query time diff:"+(tempTime - timeDiff)+",count:"+chatMessageList.size()+",left limit:"+left_limit+",right limit:"+right_limit);
				}
			}
		} catch (Exception e) {
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return chatMessageList;
	}
	
	/**
	 * Pages back from the newest message. offset 20 with limit 20 selects the 21st to 40th newest,
	 * returned oldest first. A negative limit is clamped to 0, which returns an empty list.
	 */
	public synchronized List<ChatMessage> querySingleMessageList(String with, int offset, int limit) {
		List<ChatMessage> chatMessageList = null;
		
		StringBuilder queryMessageString = new StringBuilder();
		
		try {
			if (StringUtil.empty(with)) {
				return null;
			} else {
				queryMessageString.append("SELECT * from(SELECT * FROM ");
				queryMessageString.append("im_msg_his");
				queryMessageString.append(" WHERE ");
				queryMessageString.append("with");
				queryMessageString.append(" =? ");
				queryMessageString.append(" AND chatType=\"single\" ");
				queryMessageString.append(" AND status!=\"hide\" ");
				queryMessageString.append(" ORDER BY ");
				queryMessageString.append("timestamp");
				queryMessageString.append(" DESC ");
				queryMessageString.append(" LIMIT ? , ? )");
				// 重新排序
				queryMessageString.append(" ORDER BY timestamp ASC");
				Log.i("MessageManager", "query message sql:" + queryMessageString.toString());
				 long timeDiff = System.currentTimeMillis();
				 int left_limit = offset, right_limit = limit;
				 if (right_limit < 0)
					 right_limit = 0;
				chatMessageList = queryForList(getChatMessageRowMapper(), queryMessageString.toString(), new String[]{with, "" + left_limit, "" + right_limit});
				long tempTime = System.currentTimeMillis();
					
				if (chatMessageList != null) {
					Log.w("MessageManager", "query time diff:"+(tempTime - timeDiff)+",count:"+chatMessageList.size()+",left limit:"+left_limit+",right limit:"+right_limit);
				}
			}
		} catch (Exception e) {
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		// 如果在联系人列表中找到我自己，就在消息头部添加一条系统消息
		if (ContacterManager.getInstance().isUserMebyJID(with)) {
			ChatMessage systemMessage = null;
			if (chatMessageList.size() == 0) { // 没有消息
				systemMessage = MessageManager.getInstance().generateDefaultMessage(null);
			} else { // 生成一个比头条消息时间更早的系统消息
				// Subtracting 100 keeps the system message earlier than the first real one, so the
				// list stays in ascending time order. The timestamp must parse as a long. This
				// code is outside the try, so a parse failure propagates to the caller.
				systemMessage = MessageManager.getInstance().generateDefaultMessage((Long.parseLong(chatMessageList.get(0).getTimestamp())-100)+"");
			}

			// Index 0 places the system message at the head of the ascending list.
			chatMessageList.add(0, systemMessage);
		}
		
		return chatMessageList;
	}
	
	// For group chat: query message list by total messages
	/**
	 * 
	 * @param bb_attention_msg: Blackboard attention message
	 * @param src_attention_name: Special attention name
	 * @param special_atten_list: Special attention list
	 */
	public synchronized List<ChatMessage> queryGroupMessageList(String with, int offset, int limit, String bb_attention_msg, String src_attention_name, JSONArray special_atten_list) {
		List<ChatMessage> chatMessageList = null;
		
		StringBuilder queryMessageString = new StringBuilder();
		
		try {
			if (StringUtil.empty(with)) {
				return null;
			} else {
				ArrayList<String> selectionArgs = new ArrayList<String>();
				selectionArgs.add(with);
				queryMessageString.append("SELECT * FROM (SELECT * FROM " + "im_msg_his" + " WHERE " + "with" + "=? ");
				
				// A name of 4 characters or fewer adds no src filter.
				if (src_attention_name != null && src_attention_name.length() > 4) {
					queryMessageString.append(" AND src= ? ");
					selectionArgs.add(src_attention_name);
				}
				
				if (!TextUtils.isEmpty(bb_attention_msg)) {
					queryMessageString.append(" AND attention_msg = ? ");
					selectionArgs.add(bb_attention_msg);
				}
				
				// Builds one parenthesised OR group so it combines with the other conditions by
				// AND. Two names give " AND (  src=? OR  src=?  )", with each name turned into a
				// jid first.
				if (special_atten_list != null && special_atten_list.size() > 0) {
					queryMessageString.append(" AND (");
					for (int j = 0; j < special_atten_list.size(); j++) {
						String simple_atten_name = special_atten_list.getString(j);
						String atten_jid = StringUtil.getJidByName(simple_atten_name);
						queryMessageString.append("  src=? ");
						selectionArgs.add("" + atten_jid);
						if (j < special_atten_list.size() - 1) {
							queryMessageString.append("OR");
						}
					}
					queryMessageString.append(" )");
				}
				
				queryMessageString.append(" AND chatType=\"group\" ");
				queryMessageString.append(" AND status!=\"hide\" ");
				queryMessageString.append(" ORDER BY " + "timestamp" + " DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
				Log.i("MessageManager", "query message sql:" + queryMessageString.toString());
				 long timeDiff = System.currentTimeMillis();
				 int left_limit = offset, right_limit = limit;
				// The LIMIT arguments go last because the LIMIT placeholders end the SQL.
				selectionArgs.add("" + left_limit);
				selectionArgs.add("" + right_limit);
				chatMessageList = queryForList(new DataBaseHelper.RowMapper<ChatMessage>() {
					@Override
					public ChatMessage mapRow(Cursor rs, int row) {
						return assembleOneChatMessage(rs);
					}
				}, queryMessageString.toString(), selectionArgs.toArray(new String[selectionArgs.size()]));
				long tempTime = System.currentTimeMillis();
					
				if (chatMessageList != null) {
					Log.w("MessageManager", "query time diff:"+(tempTime - timeDiff)+",count:"+chatMessageList.size()+",left limit:"+left_limit+",right limit:"+right_limit);
				}
			}
		} catch (Exception e) {
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return chatMessageList;
	}
	
	//For group chat: query message list by timestamp
	/**
	 * 
	 * @param with : group name
	 * @param timestamp: message timestamp
	 * @param offset: accumulative offset: a positive number loads messages after the timestamp,
	 * otherwise messages before the timestamp are loaded
	 * @param bb_attention_msg: Blackboard attention message
	 * @param src_attention_name: Special attention name
	 * @param special_atten_list: Special attention list
	 */
	public synchronized List<ChatMessage> queryGroupMessageList(String with, String timestamp, int offset, String bb_attention_msg, String src_attention_name, JSONArray special_atten_list) {
		List<ChatMessage> chatMessageList = null;
		
		StringBuilder queryMessageString = new StringBuilder();
		
		try {
			if (StringUtil.empty(with)) {
				return null;
			} else {
				ArrayList<String> selectionArgs = new ArrayList<String>();
				selectionArgs.add(with);
				if (offset > 0) { // 获取修改时间之后的消息
					queryMessageString.append("SELECT * FROM " + "im_msg_his" + " WHERE " + "with" + "=? ");
					
					if (src_attention_name != null && src_attention_name.length() > 4) {
						queryMessageString.append(" AND src= ? ");
						selectionArgs.add(src_attention_name);
					}
					
					if (!TextUtils.isEmpty(bb_attention_msg)) {
						queryMessageString.append(" AND attention_msg = ? ");
						selectionArgs.add(bb_attention_msg);
					}
					
					if (special_atten_list != null && special_atten_list.size() > 0) {
						queryMessageString.append(" AND (");
						for (int j = 0; j < special_atten_list.size(); j++) {
							String simple_atten_name = special_atten_list.getString(j);
							String atten_jid = StringUtil.getJidByName(simple_atten_name);
							queryMessageString.append("  src=? ");
							selectionArgs.add("" + atten_jid);
							if (j < special_atten_list.size() - 1) {
								queryMessageString.append("OR");
							}
						}
						queryMessageString.append(" )");
					}
					
					queryMessageString.append(" AND chatType=\"group\" ");
					queryMessageString.append(" AND status!=\"hide\" ");
					queryMessageString.append(" AND " + "timestamp" + "");
					queryMessageString.append(" > ");
					queryMessageString.append("?");
					// The timestamp is added after the optional filter arguments because its
					// placeholder comes after them in the SQL. Moving either part breaks the
					// binding.
					selectionArgs.add("" + timestamp);
					queryMessageString.append(" ORDER BY timestamp ASC LIMIT ? , ?  ");
				} else { // 获取修改时间之前的消息
					queryMessageString.append("SELECT * FROM (SELECT * FROM " + "im_msg_his" + " WHERE " + "with" + "=? ");
					
					if (src_attention_name != null && src_attention_name.length() > 4) {
						queryMessageString.append(" AND src= ? ");
						selectionArgs.add(src_attention_name);
					}
					
					if (!TextUtils.isEmpty(bb_attention_msg)) {
						queryMessageString.append(" AND attention_msg = ? ");
						selectionArgs.add(bb_attention_msg);
					}
					
					if (special_atten_list != null && special_atten_list.size() > 0) {
						queryMessageString.append(" AND (");
						for (int j = 0; j < special_atten_list.size(); j++) {
							String simple_atten_name = special_atten_list.getString(j);
							String atten_jid = StringUtil.getJidByName(simple_atten_name);
							queryMessageString.append("  src=? ");
							selectionArgs.add("" + atten_jid);
							if (j < special_atten_list.size() - 1) {
								queryMessageString.append("OR");
							}
						}
						queryMessageString.append(" )");
					}
					
					queryMessageString.append(" AND chatType=\"group\" ");
					queryMessageString.append(" AND status!=\"hide\" ");
					queryMessageString.append(" AND " + "timestamp" + "");
					queryMessageString.append(" < ");
					queryMessageString.append("?");
					selectionArgs.add("" + timestamp);
					queryMessageString.append(" ORDER BY timestamp DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
				}
				Log.i("MessageManager", "query message sql:" + queryMessageString.toString());
				 long timeDiff = System.currentTimeMillis();
				 int left_limit = 0, right_limit = Math.abs(offset);
				selectionArgs.add("" + left_limit);
				selectionArgs.add("" + right_limit);
					chatMessageList = queryForList(
							new DataBaseHelper.RowMapper<ChatMessage>() {
								@Override
								public ChatMessage mapRow(Cursor rs, int row) {
									return assembleOneChatMessage(rs);
								}
							}, queryMessageString.toString(),
							selectionArgs.toArray(new String[selectionArgs.size()]));
				long tempTime = System.currentTimeMillis();
					
				if (chatMessageList != null) {
					Log.w("MessageManager", "query time diff:"+(tempTime - timeDiff)+",count:"+chatMessageList.size()+",left limit:"+left_limit+",right limit:"+right_limit);
				}
			}
		} catch (Exception e) {
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return chatMessageList;
	}
	
	/**
	 * Rows are skipped only when readStatus is all_remote_destroyed and status is hide together,
	 * since either inequality alone keeps the row. pageNum counts from 1: pageNum 3 with pageSize
	 * 50 gives OFFSET 100.
	 */
	public List<String> getMessageIdListByName(String with, String src, int pageNum, int pageSize, String chatType) {
		List<String> idListString = null;
		
		try {
			if (StringUtil.empty(src)) {
				return null;
			} else {
				int page = pageNum-1;
				int lowerBound = page*pageSize;
				
				idListString = queryForList(new DataBaseHelper.RowMapper<String>() {
					@Override
					public String mapRow(Cursor rs, int row) {
						String id = rs.getString(rs.getColumnIndex("unique_id"));
						return id;
					}
				}, "select unique_id from " + "im_msg_his" + " where " + "with" + "=? and src=? and chatType=? and (readStatus<>? or status<>?)"+" order by timestamp asc limit ? , ? ", new String[]{with, src, chatType, "all_remote_destroyed", "hide", ""+lowerBound, ""+pageSize});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return idListString;
	}
	
	/**
	 * Unlike getMessageIdListByName, hidden messages are not excluded here, and only readStatus
	 * peer_destroyed is filtered out. Paging uses the same 1-based pageNum.
	 */
	public List<String> getMessageIdListByNameBeforeTime(String with, String src, int pageNum, int pageSize, String chatType, String timestamp) {
		List<String> idListString = null;
		
		try {
			if (StringUtil.empty(src)) {
				return null;
			} else {
				int page = pageNum-1;
				int lowerBound = page*pageSize;
				
				idListString = queryForList(new DataBaseHelper.RowMapper<String>() {
					@Override
					public String mapRow(Cursor rs, int row) {
						String id = rs.getString(rs.getColumnIndex("unique_id"));
						return id;
					}
				}, "select unique_id from " + "im_msg_his" + " where " + "with" + "=? and src=? and chatType=? and readStatus<>? and timestamp<?"+" order by timestamp asc limit ? , ? ", new String[]{with, src, chatType, "peer_destroyed", timestamp, ""+lowerBound, ""+pageSize});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return idListString;
	}
	
	//list the message list order by the hd.
	public Map<String,List<String>> getMessageIdandHDListByName(String with, String src, int pageNum, int pageSize, String chatType) {
		Map<String, List<String>> mapInfor = new HashMap<String, List<String>>();
		List<String> hdList = null;
		try {
			if (StringUtil.empty(src)) {
				return null;
			} else {
				int page = pageNum-1;
				int lowerBound = page*pageSize;
				// The src_hd values come from the whole table, not only from this conversation.
				// Each value then gets its own query with the same page bounds.
				hdList = queryForList(new DataBaseHelper.RowMapper<String>() {
					@Override
					public String mapRow(Cursor rs, int row) {
						String src_hd = rs.getString(rs.getColumnIndex("src_hd"));
						return src_hd;
					}
				}, "select src_hd from " + "im_msg_his" + " group by src_hd ", null);
				Log.i("MessageManager","hdlist size::" + hdList);
				
				if (hdList != null) {
					for (int i=0; i<hdList.size();i++) {
						List<String> idListString = queryForList(new DataBaseHelper.RowMapper<String>() {
							@Override
							public String mapRow(Cursor rs, int row) {
								String id = rs.getString(rs.getColumnIndex("unique_id"));
								return id;
							}
						}, "select unique_id from " + "im_msg_his" + " where " + "with" + "=? and src=? and chatType=? and src_hd=? and status=? and (readStatus=? or readStatus=?)"+" order by timestamp asc limit ? , ?",
						new String[]{with, src, chatType, hdList.get(i), "success", "peer_read", "peer_received", ""+lowerBound, ""+pageSize});
						mapInfor.put(hdList.get(i), idListString);
						
					}
					Log.i("MessageManager","mapInfor size::" + mapInfor);
				} else {
					mapInfor = null;
				}
				
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			mapInfor = null;
		}
		
		return mapInfor;
	}
	//list the message list order by the hd.
	public List<String> getMessageIdandHDListByNameWhenStatueSend(String with, String src, int pageNum, int pageSize, String chatType) {
		List<String> idListString = null;
		try {
			if (!StringUtil.empty(src)) {
				int page = pageNum-1;
				int lowerBound = page*pageSize;
				idListString = queryForList(new DataBaseHelper.RowMapper<String>() {
					@Override
					public String mapRow(Cursor rs, int row) {
						String id = rs.getString(rs.getColumnIndex("unique_id"));
						return id;
					}
				}, "select unique_id from " + "im_msg_his" + " where " + "with" + "=? and src=? and chatType=? and status=? and readStatus=?"+" order by timestamp asc limit ? , ?",
				new String[]{with, src, chatType, "success", "read",  ""+lowerBound, ""+pageSize});
				Log.i("MessageManager","id list:" + idListString);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idListString;
	}
	
	public ChatMessage getOneMessageByUniqueId(String uniqueid) {
		ChatMessage chat = null;
		if (uniqueid == null) {
			return null;
		}
		StringBuilder querySqlBuilder = new StringBuilder();
		querySqlBuilder.append("select *  from ");
		querySqlBuilder.append("im_msg_his");
		querySqlBuilder.append(" where " + "unique_id" + " =?");
		
		chat = queryForObject(getChatMessageRowMapper(), querySqlBuilder.toString(), new String[]{uniqueid});	
		
		return chat;
	}

	// skips messages whose status is "hide"
	public ChatHisBean getOneValidMessageByuniqueId(String uniqueid) {
		ChatHisBean chat = null;
		if (uniqueid == null) {
			return null;
		}

		Log.i("MessageManager", "get one valid msg:" + uniqueid);

		StringBuilder querySqlBuilder = new StringBuilder();
		querySqlBuilder.append("select *  from ");
		querySqlBuilder.append("im_msg_his");
		querySqlBuilder.append(" where " + "unique_id" + " =? and status<>\"hide\"");

		chat = queryForObject(getChatHisBeanRowMapper(), querySqlBuilder.toString(), new String[]{uniqueid});

		return chat;
	}

	public List<ChatMessage> getAllRawEncrMessage() {
		List<ChatMessage> list = null;
		try {
			// The % on both sides matches raw_encryption anywhere in the security value. Hidden
			// messages are excluded.
			list = queryForList(getChatMessageRowMapper(),
					"select * from " + "im_msg_his" + " where " + "security" + " like ? and status!=? "+" order by timestamp asc",
					new String[]{"%" + "raw_encryption" + "%", "hide"});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}

    private DataBaseHelper.RowMapper<ChatMessage> getChatMessageRowMapper() {
        return new DataBaseHelper.RowMapper<ChatMessage>() {
            @Override
            public ChatMessage mapRow(Cursor rs, int row) {
                return assembleOneChatMessage(rs);
            }
        };
    }

	/**
	 * Each conversation maps to its highest _id minus 10000, so a conversation whose max _id is
	 * 25000 yields 15000. The map is handed to batchDeleteData. Nothing is done when
	 * queryCountForSession returns null.
	 */
	public void countDataBySession() {
		try {
			String strSQL = "select with, max(_id)-10000"
					+ " from " + "im_msg_his" + " group by with";
			
			HashMap<String, String> mapResult = queryCountForSession(strSQL, null);
			if(mapResult != null) {
				batchDeleteData(mapResult);
			} else {
				Log.w("MessageManager", "get session count failure");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the number of rows sharing this unique_id. The result is 0 for a null id, a null
	 * helper or any exception.
	 */
	public int getMessageNumberByUniqueId(String id) {
		int ret = 0;
		
		DataBaseHelper helper = getDBHelper(true);
		if (helper == null || id == null) {
			Log.w("MessageManager", "query messge by id failed for null db helper,id:"+id);
			return ret;
		}
		
		SQLiteDatabase db;
		Cursor rs = null;
		try {
			db = getDBHelper(true).getReadableDatabase();
			
			StringBuilder querySqlBuilder = new StringBuilder();
			querySqlBuilder.append("select *  from ");
			querySqlBuilder.append("im_msg_his");
			querySqlBuilder.append("" + " where " + "unique_id" + "=?");

			rs = db.rawQuery(querySqlBuilder.toString(), new String[]{id});
			ret = rs.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// The cursor is closed on every path, including after an exception.
			if(rs != null && !rs.isClosed()) {
				rs.close();
			}
		}
		return ret;
	}
	
	/**
	 * Returns the deleted row count. The result is 0 for an empty id or when the delete throws.
	 */
	public int delMessageByUniqueId(String id) {
		int ret = 0;
		
		if (StringUtil.empty(id)) {
			return ret;
		}
		
		try {
			ret = deleteByCondition("im_msg_his", "" + "unique_id" + "=?", new String[]{id});
		} catch (Exception e) {
			Log.w("MessageManager", "delete by condition encounter exception:" + e.getMessage());
			e.printStackTrace();
		}
		Log.i("MessageManager", "delete messge result:"+ret+", by unique id:"+id);
		return ret;
	}
	
	public int getMsgCountByWithAndReadStatus(String withName, String readStatus, String chatType) {
		int ret = 0;
		if (StringUtil.empty(withName)) {
			return ret;
		}
		
		String sql;
		String[] selectionArgs;
		
		// With a null readStatus every row of that conversation is counted, hidden ones and any
		// chatType included. Otherwise only non-hidden rows of the given readStatus and chatType
		// count.
		if (readStatus == null) {
			sql = "select _id from " + "im_msg_his" + " where " + "with" + "=?";
			selectionArgs = new String[] {withName};
		} else {
			sql = "select _id from " + "im_msg_his" + " where " + "readStatus" + "=? and " + "with" + "=? and "+"status"+"<>? and "+"chatType"+"=?";
			selectionArgs = new String[] {""+readStatus, withName, "hide", chatType};
		}
		
		ret = getCount(sql, selectionArgs);
		
		return ret;
	}
	
	
	/**
	 * Only single-chat history is removed. Rows with the same with value but a group chatType are
	 * kept.
	 */
	public int delChatHisByName(String withname) {
		int ret = 0;
		if (!StringUtil.empty(withname)) {
			ret = deleteByCondition("im_msg_his", "" + "with" + "=? and chatType=?", new String[]{"" + withname, "single"});
		}
		
		return ret;
	}
	
	/**
	 * Only outgoing rows, those with dir send_message, are updated. Returns the number of changed
	 * rows, or 0 when to is empty.
	 */
	public int updateMessagesBySession(String to, String newStatus) {
		int n = 0;
		
		if (!StringUtil.empty(to)) {
			ContentValues values = new ContentValues();
			values.put("status", newStatus);
			
			n = update("im_msg_his", values, "with=? and dir=? ", new String[]{to, "send_message"});
		}
		return n;
	}
	
	// marks all in-progress messages as failed
	public void updateMessagesByLogin() {
		ContentValues values = new ContentValues();
		values.put("status", "error");
		update("im_msg_his", values, "status=?", new String[]{"inprogress"});
	}

	
	/**
	 * Only group history is removed. Single-chat rows under the same name are kept.
	 */
	public int delChatHisByGroup(String grpName) {
		int ret = 0;
		if (!StringUtil.empty(grpName)) {
			ret = deleteByCondition("im_msg_his", "" + "with" + "=? and chatType=?", new String[]{"" + grpName,"group"});
		}
		
		return ret;
	}
	
	/**
	 * A null or empty list does nothing.
	 */
	public void delChatHisByGroups(ArrayList<String> groupNames) {
		
		if(groupNames != null && groupNames.size() != 0){
			deleteByConditions("im_msg_his", ""+"with"+"=? and chatType="+"'group'", groupNames);
		}
	}

}
