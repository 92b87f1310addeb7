package com.view.asim.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.event.DeleteSessionEvent;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.ClearAllMessageIQ;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;
import com.view.asim.worker.BaseHandler;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;

public class MessageManager {

    public int hideAllMessagesByGroup(String mRoomJid) {
        // Returns 0 both for an empty room JID and when the update throws, so 0 does not tell the
        // caller which case happened.
        if (StringUtil.empty(mRoomJid)) {
            return 0;
        }
        int ret;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", "hide");
            ret = update("im_msg_his", contentValues, "with=? and chatType=?"
                    , new String[]{mRoomJid, "group"});
            Log.i(mRoomJid, "hide group message by group name:" + mRoomJid + ",ret:" + ret);
        } catch (Exception e) {
            ret = 0;
            e.printStackTrace();
        }
        return ret;
    }

    public List<ChatMessage> getSessionMessages(String with) {
        String querySessionMessagesSql = "select * from im_msg_his where with=?";
        List<ChatMessage> list = null;
        try {
            // Returns null if the query throws; callers must handle null separately from an empty
            // list.
            list = queryForList(getChatMessageRowMapper(), querySessionMessagesSql, new String[]{with});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private DataBaseHelper.RowMapper<ChatHisBean> getChatHisBeanRowMapper() {
        return new DataBaseHelper.RowMapper<ChatHisBean>() {
            @Override
            public ChatHisBean mapRow(Cursor cursor, int index) {
                ChatHisBean notice = new ChatHisBean();
                // A row with a null _id maps to null rather than to a half-filled bean.
                if (cursor.isNull(cursor.getColumnIndex("_id"))) {
                    return null;
                }
                notice.setId(cursor.getString(cursor.getColumnIndex("_id")));
                notice.setFrom(cursor.getString(cursor.getColumnIndex("src")));
                notice.setWith(cursor.getString(cursor.getColumnIndex("with")));
                notice.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
                notice.setChatType(cursor.getString(cursor.getColumnIndex("chatType")));
                notice.setDir(cursor.getString(cursor.getColumnIndex("dir")));
                notice.setDestroy(cursor.getString(cursor.getColumnIndex("destroy")));
                notice.setType(cursor.getString(cursor.getColumnIndex("type")));
                notice.setContent(cursor.getString(cursor.getColumnIndex("content")));
                notice.setmAtmsg(cursor.getString(cursor.getColumnIndex("at_msg")));
                notice.setmAttention(cursor.getString(cursor.getColumnIndex("attention_msg")));
                notice.setmReplyInfo(cursor.getString(cursor.getColumnIndex("replyInfo")));
                // Because && binds tighter than ||, the sender's local part is stored when any one
                // of the at, attention or reply fields is non-null and non-empty.
                if (!"".equals(notice.getmAtmsg()) && notice.getmAtmsg() != null || !"".equals(notice.getmAttention()) && notice.getmAttention() != null
                        || !"".equals(notice.getmReplyInfo()) && notice.getmReplyInfo() != null)
                    //重复存储了一部分数据，方便查询时候使用是查询本条at、回复消息的消息来自于哪个user
                    notice.setmAtOrAttenMsgSrc(cursor.getString(cursor.getColumnIndex("src")).split("@")[0]);
                return notice;
            }
        };
    }

    private void deleteSessionMessageRecord(String with) {
        deleteByCondition("im_msg_his", "with=?", new String[]{with});
    }

    public void deleteSessionMessage(final String with) {
        addMessageHandler(new BaseHandler() {
            @Override
            public void execute() {
                List<ChatMessage> sessionMessages = getSessionMessages(with);
                deleteSessionMessageRecord(with);

                //更新会话表内容
                if (!ContacterManager.getInstance().isUserMebyJID(with)) {
                    SessionManager.getInstance().deleteMsgSession(with);
                } else {//删除跟云朵的聊天历史，需要同步更新一条置灰的兜底消息到会话表中
                    SessionManager.getInstance().updateSessionUnreadCountbyDefaultAddCome(generateDefaultMessage(null), "update-cloud");
                }

                // The event is posted after the rows and the session entry are gone, but before
                // any files are removed.
                DeleteSessionEvent event = new DeleteSessionEvent();
                event.mWith = with;
                EventBus.getDefault().post(event);

                File videoFolder = new File(FileUtil.getUserVideoPath());
                File imgFolder = new File(FileUtil.getUserImagePath());
                File audioFolder = new File(FileUtil.getUserAudioPath());
                File fileFolder = new File(FileUtil.getUserFilePath());

                // Each media root holds one sub-folder per contact, named by the JID's local part
                // ("user@host" gives "user"). Only the video, image and audio folders are cleared
                // this way.
                clearSpecifiedChildFolder(with.split("@")[0], videoFolder);
                clearSpecifiedChildFolder(with.split("@")[0], imgFolder);
                clearSpecifiedChildFolder(with.split("@")[0], audioFolder);

                if (sessionMessages != null) {
                    for (ChatMessage msg : sessionMessages) {
                        // Only received file attachments are deleted one by one. Sent files can
                        // sit in the user's own folders and are left in place.
                        if ("recv_message".equals(msg.getDir()) && "file".equals(msg.getType())) {
                            deleteAttachment(msg);
                        }
                    }
                } else {
                    Log.w("MessageManager", "nothing session messages");
                }
            }
        });
    }

    public void deleteChatMessageAttachment(final ChatMessage chatMessage) {
        if (chatMessage == null) {
            Log.w("MessageManager", "message is null delete attachment failed");
            return;
        }
        // File work is kept off the main thread. On the main thread the deletion is queued on the
        // message handler; on any other thread it runs at once.
        if (AkeyChatUtils.isMainThread()) {
            addMessageHandler(new BaseHandler() {
                @Override
                public void execute() {
                    deleteAttachment(chatMessage);
                }
            });
        } else {
            deleteAttachment(chatMessage);
        }
    }

    private void deleteAttachment(ChatMessage msg) {
        if (AkeyChatUtils.isMainThread()) {
            RuntimeException r = new RuntimeException("should not invoke this method in main thread,please invoke:deleteChatMessageAttachment");
        }
        if (msg == null) {
            Log.w("MessageManager", "msg is null delete attachment failed");
            return;
        }
        Attachment attachment = msg.getAttachment();
        String type = msg.getSecurity();
        if (attachment != null) {
            Log.i("MessageManager", "we will delete attachment:" + attachment);
            if ("image".equals(msg.getType()) || "video".equals(msg.getType())) {
                String absolutePath = attachment.getSrcUri();
                // With no stored source path, the video path is rebuilt from the contact's video
                // folder and the key. Non-plain messages add ".decr" unless the path already has
                // it.
                if (TextUtils.isEmpty(absolutePath) && "video".equals(msg.getType())) {
                    absolutePath = FileUtil.getVideoPathByWith(msg.getWith()) + attachment.getKey();
                    if (!"plain".equals(type) && !absolutePath.contains(".decr")) {
                        absolutePath += ".decr";
                    }
                    Log.i("MessageManager", "absolutePath:" + absolutePath);
                }
                File file = new File(absolutePath);
                if (file != null && file.exists()) {
                    file.delete();
                } else {
                    Log.w("MessageManager", "1.file:" + absolutePath + ",delete failed:" + file);
                }
                absolutePath = attachment.getThumbUri();
                file = new File(absolutePath);
                if (file != null && file.exists()) {
                    file.delete();
                } else {
                    Log.w("MessageManager", "2.file:" + absolutePath + ",delete failed:" + file);
                }
                if (!"plain".equals(type)) {
                    if ("video".equals(msg.getType())) {
                        absolutePath = attachment.getSrcUri();
                        // The source path ends in the five-character ".decr" suffix. Cutting it
                        // gives the other copy, e.g. ".../v.mp4.decr" becomes ".../v.mp4", so both
                        // copies are removed.
                        absolutePath = absolutePath.substring(0, absolutePath.length() - 5);
                        file = new File(absolutePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        } else {
                            Log.w("MessageManager", "3.file:" + absolutePath + ",delete failed:" + file);
                        }
                    }
                    // thumbnail without its five-character cipher extension
                    absolutePath = attachment.getThumbUri();
                    if (!TextUtils.isEmpty(absolutePath)) {
                        absolutePath = absolutePath.substring(0, absolutePath.length() - 5);
                        file = new File(absolutePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        } else {
                            Log.w("MessageManager", "3.3.file:" + absolutePath + ",delete failed:" + file);
                        }
                    }
                    if ("image".equals(msg.getType())) {
                        // Images of non-plain messages are also kept under the image folder in a
                        // sub-folder named by the JID's local part, as the bare key and as key
                        // plus ".decr". Both are deleted.
                        absolutePath = FileUtil.getUserImagePath() + msg.getWith().split("@")[0] + File.separator + attachment.getKey();

                        file = new File(absolutePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        } else {
                            Log.w("MessageManager", "4.file:" + absolutePath + ",delete failed:" + file);
                        }
                        absolutePath = absolutePath + ".decr";
                        file = new File(absolutePath);
                        if (file != null && file.exists()) {
                            file.delete();
                        } else {
                            Log.w("MessageManager", "5.file:" + absolutePath + ",delete failed:" + file);
                        }
                    }
                }

            } else if ("file".equals(msg.getType())) {
                String absolutePath = attachment.getSrcUri();
                // A sent file is removed only if it lies under the user file folder. Anything the
                // user picked from elsewhere is kept.
                if ("send_message".equals(msg.getDir()) && !absolutePath.contains(FileUtil.getUserFilePath())) {
                    Log.i("MessageManager", "this msg is sended by myself and is from my other folder, do not need to delete it.");
                    return;
                }
                File file = new File(absolutePath);
                if (file != null && file.exists()) {
                    file.delete();
                } else {
                    Log.w("MessageManager", "6.file:" + absolutePath + ",delete failed:" + file);
                }
                if (!"plain".equals(type)) {
                    // For non-plain files, the copy with ".encr" added to the name is deleted too.
                    absolutePath = absolutePath + ".encr";
                    file = new File(absolutePath);
                    if (file != null && file.exists()) {
                        file.delete();
                    } else {
                        Log.w("MessageManager", "7.file:" + absolutePath + ",delete failed:" + file);
                    }
                }
            } else if ("audio".equals(msg.getType())) {
                String absolutePath = attachment.getSrcUri();
                if (TextUtils.isEmpty(absolutePath)) {
                    absolutePath = FileUtil.getAudioPathByWith(msg.getWith()) + attachment.getKey();
                    if (!"plain".equals(type) && !absolutePath.contains(".decr")) {
                        absolutePath += ".decr";
                    }
                    Log.i("MessageManager", "absolutePath:" + absolutePath);
                }

                File file = new File(absolutePath);
                if (file != null && file.exists()) {
                    file.delete();
                } else {
                    Log.w("MessageManager", "8.file:" + absolutePath + ",delete failed:" + file);
                }
                if (!"plain".equals(type)) {
                    // The path here ends in ".decr", either stored that way or added above.
                    // Dropping the last five characters reaches the other copy, e.g. "a.amr.decr"
                    // becomes "a.amr".
                    absolutePath = absolutePath.substring(0, absolutePath.length() - 5);
                    file = new File(absolutePath);
                    if (file != null && file.exists()) {
                        file.delete();
                    } else {
                        Log.w("MessageManager", "9.file:" + absolutePath + ",delete failed:" + file);
                    }
                }
            }

        } else {
            Log.w("MessageManager", "nothing attachment will be delete,delete op over-in:" + Thread.currentThread().getName());
        }
    }

    /**
     * clear session image,audio,file, etc.
     */
    private void clearSpecifiedChildFolder(String childFolderName, File parentFolder) {
        if (parentFolder == null || childFolderName == null) {
            Log.w("MessageManager", "some var is null,delete child folder failed:" + childFolderName);
            return;
        }
        File[] childFiles = parentFolder.listFiles();
        if (childFiles != null) {
            for (File f : childFiles) {
                if (f != null && f.exists()) {
                    Log.i("MessageManager", "delete target file:" + f.getName());
                    // Only a direct child whose name equals the contact's local part is touched.
                    // It is emptied first because File.delete removes a directory only when it is
                    // empty.
                    if (childFolderName.equals(f.getName())) {
                        clearFolder(f);
                        f.delete();
                    }
                } else {
                    Log.w("MessageManager", "file is null or doesn't exist:" + f);
                }
            }
        } else {
            Log.w("MessageManager", "nothing child files ,delete nothing file");
        }
    }

    /**
     * hide group member's message
     */
    public int hideAllMessagesByGroupAndMember(String mRoomJid, String jid) {
        int ret = 0;
        // Only jid is checked. An empty jid returns 0 without an update.
        if (!StringUtil.empty(jid)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", "hide");
            ret = update("im_msg_his", contentValues, "with=? and src=? and chatType=?"
                    , new String[]{mRoomJid, jid, "group"});
            Log.i(mRoomJid, "hide group message by group name:" + mRoomJid + ",jid:" + jid + ",ret:" + ret);
        }
        return ret;
    }

    public void hideGroupMsgAfterRefreshGroup(HashMap<String, ArrayList<String>> map) {
        getDBHelper(false).hideMessage(map);     // 刷新群后将刷走的群成员的消息隐藏
    }

    private void deleteInvalidGroupMsg(HashMap<String, HashMap<String, String>> allMembers, HashMap<String, ArrayList<String>> localMembers) {
        if (allMembers == null || allMembers.size() == 0) {
            Log.w("MessageManager", "all members is empty");
            return;
        }

        if (null == localMembers || localMembers.size() == 0)
            return;
        Iterator<String> iterator = localMembers.keySet().iterator();
        long time1 = System.currentTimeMillis();
        HashMap<String, ArrayList<String>> needDeleteMsg = null;
        // Every local group gets an entry in needDeleteMsg, possibly an empty list. A member is
        // listed by JID when its name is absent from that group's server member map, or when the
        // whole group is absent there.
        while (iterator.hasNext()) {
            String groupKey = iterator.next();
            ArrayList<String> local = localMembers.get(groupKey);
            HashMap<String, String> members = allMembers.get(groupKey);
            if (needDeleteMsg == null)
                needDeleteMsg = new HashMap<String, ArrayList<String>>();
            ArrayList<String> deleteMsgMembers = needDeleteMsg.get(groupKey);
            if (deleteMsgMembers == null) {
                deleteMsgMembers = new ArrayList<String>();
                needDeleteMsg.put(groupKey, deleteMsgMembers);
            }

            for (int i = 0; i < local.size(); i++) {
                String name = local.get(i);
                String jid = StringUtil.getJidByName(name);
                if (members == null || !members.containsKey(name)) {
                    Log.i("MessageManager", "will delete group:" + groupKey + "'s member:" + name + "'s message");
                    deleteMsgMembers.add(jid);
                }
            }
        }
        long time2 = System.currentTimeMillis();
        Log.i("MessageManager", "iterate local members,consume time:" + (time2 - time1));
        // needDeleteMsg is non-empty whenever localMembers was, so the hide call runs even if
        // every list is empty.
        if (needDeleteMsg != null && needDeleteMsg.size() > 0) {
            MessageManager.getInstance().hideGroupMsgAfterRefreshGroup(needDeleteMsg);
        }
        long time3 = System.currentTimeMillis();
        Log.i("MessageManager", "hide memberss message,consume time:" + (time3 - time2));
    }

    /**
     * hide all messages up to the given timestamp
     */
    public int hideAllCipherMessages(String time) {
        int ret = -1;
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "hide");
        contentValues.put("content", "hide");
        contentValues.put("attachment", "hide");
        // A time shorter than five characters changes nothing and returns -1. Otherwise every
        // message at or before it loses its status, content and attachment, across all chats.
        if (time != null && time.length() >= 5) {
            ret = update("im_msg_his", contentValues, "timestamp <=?", new String[]{time});
        } else {
            Log.i("MessageManager", "hide all cipher messages time less than 5");
        }
        return ret;
    }

    public int delChatHisById(String id) {
        int ret = 0;
        // An empty id returns 0 without touching the table.
        if (!StringUtil.empty(id)) {
            ret = deleteByCondition("im_msg_his",
                    "_id=?", new String[]{"" + id});
        }
        return ret;
    }

    public int delChatHisByChatType(String chatType) {
        int ret = deleteByCondition("im_msg_his",
                "chatType=?", new String[]{"" + chatType});
        return ret;
    }

    public int deleteAllMessage() {
        int flag = 1;
        try {
            getDBHelper(false).execSQL("delete from im_msg_his");
            // Deleting the sqlite_sequence row resets the AUTOINCREMENT counter, so new rows get
            // _id values starting from 1 again.
            getDBHelper(false).execSQL("delete from sqlite_sequence where name='im_msg_his'");
            File videoFolder = new File(FileUtil.getUserVideoPath());
            File imgFolder = new File(FileUtil.getUserImagePath());
            File audioFolder = new File(FileUtil.getUserAudioPath());
            File fileFolder = new File(FileUtil.getUserFilePath());
            File tempFolder = new File(FileUtil.getUserTempPath());

            clearFolder(videoFolder);
            clearFolder(imgFolder);
            clearFolder(audioFolder);
            clearFolder(fileFolder);
            clearFolder(tempFolder);
        } catch (Exception e) {
            flag = -1;
            e.printStackTrace();
        }

        // Returns 1 on success and -1 if anything throws. A failure after the SQL ran leaves the
        // rows gone but the folders only partly cleared.
        return flag;
    }

    /**
     * Returns 0 only if the server answers with a ClearAllMessageIQ within the Smack reply
     * timeout. It returns -1 with no connection, on timeout (null result) or on any other reply.
     * Local rows are not touched here.
     */
    public int clearAllMsg() { //清空所有聊天信息
        int flag = -1;
        ClearAllMessageIQ clearAllMessageIQ = new ClearAllMessageIQ(AppConfigManager.getInstance().getUsername());
        XMPPConnection mConnection = XmppConnectionManager.getInstance().getConnection();

        if (mConnection == null) {
            Log.w("MessageManager", "not connect to server in clear all msg");
        } else {
            mConnection.sendPacket(clearAllMessageIQ);

            PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(clearAllMessageIQ.getPacketID()));
            Packet result = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            if (result instanceof ClearAllMessageIQ) {
                flag = 0;
            } else {
                Log.w("MessageManager", "other error:" + result);
            }
        }
        return flag;
    }

    /**
     * Deletes a file, or the files inside a folder (sub-folders are emptied recursively).
     */
    private void clearFolder(File folder) {

        if (folder == null) {
            Log.w("MessageManager", " folder is null");
            return;
        }


        if (folder.isFile()) {
            folder.delete();
        } else {
            File[] child = folder.listFiles();
            if (child != null) {
                for (File f : child) {
                    if (f != null && f.exists()) {
                        if (f.isDirectory()) {
                            clearFolder(f);
                        } else {
                            f.delete();
                        }
                    } else {
                        Log.w("MessageManager", "one file is null");
                    }
                }
            } else {
                Log.w("MessageManager", folder.getName() + " folder is null");
            }

            // The folder is listed again only to log how many entries are left.
            child = folder.listFiles();
            if (child != null) {
                Log.i("MessageManager", "delete " + folder.getName() + " finish,child files count:" + child.length);
            } else {
                Log.i("MessageManager", "delete " + folder.getName() + "finish,child files is null");
            }
        }
    }


    public int getUnreadCountbySrcAndMucroom(String src, String mucRoom, String timestamp) {
        StringBuilder sql = new StringBuilder();
        sql.append("select _id from im_msg_his ")
                .append("where with like ? and src like ? and timestamp<? and readStatus = ? and status != ?");

        // LIKE with % on both sides matches substrings, so a room or sender whose name contains
        // the given one is counted too. Only unread, non-hidden messages strictly before the
        // timestamp are counted.
        int unreadCountNum = getCount(sql.toString(), new String[]{"%" + mucRoom + "%", "%" + src + "%", timestamp, "unread", "hide"});
        return unreadCountNum;
    }


    public int hideAllMessagebyMucroom(String src, String mucRoom, String timestamp) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", "hide"); //设成隐藏态
        contentValues.put("content", "hide");
        contentValues.put("attachment", "hide");
        // This uses the same substring matching as the unread count, but hides messages whatever
        // their read state. Returns the number of rows changed.
        int ret = update("im_msg_his",
                contentValues,
                "with like ? and src like ? and timestamp<?"
                , new String[]{"%" + mucRoom + "%", "%" + src + "%", timestamp});

        return ret;

    }


    public void hideBurMessageById(ChatMessage msg) {
        if (msg != null) {
            String id = msg.getUniqueId();
            if (!StringUtil.empty(id)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("status", "hide");
                contentValues.put("content", "hide");
                contentValues.put("attachment", "hide");
                // This is a soft delete: the row stays with its fields set to "hide", then the
                // session is updated for the removed message.
                update("im_msg_his", contentValues, "unique_id=?", new String[]{"" + id});
                SessionManager.getInstance().changeSessionWhenDelete(msg.getWith(), msg.getUniqueId());
            }
        }
    }

}
