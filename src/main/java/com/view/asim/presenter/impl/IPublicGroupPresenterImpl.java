/*
 * Fetches public groups page by page for a fragment view. The blocking ContacterManager query runs
 * on an io thread, and results are delivered on the Android main thread. The list handed to the
 * view's adapter at construction is changed in place, and the view is then told to refresh.
 * queryPublicGroup starts a fresh search that replaces the list, and loadNextPage appends the next
 * page. Both paths share the isLoading flag and one current subscriber, which cancelQuery and
 * destroy unsubscribe.
 */
package com.view.asim.presenter.impl;

import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.Group;
import com.view.asim.model.PublicGroupInfo;
import com.view.asim.presenter.IPublicGroupPresenter;
import com.view.asim.view.intfer.IPublicGroupFragmentView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class IPublicGroupPresenterImpl implements IPublicGroupPresenter {
    private String TAG = IPublicGroupPresenterImpl.class.getSimpleName();

    private final IPublicGroupFragmentView mView;
    /**
     * The adapter is bound to this exact instance, so it is only cleared and refilled, never
     * reassigned.
     */
    private List<Group> mGroups;
    private Subscriber mQueryPublicGroupSubscriber;
    private boolean isLoading;
    private String mSearchKeyword;
    private final int DEFAULT_PAGE_SIZE = 20;
    /**
     * Set only by a fresh query; next-page results never update it, and it stays 0 until the first
     * query returns.
     */
    private long mGroupsTotalCount;

    public IPublicGroupPresenterImpl(IPublicGroupFragmentView view) {
        mView = view;
        mGroups = new ArrayList<>();
        init();
    }

    private void init() {
        mView.initAdapter(mGroups);
    }

    @Override
    public void queryPublicGroup(final String searchKeyword, boolean showDialog) {
        if (showDialog) {
            mView.showQueringDialog();
        }
        // While a request is running, a second call is ignored rather than queued.
        if (isLoading) {
            Log.w(TAG, "loading public group");
            return;
        } else {
            isLoading = true;
        }

        mView.setLoadStatus(1, null);

        // Drops any earlier subscriber so a late result from an old request cannot overwrite the
        // list.
        if (mQueryPublicGroupSubscriber != null) {
            mQueryPublicGroupSubscriber.unsubscribe();
        }

        // Kept in a field because the io-thread callback reads it and loadNextPage reuses it for
        // later pages.
        mSearchKeyword = searchKeyword;
        mQueryPublicGroupSubscriber = new Subscriber<PublicGroupInfo>() {
            @Override
            public void onCompleted() {
                isLoading = false;
                mView.dismissQueringDialog();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                mView.dismissQueringDialog();
                isLoading = false;
            }

            @Override
            public void onNext(PublicGroupInfo info) {
                // Cleared in onNext as well as onCompleted so the flag is released as soon as data
                // arrives.
                isLoading = false;
                mView.dismissQueringDialog();
                if (info == null) {
                    Log.w(TAG, "query result is empty");
                    return;
                }
                mGroupsTotalCount = info.mTotalCount;
                List<Group> groups = info.mGroups;
                Log.i(TAG, "query public-group result.total count:" + info.mTotalCount + ",groups size:" + (groups == null ? 0 : groups.size()));

                // The list is emptied even when the result holds no group list, so an old search's
                // groups never remain.
                mGroups.clear();

                if (groups == null) {
                    Log.w(TAG, "groups is null");
                    mView.notifyDataSetChanged();
                } else if (groups.size() == 0) {
                    mView.notifyDataSetChanged();
                    mView.setLoadStatus(3, mSearchKeyword);
                } else {
                    mGroups.addAll(groups);
                    mView.notifyDataSetChanged();
                    // With a total of 15, one page returns all 15 and status 2 is set; with a
                    // total of 45, the first 20 leave the status unchanged.
                    if (groups.size() == mGroupsTotalCount) {
                        mView.setLoadStatus(2, null);
                    }
                }
            }
        };

        rx.Observable.create(new rx.Observable.OnSubscribe<PublicGroupInfo>() {
            @Override
            public void call(Subscriber<? super PublicGroupInfo> subscriber) {
                // A fresh search always starts at offset 1 with a page of 20.
                PublicGroupInfo info = ContacterManager.getInstance().queryPublicGroup(mSearchKeyword, 1, DEFAULT_PAGE_SIZE);
                subscriber.onNext(info);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mQueryPublicGroupSubscriber);
    }

    @Override
    public void cancelQuery() {
        // isLoading is reset only when a subscriber exists, so a later query or page load can
        // start again.
        if (mQueryPublicGroupSubscriber != null) {
            mQueryPublicGroupSubscriber.unsubscribe();
            isLoading = false;
        }
    }

    @Override
    public void loadNextPage() {
        Log.i(TAG, "total count:" + mGroupsTotalCount + ",groups size:" + mGroups.size());
        // Before any query has returned, the total is 0 and the list is empty, so this returns
        // without making a request.
        if (mGroupsTotalCount <= mGroups.size()) {
            Log.w(TAG, "load all public-group do not need load more");
            mView.setLoadStatus(2, null);
            return;
        }

        // This guard is checked after the total check, so status 2 can still be set while another
        // load is running.
        if (isLoading) {
            Log.w(TAG, "loading next page public-group");
            return;
        } else {
            isLoading = true;
        }

        mView.setLoadStatus(1, null);

        if (mQueryPublicGroupSubscriber != null) {
            mQueryPublicGroupSubscriber.unsubscribe();
        }

        mQueryPublicGroupSubscriber = new Subscriber<PublicGroupInfo>() {
            @Override
            public void onCompleted() {
                mView.dismissQueringDialog();
                isLoading = false;
            }

            @Override
            public void onError(Throwable e) {
                isLoading = false;
                e.printStackTrace();
                mView.dismissQueringDialog();
            }

            @Override
            public void onNext(PublicGroupInfo info) {
                isLoading = false;
                mView.dismissQueringDialog();
                if (info == null) {
                    Log.w(TAG, "query result is empty");
                    return;
                }
                List<Group> groups = info.mGroups;

                if (groups == null) {
                    Log.w(TAG, "groups is null");
                } else {
                    // Appends without checking for duplicates and leaves the total unchanged.
                    mGroups.addAll(groups);
                    mView.notifyDataSetChanged();
                }
            }
        };

        rx.Observable.create(new rx.Observable.OnSubscribe<PublicGroupInfo>() {
            @Override
            public void call(Subscriber<? super PublicGroupInfo> subscriber) {
                // The offset comes from the current list size when the request starts on the io
                // thread; after 20 groups it asks from 21.
                PublicGroupInfo info = ContacterManager.getInstance().queryPublicGroup(mSearchKeyword, mGroups.size() + 1, DEFAULT_PAGE_SIZE);
                subscriber.onNext(info);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mQueryPublicGroupSubscriber);
    }

    @Override
    public void destroy() {
        if (mQueryPublicGroupSubscriber != null) {
            mQueryPublicGroupSubscriber.unsubscribe();
        }
    }
}
