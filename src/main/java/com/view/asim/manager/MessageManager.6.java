package com.view.asim.manager;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Xml;
import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.event.SendSingleMsgRecvReceiptsEvent;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.PullSessionMessage;
import com.view.asim.model.PullSessionMessageStatus;
import com.view.asim.model.SessionExtension;
import com.view.asim.utils.EventBusUtils;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Pulls missing chat messages and message statuses for a session over the XMPP connection, stores
 * them in the "im_msg_his" table, and reconciles the local rows with server state.
 */
public class MessageManager {


    /**
     * 如果要加载更多的消息,就返回之前历史消息集合，否则返回NULL
     */
    public static List<ChatMessage> pullChatMessageIfNecessary(ChatMessage newMsg, String chatType) {
        List<ChatMessage> pullMsgList = null;
        int MAX_PULL_COUNT = 200;
        if (newMsg == null) {
            Log.w("MessageManager", "illegal params cancel pull,,cursor msg:" + newMsg);
            return pullMsgList;
        }
        String sessionId = newMsg.getWith();
        SessionExtension sessionInfo = SessionManager.getInstance().getSession(sessionId);
        if (sessionInfo == null) {
            Log.w("MessageManager", "session info is null,");
            return pullMsgList;
        }
        // 获得服务器的 session 信息(session id )
        String serverSessionId = sessionInfo.getSessionId();

        // 和本地最新消息的seqNO
        ChatMessage youngLatestMsg = MessageManager.getLastSessionMessage(sessionId);

        // 从服务器拉去缺失的消息
        // 本地最新消息存在并且seqNO大于0时才拉取
        if (youngLatestMsg != null && youngLatestMsg.getmSeqNO() > 0) {
            Log.i("MessageManager", "start load more older msg because of receiving a msg:" + newMsg);

            long localLatestSeqNO = youngLatestMsg.getmSeqNO();
            long cursorSeqNO = newMsg.getmSeqNO();
            // The gap is the count of sequence numbers strictly between the newest local message
            // and the incoming one. For example, local 10 and incoming 15 give offset 4, so
            // messages 11 to 14 are missing. Adjacent or older numbers give less than 1 and
            // nothing is pulled.
            long offset = cursorSeqNO - localLatestSeqNO - 1;
            if (offset < 1) {
                Log.w("MessageManager", "do not need load more message,l-sno:" + localLatestSeqNO + ",c-sno:" + cursorSeqNO);
            } else {
                Log.i("MessageManager", "start pull b-o a msg,lastsn:" + localLatestSeqNO + ",cursn:" + cursorSeqNO + ",offset:" + offset);
                pullMsgList = new ArrayList<ChatMessage>((int) Math.min(cursorSeqNO - localLatestSeqNO, MAX_PULL_COUNT));

                long startSeqNO = localLatestSeqNO + 1;
                // The request size is capped at 200 per call. For local 10 and incoming 15, start
                // is 11 and offset is min(15 - 11, 200) = 4.
                offset = Math.min(cursorSeqNO - startSeqNO, MAX_PULL_COUNT);
                long temSeqNO = startSeqNO;
                List<ChatMessage> temp = null;
                do {
                    if ("single".equals(chatType)) {
                        // Each pull also stores its messages before returning them.
                        temp = pullSingleChatMessageFromServer(serverSessionId, startSeqNO, offset);
                    } else {
                        temp = pullGroupChatMessageFromServer(serverSessionId, startSeqNO, offset);
                    }
                    // 拉取失败时停止，避免空指针
                    if (temp == null) {
                        Log.w("MessageManager", "pull message failed");
                        break;
                    }
                    if (temp.size() > 0) {
                        temSeqNO = temp.get(temp.size() - 1).getmSeqNO();
                        // The next request starts right after the highest sequence number
                        // received. The loop ends once that number reaches the one just before the
                        // incoming message.
                        startSeqNO = temSeqNO + 1;
                        pullMsgList.addAll(temp);
                    } else {
                        Log.w("MessageManager", "should not be empty");
                    }
                } while (temSeqNO < cursorSeqNO - 1);
            }

        } else {
            Log.w("MessageManager", "do not load message：" + youngLatestMsg);
        }
        return pullMsgList;
    }

