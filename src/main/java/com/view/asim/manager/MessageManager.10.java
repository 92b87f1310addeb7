package com.view.asim.manager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;
import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.db.DataBaseHelper;
import com.view.asim.dbg.Log;
import com.view.asim.event.PreloadSessionFinishEvent;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatHisBean;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.EventBusUtils;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Builds outgoing image, file and audio messages, and preloads recent history for sessions
 * reported by a sync response. The preload queue and its subscription are static, so all instances
 * share one preload run.
 */
public class MessageManager {
    private static Subscription mPreloadSub;
    private static PriorityBlockingQueue<PreLoadMsgBean> mPreloadQueue;

    /**
     * Resolves the Uri to a file path, then builds the message the same way as the path overload.
     */
    public ChatMessage generateOneImageMessage(Uri imgUri, String with,
                                               String chatType, String attention,
                                               String destroy, int noShotTextLength, String destroyType, ChatMessage replyQuoteMsg) {
        String absoluteUri = FileUtil.getPath(ApplicationContext.get(),
                imgUri);

        return generateOneImageMessage(absoluteUri, with, chatType, attention, destroy, noShotTextLength, destroyType, replyQuoteMsg);
    }

    /**
     * The "antiShot" destroy mode becomes "burn_after_read" on the message and keeps the source
     * path as both src and origin. Only the other branch attaches reply-quote data, so an
     * anti-shot image never carries a quote.
     */
    public ChatMessage generateOneImageMessage(String absoluteUri, String with,
                                               String chatType, String attention,
                                               String destroy, int noShotTextLength, String destroyType, ChatMessage replyQuoteMsg) {
        ChatMessage newMessage = new ChatMessage();
        long rightTime = DateUtil.getRightTime();
        boolean needEncr = AkeyChatUtils
                .needEncryption(chatType, with);
        newMessage.setReadStatus("read");
        newMessage.setDir("send_message");
        ContacterManager.getInstance().checkUserMe();
        newMessage.setFrom(ContacterManager.getInstance().getUserMe()
                .getJID());
        newMessage.setType("image");
        newMessage.setmAttention(attention);
        newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_picture));
        newMessage.setTime(DateUtil.getDate(rightTime));
        newMessage.setTimestamp(""+rightTime);
        newMessage.setSecurity(needEncr ? "encryption"
                : "plain");
        // The AKey type is recorded only for encrypted messages; plain messages get null.
        newMessage.setAKeyType(needEncr ? AKeyManager.getInstance()
                .getWorkingAKey().getType() : null);
        newMessage.setChatType(chatType);
        newMessage.setWith(with);
        Attachment att = new Attachment();
        if ("antiShot".equals(destroy)) {
            newMessage.setDestroy("burn_after_read");
            att.setSrcUri(absoluteUri);
            att.setOriginUri(absoluteUri);
            att.setOriginTextLen(noShotTextLength);
            att.setAntiShot(1);

            // A non-zero text length means the anti-shot image carries text, so the preview
            // content is switched to the text label.
            if (noShotTextLength != 0) {
                newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_text));
            }
            if (destroyType != null) {
                att.setNoshotEffect(destroyType);
            }
        } else {
            att.setSrcUri(absoluteUri);
            newMessage.setDestroy(destroy);
            if (replyQuoteMsg != null) {
                att.setRefUid(replyQuoteMsg.getUniqueId());
                att.setRefSrc(replyQuoteMsg.getFrom());
                // refBody starts as the quoted message's content and is replaced below for media
                // types.
                att.setRefBody(replyQuoteMsg.getContent());
                String refType = replyQuoteMsg.getType();
                att.setRefMsgType(refType);
                if (("image".equals(refType)
                        || "video".equals(refType)
                        || "audio".equals(refType) || "file"
                        .equals(refType)) && replyQuoteMsg.getAttachment() != null) {
                    // The quoted attachment is re-parsed from its dumped form and its own ref
                    // fields are blanked before being stored as refBody. A quote therefore keeps
                    // only one level of nesting and never embeds the quote inside it.
                    Attachment att_body = Attachment.loads(replyQuoteMsg.getAttachment().dumps());
                    if (att_body != null) {
                        att_body.setRefUid("");
                        att_body.setRefSrc("");
                        att_body.setRefBody("");
                        att_body.setRefMsgType("");
                        att.setRefBody(att_body.dumps());
                    }
                }
            }
        }
        newMessage.setAttachment(att);
        // Set last, once every other field is filled, because the id is generated from the message
        // object itself.
        newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
        return newMessage;
    }

    public ChatMessage generateOneFileMessage(Uri fileUri, String with, String chatType, String destroy, String attention, ChatMessage replyQuoteMsg) {
        String absoluteUri = FileUtil.getPath(ApplicationContext.get(),
                fileUri);
        Log.i("MessageManager", "send file uri: " + fileUri + ", destroy: "
                + destroy + " to: " + with + ",abp:" + absoluteUri);

        return generateOneFileMessage(absoluteUri, with, chatType, destroy, attention, replyQuoteMsg);
    }

    public ChatMessage generateOneFileMessage(String absoluteUri, String with, String chatType, String destroy, String attention, ChatMessage replyQuoteMsg) {
        ChatMessage newMessage = new ChatMessage();
        long rightTime = DateUtil.getRightTime();
        boolean needEncr = AkeyChatUtils
                .needEncryption(chatType, with);
        newMessage.setReadStatus("read");
        newMessage.setDir("send_message");
        newMessage.setFrom(ContacterManager.getInstance().getUserMe()
                .getJID());
        newMessage.setType("file");
        if ("antiShot".equals(destroy)) {
            newMessage.setDestroy("burn_after_read");
        } else {
            newMessage.setDestroy(destroy);
        }
        newMessage.setmAttention(attention);
        newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_file));
        newMessage.setTime(DateUtil.getDate(rightTime));
        newMessage.setTimestamp("" + rightTime);
        newMessage.setSecurity(needEncr ? "encryption"
                : "plain");
        newMessage.setAKeyType(needEncr ? AKeyManager.getInstance()
                .getWorkingAKey().getType() : null);
        newMessage.setChatType(chatType);
        newMessage.setWith(with);
        Attachment att = new Attachment();
        att.setSrcUri(absoluteUri);
        File f = new File(absoluteUri);
        // Size is recorded only when the path points to an existing file; otherwise the attachment
        // keeps only the source path.
        if (f != null && f.exists()) {
            att.setSize("" + f.length());
            att.setSrcUri(absoluteUri);
        }
        att.setFileStatus("download");
        if (replyQuoteMsg != null) {
            att.setRefUid(replyQuoteMsg.getUniqueId());
            att.setRefSrc(replyQuoteMsg.getFrom());
            att.setRefBody(replyQuoteMsg.getContent());
            att.setRefMsgType(replyQuoteMsg.getType());
            // Same one-level quote nesting as for images; the type is compared on the quoted
            // message, so its type must not be null here.
            if ((replyQuoteMsg.getType().equals("image")
                    || replyQuoteMsg.getType().equals("video")
                    || replyQuoteMsg.getType().equals("audio") || replyQuoteMsg
                    .getType().equals("file")) && replyQuoteMsg.getAttachment() != null) {
                Attachment att_body = Attachment.loads(replyQuoteMsg.getAttachment().dumps());
                if (att_body != null) {
                    att_body.setRefUid("");
                    att_body.setRefSrc("");
                    att_body.setRefBody("");
                    att_body.setRefMsgType("");
                    att.setRefBody(att_body.dumps());
                }
            }
        }
        newMessage.setAttachment(att);
        newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
        return newMessage;
    }

    public ChatMessage generateOneAudioMessage(Uri audioUri, String with, String chatType, String destroy, String attention, int duration, ChatMessage replyQuoteMsg) {
        String absoluteUri = FileUtil
                .getPath(ApplicationContext.get(),
                        audioUri);

        Log.i("MessageManager", "send audio uri: " + audioUri + ", destroy: "
                + destroy + " to: " + with + ",abp:" + absoluteUri);

        return generateOneAudioMessage(absoluteUri, with, chatType, destroy, attention, duration, replyQuoteMsg);
    }

    public ChatMessage generateOneAudioMessage(String absoluteUri, String with, String chatType, String destroy, String attention, int duration, ChatMessage replyQuoteMsg) {
        ChatMessage newMessage = new ChatMessage();
        long rightTime = DateUtil.getRightTime();
        boolean needEncr = AkeyChatUtils
                .needEncryption(chatType, with);
        newMessage.setReadStatus("read");
        newMessage.setDir("send_message");
        newMessage.setFrom(ContacterManager.getInstance().getUserMe()
                .getJID());
        newMessage.setType("audio");
        if ("antiShot".equals(destroy)) {
            newMessage.setDestroy("burn_after_read");
        } else {
            newMessage.setDestroy(destroy);
        }
        newMessage.setmAttention(attention);
        newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_voice));
        newMessage.setTime(DateUtil.getDate(rightTime));
        newMessage.setTimestamp("" + rightTime);
        newMessage.setSecurity(needEncr ? "encryption"
                : "plain");
        newMessage.setAKeyType(needEncr ? AKeyManager.getInstance()
                .getWorkingAKey().getType() : null);
        newMessage.setChatType(chatType);
        newMessage.setWith(with);
        Attachment att = new Attachment();
        att.setSrcUri(absoluteUri);
        // The caller's duration is stored as the audio length without conversion.
        att.setAudioLength(duration);
        if (replyQuoteMsg != null) {
            att.setRefUid(replyQuoteMsg.getUniqueId());
            att.setRefSrc(replyQuoteMsg.getFrom());
            att.setRefBody(replyQuoteMsg.getContent());
            att.setRefMsgType(replyQuoteMsg.getType());
            if ((replyQuoteMsg.getType().equals("image")
                    || replyQuoteMsg.getType().equals("video")
                    || replyQuoteMsg.getType().equals("audio") || replyQuoteMsg
                    .getType().equals("file")) && replyQuoteMsg.getAttachment() != null) {
                Attachment att_body = Attachment.loads(replyQuoteMsg.getAttachment().dumps());
                if (att_body != null) {
                    att_body.setRefUid("");
                    att_body.setRefSrc("");
                    att_body.setRefBody("");
                    att_body.setRefMsgType("");
                    att.setRefBody(att_body.dumps());
                }
            }
        }
        newMessage.setAttachment(att);
        newMessage.setUniqueId(StringUtil.genMessageUniqueId(newMessage));
        return newMessage;
    }

    /**
     * Null until the first preload run builds the queue.
     */
    public static PriorityBlockingQueue<PreLoadMsgBean> getPreloadQueue(){
        return mPreloadQueue;
    }

    /**
     * True only when the first queued bean for this session is in the fetching state. A null queue
     * or no match gives false.
     */
    public static boolean isPreloadSessionMessage(String sessionId){
        if (mPreloadQueue != null){
            Iterator<PreLoadMsgBean> itt = mPreloadQueue.iterator();
            PreLoadMsgBean b = null;
            while (itt.hasNext()){
                b = itt.next();
                if (b.sessionInfo.getSessionId().equals(sessionId)){
                    break;
                }else{
                    b = null;
                }
            }
            if (b == null){
                return false;
            }else{
                if (PreLoadMsgBean.STATE_FETCHING.equals(b.state)){
                    return true;
                }else{
                    return false;
                }
            }
        }else{
            Log.w("MessageManager", "preload queue is empty");
        }
        return false;
    }

    /**
     * Removes a queued task for the session only if it is not being fetched. Returns false for a
     * null queue, an empty id or no removable match.
     */
    public static boolean removePreloadTask(String sessionId){
        if (mPreloadQueue == null){
            Log.w("MessageManager", "preload queue is empty");
        }else{
            if (!TextUtils.isEmpty(sessionId)){
                Iterator<PreLoadMsgBean> itt = mPreloadQueue.iterator();
                PreLoadMsgBean b = null;
                while (itt.hasNext()){
                    b = itt.next();
                    if (b.sessionInfo.getSessionId().equals(sessionId) && !PreLoadMsgBean.STATE_FETCHING.equals(b.state)){
                        break;
                    }else{
                        b = null;
                    }
                }
                if (b == null){
                    Log.w("MessageManager", "can not find target task:"+sessionId);
                }else{
                    Log.i("MessageManager", "not fetching session message so we cancel this task:"+sessionId);
                    return mPreloadQueue.remove(b);
                }
            }else{
                Log.w("MessageManager", "session id is empty,so do not cancel preload task");
            }
        }
        return false;
    }

    /**
     * Merges added and updated sessions, skips those already current locally, then pulls messages
     * session by session, unread sessions first.
     */
    public static void preloadMessage(Akeychat.ChangedMessageSyncResponse changedSyncResp){
        if (changedSyncResp == null){
            Log.w("MessageManager", "sync response is null");
            return;
        }

        final List<Akeychat.ChatSessionInfo> sessions = new ArrayList<>();
        final List<Akeychat.ChatSessionInfo> added = changedSyncResp.getAddedSessionListList();
        final List<Akeychat.ChatSessionInfo> updated = changedSyncResp.getUpdatedSessionListList();

        if (added != null){
            sessions.addAll(added);
        }
        if (updated != null) {
            sessions.addAll(updated);
        }

        if (sessions.size() == 0){
            Log.w("MessageManager", "empty sync result do not preload session message");
            return;
        }

        // A new sync result replaces the previous plan, so the earlier run's subscription is
        // dropped before a new one starts.
        if (mPreloadSub != null && !mPreloadSub.isUnsubscribed()){
            mPreloadSub.unsubscribe();
        }

        // A zero-delay RxJava timer runs the work on its computation scheduler instead of the
        // calling thread.
        mPreloadSub = Observable.timer(0, TimeUnit.MILLISECONDS).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                Log.i("MessageManager","prload task run in thread:" + Thread.currentThread().getName());
                Iterator<Akeychat.ChatSessionInfo> iterator = sessions.iterator();
                // For each peer, the highest seq_no among rows not marked "hide", keyed by the
                // "with" column.
                String sql = "SELECT MAX(seq_no) AS seq_no,with FROM im_msg_his WHERE  status<>\"hide\" GROUP BY WITH ORDER BY seq_no DESC";
                HashMap<String, ChatHisBean> localSessionMap = MessageManager.getInstance().queryForHashMap(new DataBaseHelper.RowMapper<ChatHisBean>() {
                            @Override
                            public ChatHisBean mapRow(Cursor cursor, int index) {
                                ChatHisBean notice = new ChatHisBean();
                                notice.setWith(cursor.getString(cursor.getColumnIndex("with")));
                                notice.lastSeqNO = cursor.getLong(cursor.getColumnIndex("seq_no"));
                                return notice;
                            }
                        }, sql, null, "with");
                if (localSessionMap != null){
                    Iterator<String> itt = localSessionMap.keySet().iterator();
                    while (itt.hasNext()){
                        ChatHisBean b = localSessionMap.get(itt.next());
                        Log.i("MessageManager","chat his bean,b-with:"+b.getWith()+",b-seqno:"+b.lastSeqNO);
                    }
                }else{
                    Log.w("MessageManager", "get empty database list");
                }

                ArrayList<PreLoadMsgBean> allreadList = new ArrayList<>();
                ArrayList<PreLoadMsgBean> unReadList = new ArrayList<>();
                ChatHisBean lb;
                while (iterator.hasNext()){
                    lb = null;
                    Akeychat.ChatSessionInfo info = iterator.next();
                    long lastSeqNO = info.getLastMessageSeqNo();
                    String peerName = info.getPeername();
                    // The server peername is mapped to the form stored in the local "with" column,
                    // so the lookup can match.
                    String localKey = StringUtil.getGroupNameBySimpleName(peerName);
                    if (localSessionMap != null) {
                        if (localSessionMap.containsKey(localKey)){
                            lb = localSessionMap.get(localKey);
                            // Example: a local 80 against a server 80 means nothing new, so the
                            // session is skipped.
                            if (lb.lastSeqNO >= info.getLastMessageSeqNo()){
                                //local session is up to date, do not preload
                                continue;
                            }
                        }
                    }
                    PreLoadMsgBean pb = new PreLoadMsgBean();
                    pb.state = PreLoadMsgBean.STATE_PREPARED;
                    // lb stays null when the session is unknown locally. localLastSeqNO then stays
                    // 0, and the pull below goes backwards from the server's last message.
                    if (lb != null){
                        pb.localLastSeqNO = lb.lastSeqNO;
                    }
                    pb.sessionInfo = info;
                    pb.unread = info.getUnReadCount();
                    // Unread and read sessions are kept apart so unread ones can be given higher
                    // priorities.
                    if (pb.unread > 0){
                        unReadList.add(pb);
                    }else{
                        allreadList.add(pb);
                    }
                    Log.i("MessageManager", "synced session info ,last-seq-no:" + lastSeqNO + ",peername:" + peerName);
                }

                if (mPreloadQueue == null){
                    /**
                     * sort by priority: higher priority first
                     * */
                    mPreloadQueue = new PriorityBlockingQueue<PreLoadMsgBean>(unReadList.size() + allreadList.size(), new Comparator<PreLoadMsgBean>() {
                        @Override
                        public int compare(PreLoadMsgBean lhs, PreLoadMsgBean rhs) {
                            return -(lhs.priority - rhs.priority);
                        }
                    });
                }else{
                    // Any tasks left from an earlier run are discarded; the queue only ever holds
                    // the current sync's sessions.
                    mPreloadQueue.clear();
                }
                if (unReadList.size() > 0){
                    for (PreLoadMsgBean b : unReadList){
                        // Priorities come from one shared cursor that drops by one per bean.
                        // Unread beans are numbered before read ones, so they always rank higher.
                        // Example on a fresh cursor: 2 unread get 100 and 99, and 3 read get 98,
                        // 97 and 96. The cursor is not reset between runs, so only relative order
                        // matters.
                        b.priority = PreLoadMsgBean.getCurrentPriority();
                        PreLoadMsgBean.reducePriority();
                        mPreloadQueue.put(b);
                    }
                }else{
                    Log.w("MessageManager", "there is nothing unread session");
                }
                if (allreadList.size() > 0){
                    for (PreLoadMsgBean b : allreadList){
                        b.priority = PreLoadMsgBean.getCurrentPriority();
                        PreLoadMsgBean.reducePriority();
                        mPreloadQueue.put(b);
                    }
                }else{
                    Log.w("MessageManager", "there is nothing all read session");
                }
                PreLoadMsgBean pb;
                Akeychat.ChatSessionInfo sInfo;
                List<ChatMessage> fetchedMsg = null;
                do{
                    // poll returns null if another thread emptied the queue, for example through
                    // removePreloadTask. That ends the run.
                    pb = mPreloadQueue.poll();
                    if (pb == null){
                        break;
                    }
                    sInfo = pb.sessionInfo;
                    // The bean has already left the queue when it is marked fetching, which is why
                    // removePreloadTask cannot pick it.
                    pb.state = PreLoadMsgBean.STATE_FETCHING;
                    if (pb.localLastSeqNO <= 0){
                        //no local messages: pull the latest ones backwards from the last seq-no
                        if (sInfo.getType() == Akeychat.ChatType.GroupChat) {
                            fetchedMsg = MessageManager.getInstance().pullGroupChatMessage(sInfo.getSessionId(), sInfo.getLastMessageSeqNo(), -20);
                        } else if (sInfo.getType() == Akeychat.ChatType.SingleChat) {
                            fetchedMsg = MessageManager.getInstance().pullSingleChatMessage(sInfo.getSessionId(), sInfo.getLastMessageSeqNo(), -20);
                        } else {
                            //other type ignore
                            Log.w("MessageManager", "other unknow chat type ignore:" + sInfo.toString());
                        }
                    }else{
                        //local database has this session, pull forward from the next seq-no after the local last one
                        if (sInfo.getType() == Akeychat.ChatType.GroupChat) {
                            // Example: local last 57 and server last 80 pull 20 messages starting
                            // at 58, i.e. 58 to 77. The remaining gap is left for a later load.
                            fetchedMsg = MessageManager.getInstance().pullGroupChatMessage(sInfo.getSessionId(), pb.localLastSeqNO+1, 20);
                        } else if (sInfo.getType() == Akeychat.ChatType.SingleChat) {
                            fetchedMsg = MessageManager.getInstance().pullSingleChatMessage(sInfo.getSessionId(), pb.localLastSeqNO+1, 20);
                        } else {
                            //other type ignore
                            Log.w("MessageManager", "other unknow chat type ignore:" + sInfo.toString());
                        }
                    }
                    // Marked finished whether or not anything was fetched.
                    pb.state = PreLoadMsgBean.STATE_FINISHED;
                    // The finish event is sent only when the pull returned messages, so listeners
                    // are not triggered for empty sessions.
                    if (fetchedMsg != null && fetchedMsg.size() > 0){
                        Log.i("MessageManager", "we preload session message count:"+fetchedMsg.size());
                        EventBusUtils.sendEvent(new PreloadSessionFinishEvent(sInfo.getSessionId()));
                    }else{
                        Log.w("MessageManager", "fetched nothing message do not send event:"+sInfo.getSessionId());
                    }
                    Log.i("MessageManager", "load session message complete,state:"+pb.state+",priority:"+pb.priority+",unread:"+pb.unread+",un do size:"+mPreloadQueue.size());
                }while (!mPreloadQueue.isEmpty());
                Log.i("MessageManager", "preload task is finished");
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.w("MessageManager", "preload session message encounter exception");
                if (throwable != null){
                    throwable.printStackTrace();
                }
            }
        });

    }

    /**
     * One session's preload task. Its state moves prepared, then fetching, then finished. Larger
     * priority values are polled first.
     */
    public static class PreLoadMsgBean{
        public static String STATE_PREPARED = "prepared";
        public static String STATE_FETCHING = "fetching";
        public static String STATE_FINISHED = "finished";

        public int priority;
        public int unread;
        public Akeychat.ChatSessionInfo sessionInfo;
        public String state;
        public long localLastSeqNO = 0;

        /**
         * The shared cursor starts at 100 and only decreases. The shown code never resets it, so
         * values can go below zero after many beans.
         */
        private static int MAX_PRIORITY = 100;
        private static volatile int currentCursor = MAX_PRIORITY;
        public synchronized static void reducePriority(){
            currentCursor --;
        }

        public synchronized static int getCurrentPriority(){
            return currentCursor;
        }
    }

    /**
     * Holder class: the JVM creates INSTANCE once, thread-safely, when Loader is first
     * initialised.
     */
    private static class Loader {
        static MessageManager INSTANCE = new MessageManager();
    }
}
