/*
 * Backs a chat history screen by keeping two views of the same conversation in step: a MessagePool
 * of loaded messages keyed by unique id, and mChatItems, the ordered display list (header item,
 * time separators, message items, bottom item) that the view renders. Messages enter through page
 * loads that are triggered by scroll events, through send results, and through a full rebuild from
 * the pool. Every path filters with isSkipThisMessage and isDonotDisplayMessage and inserts time
 * separators where needed. Lookups, separator handling and trimming all treat index 0 as the
 * header and the last index as the bottom. Slow work runs through RxJava on io or computation
 * schedulers, and results are applied on the Android main thread; destroy cancels the loading
 * subscriptions.
 */
package com.view.asim.presenter.impl;

import android.content.Context;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.ChatMessageItem;
import com.view.asim.model.ChatMessageSorter;
import com.view.asim.model.ChatTimeStamp;
import com.view.asim.model.MessagePool;
import com.view.asim.model.SessionExtension;
import com.view.asim.presenter.IChatRecordPresenter;
import com.view.asim.utils.DateUtil;
import com.view.asim.view.intfer.IChatRecordView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Declared abstract; the shared pool and list logic here is driven by the page-loading calls
 * loadOneOlderPage and loadOneNewerPage, which the drag and jump handlers invoke with an anchor
 * message.
 */