    private static List<ChatMessage> pullSingleChatMessageFromServer(String sessionId, long startSeqNO, long offset) {
        Log.i("MessageManager", "start pull single message,session id:" + sessionId + ",startSeqNO:" + startSeqNO + ",offset:" + offset);

        Akeychat.ChatSessionMessageGetResponse response = null;
        List<ChatMessage> list = null;

        // 拉取消息
        try {
            // Any exception, including a missing connection, ends up as a null result.
            response = getChatSessionResponse(sessionId, startSeqNO, offset);
        } catch (Exception e) {
            Log.w("MessageManager", "get response is null");
            e.printStackTrace();
            return list;
        }

        // 解析消息
        list = parseSessionMessage(response, "single");

        // 存储消息
        if (list != null) {
            // Messages are saved before the receipt event is sent. Only single chats send
            // receipts.
            MessageManager.batchSaveMessages(list);

            // send recv receipt
            SendSingleMsgRecvReceiptsEvent event = new SendSingleMsgRecvReceiptsEvent();
            event.msgList = list;
            EventBusUtils.sendEvent(event);
        }
        Log.i("MessageManager", "pull message count:" + (list == null ? 0 : list.size()));
        return list;
    }

    private static List<ChatMessage> pullGroupChatMessageFromServer(String sessionId, long startSeqNO, long offset) {
        Log.i("MessageManager", "start pull group message,session id:" + sessionId + ",startSeqNO:" + startSeqNO + ",offset:" + offset);

        Akeychat.ChatSessionMessageGetResponse response = null;
        List<ChatMessage> list = null;

        // 拉取消息
        try {
            response = getChatSessionResponse(sessionId, startSeqNO, offset);
        } catch (Exception e) {
            Log.w("MessageManager", "get response is null");
            e.printStackTrace();
            return list;
        }

        // 解析消息
        list = parseSessionMessage(response, "group");

        // Group pulls store messages but send no receipts.
        if (list != null) {
            // 存储消息
            MessageManager.batchSaveMessages(list);
        }
        Log.i("MessageManager", "pull message count:" + (list == null ? 0 : list.size()));
        return list;
    }

    /**
     * 批量保存消息，耗时任务
     */
    public static void batchSaveMessages(List<ChatMessage> list) {
        if (list == null || list.size() == 0) {
            Log.w("MessageManager", "list is empty:" + list);
            return;
        }

        List<ContentValues> willSavedMsgs = new ArrayList<>(list.size());
        long lastSeq = 0;
        for (ChatMessage msg : list) {
            if (msg == null) {
                Log.w("MessageManager", "chat message is null");
                continue;
            }
            willSavedMsgs.add(MessageManager.getInstance().getSaveContentValues(msg));
            lastSeq = msg.getmSeqNO();
        }

        long time1 = System.currentTimeMillis();

        MessageManager.getInstance().insert("im_msg_his", willSavedMsgs);

        long time2 = System.currentTimeMillis();
        Log.i("MessageManager", "will save message:" + willSavedMsgs.size() + ",consume time:" + (time2 - time1) + ",last seq:" + lastSeq);
    }

    public void batchUpdateMessages(List<ChatMessage> list) {
        if (list == null || list.size() == 0) {
            Log.w("MessageManager", "list is empty:" + list);
            return;
        }

        List<ContentValues> willUpdateMsgs = new ArrayList<>(list.size());
        ArrayList<String[]> where = new ArrayList<>();
        List<String> delete = new ArrayList<>();
        for (ChatMessage msg : list) {
            if (msg == null) {
                Log.w("MessageManager", "chat message is null");
                continue;
            }
            ContentValues contentValues = new ContentValues();
            if (msg.getStatus() != null) {
                // Messages marked "delete" are removed instead of updated, so they get no update
                // row.
                if ("delete".equals(msg.getStatus())) {
                    delete.add(msg.getUniqueId());
                    continue;
                }
                else {
                    contentValues.put("status", msg.getStatus());
                }
            }
            if (msg.getReadStatus() != null) {
                contentValues.put("readStatus", msg.getReadStatus());
            }

            // A message with neither status nor readStatus set has nothing to write and is
            // skipped.
            if (contentValues.size() == 0) {
                Log.w("MessageManager", "content values is empty:" + msg.getUniqueId());
                continue;
            }

            // willUpdateMsgs and where grow together, so entry i of where selects the row for
            // values i.
            willUpdateMsgs.add(contentValues);
            where.add(new String[]{msg.getUniqueId()});
        }

        update("im_msg_his", willUpdateMsgs, "unique_id=?", where);

        // Deleted rows are loaded before the delete so their attachments can still be found and
        // removed afterwards.
        List<ChatMessage> delmsgs = new ArrayList<>();

        for (String del : delete) {
            ChatMessage msg = getOneMessageByUniqueId(del);
            if (msg != null) {
                delmsgs.add(msg);
            } 
        }
        deleteByConditions("im_msg_his", "unique_id=?", delete);

        if (delmsgs != null && delmsgs.size() > 0) {

            for (ChatMessage delmsg : delmsgs) {
                Log.i("MessageManager", "delete attachment,msg id:" + delmsg.getUniqueId());
                deleteChatMessageAttachment(delmsg);
            }
        }
    }


