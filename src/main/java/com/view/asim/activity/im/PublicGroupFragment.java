/*
 * Shows a searchable, paged list of public groups and hands the user's input to a presenter, which
 * calls back into this fragment through the view interface. Typing in the search box is debounced
 * and queried, Enter queries at once, and scrolling to the bottom while idle asks for the next
 * page. The presenter drives the progress dialog, the adapter setup, list refreshes and the footer
 * status text through the callback methods. Tapping a group stores it with GroupManager, then
 * opens either the group info screen or the preview screen, depending on whether the current user
 * is a member.
 */
package com.view.asim.activity.im;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.umeng.analytics.MobclickAgent;
import com.view.asim.R;
import com.view.asim.abkey.dialog.ProgressDialog;
import com.view.asim.activity.BaseFragment;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.GroupManager;
import com.view.asim.model.Group;
import com.view.asim.presenter.IPublicGroupPresenter;
import com.view.asim.presenter.impl.IPublicGroupPresenterImpl;
import com.view.asim.view.PublicGroupAdapter;
import com.view.asim.view.intfer.IPublicGroupFragmentView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PublicGroupFragment extends BaseFragment implements IPublicGroupFragmentView {
    private static final String TAG = "PublicGroupFragment";
    private Activity mHostActivity;
    private ProgressDialog mProgressDialog;

    private View publicGroupFragment = null;
    private Context context = null;
    private ListView mPublicGroupListView = null;

    private EditText mSearchEditText;

    private TextView mLoadMoreText;

    private PublicGroupAdapter mAdapter;

    private Subscription mSearchChangeSubscriber;

    //临时保存从服务器搜索到的群信息
    private SparseArray<Group> mTempGroups;

    private IPublicGroupPresenter mPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mHostActivity = getActivity();
        context = getActivity();
        publicGroupFragment = inflater.inflate(R.layout.address_book_fragment,container,false);

        init(publicGroupFragment);
        return publicGroupFragment;
    }

    /**
     * Wires the search box and list listeners before the presenter exists; the callbacks only
     * reach mPresenter later, when events arrive, and the first debounced text arrives no sooner
     * than 200 ms after subscribing.
     */
    private void init(View v) {
        mPublicGroupListView = (ListView) v.findViewById(R.id.address_book_listview);
        mSearchEditText = (EditText) v.findViewById(R.id.search_enterprise_address_book);
        mSearchEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keycode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keycode == KeyEvent.KEYCODE_ENTER) {
                    String key = mSearchEditText.getText().toString().trim();
                    Log.w(TAG, "search key:" + key);
                    // Keys shorter than two characters are ignored here; unlike the text watcher
                    // below, an empty key does not reset the list on Enter.
                    if (!TextUtils.isEmpty(key) && key.length() >= 2) {
                        mPresenter.queryPublicGroup(key, false);
                    }
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // it normally.
                return false;
            }
        });
        // Waits until typing pauses for 200 ms, then delivers the latest text on the main thread,
        // so quick typing yields a single query.
        mSearchChangeSubscriber = RxTextView.textChanges(mSearchEditText)
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence charSequence) {
                        String key = null;
                        if (charSequence != null) {
                            key = charSequence.toString().trim();
                        }
                        // For example, "a" sends nothing, "ab" queries "ab", and clearing the box
                        // queries with a null key.
                        if (!TextUtils.isEmpty(key) && key.length() >= 2) {
                            mPresenter.queryPublicGroup(key, false);
                        } else if (TextUtils.isEmpty(key)) {
                            mPresenter.queryPublicGroup(null, false);
                        }
                    }
                });
        mPublicGroupListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Once the footer is attached it counts in getCount, so with 20 groups plus
                    // the footer, a last visible position of 20 triggers loadNextPage.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        mPresenter.loadNextPage();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mPresenter = new IPublicGroupPresenterImpl(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void showQueringDialog() {
        if (mHostActivity == null) {
            Log.w(TAG, "host activity is null");
            return ;
        }
        // The dialog is built only once and reused; cancelling it by back press or outside touch
        // tells the presenter to stop the running query.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mHostActivity);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.i(TAG, "cancel querying public group.");
                    mPresenter.cancelQuery();
                }
            });
            mProgressDialog.setTitle(getString(R.string.querying_pls_wait));
        }
        mProgressDialog.show();
    }

    @Override
    public void dismissQueringDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // The footer is added only when the list is non-empty and has no footer yet, so repeated
        // refreshes never stack footers; the same TextView is inflated once and reused.
        int nCount = mPublicGroupListView.getCount();
        if (nCount > 0) {
            mPublicGroupListView.setVisibility(View.VISIBLE);
            if (mPublicGroupListView.getFooterViewsCount() == 0) {
                if (mLoadMoreText == null) {
                    mLoadMoreText = (TextView) LayoutInflater.from(mHostActivity).inflate(R.layout.bottom_loading_txt, mPublicGroupListView, false);
                }
                mPublicGroupListView.addFooterView(mLoadMoreText);
            }
        } else {
            mPublicGroupListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initAdapter(List<Group> list) {
        // The adapter is created once, so a list passed on a later call is ignored once mAdapter
        // exists.
        if (mAdapter == null) {
            mAdapter = new PublicGroupAdapter(mHostActivity, list);
        }
        Adapter adapter = mPublicGroupListView.getAdapter();
        if (adapter == null) {
            mPublicGroupListView.setAdapter(mAdapter);
        }
        // The click listener is replaced on every call; items whose tag is not a Group, such as
        // the footer or a null tag, are skipped by the instanceof check.
        mPublicGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "click this view");
                Object obj = view.getTag(PublicGroupAdapter.VIEW_TAG_KEY.hashCode());
                if (obj instanceof Group) {
                    Group group = (Group) obj;
                    // A fresh one-entry map keyed by the hash of the group's simple name is passed
                    // to GroupManager before the next screen starts.
                    mTempGroups = new SparseArray<Group>(1);
                    mTempGroups.put(group.getSimpleName().hashCode(), group);
                    GroupManager.getInstance().setmTempGroups(mTempGroups);
                    Intent intent = new Intent();
                    // Membership is checked by the user's name against the full group name, while
                    // both target screens receive the simple name under "aim_group".
                    if (GroupManager.getInstance().isMemberInGroupByName(AppConfigManager.getInstance().getUsername(), group.getName())) {
                        intent.setClass(mHostActivity, GroupInfoActivity.class);
                        intent.putExtra("aim_group", group.getSimpleName());
                    } else {
                        intent.setClass(mHostActivity, GroupPreviewActivity.class);
                        intent.putExtra("aim_group", group.getSimpleName());
                    }
                    startActivity(intent);
                }
            }
        });
    }

    // status: 1 loading, 2 loaded, 3 nothing found
    @Override
    public void setLoadStatus(int status, String key) {
        // Does nothing until notifyDataSetChanged has inflated the footer text; any status other
        // than 1, 2 or 3 leaves the text unchanged.
        if (status == 1) {
            if (mLoadMoreText != null) {
                mLoadMoreText.setText(getString(R.string.loading));
            }
        } else if (status == 2) {
            if (mLoadMoreText != null) {
                // The total comes from the adapter's count, so it excludes the footer row.
                mLoadMoreText.setText(String.format(getString(R.string.total_x_groups), mAdapter.getCount()));
            }
        } else if (status == 3) {
            if (mLoadMoreText != null) {
                // With no search key the generic "nothing found" text is shown; otherwise the key
                // is formatted into the message.
                if (TextUtils.isEmpty(key)) {
                    mLoadMoreText.setText(getString(R.string.nothing_group1));
                } else {
                    mLoadMoreText.setText(String.format(getString(R.string.nothing_group2), key));
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    public void onResume(){
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so each visible period is
        // recorded as one page view.
        MobclickAgent.onPageStart("PublicGroupFragment");
    }
    public void onPause(){
        super.onPause();
        MobclickAgent.onPageEnd("PublicGroupFragment");

    }
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the presenter first, then ends the search subscription so later text changes no
        // longer reach the destroyed presenter.
        mPresenter.destroy();
        if (mSearchChangeSubscriber != null && !mSearchChangeSubscriber.isUnsubscribed()) {
            mSearchChangeSubscriber.unsubscribe();
        }
    }
}