abstract public class IChatRecordPresenterImpl extends BasePresenterImpl implements
        IChatRecordPresenter {
    private String TAG = "IChatRecordPresenterImpl";

    protected boolean isCheckMessageForward = true;

    protected IChatRecordView mChatRecordView;
    protected Context mContext;
    protected String mWith;
    protected SessionExtension mSessionInfo;
    /**
     * Display list handed to the view. After initChatItems it holds a header at index 0 and a
     * bottom item at the end, and the insert, scan and trim code depends on both being there (for
     * example, new items go in at size() - 1).
     */
    protected List<ChatMessageItem> mChatItems;
    /**
     * 5 * 60 * 1000 = 300000 ms. When two adjacent messages are further apart than this, the paged
     * insertion methods put a time separator between them.
     */
    protected final long MSG_TIME_INTERVAL_THRESHOLD = 5 * 60 * 1000;
    /**
     * Kept so destroy can cancel any newer-page, older-page or message load that is still running.
     */
    protected Subscriber mLoadNewPageSubscriber;
    protected Subscriber mLoadOldPageSubscriber;
    protected Subscriber mLoadMessageSubscriber;
    /**
     * Holds the pending delayed scroll; positionListViewAfterDelayedTime cancels it before
     * scheduling a new one.
     */
    protected Subscriber mPositionSubscriber;
    /**
     * Maps unique id to message for everything currently loaded; trimming and eviction remove
     * entries here and the matching items from mChatItems together.
     */
    protected MessagePool mMessagePool = null;
    /**
     * Set back to true when removeOlderPage or removeNewerPage drops items.
     */
    protected boolean isNeedLoadOlder = true;
    protected boolean isNeedLoadNewer = true;
    /**
     * Read by the drag handlers so that a second page load is not started while one is running.
     */
    protected boolean isLoadingMessage;

    public String mPositionMsgUid = null;
    /**
     * Sender filter used by isCurrentWatchObject; it only applies once the value is longer than 4
     * characters.
     */
    protected String mCurUserMsg = null;

    /**
     * Requires view, context and peer id; the pool is created here, so later methods can use
     * mMessagePool without creating it.
     */
    public IChatRecordPresenterImpl(IChatRecordView chatRecordView,
                                    Context context, String with) {
        if (chatRecordView == null || context == null || with == null) {
            throw new IllegalArgumentException(
                    "params should not be null-in-chatrecordview");
        }
        mWith = with;
        mContext = context;
        mChatRecordView = chatRecordView;
        mMessagePool = new MessagePool();
    }

    /**
     * Resets the display list to just header and bottom. The first call creates the list and
     * inflates the adapter with it; later calls clear the same list object in place and only
     * notify, so no new adapter is inflated.
     */
    protected void initChatItems() {
        if (null == mChatItems) {
            mChatItems = new ArrayList<ChatMessageItem>();
            mChatItems.add(createHeaderItem());
            mChatItems.add(createBottomItem());
            mChatRecordView.inflateAdapter(mChatItems);
        } else {
            mChatItems.clear();
            mChatItems.add(createHeaderItem());
            mChatItems.add(createBottomItem());
            mChatRecordView.notifyDataChanged();
        }

    }



    /**
     * Finds the pooled message by unique id and merges the new status into it. Items built by
     * createMessageItem hold the message object itself, so when that same object is displayed,
     * updating it in place and notifying refreshes the row.
     */
    @Override
    public void updateOneMessage(ChatMessage newMessage) {

        if (newMessage != null && mMessagePool != null) {
            ChatMessage oldMessage = mMessagePool.getOneMessage(newMessage.getUniqueId());
            if (oldMessage != null) {
                oldMessage.updateStatus(newMessage);
            }
            else {
                Log.w(TAG, " update message status failed :" + newMessage);
            }
        }

        // The view is notified even when the message was null or not in the pool.
        mChatRecordView.notifyDataChanged();
    }



    /**
     * Removes the message from the pool and its item from the list. If the message is not on
     * screen, the whole list is rebuilt from the pool.
     */
    @Override
    public void removeMessage(ChatMessage message) {
        int p = getMessagePosition(message);
        mMessagePool.removeOneMessage(message.getUniqueId());
        // A found position lies between header and bottom, so p - 1 and p + 1 are valid indexes.
        if (p != -1) {
            ChatMessageItem header = mChatItems.get(p - 1);
            ChatMessageItem cur = mChatItems.get(p);
            ChatMessageItem tail = mChatItems.get(p + 1);
            String headerType = header.getType();
            String tailType = tail.getType();
            // Drops the separator above the message when nothing but another separator or the
            // bottom follows, so no orphaned time label is left. Example: [header, time, A,
            // bottom] with A at p = 2 has time before and bottom after, so both go and the list
            // becomes [header, bottom].
            if (("time".equals(headerType) || "history_msg_hint".equals(headerType))
                    && ("time".equals(tailType) || "bottom".equals(tailType))) {
                mChatItems.remove(header);
            }
            mChatItems.remove(cur);
            mChatRecordView.notifyDataChanged();
        }
        else {
            Log.w(TAG, "Can't find message in message pool,refresh all message," + message.toString());
            Log.w(TAG, "Can't find message in message pool,keys" + mMessagePool.keySet().toString());
            displayAllMessageInPool();
        }
    }

    /**
     * Removes from the pool only (not from mChatItems) every message whose sender equals src.
     */
    @Override
    public void removeMessageBySrc(String src) {
        if (src == null) {
            Log.w(TAG, "ni zai dou wo?");
            return;
        }
        // Keys are collected first and removed afterwards, so the pool is not changed while its
        // key set is being iterated.
        ArrayList<String> localIds = new ArrayList<String>();
        mMessagePool.entrySet();
        for (String k : mMessagePool.keySet()) {
            ChatMessage temp = mMessagePool.getOneMessage(k);
            if (src.equals(temp.getFrom())) {
                localIds.add(k);
            }
        }

        for (String localId : localIds) {
            mMessagePool.removeOneMessage(localId);
        }

    }




    /**
     * just check content ,don't check message config and so on
     */
    @Override
    public boolean isSkipThisMessage(ChatMessage msg) {
        // Returns true for null, for an error-status message that has a normal sequence number,
        // and for a multimedia message without an attachment. A raw_encryption message is never
        // skipped here, even if it would match the error rule, because that branch is tested
        // first; whether it is shown is decided by isDonotDisplayMessage.
        if (msg == null) {
            Log.w(TAG, "message is null");
        }
        else if("raw_encryption".equals(msg.getSecurity())){
            return false;
        }
        else if (("error".equals(msg.getStatus()) && msg.hasNormalSeqNO())
                || (msg.isMultiMediaMessage() && (msg.getAttachment() == null))) {
            Log.w(TAG, "for some reason do not add msg into msg pool:" + msg);
        }
        else {
            return false;
        }

        return true;
    }




    /**
     * Returns the pool's messages, minus nulls and those failing either filter, in the pool's
     * key-set order. Callers that need time order sort the result, as displayAllMessageInPool
     * does. A null pool throws.
     */
    @Override
    public List<ChatMessage> assembleMessageList(MessagePool msgPool) {

        if (msgPool == null) {
            throw new RuntimeException("message pool is null");
        }
        List<ChatMessage> result = new ArrayList<ChatMessage>();
        Log.w(TAG,"before assemble msg,size:"+msgPool.getMessageCount());
        for (String key : msgPool.keySet()) {
            ChatMessage m = msgPool.getOneMessage(key);
            if (m == null) {
                Log.w(TAG, "msg is null:" + key);
                continue;
            }
            if ((isSkipThisMessage(m)) || isDonotDisplayMessage(m)) {
                Log.w(TAG, "do not display message:" + key);
                continue;
            }
            result.add(m);
        }
        Log.i(TAG, "assemble msg end ,size:" + result.size());
        return result;
    }


    /**
     * Three independent checks, any of which hides the message: encrypted content while
     * needShowEncryption is false, undecrypted raw_encryption content in the same mode, and "hide"
     * status. A null message is also hidden.
     */
    @Override
    public boolean isDonotDisplayMessage(ChatMessage message) {
        boolean result = false;
        if (message == null) {
            Log.w(TAG, "message is null do not display it");
            result = true;
        }
        else {
            boolean needshow = needShowEncryption();
            if (!needshow && message.getSecurity().contains("encryption")) {
                Log.w(TAG, "normal mode do not display encrypted message");
                result = true;
            }

            if (!needshow && "raw_encryption".equals(message.getSecurity())) {
                Log.w(TAG, "message is not decrypted do not display");
                result = true;
            }

            if ("hide".equals(message.getStatus())) {
                Log.w(TAG, "message is hidden do not display it");
                result = true;
            }
        }
        return result;
    }

    //following create method is ugly, but ok 
    @Override
    public ChatMessageItem createHeaderItem() {
        // Header and bottom items carry an empty string value, so the instanceof ChatMessage
        // checks elsewhere skip them.
        ChatMessageItem header = new ChatMessageItem();
        header.setType("header");
        header.setValue("");
        return header;
    }

    @Override
    public ChatMessageItem createBottomItem() {
        ChatMessageItem bottom = new ChatMessageItem();
        bottom.setType("bottom");
        bottom.setValue("");
        return bottom;
    }

    @Override
    public ChatMessageItem createTimestampItem(String timeStampStr, long long_ts) {
        // Time items carry a ChatTimeStamp holding both the display text and the millisecond
        // value; the paged insertion code identifies them by the "time" type.
        ChatMessageItem timeItem = new ChatMessageItem();
        ChatTimeStamp timeStam = new ChatTimeStamp();
        timeStam.timeStampStr = timeStampStr;
        timeStam.timeStampLong = long_ts;
        timeItem.setType("time");
        timeItem.setValue(timeStam);
        return timeItem;
    }

    @Override
    public ChatMessageItem createMessageItem(ChatMessage message) {
        // The item type is copied from the message type, which is how getAllImageMessage finds
        // "image" rows.
        ChatMessageItem messageItem = new ChatMessageItem();
        messageItem.setType(message.getType());
        messageItem.setValue(message);
        return messageItem;
    }

    /**
     * Builds a full item list grouped by calendar day: one time item per run of same-day messages,
     * labeled with the first message of the run. Example: messages at day1 10:00, day1 18:00, day2
     * 09:00 give header, time(day1 10:00), m1, m2, time(day2 09:00), m3, bottom. Runs follow the
     * order assembleMessageList returns.
     */
    @Override
    public List<ChatMessageItem> generateChatItems(MessagePool msgPool) {
        Log.i(TAG, "genereate items start on " + DateUtil.getCurDateStr());
        List<ChatMessageItem> items = new ArrayList<ChatMessageItem>();

        //step1: get all messages in pool
        List<ChatMessage> allMsgs = assembleMessageList(msgPool);

        if (allMsgs != null) {
            // add header
            ChatMessageItem header = createHeaderItem();
            items.add(header);

            //loop message list to get message item.
            for (int i = 0; i < allMsgs.size(); ) {
                //create timestamp item and first message item of the day
                ChatMessage msg1 = allMsgs.get(i);
                // Timestamps are parsed as long milliseconds; a non-numeric value throws
                // NumberFormatException and aborts the build.
                Long tm1 = Long.parseLong(msg1.getTimestamp());
                ChatMessageItem item = createTimestampItem(DateUtil.getMDHM(tm1), tm1);
                items.add(item);
                item = createMessageItem(msg1);
                items.add(item);
                int j = i + 1;
                for (; j < allMsgs.size(); j++) {
                    ChatMessage msg2 = allMsgs.get(j);
                    Long tm2 = Long.parseLong(msg2.getTimestamp());
                    // Each message is compared with the run's first message (tm1), not with its
                    // predecessor.
                    if (DateUtil.isTheSameDay(tm1, tm2)) {
                        item = createMessageItem(msg2);
                        items.add(item);
                    }
                    else {
                        break;
                    }
                }
                // j always ends at least at i + 1, so the outer loop always advances past the run
                // it just emitted.
                i = j;

            }
            // add bottom
            ChatMessageItem bottom = createBottomItem();
            items.add(bottom);
            Log.i(TAG, "genetate items end ,size:" + items.size());

        }

        return items;
    }



    @Override
    public void displayMessageByData(final List<ChatMessageItem> items) {
        // mMainThread and mMainHandler come from BasePresenterImpl; off the main thread, the list
        // update is posted there so that the adapter is only touched on the UI thread.
        if (Thread.currentThread() != mMainThread) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    inflateAdapter(items);
                }
            });

        } else {
            inflateAdapter(items);
        }
    }

    /**
     * Replaces the list contents with items and inflates the adapter. Items are expected to
     * include their own header and bottom, as generateChatItems provides. When the list does not
     * exist yet, initChatItems creates it first and its placeholder items are cleared straight
     * away.
     */
    protected void inflateAdapter(List<ChatMessageItem> items) {
        if (mChatItems != null) {
            mChatItems.clear();
        } else {
            initChatItems();
            mChatItems.clear();
        }
        if (items != null) {
            mChatItems.addAll(items);
        }
        mChatRecordView.inflateAdapter(mChatItems);

    }


    /**
     * Finds the displayed message whose id and unique id both match item's message, and swaps in
     * the new item. Index 0 is skipped because it is the header. The view gets the list index and
     * that index relative to the first visible row; for example, index 12 with first visible 10
     * gives 3.
     */
    @Override
    public void refreshItem(ChatMessageItem item) {

        if(mChatItems != null){
            int index = -1;
            for (int i = 1; i < mChatItems.size(); i++) {
                Object object = mChatItems.get(i).getValue();
                if (object instanceof ChatMessage){
                    ChatMessage m = (ChatMessage)object;
                    if(m.getId().equals(((ChatMessage) item.getValue()).getId()) && m.getUniqueId().equals(((ChatMessage) item.getValue()).getUniqueId())){
                        index = i;
                        break;
                    }
                }
            }
            if (index == -1) {
                Log.d(TAG, "cannot find the view which needs to be updated: " + item.getValue());
                return;
            }
            // update the item value in adapter
            int visiblePosition = mChatRecordView.getFirstVisibleItemPosition();
            mChatItems.set(index, item);
            mChatRecordView.updateItemView(index, (index - visiblePosition + 1));
        }

    }



    @Override
    public void displayAllMessageInPool() {
        // Order matters: reset to header and bottom, collect the filtered messages, sort them with
        // ChatMessageSorter, and only then append them through the newer-page path, which creates
        // the separators. The view then scrolls to the end.
        initChatItems();
        List<ChatMessage> messags = assembleMessageList(mMessagePool);
        Collections.sort(messags, new ChatMessageSorter());
        addOneNewerPageIntoList(messags);
        pushUpChatRecord();
    }



    /**
     * Adds a just-sent message directly above the bottom item, with no separator check. When the
     * pool already holds 100 or more messages, the oldest is evicted from both pool and list
     * first, but only its own item is removed, not any separator above it.
     */
    @Override
    public void handleMsgPoolAfterSend(ChatMessage msg) {
        if (msg != null && !isDonotDisplayMessage(msg)) {
            if (mMessagePool.size() >= 100) {
                ChatMessage oldest = mMessagePool.getoldestMessage();
                if (oldest != null) {
                    mMessagePool.removeOneMessage(oldest.getUniqueId());
                    int p = getMessagePosition(oldest);
                    if(-1!=p) {
                        mChatItems.remove(p);
                    }
                }
            }
            mMessagePool.addOneMessage(msg);
            mChatItems.add(mChatItems.size() - 1, createMessageItem(msg));
            mChatRecordView.notifyDataChanged();
            // The list is re-positioned after 300 ms, or 2000 ms for image messages, so that it
            // settles above the input bar.
            long wait = 300  ;
            if("image".equals(msg.getType())){
                wait = 2000;
            }
            //need to push list view to fit with input message bar
            positionListViewAfterDelayedTime(wait);

        }

    }

    @Override
    public void pushUpChatRecord() {
        mChatRecordView.positioningMessageListView(mChatItems.size(), true, 0);
    }

    /**
     * Schedules a single delayed scroll to the end. Any earlier pending timer is cancelled first,
     * so if two sends come 100 ms apart only the second one's scroll fires. The timer runs on the
     * computation scheduler, and onNext is delivered on the main thread.
     */
    public void positionListViewAfterDelayedTime(long wait) {
        if (mPositionSubscriber != null) {
            mPositionSubscriber.unsubscribe();
        }
        final long starttime = System.currentTimeMillis();
        mPositionSubscriber = new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();

            }

            @Override
            public void onNext(Object o) {
                long end = System.currentTimeMillis();
                Log.i(TAG, "end time,diff:" + (end - starttime) + ",cur thread:" + Thread.currentThread().getName());
                pushUpChatRecord();
            }
        };
        Observable.timer(wait, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(mPositionSubscriber);
    }

    /**
     * Searches from the end because recent messages sit near the bottom, and matches by unique id.
     * Returns -1 for a null message, a missing list or no match.
     */
    @Override
    public int getMessagePosition(ChatMessage msg) {
        int position = -1;
        if (msg != null && mChatItems != null) {
            for (int i = mChatItems.size() - 1; i >= 0; i--) {
                ChatMessageItem item = mChatItems.get(i);
                if (item == null) {
                    Log.w(TAG, "excp br,null item");
                    continue;
                }
                Object obj = item.getValue();
                if (obj instanceof ChatMessage) {
                    ChatMessage temp = (ChatMessage) obj;
                    if (temp.getUniqueId().equals(msg.getUniqueId())) {
                        position = i;
                        break;
                    }
                }


            }

        }
        else {
            Log.w(TAG, "msg is null or items is null");
        }

        return position;
    }

    protected boolean isOnlyWatchSomeGuysMsg() {
        return mCurUserMsg != null && mCurUserMsg.length() > 4;
    }

    /**
     * Returns false only when the sender filter is active and the message came from someone else;
     * null messages count as watched.
     */
    protected boolean isCurrentWatchObject(ChatMessage message) {

        if (message != null && isOnlyWatchSomeGuysMsg()
                && (!message.getFrom().equals(mCurUserMsg))) {
            Log.w(TAG, "not cur only watched object");
            return false;
        }
        return true;
    }

    /**
     * Replaces a message in place. Messages for another peer and hidden ones are ignored.
     * Otherwise the pool entry is updated; when the message is on screen, its item at the same
     * position is swapped for a fresh one, and a message that is not on screen is only added to
     * the pool.
     */
    @Override
    public void justReplaceThisMsg(ChatMessage msg) {
        if (!msg.getWith().equals(mWith)) {
            Log.w(TAG, "not cur user ignore");
        }
        //specail background message do not process
        else if (isDonotDisplayMessage(msg)) {
            Log.w(TAG, "donot display this msg-rplc," + msg);
        }
        else if (isCurrentWatchObject(msg)) {
            int p = getMessagePosition(msg);
            mMessagePool.addOneMessage(msg);
            if (p != -1) {
                mChatItems.remove(p);
                mChatItems.add(p, createMessageItem(msg));
                mChatRecordView.notifyDataChanged();
            }
        }
    }

    @Override
    public void addMessageIntoMessagePool(ChatMessage msg) {
        mMessagePool.addOneMessage(msg);
    }

    /**
     * Collects, in display order, the image messages that have an attachment and whose destroy
     * mode is "never_burn".
     */
    @Override
    public List<ChatMessage> getAllImageMessage() {
        List<ChatMessage> allImageMsg = new ArrayList<ChatMessage>();
        for (ChatMessageItem item : mChatItems) {
            String type = item.getType();
            if ("image".equals(type)) {
                ChatMessage msg = (ChatMessage) item.getValue();
                if (msg != null && msg.getAttachment() != null && "never_burn".equals(msg.getDestroy())) {
                    allImageMsg.add((ChatMessage) item.getValue());
                }
            }
        }
        return allImageMsg;
    }

    @Override
    public void computeUnreadCount(String with) {
    }

    /**
     * Handles scrolling toward the newest messages. The fast-down button is hidden when the last
     * visible row is within 2 of the child count. A newer page is requested from the pool's newest
     * message only when the last visible row is within 40 of the end and no load is running.
     * Example with childCount 100: endP 59 does nothing, 60 loads, and 98 also hides the button.
     */
    @Override
    public void handleUpDragEvent(int firstP, int endP) {
        if (!AKeyManager.isSecurity()) {
            Log.w(TAG, "not sec mode forbidden load msg");
            return;
        }
        if (firstP < 0 || endP < 0) {
            Log.w(TAG, "illegal position ignore,fp:" + firstP + ",ep:" + endP);
            return;
        }
        if (mChatItems == null) {
            Log.w(TAG, "items is null");
            return;
        }

        if (mSessionInfo == null) {
            Log.w(TAG, "not session ,do not load newer page message");
            return;
        }

        //for fast switch button
        int childCount = mChatRecordView.getAllChildViewsCount();
        if (endP >= childCount - 2) {
            mChatRecordView.hideFastDown();
        }
        else {
            mChatRecordView.displayFastDown();
        }

        ChatMessage msg = mMessagePool.getNewestMessage();

        if (msg == null) {
            Log.w(TAG, "do not load in this situation");
        }
        else if (endP < childCount - 40) {
            Log.w(TAG, "do not need load newer page end p is:" + endP + ", child view count:" + childCount);
        }
        else if (isLoadingMessage) {
            Log.w(TAG, "there is another loading message task is running,stop load newer message");
        }
        else {
            loadOneNewerPage(msg, null);
        }
    }

    /**
     * Handles scrolling toward older messages; it does nothing unless the first visible row is at
     * most 40. The anchor is the message with the smallest sequence number, which allows a server
     * fetch; when there is none, it falls back to the oldest message and a local-only load.
     */
    @Override
    public void handleDownDragEvent(int firstP, int endP) {
        if (!AKeyManager.isSecurity()) {
            Log.w(TAG, "not sec mode forbidden load msg");
            return;
        }
        if (firstP < 0 || endP < 0) {
            Log.w(TAG, "illegal position ignore,fp:" + firstP + ",ep:" + endP);
            return;
        }
        if (mChatItems == null) {
            Log.w(TAG, "items is null");
            return;
        }

        //for fast switch button
        int childCount = mChatRecordView.getAllChildViewsCount();
        if (endP >= childCount - 2) {
            mChatRecordView.hideFastDown();
        }
        else {
            mChatRecordView.displayFastDown();
        }

        if (firstP > 40) {
            Log.w(TAG, "first p is more than double messages'count in  page" + firstP);
            return;
        }

        if (mSessionInfo == null) {
            Log.w(TAG, "null session ,do not load older page message");
            return;
        }


        ChatMessage msg = null;
        // The session's first server sequence number marks the start of the conversation's
        // history.
        long firstServerSeqNO = mSessionInfo.getFirstMessageSeqNo();
        boolean needLoadFromServer = true;
        msg = mMessagePool.getSmallestSeqNOMessage();
        if (msg == null) {
            needLoadFromServer = false;
            msg = mMessagePool.getoldestMessage();
        }

        // Stays -1 when the pool is empty.
        long firstLocalSeqNO = -1;
        if (msg != null) {
            firstLocalSeqNO = msg.getmSeqNO();
            Log.i(TAG, "find oldest msg,seqNO:" + firstLocalSeqNO + ",uid:" + msg.getUniqueId());
        }


        // The local history already reaches the server's first message, so nothing older exists.
        // Example: server first 1, local first 1 means done; local first 21 falls through to the
        // next branch and loads an older page.
        if (firstLocalSeqNO > 0 && firstLocalSeqNO <= firstServerSeqNO) {
            Log.w(TAG, "do not need older message,first local seqNO:" + firstLocalSeqNO
                    + ",first server seqNO:" + firstServerSeqNO);
        }
        else if (firstLocalSeqNO > firstServerSeqNO) {
            if (firstP > 40) {
                Log.w(TAG, "you should not load older message in here:" + firstP);
            }
            else {
                if (isLoadingMessage) {
                    Log.w(TAG, "had loading message,pls wait");
                }
                else {
                    loadOneOlderPage(msg, null, needLoadFromServer);
                }
            }
        }
        else if (!isLoadingMessage) {
            if (firstLocalSeqNO <= 0) {
                loadOneOlderPage(msg, null, needLoadFromServer);
            }
            else {
                Log.w(TAG, "what's the ghost,f-l:" + firstLocalSeqNO + ",f-s:" + firstServerSeqNO);
            }
        }
        else {
            Log.w(TAG, "there is older message ,bug has load task exist,so load later");
        }
    }

    //add older page messages into list, newest first
    protected int addOneOlderPageSingleMsgIntoList(List<ChatMessage> list) {
        int addItemCount = 0;
        if (list != null && list.size() != 0) {
            int len = list.size();
            for (int i = len - 1; i >= 0; i--) {
                ChatMessage m = list.get(i);
                addItemCount = addItemCount
                        + addOneOlderMessageIntoListWithoutNotifyDataChanged(m);
                addMessageIntoMessagePool(m);
            }
            mChatRecordView.notifyDataChanged();
        }
        else {
            Log.w(TAG, "older page is empty");

        }
        return addItemCount;
    }

    /**
     * Appends each message above the bottom item in list order, so the input should be ascending.
     * Returns the number of items added, counting separators, and notifies once at the end.
     */
    protected int addOneNewerPageIntoList(List<ChatMessage> list) {
        int addItemCount = 0;
        if (list != null && list.size() != 0) {
            int len = list.size();
            for (int i = 0; i < len; i++) {
                ChatMessage m = list.get(i);
                addItemCount = addItemCount
                        + addOneNewerMessageIntoListWithoutNotifyDataChanged(m);
                addMessageIntoMessagePool(m);
            }
            mChatRecordView.notifyDataChanged();
        }
        else {
            Log.w(TAG, "newer page is empty");
        }
        return addItemCount;
    }

    //can this message item can be added safely?
    protected boolean needAddOneMessageItem(ChatMessageItem item) {
        boolean result = true;
        Object object = item.getValue();
        if (object instanceof ChatMessage) {
            ChatMessage msg = (ChatMessage) object;
            int index = getMessagePosition(msg);
            if (index != -1) {
                result = false;
            }
        }
        return result;
    }

    //return increasement count
    protected int addOneOlderMessageIntoListWithoutNotifyDataChanged(ChatMessage msg) {

        if (mChatItems.size() < 2) {
            Log.w(TAG, "illegal size ignore");
            return 0;
        }
        else if (isSkipThisMessage(msg) || isDonotDisplayMessage(msg)) {
            Log.w(TAG, "for some reason skip this message-add-old:" + msg);
            return 0;
        }
        //add into  message pool
        addMessageIntoMessagePool(msg);
        ChatMessageItem msgItem = createMessageItem(msg);
        long timestamp = Long.parseLong(msg.getTimestamp());
        //add into list
        if (mChatItems.size() == 2) {
            ChatMessageItem timeItem = createTimestampItem(DateUtil
                    .getMDHM(timestamp), timestamp);
            if (needAddOneMessageItem(msgItem)) {
                mChatItems.add(1, timeItem);
                mChatItems.add(2, msgItem);
                return 2;
            }
            else {
                return 0;
            }
        }


        ChatMessageItem item = mChatItems.get(1);
        String type = item.getType();
        // When a separator is at the top, the older message goes above it (returns 1); the
        // existing separator then sits between it and the next newer message.
        if ("timestamp".equals(type) || "time".equals(type)) {
            if (needAddOneMessageItem(msgItem)) {
                mChatItems.add(1, msgItem);
                return 1;
            }
            else {
                return 0;
            }
        }

        // Covers NumberFormatException from the timestamps. If the top item is neither a separator
        // nor a message, nothing is inserted and 0 is returned.
        try {
            Object obj = item.getValue();
            if (obj instanceof ChatMessage) {
                ChatMessage m = (ChatMessage) item.getValue();
                long time1 = Long.parseLong(m.getTimestamp());
                long time2 = Long.parseLong(msg.getTimestamp());
                // Example: the current top message is at 10:10 and msg is at 10:00. The gap of
                // 600000 exceeds 300000, so msg goes to index 1 and a time item labeled 10:10 goes
                // to index 2, above the newer message.
                if (time1 - time2 > MSG_TIME_INTERVAL_THRESHOLD) {
                    if (needAddOneMessageItem(msgItem)) {
                        mChatItems.add(1, msgItem);
                        mChatItems.add(2, createTimestampItem(DateUtil
                                .getMDHM(time1), time1));
                        return 2;
                    }
                    else {
                        return 0;
                    }
                }
                else {
                    if (needAddOneMessageItem(msgItem)) {
                        mChatItems.add(1, msgItem);
                        return 1;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    //return increasement count
    private int addOneNewerMessageIntoListWithoutNotifyDataChanged(ChatMessage msg) {
        int itemCount = mChatItems.size();
        if (itemCount < 2) {
            Log.i(TAG, "illegal size ignore");
            return 0;
        }
        else if (isSkipThisMessage(msg) || isDonotDisplayMessage(msg)) {
            Log.w(TAG, "for some reason skip this message-add-new:" + msg);
            return 0;
        }
        ChatMessageItem msgItem = createMessageItem(msg);
        long timestamp = Long.parseLong(msg.getTimestamp());
        if (itemCount == 2) {
            ChatMessageItem timeItem = createTimestampItem(DateUtil
                    .getMDHM(timestamp), timestamp);
            if (needAddOneMessageItem(msgItem)) {
                mChatItems.add(1, timeItem);
                mChatItems.add(2, msgItem);
                return 2;
            }
            else {
                return 0;
            }

        }
        ChatMessageItem item = mChatItems.get(itemCount - 2);

        try {
            Object object = item.getValue();
            //normal message
            if (object instanceof ChatMessage) {
                ChatMessage m = (ChatMessage) object;
                long time1 = Long.parseLong(m.getTimestamp());
                long time2 = Long.parseLong(msg.getTimestamp());
                if (time2 - time1 > MSG_TIME_INTERVAL_THRESHOLD) {
                    if (needAddOneMessageItem(msgItem)) {
                        // Inserting at itemCount - 1, the bottom's index, pushes the bottom down
                        // one, so the message at itemCount still lands above it. Example: [h, t,
                        // a, b, bottom] with itemCount 5 becomes [h, t, a, b, time, msg, bottom].
                        mChatItems.add(itemCount - 1, createTimestampItem(DateUtil.getMDHM(time2), time2));
                        mChatItems.add(itemCount, msgItem);
                        return 2;
                    }
                    else {
                        return 0;
                    }

                }
                else {
                    if (needAddOneMessageItem(msgItem)) {
                        mChatItems.add(itemCount - 1, msgItem);
                        return 1;
                    }
                }
            }
            //time stamp message, just append
            else if (object instanceof ChatTimeStamp) {
                if (needAddOneMessageItem(msgItem)) {
                    mChatItems.add(itemCount - 1, msgItem);
                    return 1;
                }
            }
            else {
                if (needAddOneMessageItem(msgItem)) {
                    mChatItems.add(itemCount - 1, msgItem);
                    return 1;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Trims from the newest end once the list has 100 or more items. It walks upward from the row
     * above the bottom and removes up to 20 message rows, along with their pool entries.
     * Separators met on the way are also removed; they do not count toward the 20 but are included
     * in the returned total.
     */
    protected int removeNewerPage() {
        if (mChatItems == null || mChatItems.size() < 100) {
            Log.w(TAG, "message is not so much enough,do not remove current count:" + (mChatItems != null ? mChatItems.size() : 0));
            return 0;
        }
        int lastPosition = mChatItems.size();
        int currentRemoveCount = 0;
        int removeItemCount = 0;
        // Walking downward while removing at i leaves lower indexes unchanged, so no item is
        // skipped.
        for (int i = lastPosition - 2; i > 0; i--) {
            ChatMessageItem item = mChatItems.get(i);
            Object obj = item.getValue();
            String type = item.getType();

            if (currentRemoveCount >= 20) {
                break;
            }
            else if ("timestamp".equals(type) || "time".equals(type)) {
                mChatItems.remove(item);
                removeItemCount++;
                continue;
            }
            else if (obj instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage) obj;
                if (msg != null) {
                    mMessagePool.removeOneMessage(msg.getUniqueId());
                }
            }
            boolean removeResult = mChatItems.remove(item);
            if (removeResult) {
                currentRemoveCount++;
                removeItemCount++;
            }
        }
        isNeedLoadNewer = true;
        mChatRecordView.notifyDataChanged();
        return removeItemCount;
    }

    /**
     * Trims from the oldest end once the list has 100 or more items, always taking index 1 because
     * each removal shifts the next item up. The target is the pool size modulo 20, or 20 when it
     * divides evenly: a pool of 95 gives 15 and a pool of 100 gives 20. Separators are removed but
     * not counted in the return value.
     */
    protected int removeOlderPage() {
        if (mChatItems == null || mChatItems.size() < 100) {
            Log.w(TAG, "message is not so much enough,do not remove oldest page:" + (mChatItems != null ? mChatItems.size() : 0));
            return 0;
        }
        int itemLen = mChatItems.size();
        int currentRemoveCount = 0;
        int willRemoveTotalCount = mMessagePool.size() % 20;
        if (willRemoveTotalCount == 0) {
            willRemoveTotalCount = 20;
        }

        for (int i = 1; i < itemLen; i++) {
            ChatMessageItem item = mChatItems.get(1);
            Object obj = item.getValue();
            String type = item.getType();
            if ("timestamp".equals(type) || "time".equals(type)) {
                mChatItems.remove(item);
                continue;
            }
            else if (obj instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage) obj;
                if (msg != null) {
                    mMessagePool.removeOneMessage(msg.getUniqueId());
                }
            }
            boolean removeResult = mChatItems.remove(item);
            if (removeResult) {
                currentRemoveCount++;
            }
            if (currentRemoveCount >= willRemoveTotalCount) {
                break;
            }
        }
        isNeedLoadOlder = true;
        mChatRecordView.notifyDataChanged();
        return currentRemoveCount;
    }

    /**
     * Scrolls to a target message, paging toward it when it is not loaded. The target is emitted
     * on the io scheduler and handled on the main thread.
     */
    @Override
    public void jumpToMessage(final ChatMessage msg) {

        if (!AKeyManager.isSecurity()) {
            Log.w(TAG, "not sec mode forbidden load msg");
            return;
        }

        Subscriber<ChatMessage> jumpToSpecificdMessage = new Subscriber<ChatMessage>() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "load  target message is over");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.w(TAG, "load target message error");
            }

            @Override
            public void onNext(ChatMessage chatMessage) {

                if (chatMessage == null || chatMessage.getUniqueId() == null) {
                    Log.w(TAG, "message is null do not continue next" + chatMessage);
                    return;
                }
                // If the target is in the pool and on screen, the list scrolls to it; a row within
                // the last two positions uses p + 1.
                boolean isMsginPool = mMessagePool.containsKey(chatMessage.getUniqueId());
                int p = getMessagePosition(chatMessage);
                Log.i(TAG, "start execute on next");
                if (isMsginPool) {
                    Log.i(TAG, "start execute on next-in-pool");
                    if (-1 != p) {
                        int msgCount = mChatItems.size();
                        Log.i(TAG, "find target message ,position to it,total count:" + msgCount + ",p:" + p);
                        mChatRecordView.positioningMessageListView(p >= msgCount - 2 ? p + 1 : p, true, 0);
                    }
                    else {
                        Log.w(TAG, "some data synchronize error pls fix it.");
                    }

                }
                else {
                    Log.i(TAG, "start execute on next-not -in-pool");
                    ChatMessage oldestMsg = mMessagePool.getoldestMessage();
                    ChatMessage newestMsg = mMessagePool.getNewestMessage();
                    // Each bound defaults to the target's own time, so with an empty pool t1 = t2
                    // = t3 and the first branch only logs.
                    long t1 = Long.parseLong(chatMessage.getTimestamp());
                    if (oldestMsg != null) {
                        t1 = Long.parseLong(oldestMsg.getTimestamp());
                    }
                    long t2 = Long.parseLong(chatMessage.getTimestamp());
                    if (newestMsg != null) {
                        t2 = Long.parseLong(newestMsg.getTimestamp());
                    }
                    long t3 = Long.parseLong(chatMessage.getTimestamp());
                    if (t1 <= t3 && t3 <= t2) {
                        Log.w(TAG, "some error happened,pls fix it");
                    }
                    else if (t3 < t1) {
                        Log.i(TAG, "not in current message pool load older page,older seqno:" + oldestMsg.getmSeqNO());
                        mChatRecordView.positioningMessageListView(0, false, 0);
                        loadOneOlderPage(oldestMsg, chatMessage, false);
                    }
                    else if (t2 < t3) {
                        Log.i(TAG, "not in current message pool load newer page,newest seqno:" + newestMsg.getmSeqNO());
                        mChatRecordView.positioningMessageListView(mChatItems.size(), false, 0);
                        loadOneNewerPage(newestMsg, chatMessage);
                    }
                    else {
                        Log.w(TAG, "other br can not position message,t1:" + t3 + ",t2:" + t1 + ",t3:" + t2);
                    }

                }
            }


        };

        Observable.create(new Observable.OnSubscribe<ChatMessage>() {
            @Override
            public void call(Subscriber<? super ChatMessage> subscriber) {
                ChatMessage m = msg;
                if (m == null) {
                    Log.i(TAG, "target  message is null load from db");
                }
                if (m == null) {
                    Log.w(TAG, "there is nothing  message");
                    subscriber.onCompleted();
                    subscriber.unsubscribe();
                    return;
                }
                Log.i(TAG, "target  message ,uid:" + m.getUniqueId() + ":" + m.getTime());
                subscriber.onNext(msg);
                subscriber.onCompleted();
                subscriber.unsubscribe();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(jumpToSpecificdMessage);
    }

    /**
     * Looks the message up by unique id through MessageManager on the io scheduler, then runs the
     * object-based jumpToMessage on the main thread; a null result is only logged.
     */
    public void jumpToMessage(String uid){
        Log.i(TAG, "start jump to message:" + uid);
        Observable.create(new Observable.OnSubscribe<ChatMessage>() {
            @Override
            public void call(Subscriber<? super ChatMessage> subscriber) {
                ChatMessage msg =  MessageManager.getInstance().getOneMessageByUniqueId(uid);
                subscriber.onNext(msg);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ChatMessage>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(ChatMessage chatMessage) {
                if(chatMessage != null) {
                    Log.i(TAG,"really jump to msg" + chatMessage);
                    jumpToMessage(chatMessage);
                }
                else {
                    Log.w(TAG,"msg is null:" + uid);
                }
            }
        });
    }

    /**
     * Jumps to the conversation's latest message: the last session message from MessageManager, or
     * the pool's newest when that is null. Nothing is emitted without session info, so no jump
     * happens then.
     */
    @Override
    public void jumpToMessageListBottom() {

        if (!AKeyManager.isSecurity()) {
            Log.w(TAG, "not sec mode forbidden load msg");
            return;
        }

        Subscriber<ChatMessage> findMessageSubscriber = new Subscriber<ChatMessage>() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "here you are ,find complete");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.w(TAG, "you want to bottom ,but unfortunately some error happen");
            }

            @Override
            public void onNext(ChatMessage chatMessage) {
                //hide fast down button
                mChatRecordView.hideFastDown();
                jumpToMessage(chatMessage);
            }
        };
        Observable.create(new Observable.OnSubscribe<ChatMessage>() {
            @Override
            public void call(Subscriber<? super ChatMessage> subscriber) {
                ChatMessage msg = null;
                if (mSessionInfo != null) {
                    msg = MessageManager.getLastSessionMessage(mWith);
                    if (msg == null) {
                        msg = mMessagePool.getNewestMessage();
                    }
                    subscriber.onNext(msg);
                    subscriber.onCompleted();
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(findMessageSubscriber);
    }
    @Override
    public void handleSessionSyncFinishEvent() {
        Log.i(TAG, "receive session sync finish event start try to pull message if necessary");
        handleUpDragEvent(mChatRecordView.getFirstVisibleItemPosition(), mChatRecordView.getLastVisibleItemPosition());
        updateMsgsWhenSessionSyncFinish();
    }
    /**
     * Picks the sequence range whose statuses are re-pulled: from the oldest non-tip message up to
     * the biggest local sequence number, raised to the server's first when the biggest is below
     * it. Example: old 5, big 30, server first 10 gives (5, 30); old 5, big 8 gives (5, 10). It
     * only runs when all three values are positive.
     */
    private void updateMsgsWhenSessionSyncFinish() {
        if(mSessionInfo == null){
            Log.w(TAG,"session is null");
            return;
        }
        long firstSeqNoServer = mSessionInfo.getFirstMessageSeqNo();
        if(firstSeqNoServer > 0) {
            ChatMessage oldMsg =mMessagePool.getoldestMessageExceptTips();
            ChatMessage bigMsg = mMessagePool.getBigestSeqNOMessage();
            if(oldMsg == null || bigMsg == null){
                Log.w(TAG,"msg is null");
            }
            else{
                long oldMsgSeqNo = oldMsg.getmSeqNO();
                long bigMsgSeqNo = bigMsg.getmSeqNO();
                Log.i(TAG,"oldMsgSeqNo:" + oldMsgSeqNo + ",bigMsgSeqNo:" + bigMsgSeqNo
                        + ",firstSeqNoServer:" +firstSeqNoServer);
                if(oldMsgSeqNo > 0 && bigMsgSeqNo > 0) {
                    if (bigMsgSeqNo < firstSeqNoServer) {
                        loadStatus(oldMsgSeqNo, firstSeqNoServer);
                    }
                    else {
                        loadStatus(oldMsgSeqNo, bigMsgSeqNo);
                    }
                }
            }
        }
    }
    /**
     * Pulls the statuses for the session's sequence range on the io scheduler and applies them on
     * the main thread. Deleted or hidden messages are removed from the pool and the list; for the
     * others, the read status is copied when it differs and a non-null status is copied. A null
     * pull result emits nothing.
     */
    protected void loadStatus(final long firstSeqNO,final long lastSeqNO){
        Subscriber<List<ChatMessage>> mLoadStatusSubscriber = new Subscriber<List<ChatMessage>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                    e.printStackTrace();
            }

            @Override
            public void onNext(List<ChatMessage> statusList) {
                for(ChatMessage statusMsg:statusList){
                    if(statusMsg == null){
                        Log.w(TAG,"unfortunately statusMsg is null");
                    }
                    else {
                        String uId = statusMsg.getUniqueId();
                        ChatMessage msgInPool = mMessagePool.getOneMessage(uId);
                        String newStatus = statusMsg.getReadStatus();
                        if(msgInPool == null){
                            Log.w(TAG, "msgInPool is empty,some error happen,this msg should be exist in message pool\uff1a" + uId + ",status:" + newStatus);
                        }
                        else {
                            //if the message is deleted remove it form pool
                            String status = statusMsg.getStatus();
                            if("delete".equals(status) || "hide".equals(status)){
                                mMessagePool.removeOneMessage(uId);
                                removeMessage(msgInPool);
                            }else {
                                if (newStatus != null) {
                                    if (!msgInPool.getReadStatus().equals(newStatus)) {
                                        msgInPool.setReadStatus(newStatus);
                                    }
                                }
                                if (status != null) {
                                    msgInPool.setStatus(status);
                                }

                            }
                        }
                    }
                }
                // One notify after the whole batch, instead of one per message.
                mChatRecordView.notifyDataChanged();
            }
        };
        Observable.create(new Observable.OnSubscribe<List<ChatMessage>>() {
            @Override
            public void call(Subscriber<? super List<ChatMessage>> subscriber) {
                SessionExtension session = mSessionInfo;
                if(session == null){
                    Log.w(TAG,"session info is null");
                }
                else{
                    List<ChatMessage> statusList = MessageManager.pullSingleChatMessageStatus(session.getSessionId(), firstSeqNO, lastSeqNO);
                    if(statusList == null){
                        Log.w(TAG,"after pulling message status,result is empty");
                    }
                    else {
                        subscriber.onNext(statusList);
                        subscriber.onCompleted();
                        subscriber.unsubscribe();
                    }
                }
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(mLoadStatusSubscriber);
    }

    /**
     * Has no value set; removeMessage treats this type like a time separator when deciding whether
     * to drop the row above a removed message.
     */
    public ChatMessageItem createHistoryMessageHint() {
        ChatMessageItem item = new ChatMessageItem();
        item.setType("history_msg_hint");
        return item;
    }

    @Override
    public void destroy() {

        if (mLoadMessageSubscriber != null) {
            mLoadMessageSubscriber.unsubscribe();
            mLoadMessageSubscriber = null;
        }

        if (mLoadNewPageSubscriber != null) {
            mLoadNewPageSubscriber.unsubscribe();
            mLoadNewPageSubscriber = null;
        }

        if (mLoadOldPageSubscriber != null) {
            mLoadOldPageSubscriber.unsubscribe();
            mLoadOldPageSubscriber = null;
        }

    }

    /**
     * Returns null when the pool or the uid is null, or when the uid is not loaded.
     */
    @Override
    public  ChatMessage getOneMessageByUid(String uId){
        ChatMessage result = null;
        if(mMessagePool != null && uId != null){
            result = mMessagePool.getOneMessage(uId);
        }
        else{
            Log.w(TAG,"get one message failed for null message pool or uid:" + uId);
        }
        return result;
    }



    /**
     * Removes, through removeMessage so rows and orphaned separators go too, every pooled message
     * sent by src (exact match or substring of the sender) at or before timestamp. Example: with
     * timestamp 1000, a message from src at 900 is removed and one at 1100 stays.
     */
    @Override
    public void handleJidRemoteDestroy(String src,long timestamp){
        if(src  == null || timestamp < 0){
            Log.w(TAG,"illegal params do not handle remote destroy");
            return;
        }
        // Keys are gathered before any removal, because removeMessage changes the pool.
        ArrayList<String> localIds = new ArrayList<String>();
        mMessagePool.entrySet();
        for (String k : mMessagePool.keySet()) {
            ChatMessage temp = mMessagePool.getOneMessage(k);
            long msgTimestamp = Long.parseLong(temp.getTimestamp());
            if ((src.equals(temp.getFrom()) || temp.getFrom().contains(src)) && msgTimestamp <= timestamp) {
                    localIds.add(k);
                }
        }
        for (String localId : localIds) {
            removeMessage(mMessagePool.getOneMessage(localId));
        }
    }

    @Override
    public SessionExtension getSessionInfo() {
        return mSessionInfo;
    }

}