    /**
     * 拉取单聊消息的消息状态
     */
    public static List<ChatMessage> pullSingleChatMessageStatus(String sessionId, long firstSeqNO, long lastSeqNO) {
        Akeychat.ChatSessionMessageStatusGetResponse response = null;
        List<ChatMessage> list = null;

        // Sequence numbers start at 1, so a lower first number is raised to 1. A negative last
        // number or an empty session id cancels the pull.
        if (firstSeqNO < 1) {
            firstSeqNO = 1;
        }
        if (TextUtils.isEmpty(sessionId) || lastSeqNO < 0) {
            Log.w("MessageManager", "illegal params cancel pull,,session id:" + sessionId + ",last seqNO:" + lastSeqNO);
            return list;
        }

        // 拉取消息
        try {
            response = getChatSessionMessageStatusResponse(sessionId, firstSeqNO, lastSeqNO);
        } catch (Exception e) {
            Log.w("MessageManager", "get response is null");
            e.printStackTrace();
            return list;
        }

        // 解析消息
        list = parseSessionMessageStatus(response);

        // 存储消息
        if (list != null) {
            // Statuses are written to the database before the list is returned.
            MessageManager.getInstance().batchUpdateMessages(list);
        }
        return list;
    }



    /**
     * 从服务器主动拉取消息
     */
    public static Akeychat.ChatSessionMessageGetResponse getChatSessionResponse(String sessionId, long startSeqNO, long offset) {
        Akeychat.ChatSessionMessageGetResponse response = null;

        // A null session id returns null without sending anything.
        if (sessionId == null) {
            Log.w("MessageManager", "sorry your session id is null");
            return response;
        }

        PullSessionMessage request = new PullSessionMessage(sessionId, startSeqNO, offset);
        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if (connection == null) {
            // Callers catch this exception and return null, so a missing connection reads to them
            // the same as a failed pull.
            throw new RuntimeException("not connect to server");
        }
        connection.sendPacket(request);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        Packet result = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // nextResult returns null when no reply comes within the reply timeout. This branch then
        // logs and returns null.
        if (result instanceof PullSessionMessage) {
            PullSessionMessage real = (PullSessionMessage) result;
            response = real.getmResponse();
        } else {
            Log.w("MessageManager", "other error:" + result);
        }
        return response;
    }

    public static Akeychat.ChatSessionMessageStatusGetResponse getChatSessionMessageStatusResponse(String sessionId, long startSeqNO, long lastSeqNO) {
        Akeychat.ChatSessionMessageStatusGetResponse response = null;

        PullSessionMessageStatus request = new PullSessionMessageStatus(sessionId, startSeqNO, lastSeqNO);
        XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
        if (connection == null) {
            throw new RuntimeException("not connect to server");
        }
        connection.sendPacket(request);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        Packet result = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        if (result instanceof PullSessionMessageStatus) {
            PullSessionMessageStatus real = (PullSessionMessageStatus) result;
            response = real.getmResponse();
        } else {
            Log.w("MessageManager", "other error:" + result);
        }
        return response;
    }


