/*
 * Backs an address-book picker that searches public users, loads them a page at a time and lets
 * the user select several of them. The constructor passes three shared lists to the view: found
 * users, one selection flag per user at the same index, and the users picked so far. The presenter
 * changes those lists in place and then asks the view to redraw. queryAddressBook replaces the
 * results and loadNextPage appends to them. Both fetch on the io scheduler and deliver on the main
 * thread through one shared subscriber. Every selection change goes through
 * handleUserClickWhenSelectMode, which keeps the flags and the picked list in step.
 */
package com.view.asim.presenter.impl;

import android.text.TextUtils;

import com.view.asim.dbg.Log;
import com.view.asim.manager.ContacterManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.AddressBookInfo;
import com.view.asim.model.Group;
import com.view.asim.model.User;
import com.view.asim.presenter.IAddressBookPresenter;
import com.view.asim.view.intfer.IAddressBookFragmentView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Description: View层为handleSelectedItemClick()传入的位置，必须是mSelectedAddressBookUsers中的位置<br/>
 */
public class IAddressBookPresenterImpl implements IAddressBookPresenter {

    private String TAG = IAddressBookPresenterImpl.class.getSimpleName();
    /**
     * Users asked for per request: queryAddressBook asks for the first 20, and loadNextPage asks
     * for the 20 after those already loaded.
     */
    private final int DEFAULT_PAGE_SIZE = 20;
    private final IAddressBookFragmentView mView;

    /**
     * 搜索过的用户列表
     */
    private List<User> mAddressBookUsers;
    /**
     * 已选用户列表
     */
    private List<User> mSelectedAddressBookUsers;
    /**
     * mAddressBookItemIsSelect和mAddressBookUsers中的位置是一一对应的
     */
    private List<Boolean> mAddressBookItemIsSelect;
    /**
     * 群成员用户名集合，已在群中的人不能再被选择
     */
    private Set<String> mMembers;
    /**
     * Read only by init; when it is empty or names no known group, mMembers stays null and nobody
     * is barred from selection.
     */
    public String mGroupSimpleName;

    /**
     * Set before each request and cleared in every subscriber callback and in cancelQuery, so
     * query and paging never run at the same time.
     */
    private boolean isLoading;
    /**
     * Total reported by the last full query; loadNextPage compares it with the loaded count to
     * decide whether more pages exist.
     */
    private long mUsersTotalCount;
    private String mSearchKeyword;
    /**
     * One subscriber shared by query and paging; each new request unsubscribes the previous one so
     * a late result cannot land in the lists.
     */
    private Subscriber mQueryPublicUserSubscriber;

    public IAddressBookPresenterImpl(IAddressBookFragmentView view, String groupSimpleName) {
        this.mView = view;
        mGroupSimpleName = groupSimpleName;
        mAddressBookUsers = new ArrayList<>();
        mSelectedAddressBookUsers = new ArrayList<>();
        mAddressBookItemIsSelect = new ArrayList<>();
        init();
    }

    private void init() {
        if (!TextUtils.isEmpty(mGroupSimpleName)) {
            Group g = GroupManager.getInstance().getGroupbySimplename(mGroupSimpleName);
            if (g != null) {
                mMembers = g.getMemberNamesSet();
            }
        }
        // The view keeps these very list objects, so the lists must only be cleared and filled,
        // never reassigned, or the adapter would show stale data.
        mView.initAdapter(mAddressBookUsers, mAddressBookItemIsSelect, mSelectedAddressBookUsers, mMembers);
    }

