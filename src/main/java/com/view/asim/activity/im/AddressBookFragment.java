/*
 * Shows address book users in a paged ListView driven by a presenter, in one of two modes chosen
 * by mPurpose. In display mode a tap opens the user's info screen; with "add_group_member" a
 * horizontal strip lists the selected users and a confirm button returns their JIDs to the host
 * activity. init wires search, enter key and scroll listeners, then creates the presenter, which
 * calls back through the view interface to build adapters, refresh the list, set the footer text
 * and show or dismiss the query dialog. Click streams are throttled with RxBinding and their
 * subscriptions are released in onDestroyView and onDestroy.
 */
package com.view.asim.activity.im;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxAdapterView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.umeng.analytics.MobclickAgent;
import com.view.asim.R;
import com.view.asim.abkey.dialog.ProgressDialog;
import com.view.asim.activity.BaseFragment;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.User;
import com.view.asim.presenter.IAddressBookPresenter;
import com.view.asim.presenter.impl.IAddressBookPresenterImpl;
import com.view.asim.view.AddressBookUserAdapter;
import com.view.asim.view.HorizontalListAdapter;
import com.view.asim.view.HorizontalListView;
import com.view.asim.view.intfer.IAddressBookFragmentView;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AddressBookFragment extends BaseFragment implements IAddressBookFragmentView {

	/**
	 * Captured in onCreateView and used for dialogs, adapters, the footer inflater and setResult.
	 */
	private Activity mHostActivity;

	private Context context;// Fragment的父Activity

	private ListView mAddressBookListView = null;
	private AddressBookUserAdapter mAdapter;

	private ProgressDialog mProgressDialog = null;
	private View addressBookFragment = null;

	/**
	 * Public so the host activity can set it before this fragment's view is created; init and
	 * initAdapter read it.
	 */
	public String mPurpose;// 用来表明是不是需要从通讯录中选择联系人.

	public String mGroupSimpleName;

	private EditText mSearchEditText;

	/**
	 * The strip, confirm button and strip adapter are set only in add_group_member mode and stay
	 * null in display mode.
	 */
	private HorizontalListView mSelectedUserList = null;
	private Button mCfmBtn = null;
	private HorizontalListAdapter mSelectedUserAdapter = null;
	private TextView mLoadMoreText;
	private View mBottomSelectView;

	private static final String TAG = "AddressBookFragment";

	private IAddressBookPresenter mPresenter;

	/**
	 * Kept so the click streams can be unsubscribed when the view or fragment is destroyed.
	 */
	private Subscription mAddressBookItemClickSub,mCfmBtnSub,mSelectedItemClickSub;
	
	private Subscription mSearchEditTextChangeSub;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mHostActivity = getActivity();
		context = mHostActivity;
		addressBookFragment = inflater.inflate(
				R.layout.address_book_fragment, container, false);

		init(addressBookFragment);
		return addressBookFragment;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@SuppressWarnings("deprecation")
	private void init(View v) {
		mAddressBookListView = (ListView) v.findViewById(R.id.address_book_listview);
		mBottomSelectView = v.findViewById(R.id.bottom_select_view);
		// Selection mode shows the bottom bar with the selected users and the confirm button.
		if ("add_group_member".equals(mPurpose)) {
			mBottomSelectView.setVisibility(View.VISIBLE);
			mSelectedUserList = (HorizontalListView) v.findViewById(R.id.selected_user_list);
			mCfmBtn = (Button) v.findViewById(R.id.confirm_btn);

			// throttleFirst drops further taps within 500 ms of an accepted one; the selected JIDs
			// go back as "aim_user_list" with RESULT_OK and the host finishes.
			mCfmBtnSub=RxView.clicks(mCfmBtn).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new Action1<Void>() {
				@Override
				public void call(Void aVoid) {
					Intent intent=new Intent();
					intent.putExtra("aim_user_list",mPresenter.getSelectedUserJidList());
					mHostActivity.setResult(Activity.RESULT_OK,intent);
					mHostActivity.finish();
				}
			});
			// Starts disabled, since nothing is selected yet.
			updateConfirmBtnStatus(0);

		} else {
			mBottomSelectView.setVisibility(View.GONE);
		}

		mSearchEditText = (EditText) v.findViewById(R.id.search_enterprise_address_book);
		// A text change is acted on once no further change follows within 200 ms. Delivery goes through the
		// main thread scheduler, so the callback runs after init has assigned mPresenter.
		mSearchEditTextChangeSub=RxTextView.textChanges(mSearchEditText).debounce(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<CharSequence>() {
			@Override
			public void call(CharSequence s) {
				String searchKey = null;
				if (s != null) {
					searchKey = s.toString().trim();// 去除前后空格 限制不能搜索空格
				}
				// The key is trimmed first: " a " becomes "a", length 1, and triggers no query, so
				// the list keeps its results; "ab" queries; an empty box queries with null.
				if ((!TextUtils.isEmpty(searchKey)) && searchKey.length() >= 2) {
					mPresenter.queryAddressBook(searchKey,false);
				} else if (TextUtils.isEmpty(searchKey)) {
					mPresenter.queryAddressBook(null,false);
				}
			}
		});


		/**
		 * 主要是当进行好友或是群成员搜索时，点击了输入法上的"前往"或者是"回车键"时，进行输入框文本判断处理
		 */
		mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter is handled, with the same two-character minimum;
				// returning false lets the key reach the default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) { // 判断是否为回车键
						String search_key = mSearchEditText.getText().toString()
								.trim();// 获取搜索框中的字符串数据
						Log.w(TAG, "search key:" + search_key);
						if ((!TextUtils.isEmpty(search_key))
								&& search_key.length() >= 2) {// 如果搜索框中有内容
							mPresenter.queryAddressBook(search_key,false);
						}
					}
				}
				return false;
			}
		});

		mAddressBookListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops on the last row the next page is requested; the count
				// includes the footer, so with 20 users plus the footer the count is 21 and
				// position 20 triggers.
				if (scrollState == SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						mPresenter.loadNextPage();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		// Created last; the listeners above read mPresenter only when they fire.
		mPresenter=new IAddressBookPresenterImpl(this,mGroupSimpleName);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are paired in onResume and onPause for analytics timing.
		MobclickAgent.onPageStart("AddressBookFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("AddressBookFragment");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void showQueringDialog() {
		if (mHostActivity == null) {
			Log.w(TAG, "host activity is null");
		} else {
			// Built once and reused; cancelling it asks the presenter to stop the running query.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(mHostActivity);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.i(TAG, "cancel querying address book");
						mPresenter.cancelQuery();
					}
				});
				mProgressDialog.setTitle(getString(R.string.querying_pls_wait ));
			}
			mProgressDialog.show();
		}
	}

	@Override
	public void dismissQueringDialog() {
		// Only dismisses a dialog that exists and is showing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}


	@Override
	public void notifyDataSetChanged() {
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
		// ListView count includes header and footer views, so once the footer is added it counts
		// here too.
		int count = mAddressBookListView.getCount();
		if(count > 0){
			mAddressBookListView.setVisibility(View.VISIBLE);
			if((mAddressBookListView.getFooterViewsCount() == 0)){
				// The footer is inflated once and added only while the list has no footer.
				if (mLoadMoreText == null) {
					mLoadMoreText = (TextView) LayoutInflater
							.from(mHostActivity).inflate(
									R.layout.bottom_loading_txt,
									mAddressBookListView, false);
				}
				mAddressBookListView.addFooterView(mLoadMoreText);
			}
		} else {
			mAddressBookListView.setVisibility(View.GONE);
		}

		// Only in selection mode: refreshes the strip and the confirm button with the number of
		// selected users.
		if (mSelectedUserAdapter != null) {
			mSelectedUserAdapter.notifyDataSetChanged();
			updateConfirmBtnStatus(mSelectedUserAdapter.getCount());
		}
	}

	@Override
	public void initAdapter(List<User> users, List<Boolean> isSelect, List<User> selected, Set<String> members) {
		// Adapters and click subscriptions are built only on the first call for each view; later calls just
		// attach the adapter if the list has none.
		if (mAdapter == null) {
			if ("add_group_member".equals(mPurpose)) {
				mAdapter = new AddressBookUserAdapter(mHostActivity, users, isSelect,members);
				mSelectedUserAdapter = new HorizontalListAdapter(mHostActivity, selected);

				// The strip adapter is attached only if the strip has none yet.
				ListAdapter selectedListAdapter = mSelectedUserList.getAdapter();
				if(selectedListAdapter == null){
					mSelectedUserList.setAdapter(mSelectedUserAdapter);
				}

				// A tap on the strip passes its position to the presenter.
				mSelectedItemClickSub=RxAdapterView.itemClicks(mSelectedUserList).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe(new Action1<Integer>() {
					@Override
					public void call(Integer integer) {
						mPresenter.handleSelectedItemClick(integer);
					}
				});
				// Selection mode changes how rows are drawn, and list taps go to the selection
				// handler instead of opening the user's details.
				mAdapter.setMode(AddressBookUserAdapter.SELECT);
				mAddressBookItemClickSub=RxAdapterView.itemClicks(mAddressBookListView).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe(new Action1<Integer>() {
					@Override
					public void call(Integer integer) {
						mPresenter.handleItemClickWhenSelectMode(integer);
					}
				});
			} else {
				mAdapter = new AddressBookUserAdapter(mHostActivity, users, isSelect,null);
				mAddressBookItemClickSub=RxAdapterView.itemClicks(mAddressBookListView).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe(new Action1<Integer>() {
					@Override
					public void call(Integer integer) {
						mPresenter.handleItemClickWhenDisplayMode(integer);
					}
				});
			}
		}
		// After onDestroyView nulls mAdapter, the next call builds a new adapter and subscriptions
		// and attaches them here.
		ListAdapter adapter = mAddressBookListView.getAdapter();
		if(adapter == null){
			mAddressBookListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void setLoadStatus(int type, String searchKey) {
		// Type 1 shows loading, 2 the loaded count, 3 a nothing-found message; other types and a
		// missing footer leave the text as is.
		if(type == 1){//正在加载
			if (mLoadMoreText != null){
				mLoadMoreText.setText( getString(R.string.loading) );
			}
		} else if(type == 2){//"已加载"+x+"人"
			if (mLoadMoreText != null){
				// The count comes from the adapter, so the footer is not counted.
				mLoadMoreText.setText(String.format(getString(R.string.total_x_people),mAdapter.getCount()));
			}
		} else if(type == 3){//未查询到匹配的朋友,请换个关键词再试试
			if (mLoadMoreText != null){
				// An empty key gets the general message; otherwise the key is put into the
				// message.
				if(TextUtils.isEmpty(searchKey)){
					mLoadMoreText.setText(getString(R.string.nothing_user1));
				} else {
					mLoadMoreText.setText(String.format(getString(R.string.nothing_user2),searchKey));//未查询到匹配的朋友,请换个关键词再试试
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// List click subscriptions go with the view and the adapter is dropped; confirm and search
		// subscriptions are kept until onDestroy.
		if (mAddressBookItemClickSub != null && !mAddressBookItemClickSub.isUnsubscribed()) {
			mAddressBookItemClickSub.unsubscribe();
		}
		if (mSelectedItemClickSub != null && !mSelectedItemClickSub.isUnsubscribed()) {
			mSelectedItemClickSub.unsubscribe();
		}
		mAdapter = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The presenter is released first, then each subscription still active.
		mPresenter.destroy();
		if (mAddressBookItemClickSub != null && !mAddressBookItemClickSub.isUnsubscribed()) {
			mAddressBookItemClickSub.unsubscribe();
		}

		if (mCfmBtnSub != null && !mCfmBtnSub.isUnsubscribed()) {
			mCfmBtnSub.unsubscribe();
		}

		if (mSelectedItemClickSub != null && !mSelectedItemClickSub.isUnsubscribed()) {
			mSelectedItemClickSub.unsubscribe();
		}

		if (mSearchEditTextChangeSub != null && !mSearchEditTextChangeSub.isUnsubscribed()) {
			mSearchEditTextChangeSub.unsubscribe();
		}
	}

	@Override
	public void refreshViewAfterClickItem(int  selectPos,int selectedCount) {
		//选中/未选中 刷新view
		mAdapter.notifyDataSetChanged();
		mSelectedUserAdapter.notifyDataSetChanged();
		updateConfirmBtnStatus(selectedCount);//更新确定按钮
	}

	@Override
	public void doSomethingAfterClickUserInDisplayMode(User user) {
		String jid = user.getJID();
		if(jid == null){
			Log.w(TAG, "jid is null so can not display it");
		} else {
			// The user name is the part of the JID before "@": "u1@host" gives "u1".
			String username = jid.split("@")[0];
			//0为已经添加过的了，1可以添加，2能够修改签名
			int type_temp = UserInfoActivity.STRANGER_MODE;// 默认该用户只能被添加

			// Stranger is the default, friend if the JID is in the contacts, and me if the name
			// matches the logged-in user, which overrides friend.
			if (ContacterManager.getInstance().contactersContainsKey(jid)) {
				type_temp = UserInfoActivity.FRIEND_MODE;
			}
			if (AppConfigManager.getInstance().getUsername().equals(username)) {
				type_temp = UserInfoActivity.ME_MODE;
			}

			Intent it_detail = new Intent(mHostActivity, UserInfoActivity.class);
			it_detail.putExtra("aim_user", user.getJID());
			it_detail.putExtra("show_mode", type_temp);
			startActivity(it_detail);
		}
	}

	@Override
	public void updateConfirmBtnStatus(int count) {
		// With at least one selected user the button shows the count, is clickable and fully
		// opaque; with zero it shows the plain label, is not clickable and is drawn at 0.7 alpha.
		if(count > 0){
			mCfmBtn.setText(String.format(getString(R.string.ensure_x_x),count));
			mCfmBtn.setClickable(true);
			mCfmBtn.setAlpha(1.0f);
		} else {
			mCfmBtn.setText(getString(R.string.ensure ));
			mCfmBtn.setClickable(false);
			mCfmBtn.setAlpha(0.7f);
		}
	}

}