    /**
     * 解析消息
     * 1：response 为NULL 的时候，解析失败
     * 2：服务器返回消息数量为空的时候
     * 3：解析消息的时候，如果服务器发送了一条不能解析的消息，那么这个消息就会丢失
     *
     * @return 可能为NULL
     */
    private static List<ChatMessage> parseSessionMessage(Akeychat.ChatSessionMessageGetResponse response, String chatType) {
        List<ChatMessage> dataList = null;
        if (response == null) {
            Log.w("MessageManager", "response is null parse session message failed");
            return dataList;
        }

        List<Akeychat.IMMessage> protobufMessages = response.getMsgsList();
        if (protobufMessages == null) {
            Log.w("MessageManager", "we query nothing message");
            return dataList;
        }

        dataList = new ArrayList<>();
        ChatMessage chatMsg = null;
        for (Akeychat.IMMessage imMsg : protobufMessages) {
            if (imMsg == null) {
                Log.w("MessageManager", "im msg is null skip it");
                continue;
            }

            // parsePacket accepts only input whose first parser event is the <message> start tag.
            // Trimming keeps surrounding whitespace out of that input.
            String content = imMsg.getContent().trim();
            Packet packet = parsePacket(content);

            if ("single".equals(chatType)) {
                chatMsg = parseSingleChatMessage(packet, false);
            } else if ("group".equals(chatType)) {
                chatMsg = parseGroupChatMessage(packet, false);
            }

            // A message that cannot be parsed is dropped from the result. The remaining messages
            // are still returned.
            if (chatMsg == null) {
                Log.w("MessageManager", "after parse content ,chat message is null,seqNO:" + imMsg.getSeqNo() + ",im msg:" + imMsg.toString());
                continue;
            }

            long seqNO = chatMsg.getmSeqNO();
            /**
             * 新消息的消息状态，使用服务器传递回来的参数
             */
            chatMsg.setReadStatus(transformMessageStatus(imMsg.getStatus()));
            // A message without a sequence number is only logged and is still kept.
            if (-1 == seqNO) {
                Log.w("MessageManager", "this message seqNO is empty," + packet.toXML());
            }
            dataList.add(chatMsg);
        }

        return dataList;
    }


