package com.view.asim.manager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.model.AttachFileManageInfo;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.DelSingleChatMsgExtension;
import com.view.asim.model.Group;
import com.view.asim.model.GroupUser;
import com.view.asim.model.QueryMsgManagementExtension;
import com.view.asim.model.User;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class MessageManager {

    private static ChatMessage parseGroupTextChatMessage(Message mRawMsg) {
        boolean isException = false;
        // The sender's name is the resource part after "/" in the from address. A from with no "/"
        // throws here, before any other check.
        String fromName = mRawMsg.getFrom().split("/")[1];
        String from = StringUtil.getJidByName(fromName);
        String time = (String) mRawMsg.getProperty("message.prop.time");
        String with = (String) mRawMsg.getProperty("message.prop.with");
        String ctrlType = (String) mRawMsg.getProperty("message.prop.ctrl.msgtype");
        String destroy = (String) mRawMsg.getProperty("message.prop.destroy");
        String attention = (String) mRawMsg.getProperty("message.prop.attention");
        String beAtJids = (String) mRawMsg.getProperty("message.prop.at");
        String security = (String) mRawMsg.getProperty("message.prop.security");
        String chatType = (String) mRawMsg.getProperty("message.prop.chattype");
        String uniqueId = (String) mRawMsg.getProperty("message.prop.id");
        String timestamp = (String) mRawMsg.getProperty("message.prop.timestamp");
        String sourceDevice = (String) mRawMsg.getProperty("message.prop.source_device");
        String refUid = (String) mRawMsg.getProperty("message.prop.ref_uid");
        String refSrc = (String) mRawMsg.getProperty("message.prop.ref_src");
        String refBody = (String) mRawMsg.getProperty("message.prop.ref_body");
        String refMsgType = (String) mRawMsg.getProperty("message.prop.ref_original_msg_type");
        String seqNOstr = (String) mRawMsg.getProperty("message.prop.seqNo");
        String ref_content = null;

        ChatMessage newMessage = new ChatMessage();
        Log.i("MessageManager", "ctrl type:" + ctrlType + "," + mRawMsg.getProperty("message.prop.im.msgtype"));
        newMessage.setUniqueId(uniqueId);
        String myName = AppConfigManager.getInstance().getUsername();
        boolean isFromMe = false;
        // A message from my own name, for example one sent from another of my devices, is stored
        // as sent and already read.
        if (myName.equals(fromName)) {
            newMessage.setDir("send_message");
            newMessage.setReadStatus("read");
            isFromMe = true;
        } else {
            newMessage.setDir("recv_message");
        }

        // seqNO stays -1 when the seqNo property is missing or not a number. The message is still
        // parsed, and the raw XML is logged.
        long seqNO = -1;
        try {
            seqNO = Long.parseLong(seqNOstr);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "this message is:" + mRawMsg.toXML());
        }
        newMessage.setmSeqNO(seqNO);
        newMessage.setFrom(from);
        newMessage.setWith(with);
        newMessage.setDestroy(destroy);
        newMessage.setmAttention(attention);
        newMessage.setFromHD(sourceDevice);
        // For an "attention" message, the received at-list is replaced by a list holding only my
        // own username.
        if ("attention".equals(attention)) {
            beAtJids = "[\"" + AppConfigManager.getInstance().getUsername() + "\"]";
        }

        // A parse failure is only logged, and the at-list is left unset.
        try {
            JSONArray beAtjids = (JSONArray) JSONArray.parse(beAtJids);
            newMessage.setmBeAtJidsList(beAtjids);
        } catch (JSONException e) {
            Log.w("MessageManager", "recv one at_message,parse be at jids failed");
        }
        newMessage.setChatType(chatType);
        String content;
        // The security property must be present, because contains is called on it directly.
        if (security.contains("encryption")) {
            String bindingId = ContacterManager.getInstance().getUserMe().getBindingID();
            // Without a binding id, encrypted group messages are dropped, not stored.
            if (TextUtils.isEmpty(bindingId) == false) {
                try {
                    //decrypt the message
                    //find the user info in user list
                    Group group = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(with));
                    if (group == null) {
                        Log.w("MessageManager", "group is null maybe lost message:" + with);
                        return null;
                    } else {
                        GroupUser groupUser = group.getMemberByJID(from);
                        if (groupUser == null) {
                            Log.w("MessageManager", "group user is empty:" + group.getMemberListName().toString() + ",packet is:" + mRawMsg.toXML());
                            return null;
                        }
                        User u = null;
                        if (isFromMe) {
                            u = ContacterManager.getInstance().getUserMe();
                        } else {
                            u = ContacterManager.getInstance().getUserInfoByName(fromName, false, true);
                        }
                        String akeyType = (String) mRawMsg.getProperty("message.prop.akey");
                        // No akey type, or one containing "null", means the body and reply body
                        // are kept as received and the security value is unchanged.
                        if (akeyType == null || akeyType.contains("null")) {
                            //message from an old app version, no akey type given
                            Log.i("MessageManager", "recv encr file message from old app ver " + u.getAppVer() + " user");
                            content = mRawMsg.getBody();
                            newMessage.setSecurity(security);

                            if (TextUtils.isEmpty(refBody) == false) {
                                ref_content = refBody;
                            }
                        } else {
                            //decrypt the message
                            if (AKeyManager.getInstance().getWorkingAKey() != null) {
                                Log.i("MessageManager", "recv encryption  message and akey online, decrypt it.");
                                content = AKeyManager.getInstance().decryptData(u, mRawMsg.getBody(), akeyType).trim();
                                newMessage.setSecurity(security);

                                if (TextUtils.isEmpty(refBody) == false) {
                                    ref_content = AKeyManager.getInstance().decryptData(u, refBody, akeyType).trim();
                                }
                            } else {
                                Log.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                                // Without a working akey, the raw body is kept as
                                // "raw_encryption", and isException later sets the status to
                                // "hide".
                                isException = true;
                                content = mRawMsg.getBody();

                                newMessage.setSecurity("raw_encryption");

                                if (TextUtils.isEmpty(refBody) == false) {
                                    ref_content = refBody;
                                }
                            }
                        }
                    }

                } catch (AKeyManager.NoWorkingAKey e) {
                    // These fallbacks leave ref_content null, so no reply info is attached below.
                    // Any other exception drops the whole message.
                    e.printStackTrace();  //no akey, save the raw data
                    isException = true;
                    content = mRawMsg.getBody();

                    newMessage.setSecurity("raw_encryption");
                } catch (AKeyManager.NoUser e) {
                    e.printStackTrace();
                    isException = true;
                    content = mRawMsg.getBody();

                    newMessage.setSecurity("raw_encryption");
                } catch (Exception e) {
                    Log.e("MessageManager", "decrypt the received file message error:" + mRawMsg.toXML());
                    e.printStackTrace();
                    return null;
                }
            } else {
                //no binding info, ignore it
                Log.i("MessageManager", "recv encryption message but no binding, ignore it.");
                return null;
            }

        } else {
            content = mRawMsg.getBody();
            newMessage.setSecurity(security);

            if (TextUtils.isEmpty(refBody) == false) {
                ref_content = refBody;
            }
        }

        //if is attention message
        String sbBug = "";
        // This is a substring test on the list's string form, not an element match. On a hit, the
        // list is narrowed to my username alone.
        if (newMessage.getmBeAtJidsList() != null) {
            sbBug = newMessage.getmBeAtJidsList().toString();
        }
        if (sbBug.contains(AppConfigManager.getInstance().getUsername())) {
            String s = "[\"" + AppConfigManager.getInstance().getUsername() + "\"]";
            try {
                JSONArray beAtjids = (JSONArray) JSONArray.parse(s);
                newMessage.setmBeAtJidsList(beAtjids);
            } catch (JSONException e) {
                Log.w("MessageManager", "recv one at_message,parse be at jids failed");
            }
        }

        newMessage.setContent(content);
        // Card info is parsed from content, so decryption must already be done at this point.
        if ("card".equals(ctrlType)) {
            newMessage.setType("card");
            newMessage.loadsCardInfo(content);

            String avatarUrl = newMessage.getCardInfo().avatarUrl;
        }else {
            newMessage.setType("text");
        }


        // The akey type is stored for every branch, including plaintext messages where it may be
        // null.
        String akeyType = (String) mRawMsg.getProperty("message.prop.akey");
        newMessage.setAKeyType(akeyType);
        // Reply info is attached only when the ref id, ref source and ref content are all
        // non-empty.
        if (TextUtils.isEmpty(refUid) == false && TextUtils.isEmpty(refSrc) == false && TextUtils.isEmpty(ref_content) == false) {
            Log.i("MessageManager", "recv reply-message and package local message.");
            //如果是回复我的回复消息
            if (AppConfigManager.getInstance().getUsername().equals(refSrc.split("@")[0])) {
                newMessage.setReplyInfo("replyMe");
            }
            handleTextReplyMessageAttachment(newMessage, refUid, refSrc, ref_content, refMsgType);
        }
        if (isException) {
            newMessage.setStatus("hide");
        } else {
            newMessage.setStatus("success");
        }

        // A missing time falls back to the local clock. The timestamp fallback below derives from
        // time, so it must come after this step.
        if(time==null || time.length() == 0){
            time = DateUtil.getCurDateStr();
            Log.e("MessageManager","time is error!  local time:"+time);
        }

        if (timestamp == null || timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }
        newMessage.setTime(time);
        newMessage.setTimestamp(timestamp);

        return newMessage;
    }

    /**
     * Builds 10000 encrypted single-chat messages with seq numbers 0 to 9999 and content "this is
     * i!", then saves them in one batch. A working akey must exist, because its type is read
     * directly.
     */
    public void generateSomeMessage(String with) {
        ChatMessage newMessage = new ChatMessage();
        newMessage.setSecurity("encryption");
        newMessage.setReadStatus("read");
        newMessage.setDir("send_message");
        newMessage.setFrom(ContacterManager.getInstance().getUserMe().getJID());
        newMessage.setType("text");
        newMessage.setDestroy("never_burn");
        newMessage.setmAttention("");
        newMessage.setTimestamp("" + DateUtil.getRightTime());
        newMessage.setAKeyType(AKeyManager.getInstance().getWorkingAKey().getType());
        newMessage.setChatType("single");
        newMessage.setWith(with);

        List<ChatMessage> list = new ArrayList<>(10000);
        for (int i = 0; i < 10000; i++) {
            newMessage.setmSeqNO(i);
            newMessage.setContent("this is " + i + "!");
            newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
            list.add(newMessage);
        }
        batchSaveMessages(list);
    }


    /**
     * Returns null for a null "with" or on any query error, since errors are only printed. seqNo
     * is bound as a string.
     */
    public ChatMessage getOneMsgByWithAndSeqNo(String with, long seqNo) {
        if (with == null) {
            return null;
        }
        ChatMessage msg = null;
        try {
            msg = queryForObject(
                    getChatMessageRowMapper(),
                    "select * from im_msg_his where with =? and seq_no =? "
                    , new String[]{with, seqNo + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * 将存档返回的服务端消息状态码，转换成客户端保存的消息状态
     */
    public static String transformMessageStatus(Akeychat.MessageStatus s) {
        String status = "";
        if(s == null){
            Log.w("MessageManager","server status is empty");
        }else if(Akeychat.MessageStatus.Deleted == s){
            status = "hide";
        }else if (Akeychat.MessageStatus.Received == s) {
            status = "peer_received";
        } else if (Akeychat.MessageStatus.Readed == s) {
            status = "peer_read";
        } else if (Akeychat.MessageStatus.Destroyed == s) {
            status = "peer_destroyed";
        } else if (Akeychat.MessageStatus.Sended == s) {
            status = "read";
        } else if (Akeychat.MessageStatus.SomeReaded == s) {
            status = "someone_read";

        } else if (Akeychat.MessageStatus.AllReaded == s) {
            status = "all_read";
        } else if (Akeychat.MessageStatus.SomeDestroyed == s) {
            status = "someone_destroyed";
        } else if (Akeychat.MessageStatus.AllDestroyed == s) {
            status = "all_destroyed";
        } else {
            Log.w("MessageManager", "other status:" + s);
            status = "unread";
        }
        return status;
    }

    /**
     * 同步删除服务器上的单聊消息
     * @param sessionId 接收方
     * @param seqNos 某接收方某条或者多条消息
     */
    public String DelSingleChatMsgToServer(String sessionId, List<Long> seqNos) {
        String res = null;
        if (sessionId == null) {
            Log.w("MessageManager", "delete-singleChatMsg, sessionId is null");
            return res;
        } else if (seqNos == null) {
            Log.w("MessageManager", "delete-singleChatMsg, seqNos is null");
            return res;
        }

        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if (connection == null) {
            Log.w("MessageManager", "connection is null, delete-singleChatMsg failed");
            return res;
        }

        DelSingleChatMsgExtension delmsg = new DelSingleChatMsgExtension(sessionId, seqNos);
        // The collector is created before sending so that a fast reply is not missed.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(delmsg.getPacketID()));

        try {
            connection.sendPacket(delmsg); // 发包操作
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "encounter excp(fail) when delete-singleChatMsg to server.");
            return res;
        }

        DelSingleChatMsgExtension delMsgResponse;
        try {
            // On timeout nextResult gives null, which is handled by the "no resp" branch below. A
            // reply of another packet type fails the cast and returns null.
            Packet packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            delMsgResponse = (DelSingleChatMsgExtension) packet;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "encounter excp(fail) when parse delete-singleChatMsg result.");
            return res;
        }

        if (delMsgResponse == null) {
            Log.w("MessageManager", "encounter excp (no resp) when send delete-singleChatMsg info.");
        } else if (delMsgResponse.getError() != null) {
            Log.w("MessageManager", "encounter excp (err code) when send delete-singleChatMsg info." + delMsgResponse.getError().toString());
            res = delMsgResponse.getError().toString();
        } else {
            Akeychat.ChatMessageDeleteResponse delResponse = delMsgResponse.getmDelSingleMsgResult();
            if (delResponse != null && delResponse.getResult().getReturnCode() == 0) {
                Log.i("MessageManager", "delete-singleChatMsg successful");
                res = "success";
            } else {
                Log.i("MessageManager", "delete-singleChatMsg failed");
            }
        }
        return res;
    }

    /**
     * 向服务器查询会话中的附件消息
     * @param sessionId 会话ID
     */
    public AttachFileManageInfo queryMessageManagementToServer(String sessionType,String sessionId, int start, int offset, int msgType, String filter) {
        long time1 = System.currentTimeMillis();
        AttachFileManageInfo info = null;
        if (sessionId == null) {
            Log.w("MessageManager", "query-msgManagement, sessionId is null");
            return info;
        }

        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if (connection == null) {
            Log.w("MessageManager", "connection is null, query-msgManagement failed");
            return info;
        }

        QueryMsgManagementExtension req = new QueryMsgManagementExtension(sessionId, start, offset,msgType,filter);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(req.getPacketID()));
        try {
            connection.sendPacket(req);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "encounter excp(fail) when query-msgManagement to server.");
            return info;
        }

        QueryMsgManagementExtension msgResponse;
        try {
            Packet packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            msgResponse = (QueryMsgManagementExtension) packet;
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "encounter excp(fail) when parse query-msgManagement result.");
            return info;
        }
        if (msgResponse == null) {
            Log.w("MessageManager", "encounter excp (no resp) when send query-msgManagement info.");
        } else if (msgResponse.getError() != null) {
            Log.w("MessageManager", "encounter excp (err code) when send query-msgManagement info." + msgResponse.getError().toString());
        } else {
            Akeychat.MessageManagementGetResponse msgMgmtRes = msgResponse.getmMsgMgmtResponse();
            if (msgMgmtRes != null && msgMgmtRes.getResult().getReturnCode() == 0) {
                long time2 = System.currentTimeMillis();
                Log.w("MessageManager","query attach file time:" + (time2 - time1));
                long totalCount = msgMgmtRes.getTotalCount();
                List<String> msgContentList = msgMgmtRes.getMsgContentList();
                Log.i("MessageManager", "query-msgManagement successful.total count:" + totalCount
                        + ",list size:" + msgContentList.size());
                List<ChatMessage> messages = new ArrayList<>();
                for (String msgContent : msgContentList) {
                    if (TextUtils.isEmpty(msgContent)) {
                        continue;
                    } else {
                        Packet packet = parsePacket(msgContent);
                        long time11 = System.currentTimeMillis();
                        ChatMessage chatMsg = parseChatMessageAttachFile(packet);
                        long time12 = System.currentTimeMillis();
                        Log.w("MessageManager","parseMsg time:" + (time12 - time11));
                        if (chatMsg != null) {
                                // Only file messages still marked "undownload" are checked against
                                // the local folder.
                                if ("file".equals(chatMsg.getType())) {
                                    if ("undownload".equals(chatMsg.getAttachment().getFileStatus())) {
                                        //判断文件是否下载过，设置文件状态
                                        queryFileStatusFromSDCard(chatMsg);
                                    }
                                }
                                messages.add(chatMsg);
                        }else{
                            Log.w("MessageManager", "parse msgContent,chat message is null.");
                        }
                    }

                }
                long time3 = System.currentTimeMillis();
                Log.w("MessageManager","parse attach file time:" + (time3 - time2));
                info = new AttachFileManageInfo();
                info.setTotalCount(totalCount);
                info.setmChatMsgs(messages);
            } else {
                Log.w("MessageManager", "query-msgManagement failed");
            }
        }
        return info;
    }

    /**
     * 解析附件，只支持特定的媒体文件；本地已有的消息直接返回
     */
    private ChatMessage parseChatMessageAttachFile(Packet packet) {
        if (packet instanceof Message) {
            Message mRawMsg = (Message) packet;
            String uniqueId = (String) mRawMsg.getProperty("message.prop.id");
            ChatMessage oldMsg = getOneMessageByUniqueId(uniqueId);
            if (oldMsg == null) {
                String ctrlType = (String) mRawMsg.getProperty("message.prop.ctrl.msgtype");
                String chatType = (String) mRawMsg.getProperty("message.prop.chattype");
                if ("image".equals(ctrlType)
                        || "audio".equals(ctrlType) ||
                        "video".equals(ctrlType)
                        || "file".equals(ctrlType)) {
                    if ("single".equals(chatType)) {
                        return parseSingleFileMessage(mRawMsg);
                    }else {
                        return parseGroupFileMessage(mRawMsg);
                    }
                }
            } else {
                return oldMsg;
            }
        } else {
            Log.w("MessageManager", "packet is not message, don't parse this message.");
            return null;
        }
        return null;
    }


    /**
     * 根据文件名查询文件状态，是否下载过，
     * 情况： 1.原文件存在
     *        2.原文件被删除
     */
    private void queryFileStatusFromSDCard(ChatMessage chatMsg) {
        if (chatMsg.getAttachment() == null){
           return;
        }
        String fileName = chatMsg.getAttachment().getFilename();
        if (TextUtils.isEmpty(fileName)){
            // With no filename, the name is taken from the key after its first 27 characters. A
            // key shorter than 27 characters throws.
            String key = chatMsg.getAttachment().getKey();
            fileName  = key.substring(27,key.length());
        }
        String filePath = FileUtil.getUserFilePath();
        // Names that resolve outside the user folder are skipped, so the status stays
        // "undownload".
        if (!isInsideFolder(filePath, fileName)) {
            Log.w("MessageManager", "file name points outside user file folder:" + fileName);
            return;
        }
        // Only an existing file changes the status, to "download" with its local path. A deleted
        // file leaves the message as it was.
        if (FileUtil.isFileNameExist(filePath,fileName)){
            Log.i("MessageManager","file exists in phone files.fileName:" + fileName);
            chatMsg.getAttachment().setFileStatus("download");
            String fileSrcUri = filePath + fileName;
            chatMsg.getAttachment().setSrcUri(fileSrcUri);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
     * so that "/a/files2/x" does not count as inside "/a/files". An IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder + name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