    @Override
    public void queryAddressBook(String searchKeyword, boolean showSearchDialog) {
        if (showSearchDialog) {
            mView.showQueringDialog();
        }
        // A query made while another runs is dropped and its keyword is not stored; the dialog
        // shown above closes only when the running request ends.
        if (isLoading) {
            Log.w(TAG, "loading address book");
            return;
        }
        isLoading = true;
        mView.setLoadStatus(1, null);
        if (mQueryPublicUserSubscriber != null) {
            mQueryPublicUserSubscriber.unsubscribe();  //取消队列中之前执行的任务
        }
        // Stored in a field because the io-thread call reads it when it runs, and loadNextPage
        // reuses it for later pages.
        mSearchKeyword = searchKeyword;
        mQueryPublicUserSubscriber = new Subscriber<AddressBookInfo>() {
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
            public void onNext(AddressBookInfo info) {
                isLoading = false;
                mView.dismissQueringDialog();
                if (info == null) {
                    Log.w(TAG, "query result is empty");
                } else {
                    mUsersTotalCount = info.mTotalCount;
                    // All three lists are cleared together, so a new search drops earlier
                    // selections and the flag list stays aligned with the user list.
                    mAddressBookUsers.clear();
                    mAddressBookItemIsSelect.clear();
                    mSelectedAddressBookUsers.clear();
                    List<User> users = info.mUsers;
                    if (users == null) {
                        Log.w(TAG, "users is null");
                        mView.notifyDataSetChanged();
                        mView.setLoadStatus(3, searchKeyword);
                    } else {
                        int size = users.size();
                        // One false flag per user keeps flag index i matching user index i.
                        for (int i = 0; i < size; i++) {
                            mAddressBookItemIsSelect.add(false);
                        }
                        mAddressBookUsers.addAll(users);
                        mView.notifyDataSetChanged();
                        // Exact equality: a total of 15 with 15 returned sends status 2, while a
                        // total of 45 with 20 returned sends nothing and leaves loadNextPage to
                        // fetch users 21 to 40.
                        if (users.size() == mUsersTotalCount) {
                            mView.setLoadStatus(2, null);
                        }
                    }
                }
            }
        };
        Observable.create(new Observable.OnSubscribe<AddressBookInfo>() {
            @Override
            public void call(Subscriber<? super AddressBookInfo> subscriber) {
                // Start index 1 asks for the first page; the result is delivered on the main
                // thread, so the lists are only changed there.
                AddressBookInfo info = ContacterManager.getInstance().queryPublicUser(mSearchKeyword, 1, DEFAULT_PAGE_SIZE);
                subscriber.onNext(info);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(mQueryPublicUserSubscriber);
    }

    @Override
    public void cancelQuery() {
        if (mQueryPublicUserSubscriber != null) {
            mQueryPublicUserSubscriber.unsubscribe();
            isLoading = false;
        }

    }

    @Override
    public void loadNextPage() {
        Log.i(TAG, "total count is:" + mUsersTotalCount + ",current size:" + mAddressBookUsers.size());
        // With a total of 45, it continues at 40 loaded and stops with status 2 at 45; before any
        // query the total is 0, so this returns at once.
        if (mUsersTotalCount <= mAddressBookUsers.size()) {
            Log.w(TAG, "load all users do not need load more");
            mView.setLoadStatus(2, null);
            return;
        }
        if (isLoading) {
            Log.w(TAG, "loading next page address book");
            return;
        }
        isLoading = true;
        mView.setLoadStatus(1, null);
        if (mQueryPublicUserSubscriber != null) {
            mQueryPublicUserSubscriber.unsubscribe();
        }
        mQueryPublicUserSubscriber = new Subscriber<AddressBookInfo>() {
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
            public void onNext(AddressBookInfo info) {
                // A null result does not close the dialog here; onCompleted closes it.
                isLoading = false;
                if (info == null) {
                    Log.w(TAG, "query result is empty");
                } else {
                    List<User> users = info.mUsers;
                    if (users == null) {
                        Log.w(TAG, "users is null");
                    } else {
                        mView.dismissQueringDialog();
                        // Users and flags grow together, and earlier selections stay in place
                        // because appending does not move existing indexes.
                        mAddressBookUsers.addAll(users);
                        int size = users.size();
                        for (int i = 0; i < size; i++) {
                            mAddressBookItemIsSelect.add(false);
                        }
                        mView.notifyDataSetChanged();
                    }
                }
            }
        };
        Observable.create(new Observable.OnSubscribe<AddressBookInfo>() {
            @Override
            public void call(Subscriber<? super AddressBookInfo> subscriber) {
                // The start index is 1-based: with 20 loaded it asks for 20 users starting at 21.
                // The size is read on the io thread when the call runs.
                AddressBookInfo info = ContacterManager.getInstance().queryPublicUser(mSearchKeyword, mAddressBookUsers.size() + 1, DEFAULT_PAGE_SIZE);
                subscriber.onNext(info);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(mQueryPublicUserSubscriber);
    }

    @Override
    public void destroy() {
        if (mQueryPublicUserSubscriber != null) {
            mQueryPublicUserSubscriber.unsubscribe();
        }
    }

    @Override
    public void handleItemClickWhenSelectMode(int p) {
        // Here p indexes the search list, mAddressBookUsers, not the picked list.
        User u = mAddressBookUsers.get(p);
        handleUserClickWhenSelectMode(u);
    }

    @Override
    public void handleItemClickWhenDisplayMode(int p) {
        mView.doSomethingAfterClickUserInDisplayMode(mAddressBookUsers.get(p));
    }

    @Override
    public void handleUserClickWhenSelectMode(User u) {
        // Lookups use User equality; u must be in mAddressBookUsers, because indexOf would give -1
        // and the set calls would throw.
        int p = mAddressBookUsers.indexOf(u);
        // An already picked user is always unpicked, with no group-member check.
        if (mSelectedAddressBookUsers.contains(u)) {
            mAddressBookItemIsSelect.set(p, false);
            mSelectedAddressBookUsers.remove(u);
        } else {
            // A user whose name is already in the group cannot be picked. The same early return
            // happens when the user is null.
            if (mMembers != null && u != null) {
                if (mMembers.contains(u.getName())) {
                    Log.w(TAG, "other exception branch");
                    return;
                }
            } else if (u == null) {
                Log.w(TAG, "other exception branch");
                return;
            }
            mSelectedAddressBookUsers.add(u);
            mAddressBookItemIsSelect.set(p, true);
        }
        // The view gets the user's position in the search list and the new number of picked users.
        mView.refreshViewAfterClickItem(p, mSelectedAddressBookUsers.size());
    }

    @Override
    public void handleSelectedItemClick(int p) {
        // Turns a position in the picked list into a user; the shared toggle then finds that
        // user's position in the search list.
        User u = mSelectedAddressBookUsers.get(p);
        handleUserClickWhenSelectMode(u);
    }

    @Override
    public List<User> getSelectedUser() {
        // Returns the live list, so later clicks change what a caller holds.
        return mSelectedAddressBookUsers;
    }

    @Override
    public ArrayList<String> getSelectedUserJidList() {
        // Builds a new list on each call, with one JID per picked user in the order they were
        // picked.
        ArrayList<String> jids = new ArrayList<>();
        if (jids != null) {
            for (User u:mSelectedAddressBookUsers) {
                jids.add(u.getJID());
            }
        }
        return jids;
    }
}