    /**
     * 解析消息状态
     */
    private static List<ChatMessage> parseSessionMessageStatus(Akeychat.ChatSessionMessageStatusGetResponse response) {
        List<ChatMessage> dataList = null;
        if (response == null) {
            Log.w("MessageManager", "response is null parse session message failed");
            return dataList;
        }

        List<Akeychat.IMMessageStatus> protobufMessages = response.getMsgsList();
        if (protobufMessages == null) {
            Log.w("MessageManager", "we query nothing message");
            return dataList;
        }

        dataList = new ArrayList<>();
        ChatMessage chatMsg = null;
        for (Akeychat.IMMessageStatus imMsg : protobufMessages) {
            if (imMsg == null) {
                Log.w("MessageManager", "im msg is null skip it");
                continue;
            }

            imMsg.getSeqNo();
            // Statuses for messages that are not stored locally are ignored.
            ChatMessage orgMsg = MessageManager.getInstance().getOneMessageByUniqueId(imMsg.getId());
            if (orgMsg == null) {
                continue;
            }

            // This object carries only the fields to change. A null status or readStatus means
            // batchUpdateMessages leaves that column as it is.
            chatMsg = new ChatMessage();

            // 无论是单聊还是群聊，都会先验证自己发送到服务器端的消息,都会受到代表已经发送出去的status，
            if ("send_message".equals(orgMsg.getDir())) {

                // A sent message that is locally hidden or being destroyed keeps its status.
                // Otherwise the server's answer confirms delivery.
                if ("hide".equals(orgMsg.getStatus()) || "on_destroy".equals(orgMsg.getStatus())) {
                    chatMsg.setStatus(null);
                } else {
                    chatMsg.setStatus("success");
                }

                if ("group".equals(orgMsg.getChatType())) {

                    if (imMsg.getStatus() == Akeychat.MessageStatus.Deleted) {
                        chatMsg.setStatus("hide");
                        chatMsg.setReadStatus(null);
                    }
                    // 群聊消息的所有状态
                    else if (imMsg.getStatus() == Akeychat.MessageStatus.SomeReaded) {
                        // 群聊里一个人读了
                        if ("all_read".equals(orgMsg.getReadStatus())
                                || "someone_destroyed".equals(orgMsg.getReadStatus())
                                || "all_destroyed".equals(orgMsg.getReadStatus())
                                || "on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setReadStatus("someone_read");
                        }
                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.AllReaded) {
                        // 群聊里全部的人都读了
                        if ("someone_destroyed".equals(orgMsg.getReadStatus())
                                || "all_destroyed".equals(orgMsg.getReadStatus())
                                || "on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setReadStatus("all_read");
                        }

                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.SomeDestroyed) {
                        // 群聊里一个人销毁
                        if ("all_destroyed".equals(orgMsg.getReadStatus())
                                || "on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setReadStatus("someone_destroyed");
                        }
                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.AllDestroyed) {
                        // 群聊所有人都销毁了
                        if ("on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setStatus("hide");
                            chatMsg.setReadStatus("all_destroyed");
                        }
                    } else {
                        chatMsg.setReadStatus(null);
                    }
                }
                // 单聊消息的全部状态
                else if ("single".equals(orgMsg.getChatType())) {

                    if (imMsg.getStatus() == Akeychat.MessageStatus.Deleted) {
                        // 单聊删除了
                        chatMsg.setStatus("delete");
                        chatMsg.setReadStatus(null);
                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.Received) {
                        // 单聊送到
                        if ("peer_read".equals(orgMsg.getReadStatus())
                                || "peer_destroyed".equals(orgMsg.getReadStatus())
                                || "on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setReadStatus("peer_received");
                        }
                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.Readed) {
                        // 单聊已读
                        if ("peer_destroyed".equals(orgMsg.getReadStatus())
                                || "on_destroy".equals(orgMsg.getStatus())) {
                            chatMsg.setReadStatus(null);
                        } else {
                            chatMsg.setReadStatus("peer_read");
                        }

                    } else if (imMsg.getStatus() == Akeychat.MessageStatus.Destroyed) {
                        // 单聊阅后即焚
                        if ("burn_after_read".equals(orgMsg.getDestroy())) {
                            chatMsg.setStatus("hide");
                        } else {
                            chatMsg.setReadStatus(null);
                        }
                    } else {
                        chatMsg.setReadStatus(null);
                    }
                }
            }

            // 无论是单聊还是群聊，自己收到的消息按服务器状态标记
            else {

                // A received message that is already hidden stays hidden and is marked read.
                // Otherwise it gets the "delete" status, and batchUpdateMessages then removes the
                // row.
                if (imMsg.getStatus() == Akeychat.MessageStatus.Deleted) {
                    if ("hide".equals(orgMsg.getStatus())) {
                        chatMsg.setStatus("hide");
                        chatMsg.setReadStatus("read");
                    } else {
                        chatMsg.setStatus("delete");
                        chatMsg.setReadStatus(null);
                    }
                } else if (imMsg.getStatus() == Akeychat.MessageStatus.Destroyed) {
                    chatMsg.setStatus("hide");
                    chatMsg.setReadStatus("read");
                } else if ("hide".equals(orgMsg.getStatus())) {
                    chatMsg.setStatus("hide");
                    chatMsg.setReadStatus("read");
                } else {
                    chatMsg.setStatus("success");
                    if (imMsg.getStatus() == Akeychat.MessageStatus.Readed) {
                        chatMsg.setReadStatus("read");
                    } else {
                        chatMsg.setReadStatus("unread");
                    }
                }
            }

            chatMsg.setUniqueId(imMsg.getId());

            dataList.add(chatMsg);
        }

        return dataList;
    }


    /**
     * 解析消息 String 到 Packet 对象
     */
    public static Packet parsePacket(String message) {
        // Returns null unless the first element is <message>. Parse errors are logged and also
        // give null.
        XmlPullParser xmlParse = Xml.newPullParser();
        Packet packet = null;
        try {
            xmlParse.setInput(new StringReader(message));
            int eventType = xmlParse.next();
            if (eventType == XmlPullParser.START_TAG && xmlParse.getName().equals("message")) {
                packet = PacketParserUtils.parseMessage(xmlParse);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.w("MessageManager", "parse packet failed");
        }
        return packet;
    }

}
