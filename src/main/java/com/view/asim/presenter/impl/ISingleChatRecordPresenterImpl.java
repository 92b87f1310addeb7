/*
 * Loads and pages one-to-one chat history for the chat screen, merging local database pages with
 * messages pulled from the server by sequence number. Each loader follows the same shape: refuse
 * unless security mode is on or the peer is the customer-service user, cancel the previous
 * subscriber of that kind, then run database and server reads on the io scheduler and apply the
 * results on the main thread. Results go to the shared message pool, item list and view. The
 * initial load shows up to 100 local messages synchronously before the asynchronous server sync.
 * Older and newer page loads drop the opposite page before adding theirs, and refresh events
 * update, insert or delete single items in place.
 */
package com.view.asim.presenter.impl;

import android.content.Context;
import android.text.TextUtils;

import com.view.asim.activity.im.BaseChatActivity;
import com.view.asim.dbg.Log;
import com.view.asim.event.DelReplyViewWhenRemoteDestroy;
import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.event.SendSingleTxtMessageEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.MessageManager;
import com.view.asim.manager.SessionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.SessionExtension;
import com.view.asim.model.User;
import com.view.asim.view.intfer.IChatRecordView;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ISingleChatRecordPresenterImpl extends IChatRecordPresenterImpl {

    private String TAG = "ISingleChatRecordPresenterImpl";
    /**
     * Peer of this conversation, read by isAkeySecretary, which therefore returns false until the
     * constructor has assigned it.
     */
    private User mUser;

    public ISingleChatRecordPresenterImpl(IChatRecordView iView, Context context, User user) {
        super(iView, context, user.getJID());
        // Runs after super() so the session lookup sees mWith; mUser is still null at this point.
        initSessionInfo();
        mUser = user;
    }

    private void initSessionInfo() {
        // mSessionInfo stays null when no session exists; every loader checks for that and then
        // skips the server pull.
        mSessionInfo = SessionManager.getInstance().getSession(mWith);
    }

    @Override
    public void loadMessageFromDatabase(final String with, final boolean needBottom) {
        // Gate shared by all three loaders: history is shown only in security mode, with the
        // customer-service user exempt.
        if (!AKeyManager.isSecurity() && !isAkeySecretary()) {
            Log.w(TAG, "not sec mode forbidden load msg");
            return;
        }
        // Resets the pool and item list, then synchronously shows up to 100 local messages (offset
        // 0, count 100) before any server work.
        mMessagePool.clear();
        initChatItems();
        final List<ChatMessage> messages = MessageManager.getInstance().querySingleMessageList(with, 0, 100);
        addOneNewerPageIntoList(messages);
        if (null != messages
                && messages.size() > 0) {
            // Seq numbers of the first and last loaded messages, passed to loadStatus as the
            // loaded range.
            long smallNO = messages.get(0).getmSeqNO();
            long bigNO = messages.get(messages.size() - 1).getmSeqNO();
            loadStatus(smallNO, bigNO);
        }
        // Cancels a still-running earlier load so its results cannot arrive after this reset.
        if (mLoadMessageSubscriber != null) {
            mLoadMessageSubscriber.unsubscribe();
        }
        // Callbacks run on the main thread because of observeOn below, so they may touch
        // mChatItems and the view directly.
        mLoadMessageSubscriber = new Subscriber<List<ChatMessage>>() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "load task complete");
                isLoadingMessage = false;
                if (isCheckMessageForward) {
                    ((BaseChatActivity)mContext).maybeTransformMessage();
                    isCheckMessageForward = false;
                }
                // Takes and clears the pending jump target before using it, so a later load does
                // not jump again.
                final String pUid = mPositionMsgUid;
                mPositionMsgUid = null;
                if (!TextUtils.isEmpty(pUid)) {
                    // Delays the jump by 1200 ms on the computation scheduler, then runs it on the
                    // main thread; timer errors are ignored.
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
                                    jumpToMessage(pUid);
                                }
                            });
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors only clear the loading flag; the pending forward check and jump target
                // are left for a later completed load.
                e.printStackTrace();
                Log.w(TAG, "load message task error");
                isLoadingMessage = false;
            }

            @Override
            public void onNext(List<ChatMessage> messages) {
                if (messages != null
                        && messages.size() != 0) {
                    // Item count before the server page is added, used both for the hint position
                    // and as the scroll target.
                    final int originalCount = mChatItems.size();
                    int addItemCount = addOneNewerPageIntoList(messages);
                    // With more than two items, a history hint goes at originalCount - 1, before
                    // the last existing item; e.g. originalCount 10 inserts it at index 9.
                    if (originalCount > 2 && addItemCount > 0) {
                        mChatItems.add(originalCount - 1, createHistoryMessageHint());
                        mChatRecordView.notifyDataChanged();
                    }
                    // With two or fewer items before the page, the list is pushed to the bottom;
                    // otherwise it is positioned at originalCount after 300 ms.
                    if (originalCount <= 2) {
                        pushUpChatRecord();
                    } else {
                        Log.i(TAG, "pulled some message and position list view to p:" + originalCount);
                        mMainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mChatRecordView.positioningMessageListView(originalCount, false, 0);
                            }
                        }, 300);
                        Log.i(TAG, "pulled some message ,after list view first p:"
                                +mChatRecordView.getFirstVisibleItemPosition() + ",total count:"
                                + mChatItems.size());
                    }
                    if (messages.size() != 0) {
                        long smallNO = messages.get(0).getmSeqNO();
                        long bigNO = messages.get(messages.size() - 1).getmSeqNO();
                        loadStatus(smallNO, bigNO);
                    }
                } else {
                    Log.w(TAG, "messages is null");
                }
            }
        };
        Observable.create(new Observable.OnSubscribe<List<ChatMessage>>() {
            @Override
            public void call(Subscriber<? super List<ChatMessage>> subscriber) {
                // Set on the io thread and cleared by onCompleted or onError on the main thread.
                isLoadingMessage = true;
                final int loadMsgCount;
                if (messages != null) {
                    loadMsgCount = messages.size();
                } else {
                    loadMsgCount = 0;
                }
                if (mSessionInfo != null) {
                    long lastLocalSeqNO = 0;
                    long lastServerSeqNO = mSessionInfo.getLastMessageSeqNo();
                    ChatMessage msg = null;
                    long temSeqNO = 0;
                    int i = 0;
                    // Walks the local page from its newest end backwards, keeping the largest
                    // positive seq number. It stops at the first message with a normal seq number
                    // or after all messages. With no local messages msg stays null and
                    // lastLocalSeqNO stays 0.
                    do {
                        if (loadMsgCount > 0) {
                            msg = messages.get(loadMsgCount - i - 1);
                        }
                        if (msg != null) {
                            temSeqNO = msg.getmSeqNO();
                        }
                        if (temSeqNO > lastLocalSeqNO && temSeqNO > 0) {
                            lastLocalSeqNO = temSeqNO;
                        }
                        i++;
                    } while (msg != null && !msg.hasNormalSeqNO() && i < loadMsgCount);
                    final long beforeModify = lastLocalSeqNO;
                    if (mSessionInfo.getLocalLastMessageSeq() > lastLocalSeqNO) {
                    }
                    Log.w(TAG, "local last seqNO:"+lastLocalSeqNO+", server last seqNO:"
                            +lastServerSeqNO+",before modify:"+ beforeModify);

                    List<ChatMessage> pulledFromServer = null;
                    long offset = 20;
                    // If local is behind server + 20 and nothing is local, pulls with count -20
                    // from lastServerSeqNO + 20. Otherwise it pulls from lastLocalSeqNO + 1 up to
                    // lastServerSeqNO + 20; e.g. server 50 and local 40 pulls from 41 with count
                    // 30.
                    if (lastLocalSeqNO < lastServerSeqNO + offset) {
                        if (loadMsgCount == 0) {
                            pulledFromServer = MessageManager.pullSingleChatMessage(mSessionInfo.getSessionId(),
                                    lastServerSeqNO + offset, -20);
                        } else {
                            pulledFromServer = MessageManager.pullSingleChatMessage(mSessionInfo.getSessionId(),
                                    1 + lastLocalSeqNO, lastServerSeqNO + offset - lastLocalSeqNO);
                        }
                    } else if (lastServerSeqNO < lastLocalSeqNO) {
                        // Reached only when lastLocalSeqNO is at least lastServerSeqNO + 20, and
                        // pulls 20 starting at lastLocalSeqNO + 1.
                        pulledFromServer = MessageManager.pullSingleChatMessage(mSessionInfo.getSessionId(),
                                1 + lastLocalSeqNO, 20);
                    }
                    if (pulledFromServer != null) {
                        Log.i(TAG, "pull message count:" + pulledFromServer.size());
                        // Caps the emitted page at 20 when local messages were already shown and
                        // at 100 otherwise; e.g. the 30 pulled above are cut to their first 20.
                        if (loadMsgCount > 0) {
                            if (pulledFromServer.size() > 20) {
                                pulledFromServer = pulledFromServer.subList(0, 20);
                            }
                            subscriber.onNext(pulledFromServer);
                        } else {
                            if (pulledFromServer.size() > 100) {
                                pulledFromServer = pulledFromServer.subList(0, 100);
                            }
                            subscriber.onNext(pulledFromServer);
                        }
                        // The session is marked synced after any non-null pull result, even an
                        // empty one.
                        mSessionInfo.setMsgSyc(true);
                    } else {
                        // With no pull result, the session is still marked synced only when the
                        // part of its JID before '@' equals this fixed name.
                        String sessionName = mSessionInfo.getWith().split("@")[0];
                        if ("u10000000000".equals(sessionName)) {
                            mSessionInfo.setMsgSyc(true);
                        } else {
                            Log.w(TAG, "there is nothing message");
                        }
                    }
                    // Both branches complete, so onCompleted clears isLoadingMessage and runs any
                    // pending jump.
                    subscriber.onCompleted();
                } else {
                    Log.w(TAG, "null session info");
                    subscriber.onCompleted();
                }
            }
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(mLoadMessageSubscriber);
    }

    @Override
    public void sendOneMessage(ChatMessage msg) {
        if (msg != null) {
            // Sending is handed to whichever EventBus subscriber handles
            // SendSingleTxtMessageEvent; null messages are dropped.
            EventBus.getDefault().post(new SendSingleTxtMessageEvent(msg));
        }
    }

    @Override
    public boolean needShowEncryption() {
        // Follows the global security flag only; the customer-service exemption used by the
        // loaders does not apply here.
        return AKeyManager.isSecurity();
    }

    /**
     * sync all finish, title needs refresh
     */
    @Override
    public void handleSyncAllFinishEvent() {
        // View updates must run on the main thread, so they run directly there or are posted to
        // mMainHandler.
        if (Thread.currentThread() == mMainThread) {
            mChatRecordView.refreshTitle();
            mChatRecordView.notifyDataChanged();
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mChatRecordView.refreshTitle();
                    mChatRecordView.notifyDataChanged();
                }
            });
        }
    }

    @Override
     public void handleSessionRemoteDestroy(Object event) {
    }

    @Override
    public List<ChatMessage> readOlderPageMessageFromDB(String with, String timestamp) {
        // Always queries mWith, not the with argument, with count -20, opposite in sign to the
        // newer-page read.
        List<ChatMessage> messages = MessageManager.getInstance().querySingleMessageList(mWith,
                timestamp, -20);
        // Null or empty results are only logged and returned unchanged; callers treat both as no
        // page.
        if (null == messages || messages.size() == 0) {
            Log.w(TAG, "has no more message-in-read-old");
        }
        return messages;
    }

    @Override
    public List<ChatMessage> readNewerPageMessageFromDB(String with, String timestamp) {
        // Uses the with argument and count +20 from the given timestamp.
        List<ChatMessage> messages = MessageManager.getInstance().querySingleMessageList(with,
                timestamp, 20);
        if (null == messages || messages.size() == 0) {
            Log.w(TAG, "has no more message-in-read-new,timestamp:"+timestamp);
        }
        return messages;
    }

    @Override
    public void loadOneOlderPage(final ChatMessage msg, final ChatMessage targetMsg, final boolean needLoadFromServer) {
        if (!AKeyManager.isSecurity() && !isAkeySecretary()) {
            Log.w(TAG, "not sec mode forbidden load msg-load-old");
            return;
        }
        // Only one older-page load runs at a time; starting another unsubscribes the earlier one.
        if (mLoadOldPageSubscriber != null) {
            mLoadOldPageSubscriber.unsubscribe();
        }
        mLoadOldPageSubscriber = new Subscriber<List<ChatMessage>>() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "load older page message complete");
                isLoadingMessage = false;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                isLoadingMessage = false;
                Log.w(TAG, "load older page message error");
            }

            @Override
            public void onNext(List<ChatMessage> messages) {
                if (messages != null && messages.size() > 0) {
                    // Scroll state is captured before the item list changes so the position can be
                    // restored around the inserted page.
                    int firstVisiblePosition = mChatRecordView.getFirstVisibleItemPosition();
                    int firstMessageItemTopMargin = mChatRecordView.firstMessageItemFromTop();
                    removeNewerPage();
                    // Newer items are dropped first, then the older page is added. Positioning at
                    // firstVisible + added with the old top margin aims to keep the same item on
                    // screen; e.g. first visible 3 plus 20 added gives 23, capped at the list
                    // size.
                    int addItemCount = addOneOlderPageSingleMsgIntoList(messages);
                    if (addItemCount > 0) {
                        int setP = Math.min(mChatItems.size(), firstVisiblePosition + addItemCount);
                        mChatRecordView.positioningMessageListView(setP, false, firstMessageItemTopMargin);
                    }
                    if (messages.size() != 0) {
                        long smallNO = messages.get(0).getmSeqNO();
                        long bigNO = messages.get(messages.size() - 1).getmSeqNO();
                        loadStatus(smallNO, bigNO);
                    }
                } else {
                    Log.w(TAG, "no more message in db for loading older");
                }
                // onNext can run twice, once for the DB page and once for the server page, so the
                // jump to targetMsg can also run twice.
                if (targetMsg != null) {
                    jumpToMessage(targetMsg);
                }
            }
        };
        Observable.create(new Observable.OnSubscribe<List<ChatMessage>>() {
            @Override
            public void call(final Subscriber<? super List<ChatMessage>> subscriber) {
                isLoadingMessage = true;
                List<ChatMessage> messageFromDB = null;
                // Without an anchor message no DB page is read and loadCount is 0.
                if (msg != null) {
                    messageFromDB = readOlderPageMessageFromDB(mWith, msg.getTimestamp());
                }
                final int loadCount;
                if (messageFromDB != null) {
                    loadCount = messageFromDB.size();
                } else {
                    loadCount = 0;
                }
                // The DB page is emitted first so it shows before the server pull finishes.
                if (loadCount > 0) {
                    subscriber.onNext(messageFromDB);
                }
                final SessionExtension sessionInfo = mSessionInfo;
                // Local snapshot of mSessionInfo; with no session the load ends after the DB page.
                if (sessionInfo == null) {
                    Log.w(TAG, "session info is null do not pull more older message");
                    subscriber.onCompleted();
                    subscriber.unsubscribe();
                    return;
                }
                if (needLoadFromServer) {
                    long firstServerSeqNO = sessionInfo.getFirstMessageSeqNo();
                    long seqNO = 0;
                    long temSeqNO = -1;
                    // Finds the oldest known seq number: starts from the pool's smallest, then
                    // walks the DB page from index 0 forward while messages lack a normal seq
                    // number, keeping any smaller positive value. temSeqNO starts at -1, so a
                    // missing message never lowers seqNO.
                    ChatMessage firstLocalMsg = mMessagePool.getSmallestSeqNOMessage();
                    if (firstLocalMsg != null) {
                        seqNO = firstLocalMsg.getmSeqNO();
                    }
                    int i = 0;
                    do {
                        if (loadCount > 0) {
                            firstLocalMsg = messageFromDB.get(i);
                        }
                        if (firstLocalMsg != null) {
                            temSeqNO = firstLocalMsg.getmSeqNO();
                        }
                        if (temSeqNO < seqNO && temSeqNO > 0) {
                            seqNO = temSeqNO;
                        }
                        i++;
                    } while (firstLocalMsg != null && !firstLocalMsg.hasNormalSeqNO() && i < loadCount);
                    Log.i(TAG, "load from db count:"+loadCount+",first-server-seq NO:"+
                            firstServerSeqNO+",seqNO:"+seqNO);
                    List<ChatMessage> pulledMsg = null;
                    // Pulls only when older server messages exist and the DB page had fewer than
                    // 20, asking for the shortfall as a negative count from seqNO - 1; e.g. seqNO
                    // 100 with 5 from DB pulls from 99 with count -15.
                    if (seqNO > firstServerSeqNO && loadCount < 20) {
                        final String sessionId = sessionInfo.getSessionId();
                        pulledMsg = MessageManager.pullSingleChatMessage(sessionId, seqNO - 1,
                                -(20 - loadCount));
                    }
                    if (pulledMsg != null) {
                        Log.i(TAG, "pull older page message count:" + pulledMsg.size());
                        // The server page is emitted without a size cap, unlike the newer-page and
                        // initial loads.
                        subscriber.onNext(pulledMsg);
                    } else {
                        Log.w(TAG, "load from server nothing-older page");
                    }
                    subscriber.onCompleted();
                    subscriber.unsubscribe();
                } else {
                    Log.w(TAG, "do not need get from server");
                    subscriber.onCompleted();
                }
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(mLoadOldPageSubscriber);
    }

    /**
     * remove old page message and get a new page
     */
    @Override
    public void loadOneNewerPage(final ChatMessage msg, final ChatMessage targetMsg) {
        if (!AKeyManager.isSecurity() && !isAkeySecretary()) {
            Log.w(TAG, "not sec mode forbidden load msg-load-new");
            return;
        }
        // Only one newer-page load runs at a time; starting another unsubscribes the earlier one.
        if (mLoadNewPageSubscriber != null) {
            mLoadNewPageSubscriber.unsubscribe();
        }
        mLoadNewPageSubscriber = new Subscriber<List<ChatMessage>>() {
            @Override
            public void onCompleted() {
                Log.w(TAG, "load newer page message complete");
                isLoadingMessage = false;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                isLoadingMessage = false;
                Log.w(TAG, "load newer page message error");
            }

            @Override
            public void onNext(List<ChatMessage> messages) {
                if (messages != null && messages.size() > 0) {
                    int firstVisiblePosition = mChatRecordView.getFirstVisibleItemPosition();
                    int firstMessageItemTopMargin = mChatRecordView.firstMessageItemFromTop();
                    // Older items are removed before the newer page is added. The first visible
                    // position shifts up by the removed count, floored at 0; e.g. 25 with 20
                    // removed becomes 5.
                    int removeCount = removeOlderPage();
                    addOneNewerPageIntoList(messages);
                    if (removeCount > 0) {
                        mChatRecordView.positioningMessageListView(Math.max(firstVisiblePosition - removeCount,
                                0), false, firstMessageItemTopMargin);
                    }
                    if (messages.size() != 0) {
                        long smallNO = messages.get(0).getmSeqNO();
                        long bigNO = messages.get(messages.size() - 1).getmSeqNO();
                        loadStatus(smallNO, bigNO);
                    }
                } else {
                    Log.w(TAG, "no more message in db for loading newer");
                }
                // As with older pages, onNext can run for both the DB and server page, so this
                // jump can run twice.
                if (targetMsg != null) {
                    jumpToMessage(targetMsg);
                }
            }
        };
        Observable.create(new Observable.OnSubscribe<List<ChatMessage>>() {
            @Override
            public void call(Subscriber<? super List<ChatMessage>> subscriber) {
                isLoadingMessage = true;
                List<ChatMessage> messageFromDB = null;
                if (msg != null) {
                    messageFromDB = readNewerPageMessageFromDB(mWith, msg.getTimestamp());
                }
                final int loadCount;
                if (messageFromDB != null) {
                    loadCount = messageFromDB.size();
                } else {
                    loadCount = 0;
                }
                // The DB page is emitted first; the server pull below only tops it up.
                if (loadCount > 0) {
                    subscriber.onNext(messageFromDB);
                }
                final SessionExtension sessionInfo = mSessionInfo;
                if (sessionInfo == null) {
                    Log.w(TAG, "session info is null do not pull more message");
                    subscriber.onCompleted();
                    subscriber.unsubscribe();
                    return;
                }
                long seqNO = -1;
                long temSeqNO = -1;
                // Finds the newest known seq number: the pool's largest, then the DB page walked
                // from its end backwards while messages lack a normal seq number, keeping any
                // larger positive value. With an empty pool and no DB page seqNO stays -1, so the
                // pull starts at 0.
                ChatMessage lastLocalMsg = mMessagePool.getBigestSeqNOMessage();
                if (lastLocalMsg != null) {
                    seqNO = lastLocalMsg.getmSeqNO();
                }
                int i = 0;
                do {
                    if (loadCount > 0) {
                        lastLocalMsg = messageFromDB.get(loadCount - i - 1);
                    }
                    if (lastLocalMsg != null) {
                        temSeqNO = lastLocalMsg.getmSeqNO();
                    }
                    if (temSeqNO > seqNO && temSeqNO > 0) {
                        seqNO = temSeqNO;
                    }
                    i++;
                } while (lastLocalMsg != null && !lastLocalMsg.hasNormalSeqNO() && i < loadCount);
                long beforeModify = seqNO;
                if (sessionInfo.getLocalLastMessageSeq() > seqNO) {
                }
                long lastServerSeqNO = sessionInfo.getLastMessageSeqNo();
                Log.i(TAG, "load from db:"+loadCount+",last seq NO:"+lastServerSeqNO+",seqNO:"+
                        seqNO + ","
                        + "before modify:" + beforeModify);
                // Pulls only the shortfall to 20 after seqNO, e.g. 8 from DB and seqNO 60 pulls
                // from 61 with count 12; more than 20 returned are cut to 20.
                if (loadCount < 20) {
                    final String sessionId = sessionInfo.getSessionId();
                    List<ChatMessage> pulledMsg = MessageManager.pullSingleChatMessage(sessionId,
                            1 + seqNO, 20L - loadCount);
                    if (pulledMsg != null
                            &&pulledMsg.size() > 0) {
                        if (pulledMsg.size() > 20) {
                            pulledMsg = pulledMsg.subList(0, 20);
                        }
                        subscriber.onNext(pulledMsg);
                    } else {
                        Log.w(TAG, "load from sever nothing-newer page");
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
    public void computeUnreadCount(String with) {
    }

    private boolean isAkeySecretary() {
        // Matches the peer by user name; this user may load history even outside security mode.
        return mUser != null && "customerservice".equals(mUser.getName());
    }

    @Override
    public void handleRefreshEvent(RefreshMessageEvent event) {
        // A null message means a global refresh: the stack trace is only logged, then the whole
        // conversation is reloaded.
        ChatMessage message = event.mMsg;
        if (message == null) {
            new Exception("global refresh").printStackTrace();
            loadMessageFromDatabase(mWith, true);
        } else {
            Log.i(TAG, "recv one message in achat," + message);
            // Events for other conversations are dropped before the security gate is checked.
            if (!message.getWith().equals(mWith)) {
                Log.w(TAG, "not cur user ignore");
                return;
            } else if (!AKeyManager.isSecurity() && !isAkeySecretary()) {
                Log.w(TAG, "is not sec mode return");
                return;
            }
            boolean maybeToBottom = false;
            // p is the item index of a message already shown, or -1.
            int p = getMessagePosition(message);
            if (p != -1) {
                // A shown message marked for deletion is removed and a
                // DelReplyViewWhenRemoteDestroy event is posted; this path returns before
                // notifyDataChanged.
                if (event.needDelete) {
                    removeMessage(message);
                    EventBus.getDefault().post(new DelReplyViewWhenRemoteDestroy(message));
                    return;
                }
                // Updates the pooled copy and replaces the list item at the same index.
                mMessagePool.addOneMessage(message);
                mChatItems.remove(p);
                mChatItems.add(p, createMessageItem(message));
            } else if (event.needAdd) {
                maybeToBottom = true;
                mMessagePool.addOneMessage(message);
                // New messages are inserted before the list's last item, and only these may
                // trigger a scroll to the bottom.
                mChatItems.add(mChatItems.size() - 1, createMessageItem(message));
            } else {
                Log.w(TAG, "did not need add into msg pool.");
            }
            int totalCount = mChatRecordView.getAllChildViewsCount();
            int lastVisibleP = mChatRecordView.getLastVisibleItemPosition();
            // Scrolls only when within two items of the end, e.g. 30 children with last visible 28
            // gives 2 and scrolls, while last visible 20 does not.
            if (totalCount - lastVisibleP <= 2 && maybeToBottom) {
                Log.i(TAG, "push list total count:"+totalCount+",last p:"+lastVisibleP);
                pushUpChatRecord();
            }
            // Runs for updated and added messages alike, and also when nothing was added.
            mChatRecordView.notifyDataChanged();
        }
    }
}
