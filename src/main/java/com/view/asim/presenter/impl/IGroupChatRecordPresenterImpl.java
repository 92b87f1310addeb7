/*
 * Shows a group chat's message history. It loads pages of messages from the local database,
 * filtered by one of three view modes: a single sender, blackboard "attention" messages, or the
 * group's special-attention list. When the local record falls behind the session's sequence
 * numbers, it tops the pages up from the server. Each load runs an Rx chain on an io thread that
 * emits the database page and then any pulled server page, and a main-thread subscriber merges
 * each batch into the inherited mChatItems and mMessagePool and repositions the list view. The
 * mode fields must be set before a load, because both the database query and
 * shouldPullMessageFromServer read them. Refresh, sync-finish and remote-destroy events edit the
 * pool and item list in place, and checkAtMessage keeps the @-mention hint in IOtherGroupView
 * current.
 */
package com.view.asim.presenter.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.view.asim.activity.im.BaseChatActivity;
import com.view.asim.dbg.Log;
import com.view.asim.event.DelReplyViewWhenRemoteDestroy;
import com.view.asim.event.GroupRemoteDestroyEvent;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.SendGroupTxtMessageEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.Group;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.User;
import com.view.asim.utils.StringUtil;
import com.view.asim.view.intfer.IChatRecordView;
import com.view.asim.view.intfer.IOtherGroupView;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Group-chat presenter built on IChatRecordPresenterImpl; the list, pool, session, chat-partner
 * and loader-subscriber fields it uses come from that base class and are shared with its methods.
 */
public class IGroupChatRecordPresenterImpl extends IChatRecordPresenterImpl {

    private String TAG = "IGroupChatRecordPresenterImpl";
    /**
     * Subscriber of the latest at-message lookup; each checkAtMessage call unsubscribes the old
     * one before replacing it, and destroy clears it.
     */
    protected Subscriber mCheckAtMessageSubsriber;
    /**
     * Jid of the single sender being watched. When non-null, isDonotDisplayMessage hides every
     * message from any other full jid, and checkAtMessage only shows hints from this sender. When
     * non-empty, server pulls are skipped.
     */
    private String mCurUserMsg;
    /**
     * Blackboard mode flag. The value "attention" limits display to messages whose attention field
     * is "attention" and disables server pulls; the value is also passed to every database query.
     */
    private String mBlackboardSwitch;
    /**
     * Special-attention flag. The value "spec_attn_on" makes queries pass the group's attention
     * list, makes the display filter hide the user's own messages and those from senders not in
     * that list, and disables server pulls.
     */
    private String mSpecialAttentionSwitch;
    private IOtherGroupView mOtherView;
    private Group mGroup;

    /**
     * Passes the group name to the base class as the chat partner and looks up the session under
     * the same name; the load paths check mSessionInfo for null before any server pull.
     */
    public IGroupChatRecordPresenterImpl(IChatRecordView iView, IOtherGroupView iOtherView, Context context, Group group) {
        super(iView, context, group.getName());
        mGroup = group;
        mSessionInfo = SessionManager.getInstance().getSession(mGroup.getName());
        mOtherView = iOtherView;
    }

    /**
     * Stored only; takes effect on the next load, query or display check rather than refreshing
     * the current list.
     */
    public void setmBlackboardSwitch(String mBlackboardSwitch) {
        this.mBlackboardSwitch = mBlackboardSwitch;
    }

    public void setmSpecialAttentionSwitch(String mSpecialAttentionSwitch) {
        this.mSpecialAttentionSwitch = mSpecialAttentionSwitch;
    }

    /**
     * Sets the single-sender filter used by later queries, display checks and at-hint checks; pass
     * null to watch everyone.
     */
    public void setOnlyWatchSomebody(String jid){
        mCurUserMsg = jid;
    }

