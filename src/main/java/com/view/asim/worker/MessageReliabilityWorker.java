/*
 * Tracks outgoing XMPP messages and presences until the server returns a receipt, resending them
 * on timeout and holding them for later delivery while offline. Sending code registers each packet
 * with addMessageforReliability or addPresenceforReliability, which stores it in a map and
 * schedules a 5-second timeout in a Cache whose callback calls ifPacketIN. Receipts enter through
 * addMessage and are consumed by a worker thread that removes the packet from its map and reports
 * success to the UI, so a later timeout finds nothing to do. Offline packets wait in a
 * lock-guarded queue that a second thread drains only after sendOffLineMessage has flagged the
 * connection as usable again.
 */
package com.view.asim.worker;

import android.text.TextUtils;

import com.view.asim.dbg.Log;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.UpdateMessageEvent;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.CtrlMessage;
import com.view.asim.model.ReceiveReceiptMessge;
import com.view.asim.model.ReliabilityRegisterExtension;
import com.view.asim.utils.Cache;
import com.view.asim.utils.DelayItem;
import com.view.asim.utils.DelayQueueCallback;
import com.view.asim.utils.IQwithCount;
import com.view.asim.utils.MessagewithCount;
import com.view.asim.utils.Pair;
import com.view.asim.utils.PresencewithCount;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class MessageReliabilityWorker {
    /**
     * Created eagerly at class load; initilize must run before any add or timeout method, because
     * the maps and timeout caches are only created there.
     */
    private static MessageReliabilityWorker mrw = new MessageReliabilityWorker();

    // 缓存包
    private Cache<String, String> messagesQueue;
    private Cache<String, String> iqsQueue;
    private Cache<String, String> presenceQueue;
    /**
     * Packets still awaiting a receipt, keyed by the same id as their timeout; removing an entry
     * is what stops further resends, since ifPacketIN ignores ids it no longer finds.
     */
    private ConcurrentMap<String, MessagewithCount> cacheMessage;
    private ConcurrentMap<String, IQwithCount> cacheIQ;
    private ConcurrentMap<String, PresencewithCount> cachePresence;

    private Thread receiveMessageThread;
    private Thread receiveIQThread;
    private Thread sendOfflineMessageThread;
    private String name = null;

    private XMPPConnection connection;

    /**
     * Loop flag for the worker threads; volatile so that the write in destroy is seen by them.
     */
    private volatile boolean mIsRunning = true;
    /**
     * Each lock guards one queue and owns the condition paired with it below: mLock the receipt
     * queue, mIQLock the IQ queue, mOFFLineLock the offline queue.
     */
    private Lock mLock = new ReentrantLock();
    private Lock mIQLock = new ReentrantLock();
    private Lock mOFFLineLock = new ReentrantLock();

    private Condition mCondition = mLock.newCondition();
    private Condition mIQCondition = mIQLock.newCondition();
    private Condition mOFFLineCondition = mOFFLineLock.newCondition();

    /**
     * Plain LinkedLists with no thread safety of their own; every access to them goes through the
     * matching lock.
     */
    private Queue<ReceiveReceiptMessge> receiveMessageQueue = new LinkedList<ReceiveReceiptMessge>();
    private Queue<IQ> receiveIQQueue = new LinkedList<IQ>();
    private Queue<Packet> offLineMessageQueue = new LinkedList<Packet>();

    // timeout handler
    private DelayQueueCallback mDelayQueueCallback = new DelayQueueCallback() {
        // Runs when a registered packet's delay expires; the Pair carries the id and packet given
        // to Cache.put, and ifPacketIN decides whether to resend, give up or do nothing.
        @Override
        public void doCallback(DelayItem item, DelayQueue<DelayItem> q) {
            // 超时后从延迟队列移除，检查是否已收到回执
            Pair pair = item.getItem();
            mrw.ifPacketIN(pair);
        }
    };

    private final String TAG = getClass().getName();
    /**
     * Set true by sendOffLineMessage and false by waitingForOnline; while false the offline thread
     * only sleeps and leaves queued packets untouched.
     */
    private boolean reconnectStatue = false;

    public static MessageReliabilityWorker getInstance() {
        return mrw;
    }

    private MessageReliabilityWorker() {
        super();
    }

    private boolean isReconnectStatue() {
        return reconnectStatue;
    }

    private void setReconnectStatue(boolean reconnectStatue) {
        this.reconnectStatue = reconnectStatue;
    }

    /**
     * Registers with the server through an "add" extension, then opens the offline queue; a send
     * failure is swallowed, so the flag is set even when the registration packet never left.
     */
    public void sendOffLineMessage() {
        try {
            ReliabilityRegisterExtension rre = new ReliabilityRegisterExtension("add");
            XmppConnectionManager.getInstance().getConnection().sendPacket(rre);
        } catch (Exception e) {
        }
        setReconnectStatue(true);
    }

    // 暂停离线消息发送，直到重新上线
    public void waitingForOnline() {
        setReconnectStatue(false);
    }

    // 初始化缓存并启动线程
    public void initilize(String name) {
        // The name is used here only as the log tag for the start message.
        final String threadName = name + "";
        this.name = threadName;
        mIsRunning = true;

        // Only the receipt and offline threads are started; receiveIQThread stays null, which
        // destroy tolerates.
        receiveMessageThread = new Thread(new ReceiveCacheRunnable());
        receiveMessageThread.start();

        this.sendOfflineMessageThread = new Thread(new OffLineMessaggeRunnable());
        sendOfflineMessageThread.start();

        cacheMessage = new ConcurrentHashMap<String, MessagewithCount>();
        cacheIQ = new ConcurrentHashMap<String, IQwithCount>();
        cachePresence = new ConcurrentHashMap<String, PresencewithCount>();

        messagesQueue = new Cache<String, String>(mDelayQueueCallback);
        iqsQueue = new Cache<String, String>(mDelayQueueCallback);
        presenceQueue = new Cache<String, String>(mDelayQueueCallback);
        // Kept as a field, but ifPacketIN and the offline thread re-read the connection from
        // XmppConnectionManager before each send rather than relying on this copy.
        connection = XmppConnectionManager.getInstance().getConnection();
        Log.d(name, "worker start");
    }

    // 停止线程
    public void destroy() {
        Log.i(TAG, "worker destroy");
        // Clearing the flag before interrupting matters: a thread blocked in await gets null back,
        // a sleeping one catches the interrupt, and both then see mIsRunning false and leave their
        // loop instead of waiting again.
        mIsRunning = false;
        if (receiveMessageThread != null) {
            receiveMessageThread.interrupt();
        }
        if (receiveIQThread != null) {
            receiveIQThread.interrupt();
        }
        if (sendOfflineMessageThread != null) {
            sendOfflineMessageThread.interrupt();
        }
    }

    // 这个属于线程安全
    public void addOFFLineMessage(Packet packet) {

        // Chat text and media messages are never queued for later sending; their stored status is
        // set to error at once, with no timestamp and seq -1, so the failure shows in the UI.
        if(packet instanceof Message) {
            Message message = (Message)packet;
            String type = (String)message.getProperty("message.prop.type");
            if(type != null && type.equals("message.prop.type.chat")) {
                Log.i(TAG, "text message resend offline");
                updateUI(((String) message.getProperty("message.prop.id")), "error", null, -1L);
                return;
            }
            if("audio".equals(message.getProperty("message.prop.ctrl.msgtype"))
                    || "file".equals(message.getProperty("message.prop.ctrl.msgtype"))
                    || "image".equals(message.getProperty("message.prop.ctrl.msgtype"))
                    || "video".equals(message.getProperty("message.prop.ctrl.msgtype"))
                    || "card".equals(message.getProperty("message.prop.ctrl.msgtype"))) {
                Log.i(TAG, "media message resend offline");
                updateUI(((String) message.getProperty("message.prop.id")), "error", null, -1L);
                return;
            }
        }

        // Duplicates are skipped through Queue.contains, which compares with equals; a null packet
        // is only logged, and the waiting consumer it signals simply waits again because the queue
        // is still empty.
        mOFFLineLock.lock();
        if (packet != null) {
            if (!offLineMessageQueue.contains(packet)) {
                Log.i(TAG, "add offline message id is " + packet.getPacketID());
                offLineMessageQueue.add(packet);
            }
        } else {
            Log.w(TAG, "add packet is null");
        }

        mOFFLineCondition.signal();
        mOFFLineLock.unlock();
    }

    /**
     * Blocks until a packet is queued, re-checking emptiness after every wake-up; returns null
     * only when the waiting thread is interrupted.
     */
    private Packet getNextOFFLineMessage() {
        mOFFLineLock.lock();
        try {
            while (offLineMessageQueue.isEmpty()) {
                mOFFLineCondition.await();
            }
            return offLineMessageQueue.poll();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mOFFLineLock.unlock();
        }

        return null;
    }

    // 收到回执时后加入队列
    public void addMessage(ReceiveReceiptMessge message) {
        // 请求发面队列的锁
        mLock.lock();
        // Any caller thread may add here; signal wakes ReceiveCacheRunnable if it is parked in
        // getNextMessage.
        if (message != null) {
            receiveMessageQueue.add(message);
        } else {
            Log.w(TAG, "add message is null");
        }

        mCondition.signal();
        mLock.unlock();
    }

    // 取出下一个回执
    private ReceiveReceiptMessge getNextMessage() {
        // 请求接受队列的锁
        mLock.lock();
        // Same wait pattern as getNextOFFLineMessage; a null return after an interrupt makes
        // ReceiveCacheRunnable log it and re-check mIsRunning.
        try {
            // receiveQueue 为空，等待生产者通知
            while (receiveMessageQueue.isEmpty()) {
                mCondition.await();
            }
            return receiveMessageQueue.poll();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
        return null;
    }

    public void addIQMessage(IQ iq) {
        Log.d(TAG, "add handler " + iq);

        mIQLock.lock();
        receiveIQQueue.add(iq);
        mIQCondition.signal();
        mIQLock.unlock();
    }

    private IQ getNextIQ() {
        // 请求接受队列的锁
        mIQLock.lock();
        try {
            // receiveQueue 为空，等待生产者通知
            while (receiveIQQueue.isEmpty()) {
                mIQCondition.await();
            }
            return receiveIQQueue.poll();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            mIQLock.unlock();
        }
        return null;
    }

    // 在发包出去的时候调用，存入缓存队列，所以等到对应的接受回执的时候，先取出缓存队列的含义Id对应的包的的内容做处理，
    // 然后包里面有seq id 和timestamp，为转换服务器时间做准备。
    public void addMessageforReliability(Message message) {
        // Example: a chat message with packet id "abc" sent to "bob@host" is keyed "bob@host_abc",
        // while the same packet id sent to a customerservice address, or a control message that is
        // not an attachment, is keyed "abc". A receipt's message id must equal this key for the
        // receipt thread to find the entry.
        String id;
        // 根据类型注册不同重试次数的Timeout Handler
        String type = (String) message.getProperty("message.prop.type");
        String msgtype = (String) message.getProperty("message.prop.ctrl.msgtype");
        if (message.getTo().startsWith("customerservice") || (!"message.prop.type.chat".equals(type) && !CtrlMessage.isAttachmentMsg(msgtype))) {
            //非聊天消息和客服消息直接用messageID作为id
            id = message.getPacketID();
        } else {
            //聊天和附件消息用接收方与messageID组成id
            id = message.getTo() + "_" + message.getPacketID();
        }

        // A first send creates the tracking entry; a repeat send only re-arms the 5-second timeout
        // and keeps the existing entry and its count. A message with no type property is neither
        // cached nor timed.
        if (cacheMessage.get(id) == null) {
            String messageType = (String) message.getProperty("message.prop.type");
            if (messageType != null) {
                MessagewithCount mc;
                // Chat messages are wrapped with a count of 6, as is any type not matched below.
                if (messageType.equals("message.prop.type.chat")) {
                    mc = new MessagewithCount(6, message);
                } else if (messageType.equals("message.prop.ctrl.msgtype")) {
                    mc = new MessagewithCount(10, message);
                } else {
                    mc = new MessagewithCount(6, message);
                }

                cacheMessage.put(id, mc);
                messagesQueue.put(id, message, 5, TimeUnit.SECONDS);
            }
        } else { // 重复发送时重新注册超时
            messagesQueue.put(id, message, 5, TimeUnit.SECONDS);
        }
    }

    public void addPresenceforReliability(Presence presence) {
        // Presences are keyed by packet id alone; one without a status gets a count of 3 and one
        // with a status 10, and the two are also handled differently once ifPacketIN finds the
        // count reached.
        if (cachePresence.get(presence.getPacketID()) == null) {
            // 根据Presence状态决定重试次数
            PresencewithCount pwc;
            if (presence.getStatus() == null) {
                pwc = new PresencewithCount(3, presence);
            } else {
                pwc = new PresencewithCount(10, presence);
            }
            cachePresence.put(presence.getPacketID(), pwc);
            presenceQueue.put(presence.getPacketID(), presence, 5, TimeUnit.SECONDS);
        } else {

            presenceQueue.put(presence.getPacketID(), presence, 5, TimeUnit.SECONDS);
        }
    }

    // IQ 暂不做可靠性处理
    public void addIQforReliability(IQ iq) {
    }

    // 如果到时间后，查询是否在map里面
    public void ifPacketIN(Pair pair) {
        // Messages are looked up by the Pair's id, the composite key built in
        // addMessageforReliability, while presences are looked up by packet id, matching how each
        // was stored.
        Packet packet = pair.getPacket();
        if (packet instanceof IQ) {
        }

        if (packet instanceof Message) {
            MessagewithCount mwc = cacheMessage.get(pair.getId());
            if (mwc != null) {
                // When the count is reached the entry stays in cacheMessage and the failure is
                // reported with needRetry true, which for non-media control messages means
                // queueing offline and reconnecting.
                if (mwc.isCountEnough()) { // 如果到达重试阀值，则通知主页面（聊天）状态异常
                    updateUIbyChatType(mwc, "error", true);
                } else {
                    Log.i(TAG, "time out and resend id is " + pair.getId());

                    // Without an authenticated connection the message goes to the offline queue,
                    // where chat text and media are turned into an error status instead of being
                    // queued.
                    connection = XmppConnectionManager.getInstance().getConnection();
                    if (connection != null && connection.isAuthenticated()) {
                        mwc.sendPacket(connection);
                    } else {
                        addOFFLineMessage(mwc.getPacket());
                        return;
                    }
                }
            }
        }

        if (packet instanceof Presence) {
            PresencewithCount pwc = cachePresence.get(packet.getPacketID());
            if (pwc != null) {
                if (pwc.isCountEnough()) {
                    // 无状态的presence重试失败后重新连接
                    Presence presence = (Presence)pwc.getPacket();
                    // Only a statusless presence triggers recovery: it is queued for the offline
                    // thread and a reconnect is started; a status update whose count runs out is
                    // only logged.
                    if(presence.getStatus() == null) {
                        try {
                            // 先加入离线队列，再重连
                            addOFFLineMessage(pwc.getPacket());
                            netReconnect();
                        } catch (Exception e) {
                            Log.e(TAG, "reconnect error"
                                    + packet.getPacketID());
                        }
                    } else {
                        Log.w(TAG, "presence update resend failure" + packet.getPacketID());
                    }
                } else {

                    Log.i(TAG, "time out and resend id is " + packet.getPacketID());
                    connection = XmppConnectionManager.getInstance().getConnection();
                    if (connection != null && connection.isAuthenticated()) {
                        pwc.sendPacket(connection);
                    } else {
                        addOFFLineMessage(pwc.getPacket());
                    }
                }
            }
        }
    }

    /**
     * Only chat and groupchat messages reach updateUIbyType; both take the same path, and a
     * message of any other type produces no update.
     */
    private void updateUIbyChatType(MessagewithCount mwc, String status, boolean needRetry) {
        Message message = (Message) mwc.getPacket();
        if (message.getType().equals(Message.Type.groupchat)) {
            updateUIbyType(mwc, status, needRetry);
        } else if (message.getType().equals(Message.Type.chat)) {
            updateUIbyType(mwc, status, needRetry);
        }
    }

    private void updateUIbyType(MessagewithCount mwc, String status, boolean needRetry) {
        Message message = (Message) mwc.getPacket();
        // The timestamp may be stored as a String or a Long (the receipt thread writes a String),
        // so both are normalised to a String and anything else leaves it null; seqNo is used only
        // when it is a Long, else -1.
        Object timeobj = message.getProperty("message.prop.timestamp");
        String timestamp = null;
        if(timeobj instanceof String) {
            timestamp = (String)timeobj;
        } else if(timeobj instanceof Long) {
            timestamp = "" + (Long)timeobj;
        }
        long seqNO = -1L;
        try {
            Object obj = message.getProperty("message.prop.seqNo");
            if(obj instanceof Long) {
                seqNO = (Long)obj;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "update ui::" + message.getPacketID() + "::type is::" +
                message.getType() + "::message types is::" +
                message.getProperty("message.prop.type") + "::status is ::" +
                status + ",timestamp:" + timestamp + ",seqNO:" + seqNO);

        // Chat messages and media control messages (audio, file, image, video, card) update the
        // stored message; an "unstable" chattype goes to NewUnStableChatManager with the status
        // only, while the rest also record timestamp and seq.
        if(((String)message.getProperty("message.prop.type"))
                .equals("message.prop.type.chat")) {
            if("unstable".equals((String) message.getProperty("message.prop.chattype"))) {
                updateUI4Unstable(((String) message.getProperty("message.prop.id")), status);
            } else {
                updateUI(((String) message.getProperty("message.prop.id")), status, timestamp, seqNO);
            }
        } else {
            String msgtype = (String) message.getProperty("message.prop.ctrl.msgtype");
            if("audio".equals(msgtype) || "file".equals(msgtype)
                    || "image".equals(msgtype)
                    || "video".equals(msgtype)
                    || "card".equals(msgtype)) {
                if("unstable".equals((String) message.getProperty("message.prop.chattype"))) {
                    updateUI4Unstable(((String) message.getProperty("message.prop.id")), status);
                } else {
                    updateUI(((String) message.getProperty("message.prop.id")), status, timestamp, seqNO);
                }
            } else {
                // Other control messages have no row to update; only when the timeout count is
                // reached (needRetry) are they queued offline and a reconnect requested, and a
                // success receipt does nothing here.
                if (needRetry) {
                    try {
                        addOFFLineMessage(mwc.getPacket());
                        netReconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "reconnect error"
                                + message.getPacketID());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A refresh is posted only when the manager returns the updated message; a null result means
     * no event.
     */
    private void updateUI4Unstable(String uniqueId, String status) {
        ChatMessage msg = null;
        msg = NewUnStableChatManager.getIntance().updateSendStatus(uniqueId, status);
        if (msg != null) {
            EventBus.getDefault().post(new RefreshMessageEvent(msg, false, false));
        }
    }

    /**
     * Writes status, timestamp and seq first, then reloads the message so the session's
     * last-message seq and the posted event see the saved values; a message without a unique id is
     * only logged.
     */
    private void updateUI(String uniqueId, String status, String timestamp, long seqNO) {
        MessageManager.getInstance().updateSendStatusAndTimestamp(uniqueId, status, timestamp, seqNO);
        ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
        if(msg != null && msg.getUniqueId() != null && msg.getUniqueId().length() > 0) {
            SessionManager.getInstance().updateSessionLocalLastMessageSeq(msg);
            UpdateMessageEvent event = new UpdateMessageEvent(msg);
            EventBus.getDefault().post(event);
        } else {
            Log.w(TAG, "terrible msg is null or:" + msg);
        }
    }

    /**
     * Skips when a connection attempt is already under way, so repeated timeouts do not start
     * parallel reconnects; any failure, including a null status, is logged and dropped.
     */
    private void netReconnect() {
        try {

            if (XmppConnectionManager.getInstance().getmStatus().equals("xmpp.connecting")) {
                Log.i(TAG, "connecting... message reliability will not reconnect ");
            } else {
                XmppConnectionManager.getInstance().maybeStartReconnect(true);
            }

        } catch (Exception e) {
            Log.e(TAG, "reconnect error");
        }
    }

    // 收到系统消息后清除Map中的可靠性
    public void cancelSYSReliablity(String callID) {
        // Each call starts its own thread, so the caller is not held up by the scan over
        // cacheMessage.
        Thread removeSYSThread = new RemoveSYSRunnable(callID);
        removeSYSThread.start();
    }

    private class RemoveSYSRunnable extends Thread {
        String callID;

        public RemoveSYSRunnable(String callID) {
            this.callID = callID;
        }
        @Override
        public void run() {
            try {
                // ConcurrentHashMap iterators tolerate removal during iteration, so entries can be
                // removed by key mid-loop without ConcurrentModificationException; every entry
                // whose trimmed body equals callID is dropped, which stops its resends.
                Iterator<Map.Entry<String, MessagewithCount>> iterator = cacheMessage
                        .entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, MessagewithCount> entry = iterator.next();
                    String message = ((Message) entry.getValue()
                            .getPacket()).getBody();
                    if (callID.equals(message.trim())) {
                        cacheMessage.remove(entry.getKey());
                        Log.i(TAG, "SYS remove successful session id is:"
                                + message);
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "SYS remove failure");
            }

        }

    }

    private class ReceiveCacheRunnable extends Thread {
        @Override
        public void run() {
            while (mIsRunning) {
                ReceiveReceiptMessge message = getNextMessage();
                if (message == null) {
                    Log.e(TAG, "message is null");
                    continue;
                }

                try {
                    // A typed receipt for a message or presence clears the tracked entry, an
                    // unknown type is logged, a missing type with an id clears that id from both
                    // maps without a UI update, and a missing id is logged and ignored.
                    if(message.getMessageType() != null && message.getMessageID() != null) {
                        if(message.getMessageType().equals("message")) {
                            MessagewithCount mwc = cacheMessage.get(message.getMessageID());
                            if(mwc != null) {
                                // 用回执中的时间戳和序号更新消息
                                String timestamp = message.getTimestamp();
                                long seqNO = message.getmSeqNO();
                                // The receipt's timestamp and seq are copied into the cached
                                // packet before it is reported, because updateUIbyType reads them
                                // back from the packet's properties; with an empty timestamp
                                // neither is copied.
                                if(!TextUtils.isEmpty(timestamp)) {
                                    mwc.getPacket().setProperty("message.prop.timestamp", timestamp);
                                    mwc.getPacket().setProperty("message.prop.seqNo", seqNO);
                                }
                                // The entry is removed before the UI update so a timeout firing
                                // afterwards finds nothing; reporting with needRetry false means
                                // non-media control messages just leave the cache.
                                cacheMessage.remove(message.getMessageID());
                                updateUIbyChatType(mwc, "success", false);

                            } else {
                                Log.i(TAG, "message receipts not be used:" + message.getMessageID());
                                continue;
                            }
                        } else if(message.getMessageType().equals("presence")) {
                            PresencewithCount pwc = cachePresence.get(message.getMessageID());
                            if(pwc != null) {
                                cachePresence.remove(message.getMessageID());
                            } else {
                                Log.i(TAG, "presence receipts not be used:" + message.getMessageID());
                                continue;
                            }
                        } else {
                            Log.e(TAG, "receive illegal message receipts, id is " + message.getMessageID());
                            continue;
                        }

                    } else if(message.getMessageType() == null && message.getMessageID() != null) {
                        Log.w(TAG, "message type is null:" + message.getMessageID());
                        cacheMessage.remove(message.getMessageID());
                        cachePresence.remove(message.getMessageID());
                    } else {
                        Log.e(TAG, "message type and id both null::" + message.toXML());
                        continue;
                    }
                }catch (NullPointerException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    Log.e(TAG, "is Exception");
                    e.printStackTrace();
                }

            }
        }
    }

    private class ReceiveCacheIQRunnable extends Thread {
        @Override
        public void run() {
        }
    }

    private class OffLineMessaggeRunnable extends Thread {
        @Override
        public void run() {
            while (mIsRunning) {

                // While the reconnect flag is clear the thread checks once a second and leaves the
                // queue alone.
                if (isReconnectStatue()) {
                    connection = XmppConnectionManager.getInstance().getConnection();
                    if (connection != null && connection.isAuthenticated()) {
                        // Blocks until a packet arrives, so the connection may have changed
                        // meanwhile; it is read again below before sending.
                        Packet packet = getNextOFFLineMessage();

                        try {
                            Log.i(TAG, "send offline message id is " + packet.getPacketID());
                            connection = XmppConnectionManager.getInstance().getConnection();
                            if (packet instanceof Message) {
                                // The from address is overwritten with the current connection's
                                // user, so the resent message carries the identity of the session
                                // that now sends it.
                                Message message = (Message) packet;
                                // 重发前重新设置 from
                                message.setFrom(connection.getUser());
                                connection.sendPacket(message);
                            } else if (packet instanceof Presence) {
                                connection.sendPacket(packet);
                            } else if (packet instanceof IQ) {
                                // IQ 暂不重发
                            }
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                            // A null packet, returned when the wait was interrupted, is not
                            // requeued; a real packet is requeued only if the connection is gone.
                            if(packet != null) {
                                Log.w(TAG, "packet is illegal:" + packet.toXML());
                                if (connection == null) {
                                    // 连接已断开，重新加入离线队列
                                    addOFFLineMessage(packet);
                                }
                            }
                        }
                        catch (Exception e) {
                            // Any other send failure puts the packet back and pauses 2 seconds, so
                            // a persistent error does not spin the loop.
                            e.printStackTrace();
                            // 发送失败，重新加入离线队列
                            addOFFLineMessage(packet);
                            try {
                                sleep(2000);
                            } catch (InterruptedException e1) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
