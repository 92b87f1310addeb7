/*
 * Manages the attachment messages of one chat session. It searches them on the server by keyword
 * and message type, seven at a time, lets the user pick some and deletes the picked ones. The
 * message list and a selection map keyed by unique id are handed to the view once in init, and
 * after that they are only changed in place. Query and paging share a subscriber and the isLoading
 * flag. Deletion has its own subscriber and works on a snapshot of the selection. After the server
 * confirms, it removes the deleted messages from the list and lowers the total.
 */
package com.view.asim.presenter.impl;

import com.view.asim.dbg.Log;
import com.view.asim.manager.MessageManager;
import com.view.asim.model.AttachFileManageInfo;
import com.view.asim.model.ChatMessage;
import com.view.asim.presenter.IAttachFileManagePresenter;
import com.view.asim.view.intfer.IAttachFileManageFragmentView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IAttachFileManagePresenterImpl implements IAttachFileManagePresenter {

    private String TAG = IAttachFileManagePresenterImpl.class.getSimpleName();
    /**
     * Messages per request: the first query takes 7 from index 1, and each later page takes the
     * next 7.
     */
    private final int DEFAULT_PAGE_SIZE = 7;
    private List<ChatMessage> mChatMsgs;
    /**
     * Keyed by message unique id; only a successful deletion clears it, and a new query leaves it
     * as it was.
     */
    private HashMap<String, ChatMessage> mSelectedChatMsgs;
    private IAttachFileManageFragmentView mView;

    private String mKeyword;  //查询的关键字
    private int mMsgType;
    private Subscriber<AttachFileManageInfo> mQuerySubscriber;
    private Subscriber<String> mDeleteSubscriber;
    private Subscriber<String> mTransmitSubscriber;
    private Observable<AttachFileManageInfo> mQueryObservable;
    private Observable<String> mDeleteObservable;
    private Observable<String> mTransmitObservable;
    private boolean isLoading;
    /**
     * Taken from the last query and lowered by one for each message deleted, so paging still knows
     * how many remain.
     */
    private long mTotalCount;
    private String sessionType;
    private String with;
    private String sessionId;

    public IAttachFileManagePresenterImpl(IAttachFileManageFragmentView view, String sessionType, String with, String sessionId) {
        this.mView = view;
        this.sessionType = sessionType;
        this.with = with;
        this.sessionId = sessionId;
        mChatMsgs = new ArrayList<>();
        mSelectedChatMsgs = new HashMap<>();
        init();
    }

    private void init() {
        mView.initAdapter(mChatMsgs, mSelectedChatMsgs);
    }

    @Override
    public void queryAttachFile(String searchKeyword, int msgType) {
        // A request already running is cancelled and this query goes ahead, while the address-book
        // presenter drops the new query instead.
        if (isLoading) {
            Log.w(TAG, "is loading.");
            cancelQuery();
        }
        isLoading = true;
        mView.setLoadStatus(1, null);
        if (mQuerySubscriber != null) {
            mQuerySubscriber.unsubscribe();
        }
        // Type and keyword stay in fields so the io-thread call and later pages use the same
        // filter.
        mMsgType = msgType;
        mKeyword = searchKeyword;
        mQuerySubscriber = new Subscriber<AttachFileManageInfo>() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "onCompleted");
                isLoading = false;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                isLoading = false;
            }

            @Override
            public void onNext(AttachFileManageInfo info) {
                Log.i(TAG, "onNext");
                isLoading = false;
                if (info == null) {
                    Log.w(TAG, "query info is null");
                    return;
                }
                // A null info returns early above, leaving the list and total from the previous
                // query.
                mTotalCount  = info.getTotalCount();
                List<ChatMessage> msgs = info.getmChatMsgs();
                // The list is cleared before msgs is checked, so a null page leaves the view
                // showing an empty list.
                mChatMsgs.clear();
                if (msgs == null) {
                    Log.w(TAG, "msgs is null");
                    mView.notifyDataSetChanged();
                } else {
                    // A total of zero or an empty page sends status 3 with the keyword, and
                    // nothing is added.
                    if (mTotalCount == 0 || msgs.size() == 0) {
                        mView.notifyDataSetChanged();
                        mView.setLoadStatus(3, mKeyword);
                        return;
                    }
                    mChatMsgs.addAll(msgs);
                    mView.notifyDataSetChanged();
                    if (msgs.size() == mTotalCount) {
                        mView.setLoadStatus(2, null);
                    }
                }
            }
        };

        mQueryObservable = Observable.create(new Observable.OnSubscribe<AttachFileManageInfo>() {
            @Override
            public void call(Subscriber<? super AttachFileManageInfo> subscriber) {
                // Runs on the io scheduler and asks for the first page from index 1.
                AttachFileManageInfo info = MessageManager.getInstance().
                        queryMessageManagementToServer(sessionType, sessionId, 1, DEFAULT_PAGE_SIZE, mMsgType, mKeyword);
                subscriber.onNext(info);
                subscriber.onCompleted();
            }
        });
        mQueryObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(mQuerySubscriber);
    }

    @Override
    public void cancelQuery() {
        if (mQuerySubscriber != null) {
            mQuerySubscriber.unsubscribe();
            isLoading = false;
        }
    }

    @Override
    public void loadNextPage() {
        Log.i(TAG, "total count:" + mTotalCount + ",msg size:" + mChatMsgs.size());
        // Before any query the total is 0, so this sends status 2 and returns at once.
        if (mTotalCount <= mChatMsgs.size()) {
            Log.w(TAG, "load all,do not need to load more.");
            mView.setLoadStatus(2, null);
            return;
        }
        if (isLoading) {
            Log.w(TAG, "is loading.");
            return;
        }
        isLoading = true;
        mView.setLoadStatus(1, null);
        if (mQuerySubscriber != null) {
            mQuerySubscriber.unsubscribe();
        }

        mQuerySubscriber = new Subscriber<AttachFileManageInfo>() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "onCompleted");
                isLoading = false;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                isLoading = false;
            }

            @Override
            public void onNext(AttachFileManageInfo info) {
                Log.i(TAG, "onNext");
                isLoading = false;
                if (info == null) {
                    Log.w(TAG, "query info is null");
                    return;
                }
                List<ChatMessage> msgs = info.getmChatMsgs();
                if (msgs == null) {
                    Log.w(TAG, "msgs is null");
                } else {
                    // Pages are appended without a status change; the next call's count check
                    // above detects the end.
                    mChatMsgs.addAll(msgs);
                    mView.notifyDataSetChanged();
                }
            }
        };

        mQueryObservable = Observable.create(new Observable.OnSubscribe<AttachFileManageInfo>() {
            @Override
            public void call(Subscriber<? super AttachFileManageInfo> subscriber) {

                // With 7 loaded, this asks for 7 messages starting at 8; the size is read on the
                // io thread when the call runs.
                AttachFileManageInfo info = MessageManager.getInstance().
                        queryMessageManagementToServer(sessionType, sessionId, mChatMsgs.size() + 1, DEFAULT_PAGE_SIZE, mMsgType, mKeyword);
                subscriber.onNext(info);
                subscriber.onCompleted();
            }
        });
        mQueryObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(mQuerySubscriber);
    }

    @Override
    public void handleSelectAttachFile(int p) {
        ChatMessage msg = mChatMsgs.get(p);
        // Toggles by unique id, so selection follows the message, not its position.
        if (mSelectedChatMsgs.containsKey(msg.getUniqueId())) {
            mSelectedChatMsgs.remove(msg.getUniqueId());
        } else {
            mSelectedChatMsgs.put(msg.getUniqueId(), msg);
        }
        mView.refreshViewAfterSelectItem(p, mSelectedChatMsgs.size());
    }

    @Override
    public void handleClickAttachFileToDownload(int p) {
        ChatMessage message = mChatMsgs.get(p);
    }

    @Override
    public void deleteAttachFile() {
        // The selection is copied first, so picks made while the request runs do not change what
        // is sent or removed.
        final HashMap<String, ChatMessage> selected = new HashMap<>(mSelectedChatMsgs);
        // Unsubscribing stops an earlier deletion's result from reaching the list.
        if (mDeleteSubscriber != null) {
            mDeleteSubscriber.unsubscribe();
        }
        mDeleteSubscriber = new Subscriber<String>() {
            @Override
            public void onCompleted() {
                Log.i(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(String result) {
                Log.i(TAG, "onNext");
                // Only the exact string "success" changes the list; any other result leaves the
                // list and selection untouched.
                if ("success".equals(result)){
                    for (String uniqueId : selected.keySet()) {
                        ChatMessage msg = selected.get(uniqueId);
                        // With 3 picked, one of them with sequence number 0, only the other 2 are
                        // removed and the total drops by 2.
                        if (msg != null && msg.getmSeqNO() >= 1 && mChatMsgs.remove(msg)) {
                            mTotalCount--;
                        }
                    }
                    // The whole selection is cleared, including entries that were skipped for a
                    // bad sequence number.
                    mSelectedChatMsgs.clear();
                    mView.refreshViewAfterDeleteFiles();
                }
            }
        };
        mDeleteObservable = Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                List<Long> msgSeqNos = new ArrayList<>();
                for (String uniqueId : selected.keySet()) {
                    if (selected.get(uniqueId) == null) {
                        Log.w(TAG, "Selected ChatMsg is null");
                        continue;
                    }
                    long msgSeqNO = selected.get(uniqueId).getmSeqNO();
                    Log.i(TAG, "msg uniqueId:" + uniqueId + ",msgSeqNO:" + msgSeqNO);
                    // Only sequence numbers of 1 or more are sent, and on success only those are
                    // removed from the list.
                    if (msgSeqNO < 1) {
                        Log.w(TAG, "msgSeqNO is error. msg uniqueId:" + uniqueId);
                        continue;
                    }
                    msgSeqNos.add(msgSeqNO);
                }
                // If every entry was skipped, the server call still goes out with an empty list.
                String result = MessageManager.getInstance().DelSingleChatMsgToServer(sessionId , msgSeqNos);
                subscriber.onNext(result);
                subscriber.onCompleted();
            }
        });
        mDeleteObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(mDeleteSubscriber);
    }

    @Override
    public void transmitAttachFile() {
    }

    @Override
    public void destroy() {
        // Unsubscribes each of the three subscribers that exists, so no callback reaches the view
        // after it is gone.
        if (mQuerySubscriber != null) {
            mQuerySubscriber.unsubscribe();
        }
        if (mDeleteSubscriber != null) {
            mDeleteSubscriber.unsubscribe();
        }
        if (mTransmitSubscriber != null) {
            mTransmitSubscriber.unsubscribe();
        }
    }
}