    @Override
    public void loadMessageFromDatabase(String with, final boolean needBottom) {
        // Runs before the security check, so outside security mode the list is still reset, just
        // left with no messages.
        initChatItems();

        if (!AKeyManager.isSecurity()){
            Log.w(TAG,"not security mode");
            return;
        }

        // The pool is emptied so the fresh database page and later pulls are merged against only
        // what this load brings in.
        mMessagePool.clear();

        String specifiedUser = mCurUserMsg;
        String blackboardMsg = mBlackboardSwitch;
        JSONArray attenList = null;
        if ("spec_attn_on".equals(mSpecialAttentionSwitch)){
            attenList = mGroup.getmAttentionList();
        }

        final List<ChatMessage> msgsFromDB = MessageManager.getInstance().queryGroupMessageList(with,0,
                100, blackboardMsg, specifiedUser, attenList);
        // Merged synchronously so local messages are in mChatItems before the background pull
        // starts; loadStatus then gets the oldest and newest seqNO of this page.
        addOneNewerPageIntoList(msgsFromDB);
        if (msgsFromDB != null && msgsFromDB.size() > 0){
            loadStatus(msgsFromDB.get(0).getmSeqNO(),msgsFromDB.get(msgsFromDB.size() -1).getmSeqNO());
        }

        // Cancels the previous load so a slower earlier pull cannot merge its results into the
        // list this call just rebuilt.
        if (mLoadMessageSubscriber != null){
            mLoadMessageSubscriber.unsubscribe();
        }

        mLoadMessageSubscriber = new Subscriber<List<ChatMessage>>() {
           @Override
           public void onCompleted() {
               Log.i(TAG,"load message task complete");
               // One-shot flag: the forward check runs once after a load and is then cleared. The
               // cast requires mContext to be a BaseChatActivity.
               if (isCheckMessageForward){
                   ((BaseChatActivity)mContext).maybeTransformMessage();
                   isCheckMessageForward = false;
               }
               // Reached on every non-error path of the worker, including early returns, so the
               // at-hint is refreshed after each initial load.
               checkAtMessage();

               // The target uid is consumed here and cleared before the timer starts, so a later
               // load does not jump again to the same message.
               final String pUid = mPositionMsgUid;
               mPositionMsgUid = null;
               if (!TextUtils.isEmpty(pUid)){
                   // give the list time to settle before jumping to the target message
                   Observable.timer(1200, TimeUnit.MILLISECONDS)
                           .subscribeOn(Schedulers.computation())
                           .observeOn(AndroidSchedulers.mainThread())
                           .subscribe(new Subscriber<Long>() {
                               @Override
                               public void onCompleted() {
                               }

                               @Override
                               public void onError(Throwable e) {
                               }

                               @Override
                               public void onNext(Long aLong) {
                                   // Runs on the main thread about 1200 ms after the load
                                   // completes.
                                   jumpToMessage(pUid);
                               }
                           });
               }
           }

           @Override
           public void onError(Throwable e) {
               e.printStackTrace();
               Log.w(TAG,"load message task error");
           }

           @Override
           public void onNext(List<ChatMessage> list) {
               if (list == null || list.size() == 0){
                  Log.w(TAG,"list is null");
                  return;
               }
               // Item count before the merge, used to place the history hint and the scroll
               // position at the old and new boundary.
               int originalMsgCount = mChatItems.size();
               int msgCount = list.size();
               Log.i(TAG,"we load message count:"+msgCount+"original count:"+originalMsgCount);

               int addCount = addOneNewerPageIntoList(list);
               // Counts of two or fewer are treated as a list with no earlier messages. Otherwise
               // a hint item is inserted at originalMsgCount - 1. For example, with 12 items
               // before the merge the hint goes to index 11, the slot the last pre-merge item
               // held, and that item shifts down.
               if (originalMsgCount > 2 && addCount > 0){
                   mChatItems.add(originalMsgCount - 1,createHistoryMessageHint());
                   mChatRecordView.notifyDataChanged();
                }

               // With no earlier messages, scroll to the last item. Otherwise scroll to index
               // originalMsgCount, which after the hint insertion (12 in the example) is the item
               // right after the hint.
               if (originalMsgCount <=2){
                   mChatRecordView.positioningMessageListView(mChatItems.size() - 1,false,0);
               }
               else if (originalMsgCount > 2){
                   mChatRecordView.positioningMessageListView(originalMsgCount,false,0);
               }

               loadStatus(list.get(0).getmSeqNO(),list.get(list.size() - 1).getmSeqNO());

               Log.i(TAG,"original message count is :"+originalMsgCount);
           }
       };

        // Background part of the initial load, subscribed on io and observed on the main thread.
        // It decides whether and how to pull newer messages from the server.
        Observable.create(new Observable.OnSubscribe<List<ChatMessage>>() {
            @Override
            public void call(Subscriber<? super List<ChatMessage>> subscriber) {
                // Walks the database page backward from its newest message, keeping the largest
                // positive seqNO seen, and stops after the first message with hasNormalSeqNO or
                // after the whole page. For example, if the last two entries lack a normal seqNO
                // and have seqNO 0 and the third-last has 40, the result is 40 after three steps.
                // An empty page leaves lastLocalSeqNO at 0.
                int loadMsgCount = msgsFromDB == null ? 0 : msgsFromDB.size();
                long lastLocalSeqNO = 0;
                ChatMessage lastLocalMsg = null;
                long temSeqNO = -1;
                int i = 0;
                do {
                    if (loadMsgCount > 0){
                        lastLocalMsg = msgsFromDB.get(loadMsgCount - i - 1);
                    }

                    if (lastLocalMsg != null){
                        temSeqNO = lastLocalMsg.getmSeqNO();
                    }

                    if (temSeqNO > 0 && temSeqNO > lastLocalSeqNO){
                        lastLocalSeqNO = temSeqNO;
                    }
                    ++i;
                }while (lastLocalMsg != null && !lastLocalMsg.hasNormalSeqNO() && i < loadMsgCount);

                // With no session there is nothing to compare against, so the chain completes and
                // the completion handler still runs.
                SessionExtension sessionInfo =  mSessionInfo;
                if (sessionInfo == null){
                    Log.w(TAG,"session is null can not load more message");
                    subscriber.onCompleted();
                    return;
                }

                long temSeqNO1 = sessionInfo.getLocalLastMessageSeq();
                Log.i(TAG,"session info-last-local-seqNO:"+temSeqNO1+",original seqNO:"+lastLocalSeqNO);
                // Any active filter mode stops the pull here, before sequence numbers are
                // compared.
                boolean shouldPull = shouldPullMessageFromServer();
                if (!shouldPull){
                    Log.w(TAG,"do not pull more message from server for some reason");
                    subscriber.onCompleted();
                    return;
                }

                String sessionId = sessionInfo.getSessionId();

                long lastServerSeqNO = sessionInfo.getLastMessageSeqNo();

                List<ChatMessage> pulledMsgs = null;
                Log.i(TAG,"load message from db,last-local-seq:"+lastLocalSeqNO+",last-server-seq:"+lastServerSeqNO);
                // Extra margin added to pull windows beyond the known server seqNO.
                long offset = 20;
                // The newest local message already matches the server's last seqNO, so the session
                // is marked synced and nothing is fetched.
                if (lastLocalSeqNO == lastServerSeqNO) {
                    Log.w(TAG, "local message is new enough do not need load newer message from server");
                    mSessionInfo.setMsgSyc(true);
                    subscriber.onCompleted();
                    return;
                } else if (lastLocalSeqNO < lastServerSeqNO + offset) {
                    if (lastLocalSeqNO == -1){
                        lastLocalSeqNO = 0;
                    }

                    // If a preload for this session is running, this load does not pull again; it
                    // marks the session synced and completes.
                    boolean isFetching = MessageManager.isPreloadSessionMessage(sessionId);
                    if (isFetching){
                        mSessionInfo.setMsgSyc(true);
                        subscriber.onCompleted();
                        return;
                    }

                    // The preload task is removed before this load pulls the gap itself.
                    MessageManager.removePreloadTask(sessionId);
                    // With no usable local seqNO, it pulls using a negative count, the same form
                    // the older-page path uses, from lastServerSeqNO + 20 for 40 messages. For
                    // example, a server last of 500 gives start 520 and count -40.
                    if (lastLocalSeqNO < 1){
                         pulledMsgs = MessageManager.pullGroupChatMessage(sessionId,lastServerSeqNO + offset, -(20 + offset));
                    }else {
                        // Pulls forward from just past the newest local message, asking for the
                        // gap plus the margin. For example, local 480 and server 500 give start
                        // 481 and count 40.
                        pulledMsgs = MessageManager.pullGroupChatMessage(sessionId,lastLocalSeqNO + 1, lastServerSeqNO - lastLocalSeqNO + offset);
                    }
                }
                else if (lastServerSeqNO < lastLocalSeqNO) {
                    // The local record is ahead of the session's server seqNO, so it pulls a fixed
                    // 20 messages after the newest local one.
                    pulledMsgs = MessageManager.pullGroupChatMessage(mSessionInfo.getSessionId(), lastLocalSeqNO + 1, 20L);
                } else {
                    Log.w(TAG, "should not be here");
                }

                // Marked synced after any pull attempt, whether or not messages came back.
                mSessionInfo.setMsgSyc(true);

                if (pulledMsgs == null){
                    Log.w(TAG,"nothing message will add into message pool");
                    subscriber.onCompleted();
                    return;
                }
                // Only the first 20 pulled messages are emitted, so one pull adds at most 20 items
                // to the list.
                if (pulledMsgs.size() > 20){
                    pulledMsgs = pulledMsgs.subList(0, 20);
                }
                // onNext reaches the main thread before onCompleted, so the merge and hint happen
                // before the at-check and the jump.
                subscriber.onNext(pulledMsgs);
                subscriber.onCompleted();
                subscriber.unsubscribe();
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(mLoadMessageSubscriber);
    }

    /**
     * Server pulls are skipped whenever any filter mode is active. pullGroupChatMessage receives
     * no filter arguments, so its pages would not match a filtered view. Only with all three modes
     * off does this return true.
     */
    private boolean shouldPullMessageFromServer(){
        if ("spec_attn_on".equals(mSpecialAttentionSwitch)){
            Log.w(TAG,"special attention do not need pull message from server");
            return false;
        }

        if ("attention".equals(mBlackboardSwitch)){
            Log.w(TAG,"blackboard message do not need pull message from server");
            return false;
        }

        if (!TextUtils.isEmpty(mCurUserMsg)){
            Log.w(TAG, "only watch some guys");
            return false;
        }

        return true;
    }

    @Override
    public void sendOneMessage(ChatMessage msg) {
        if (msg != null) {
            EventBus.getDefault().post(new SendGroupTxtMessageEvent(msg));
        }
    }

    @Override
    public void removeMessage(ChatMessage msg) {
        // A removed message may have been the latest at-message, so the hint is recomputed after
        // the base removal.
        super.removeMessage(msg);
        checkAtMessage();
    }

    /**
     * Looks up the latest at-message for this chat on an io thread and updates the hint on the
     * main thread. Without a sender filter any found message is shown. With a filter, the hint is
     * shown only if its sender equals mCurUserMsg and is cleared otherwise. A null result clears
     * the hint. Any earlier lookup is cancelled first, so only the newest result reaches the view.
     */
    public void checkAtMessage(){
        if (mCheckAtMessageSubsriber != null){
            mCheckAtMessageSubsriber.unsubscribe();
        }

        mCheckAtMessageSubsriber = new Subscriber<ChatMessage>() {
            @Override
            public void onCompleted() {
                Log.i(TAG,"check at message complete");
            }

            @Override
            public void onError(Throwable e) {
                Log.w(TAG,"check at message error");
                e.printStackTrace();
            }

            @Override
            public void onNext(ChatMessage msg) {
                if (msg != null){
                    Log.i(TAG,"there is at_msg or ref_msg:"+mCurUserMsg);
                    if (mCurUserMsg == null){
                        mOtherView.generateAtTextView(msg);
                    }
                    else{
                        Log.i(TAG, "there is at_msg-clear:"+msg.getFrom());
                        if (mCurUserMsg.equals(msg.getFrom())){
                            mOtherView.generateAtTextView(msg);
                        }else{
                            mOtherView.clearAtMessageHint();
                        }
                    }

                }else{
                    Log.i(TAG,"there are not at_msg");
                    mOtherView.clearAtMessageHint();
                }
            }
        };

        Observable.create(new Observable.OnSubscribe<ChatMessage>() {
            @Override
            public void call(Subscriber<? super ChatMessage> subscriber) {
                // Passes the current security state so the lookup matches the mode the list is
                // shown in.
                ChatMessage msg = MessageManager.getInstance().getLatestAtMessage(mWith,AKeyManager.isSecurity());
                subscriber.onNext(msg);
                subscriber.onCompleted();
                subscriber.unsubscribe();
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(mCheckAtMessageSubsriber);
    }

    @Override
    public boolean needShowEncryption() {
        // Encryption is shown only for a group chat in security mode.
        return mGroup==null? false:AKeyManager.isSecurity();
    }

    @Override
    public boolean isDonotDisplayMessage(ChatMessage message) {
        if (null == message)
            return true;
        boolean isDonotDisplayMessage = super.isDonotDisplayMessage(message);
        // Compares the part of the sender jid before "@" with the user's own name and with the
        // group's attention list.
        if ("spec_attn_on".equals(mSpecialAttentionSwitch)){
            if (AppConfigManager.getInstance().getUsername().equals(message.getFrom().split("@")[0])){
                isDonotDisplayMessage = true;
            }else if (!mGroup.getmAttentionList().contains(message.getFrom().split("@")[0])){
                isDonotDisplayMessage = true;
            }
        }

        // Compares full jids, unlike the special-attention check, which uses bare names.
        if (mCurUserMsg != null && !mCurUserMsg.equals(message.getFrom())){
            isDonotDisplayMessage = true;
        }

        if("attention".equals(mBlackboardSwitch) && !"attention".equals(message.getmAttention())){
            isDonotDisplayMessage = true;
        }

        return isDonotDisplayMessage;
    }

    /**
     * Collects the distinct senders in the pool as bare names keyed by their hashCode, so repeated
     * senders collapse into one entry. Returns null when the pool is empty; messages with no
     * sender are skipped.
     */
    private SparseArray<String> getCurrentChatMember(){
        SparseArray<String> currentMembers = null;
        if (mMessagePool != null && mMessagePool.size() > 0) {
            currentMembers = new SparseArray<String>(mMessagePool.size());
            Iterator<String> keys = mMessagePool.keySet().iterator();
            String key;
            ChatMessage msg;
            while (keys.hasNext()) {
                key = keys.next();
                if (key == null) {
                    continue;
                }
                msg = mMessagePool.getOneMessage(key);
                String from = msg.getFrom();
                if (from == null) {
                    Log.w(TAG, "from is null remove msg excp");
                    continue;
                }
                // Keeps only the part before "@", the form isMemberInGroup is called with.
                String  src = from.split("@")[0];
                currentMembers.put(src.hashCode(),src);
            }
        }

        return currentMembers;
    }

    @Override
    public void handleSyncAllFinishEvent() {
        if (mGroup == null){
            Log.w(TAG,"mgroup is null handle what? just stop");
            return;
        }
        // drop messages of senders who are no longer members of the group
        SparseArray<String> currentMemebers = getCurrentChatMember();
        if (currentMemebers != null) {
            for (int index = 0; index < currentMemebers.size(); ++index) {
                String key = currentMemebers.get(currentMemebers.keyAt(index));
                if (!mGroup.isMemberInGroup(key)) {
                    Log.w(TAG, "member:" + key + " does not exist in group:" + mGroup.getName());
                    // The bare name is turned back into a jid because removeMessageBySrc takes the
                    // sender jid.
                    removeMessageBySrc(StringUtil.getJidByName(key));
                }
            }
        }
        else{
            Log.w(TAG,"no body say any words");
        }

        mChatRecordView.refreshTitle();

        // Rebuilds the displayed list from the pool so the removals above take effect on screen.
        displayAllMessageInPool();
    }


    @Override
    public void handleSessionRemoteDestroy(Object obj) {
        GroupRemoteDestroyEvent event = (GroupRemoteDestroyEvent) obj;
        Log.i(TAG,"group remote destroy:"+event.mGroupSimpleName+",src:"+event.mGroupMemberJid);
        if (mGroup == null){
            Log.w(TAG,"group is null group remote destroy excp");
            return;
        }

        if (mGroup.getSimpleName().equals(event.mGroupSimpleName)){
            Log.i(TAG,"before remove src ,size:"+mChatItems.size());
            removeMessageBySrc(event.mGroupMemberJid);
            displayAllMessageInPool();
            Log.i(TAG,"after remove src ,size:"+mChatItems.size());
            pushUpChatRecord();
        }
    }

    @Override
    public List<ChatMessage> readOlderPageMessageFromDB(String with, String timestamp) {
        String specifiedUser = mCurUserMsg;
        String blackboardMsg = mBlackboardSwitch;
        JSONArray attenList = null;
        if ("spec_attn_on".equals(mSpecialAttentionSwitch)){
            attenList = mGroup.getmAttentionList();
        }

        List<ChatMessage> msgsFromDB = MessageManager.getInstance().queryGroupMessageList(with,timestamp,
                -20,blackboardMsg,specifiedUser, attenList);
        if (msgsFromDB == null || msgsFromDB.size() == 0) {
            Log.w(TAG, "has no more message-in-read-old");
        }
        return msgsFromDB;

    }

    @Override
    public List<ChatMessage> readNewerPageMessageFromDB(String with, String timestamp) {
        String specifiedUser = mCurUserMsg;
        String blackboardMsg = mBlackboardSwitch;
        JSONArray attenList = null;
        if ("spec_attn_on".equals(mSpecialAttentionSwitch)){
            attenList = mGroup.getmAttentionList();
        }

        List<ChatMessage> msgsFromDB = MessageManager.getInstance().queryGroupMessageList(with,timestamp,
                20,blackboardMsg,specifiedUser, attenList);
        if (msgsFromDB == null || msgsFromDB.size() == 0) {
            Log.w(TAG, "has no more message-in-read-new");
        }
        return msgsFromDB;
    }

    @Override
    public void loadOneOlderPage(final ChatMessage msg, final ChatMessage targetMsg, final boolean needLoadFromServer) {
        if(!AKeyManager.isSecurity()){
            Log.w(TAG,"not sec mode forbidden load msg");
            return;
        }

        if (mLoadOldPageSubscriber != null){
            mLoadOldPageSubscriber.unsubscribe();
        }

        mLoadOldPageSubscriber = new Subscriber<List<ChatMessage>>() {
            @Override
            public void onCompleted() {
                Log.w(TAG,"load older page message complete");
                // isLoadingMessage is set at the start of the worker and cleared only here or in
                // onError, so it stays set for the whole chain.
                isLoadingMessage = false;

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                isLoadingMessage = false;
                Log.w(TAG,"load older page message error");
            }

            @Override
            public void onNext(List<ChatMessage> chatMessages) {
                if (chatMessages != null && chatMessages.size() > 0){
                    // keep the previously visible item in place after the older page is prepended
                    int firstVisiblePosition = mChatRecordView.getFirstVisibleItemPosition();
                    int fromTop = mChatRecordView.firstMessageItemFromTop();
                    // The newer page is dropped before the older one is prepended. The view is
                    // then moved down by the number of added items, with the same pixel offset, so
                    // the item the user saw stays in place.
                    removeNewerPage();

                    int addItemCount = addOneOlderPageSingleMsgIntoList(chatMessages);

                    if (addItemCount > 0) {
                        // For example, first visible 3 and 20 added gives position 23, capped at
                        // the item count.
                        int setP = Math.min(mChatItems.size(),firstVisiblePosition + addItemCount);
                        mChatRecordView.positioningMessageListView(setP, false, fromTop);
                    }

                    loadStatus(chatMessages.get(0).getmSeqNO(),chatMessages.get(chatMessages.size() - 1).getmSeqNO());
                }
                else{
                    Log.w(TAG,"no more message in db for loading older");
                }

                // Runs after every batch, so with both a database and a server batch the jump is
                // requested twice.
                if (null != targetMsg){
                    Log.i(TAG,"start jump to target message:"+targetMsg.getUniqueId());
                    jumpToMessage(targetMsg);
                }
            }
        };

        Observable.create(new Observable.OnSubscribe<List<ChatMessage>>() {
            @Override
            public void call(Subscriber<? super List<ChatMessage>> subscriber) {
                isLoadingMessage = true;
                List<ChatMessage> list = null;
                // A null msg skips the database read, leaving loadCount at 0.
                if (msg != null) {
                    list = readOlderPageMessageFromDB(mWith, msg.getTimestamp());
                }

                int loadCount = list != null ? list.size() : 0;
                if (loadCount > 0){
                    subscriber.onNext(list);
                }

                SessionExtension sessionInfo =  mSessionInfo;
                if (sessionInfo == null){
                    Log.w(TAG,"session info is null do not pull more older message");
                    subscriber.onCompleted();
                    subscriber.unsubscribe();
                    return;
                }

                // Without needLoadFromServer only the database page is delivered.
                if (!needLoadFromServer){
                    Log.w(TAG,"do not need load from sever");
                    subscriber.onCompleted();
                    return;
                }

                boolean shouldPull = shouldPullMessageFromServer();
                if (!shouldPull){
                    Log.w(TAG,"do not pull older message from server for some reason");
                    subscriber.onCompleted();
                    return;
                }

                // The starting seqNO is the pool's smallest. The loop then walks the database page
                // forward from its oldest message, keeping any smaller positive seqNO, until a
                // message with a normal seqNO. If the pool is empty, seqNO stays -1, because no
                // positive value is below it, and the pull below is skipped.
                long firstServerSeqNO = sessionInfo.getFirstMessageSeqNo();
                long seqNO = -1;
                ChatMessage firstLocalMsg =mMessagePool.getSmallestSeqNOMessage();
                long temSeqNO = -1;
                if (firstLocalMsg != null) {
                    seqNO = firstLocalMsg.getmSeqNO();
                }

                int i = 0;
                do {
                    if (loadCount > 0){
                        firstLocalMsg = list.get(i);
                    }

                    if (firstLocalMsg != null){
                        temSeqNO = firstLocalMsg.getmSeqNO();
                    }

                    if (temSeqNO > 0 && temSeqNO < seqNO){
                        seqNO = temSeqNO;
                    }

                    ++i;
                }while (firstLocalMsg != null && !firstLocalMsg.hasNormalSeqNO() && i < loadCount);

                Log.i(TAG,"load from db count:"+loadCount+",first seq NO:"+firstServerSeqNO+",seqNO:"+seqNO);
                List<ChatMessage> pulledMsg = null;

                //we just compare if we have more local older message hole.
                //or our older msg 's is new enough we do not pull more older message.
                if (seqNO > 0 && seqNO > (firstServerSeqNO) && loadCount < 20){
                    String sessionId = sessionInfo.getSessionId();
                    // Pulls enough to complete a 20-message page, ending just before the oldest
                    // local seqNO. For example, seqNO 300 with 8 messages from the database gives
                    // start 299 and count -12. Nothing is pulled once seqNO reaches the session's
                    // first server seqNO.
                    pulledMsg = MessageManager.pullGroupChatMessage(sessionId,seqNO - 1, -(20 - loadCount));
                }

                if (pulledMsg != null){
                    subscriber.onNext(pulledMsg);
                }
                else{
                    Log.w(TAG,"load from server nothing-older page");
                }
                subscriber.onCompleted();
                subscriber.unsubscribe();
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(mLoadOldPageSubscriber);
    }

    @Override
    public void loadOneNewerPage(final ChatMessage msg , final ChatMessage targetMsg) {
        if(!AKeyManager.isSecurity()){
            Log.w(TAG,"not sec mode forbidden load msg");
            return;
        }

        if (mLoadNewPageSubscriber != null){
            mLoadNewPageSubscriber.unsubscribe();
        }

        mLoadNewPageSubscriber = new Subscriber<List<ChatMessage>>() {
            @Override
            public void onCompleted() {
                Log.w(TAG,"load newer page message complete");
                isLoadingMessage = false;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                isLoadingMessage = false;
                Log.w(TAG,"load newer page message error");
            }

            @Override
            public void onNext(List<ChatMessage> chatMessages) {
                if (chatMessages != null && chatMessages.size() > 0){
                    int firstVisiblePosition = mChatRecordView.getFirstVisibleItemPosition();
                    int fromTop = mChatRecordView.firstMessageItemFromTop();
                    // The older page is dropped first, and the view is moved up by the removed
                    // count, never below 0. For example, first visible 30 with 20 removed gives
                    // 10.
                    int removeCount = removeOlderPage();

                    addOneNewerPageIntoList(chatMessages);

                    if (removeCount > 0){
                        mChatRecordView.positioningMessageListView(Math.max(firstVisiblePosition - removeCount,0),false,fromTop);
                    }
                    loadStatus(chatMessages.get(0).getmSeqNO(),chatMessages.get(chatMessages.size() - 1).getmSeqNO());
                }
                else{
                    Log.w(TAG,"no more message in db for loading newer");
                }

                if (null != targetMsg){
                    // As in the older-page loader, this can run once per emitted batch.
                    jumpToMessage(targetMsg);
                }
            }
        };

        Observable.create(new Observable.OnSubscribe<List<ChatMessage>>() {
            @Override
            public void call(Subscriber<? super List<ChatMessage>> subscriber) {
                isLoadingMessage = true;
                List<ChatMessage> list = null;
                if (msg != null) {
                    list = readNewerPageMessageFromDB(mWith, msg.getTimestamp());
                }

                int loadCount = list != null ? list.size() : 0;
                if (loadCount > 0){
                    subscriber.onNext(list);
                }

                SessionExtension sessionInfo =  mSessionInfo;
                if (sessionInfo == null){
                    Log.w(TAG,"session info is null do not pull more message");
                    subscriber.onCompleted();
                    subscriber.unsubscribe();
                    return;
                }

                boolean shouldPull = shouldPullMessageFromServer();
                if (!shouldPull){
                    Log.w(TAG,"do not pull newer message from server for some reason");
                    subscriber.onCompleted();
                    return;
                }

                // The starting seqNO is the pool's largest. The loop walks the database page
                // backward from its newest message, keeping any larger positive seqNO, until a
                // message with a normal seqNO.
                long seqNO = -1;
                ChatMessage lastLocalMsg = mMessagePool.getBigestSeqNOMessage();
                long temSeqNO = -1;
                if (lastLocalMsg != null) {
                    seqNO = lastLocalMsg.getmSeqNO();
                }

                int i = 0;
                do {
                    if (loadCount > 0){
                        lastLocalMsg = list.get(loadCount - 1 -i);
                    }

                    if (lastLocalMsg != null){
                        temSeqNO = lastLocalMsg.getmSeqNO();
                    }

                    if (temSeqNO > seqNO && temSeqNO > 0){
                        seqNO = temSeqNO;
                    }
                    ++i;

                }while (lastLocalMsg != null && !lastLocalMsg.hasNormalSeqNO() && i < loadCount);

                long beforeModify = seqNO;
                if (sessionInfo.getLocalLastMessageSeq() > seqNO){
                }

                long lastServerSeqNO = sessionInfo.getLastMessageSeqNo();
                long offset1 = 20;
                Log.i(TAG,"load from db:"+loadCount+",last seq NO:"+lastServerSeqNO+",seqNO:"+seqNO+",before modify:"+beforeModify);
                // Requests 20 - loadCount messages from seqNO + 1. For example, 5 from the
                // database and seqNO 200 give start 201 and count 15. An empty result is only
                // logged.
                if (loadCount < 20){
                    String sessionId = sessionInfo.getSessionId();
                    List<ChatMessage> pulledMsg = MessageManager.pullGroupChatMessage(sessionId,seqNO + 1,offset1 - loadCount);
                    if(pulledMsg != null && pulledMsg.size() > 0) {
                        if (pulledMsg.size() > 20){
                            pulledMsg = pulledMsg.subList(0,20);
                        }
                        subscriber.onNext(pulledMsg);
                    }else{
                        Log.w(TAG,"load from sever nothing-newer page");
                    }
                }
                subscriber.onCompleted();
                subscriber.unsubscribe();
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(mLoadNewPageSubscriber);
    }

    @Override
    public void handleRefreshEvent(final RefreshMessageEvent event) {
        final ChatMessage message = event.mMsg;
        if (message == null){
            new Exception("global refresh").printStackTrace();
            loadMessageFromDatabase(mWith,true);
        }
        else {
            Log.i(TAG,"recv one message in achat,"+message);

            // Messages for other chats are ignored.
            if (!message.getWith().equals(mWith)){
                Log.w(TAG,"not cur user ignore");
                return;
            }

            boolean needReturn = isDonotDisplayMessage(message);
            if (isCurrentWatchObject(message)){
                // Outside security mode only messages whose security is "plain" are applied;
                // filtered messages are also dropped here.
                if ((!AKeyManager.isSecurity() && !message.getSecurity().equals("plain")) || needReturn){
                    Log.w(TAG,"return ,needreturn:" + needReturn);
                    return;
                }
                if("group".equals(message.getChatType()) && "replyMe".equals(message.getReplyInfo())) {
                    // 被回复的人名
                    mOtherView.generateAtTextView(message);
                }
                //被提醒的人名
                JSONArray beAtJids = message.getmBeAtJidsList();
                // Only unread messages that list the user's own name among the at-targets raise
                // the hint. The hint call repeats for each matching entry.
                if ("unread".equals(message.getReadStatus()) && beAtJids != null && beAtJids.size() > 0){
                    User me = ContacterManager.getInstance().getUserMe();
                    for (int index = 0;  index < beAtJids.size(); ++index){
                        if (me.getName() .equals(beAtJids.get(index))) {
                            if ("attention".equals(message.getmAttention()) ) {
                                mOtherView.generateAtTextView(message);
                            } else if ("image".equals(message.getType())
                                    && message.getAttachment().getOriginTextLen() != 0) {
                                mOtherView.generateAtTextView(message);
                            } else {
                                mOtherView.generateAtTextView(message);
                            }
                        }
                    }
                }

                boolean maybeToBottom = false;
                // A message already in the list is either deleted, when the event asks for
                // deletion, or replaced at the same index. The deletion branch returns early, and
                // the removal path refreshes the at-hint.
                int p = getMessagePosition(message);
                if (p != -1){
                    if (event.needDelete){
                        removeMessage(message);
                        EventBus.getDefault().post(new DelReplyViewWhenRemoteDestroy(message));
                        return;
                    }
                    mMessagePool.addOneMessage(message);
                    mChatItems.remove(p);
                    mChatItems.add(p,createMessageItem(message));
                }
                else if (event.needAdd) {

                    maybeToBottom = true;
                    mMessagePool.addOneMessage(message);
                    // New messages go in at size() - 1, ahead of the list's last item.
                    mChatItems.add(mChatItems.size() - 1, createMessageItem(message));
                }
                else{
                    Log.w(TAG,"did not need add into msg pool.");
                }

                int totalCount = mChatRecordView.getAllChildViewsCount();
                int lastVisibleP = mChatRecordView.getLastVisibleItemPosition();
                //The below view items is 2.
                if (totalCount - lastVisibleP <= 2 && maybeToBottom){
                    Log.i(TAG,"push list total count:"+totalCount+",last p:"+lastVisibleP);
                    pushUpChatRecord();
                }
                mChatRecordView.notifyDataChanged();
            }
        }
    }

    /**
     * Runs a separate newer-page chain that pulls server messages past the newest local seqNO,
     * only when no filter blocks pulls. Its subscriber is a local variable, so the field-based
     * cancellation in the other loaders does not apply to it.
     */
    public void loadBlackboardMessage(){
        if(!AKeyManager.isSecurity()){
            Log.w(TAG,"not sec mode forbidden load msg");
            return;
        }
        Subscriber<List<ChatMessage>> mLoadNewPageSubscriber = new Subscriber<List<ChatMessage>>() {
            @Override
            public void onCompleted() {
                Log.w(TAG,"load newer page message complete");
                isLoadingMessage = false;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                isLoadingMessage = false;
                Log.w(TAG,"load newer page message error");
            }

            @Override
            public void onNext(List<ChatMessage> chatMessages) {
                if (chatMessages != null && chatMessages.size() > 0){
                    int firstVisiblePosition = mChatRecordView.getFirstVisibleItemPosition();
                    int fromTop = mChatRecordView.firstMessageItemFromTop();
                    int removeCount = removeOlderPage();

                    addOneNewerPageIntoList(chatMessages);
                    // Unlike loadOneNewerPage, the view is repositioned even when nothing was
                    // removed.
                    mChatRecordView.positioningMessageListView(Math.max(firstVisiblePosition - removeCount,0),false,fromTop);
                }
                else{
                    Log.w(TAG,"no more message in db for loading newer");
                }
            }
        };

        Observable.create(new Observable.OnSubscribe<List<ChatMessage>>() {
            @Override
            public void call(Subscriber<? super List<ChatMessage>> subscriber) {
                isLoadingMessage = true;
                List<ChatMessage> list = null;

                int loadCount = list!= null ? list.size() : 0;
                if (loadCount > 0){
                    subscriber.onNext(list);
                }

                SessionExtension sessionInfo =  mSessionInfo;
                if (sessionInfo == null){
                    Log.w(TAG,"session info is null do not pull more message");
                    subscriber.onCompleted();
                    subscriber.unsubscribe();
                    return;
                }

                boolean shouldPull = shouldPullMessageFromServer();
                if (!shouldPull){
                    Log.w(TAG,"do not pull newer message from server for some reason");
                    subscriber.onCompleted();
                    return;
                }

                long seqNO = -1;
                ChatMessage lastLocalMsg = null;
                int i = 0;
                do {
                    if (loadCount > 0){
                        lastLocalMsg = list.get(loadCount - 1 -i );
                    }

                    if (lastLocalMsg != null){
                        seqNO = lastLocalMsg.getmSeqNO();
                    }
                    ++i;
                }while (lastLocalMsg != null && !lastLocalMsg.hasNormalSeqNO() && i < loadCount);
                long lastServerSeqNO = sessionInfo.getLastMessageSeqNo();
                Log.i(TAG, "load from db:" + loadCount + ",last seq NO:" + lastServerSeqNO + ",seqNO:" + seqNO);
                // Pulls only when a positive local seqNO lies below the server's last. It requests
                // the whole gap, then emits at most the first 20 messages.
                if (seqNO > 0 && seqNO < lastServerSeqNO){
                    if (loadCount < 20){
                        String sessionId = sessionInfo.getSessionId();
                        List<ChatMessage> pulledMsg = MessageManager.pullGroupChatMessage(sessionId, seqNO + 1, lastServerSeqNO - seqNO);
                        if(pulledMsg != null){
                            if (pulledMsg.size() > 20){
                                pulledMsg = pulledMsg.subList(0,20);
                            }
                            subscriber.onNext(pulledMsg);
                        }else{
                            Log.w(TAG,"load from sever nothing-newer page");
                        }
                    }
                }
                subscriber.onCompleted();
                subscriber.unsubscribe();
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(mLoadNewPageSubscriber);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mCheckAtMessageSubsriber != null){
            mCheckAtMessageSubsriber.unsubscribe();
            mCheckAtMessageSubsriber = null;
        }
    }
}
