/*
 * Hosts a non-swipeable pager with the address book page and, only when the intent carries no
 * "purpose" extra, a public group page with its navigation tabs. On every resume switchView checks
 * the app type and the public switch: when allowed, it builds the pages once through
 * addFragmentTab or shows the pager again; otherwise it shows the hint dialog and hides any built
 * pager. Tab clicks and pager page changes both go through setCurrentFragement, which moves the
 * pager, lets doChange restyle the title and tab icons, then records lastIndex. The presenter is
 * created in init and released in onDestroy.
 */
package com.view.asim.activity.im;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.presenter.IAddressBookActivityPresenter;
import com.view.asim.presenter.impl.IAddressBookActivityPresenterImpl;
import com.view.asim.view.AkeyDialog;
import com.view.asim.view.LayoutChangeListener;
import com.view.asim.view.NonSwipeableViewPager;
import com.view.asim.view.TabsAdapter;
import com.view.asim.view.intfer.IAddressBookActivityView;

import java.util.ArrayList;

/**
 * Explanation:公共群组和通信录列表是放在同一个Activity里面的。注意这个Activity也会充当选择通讯录联系人的作用。 所以也有选择通讯录联系人的功能
 * 用purpose参数来标识！
 * 
 */
public class AddressBookActivity extends AContacterActivity implements
		LayoutChangeListener,IAddressBookActivityView {
	protected static final String TAG = "AddressBookActivity";

	private TextView mBackTxt = null;

	private ImageView mTabAddressBookTxt;// 通讯录
	private ImageView mTabPublicGroupTxt; // 公共群

	private NonSwipeableViewPager mLayout;

	private AkeyDialog mExploreSwitchDialog;

	/**
	 * Starts at -1 so that the first setCurrentFragement(0) differs from it and doChange styles
	 * page 0; afterwards it holds the page last shown.
	 */
	private int lastIndex = -1;

	/**
	 * Read from the intent in addFragmentTab; null or empty means plain browsing, anything else is
	 * a contact selection purpose passed to the address book page.
	 */
	private String mPurpose;

	private TabsAdapter mTabsAdapter;

	private AddressBookFragment mAddressFragment;

	private PublicGroupFragment mPublicGroupFragment;

	private View mNavigationTab;

	/**
	 * Set once addFragmentTab has run, so repeated onResume calls reuse the built pager instead of
	 * creating fragments again.
	 */
	private boolean hasAddedFragment;

	private boolean isRegisterEventBus;

	private IAddressBookActivityPresenter mPresenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception while building the screen is logged and the activity finishes instead of
		// staying half built.
		try {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.enterprise_address_book_activity);
			init();
		} catch (Exception e) {
			Log.i(TAG, " onCreate");
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a change to the public switch made elsewhere shows or hides the
		// pager when the user comes back.
		switchView();// 需要显示切换视图。
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Called once from onCreate; the pager and fragments are not built here but later, from
	 * switchView in onResume.
	 */
	private void init() {
		mPresenter=new IAddressBookActivityPresenterImpl(this);
		mNavigationTab = findViewById(R.id.enterprise_address_book_navigation_tab_layout);// 公共组/通讯录的标签布局

		mTabAddressBookTxt = (ImageView) findViewById(R.id.tab_address_book_tv);
		mTabPublicGroupTxt = (ImageView) findViewById(R.id.tab_public_group_tv);

		mTabAddressBookTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentFragement(0);
			}
		});

		mTabPublicGroupTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentFragement(1);
			}
		});

		mBackTxt = (TextView) findViewById(R.id.title_back_btn);

		// Picks the title text for app types 1, 2 and 3; any other type keeps the text from the
		// layout.
		if (AppConfigManager.getAppType() == 1) {
			mBackTxt.setText(getString(R.string.explore_and_find));
		} else if (AppConfigManager.getAppType() == 2) {
			mBackTxt.setText(getString(R.string.enterprise_address_book));
		} else if (AppConfigManager.getAppType() == 3) {
			mBackTxt.setText(getString(R.string.gov_address_book));
		}

		mBackTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The title bar colours follow the AKey security state read at this moment.
		refreshViewOnAUKeyStatusChange();

		if (!isRegisterEventBus) {
			isRegisterEventBus = true;
		}
	}

	@SuppressWarnings("unchecked")
	private void addFragmentTab() {
		// Set first so a later switchView never builds a second set of fragments.
		hasAddedFragment = true;
		ArrayList<Fragment> frglist = new ArrayList<Fragment>();
		Intent intent = getIntent();
		String mGroupSimpleName=null;
		if (intent != null) {
			// Both extras are copied into the address book fragment's public fields before the
			// adapter is set, so they are in place when that fragment creates its view.
			mPurpose = intent.getStringExtra("purpose");
			mGroupSimpleName=intent.getStringExtra("group_simplename");
		}
		mAddressFragment = new AddressBookFragment();
		mAddressFragment.mPurpose = mPurpose;
		mAddressFragment.mGroupSimpleName=mGroupSimpleName;
        
		frglist.add(mAddressFragment);

		// With an empty purpose the pager holds two pages and the tabs are shown; in selection
		// mode it holds only the address book page.
		if (TextUtils.isEmpty(mPurpose)) {// 说明是要浏览企业通讯录。
			mPublicGroupFragment = new PublicGroupFragment();
			frglist.add(mPublicGroupFragment);
			mNavigationTab.setVisibility(View.VISIBLE);
		}

		mLayout = (NonSwipeableViewPager) findViewById(R.id.viewpager_layout);
		mTabsAdapter = new TabsAdapter(getSupportFragmentManager(), frglist);
		mLayout.setAdapter(mTabsAdapter);

		// A page change from the pager goes through the same path as a tab click; the equality
		// check in doChange turns a repeated call for the same page into a no-op.
		mLayout.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				setCurrentFragement(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Always opens on the address book page.
		setCurrentFragement(0);
	}

	private void setCurrentFragement(int index) {
		// Until addFragmentTab has run the pager is null, so a tab click only logs a warning.
		if (mLayout == null) {
			Log.w(TAG, "mlayout is null");
		} else {
			mLayout.setCurrentItem(index);
			doChange(lastIndex, index);
			lastIndex = index;
		}
	}

	@Override
	public void doChange(int lastIndex, int currentIndex) {
		// Same page as before: title and icons already match.
		if (lastIndex == currentIndex)
			return;

		// Index 0 is the address book page, 1 the public group page; any other index changes
		// nothing.
		switch (currentIndex) {
		case 0:
			if (AppConfigManager.getAppType() != 1) {
				mBackTxt.setText( getString(R.string.address_book) );
			} else {
				mBackTxt.setText( getString(R.string.find_funny_guy));
			}
			mTabAddressBookTxt.setImageResource(R.drawable.public_user_2);
			mTabPublicGroupTxt.setImageResource(R.drawable.public_group_1);
			break;
		case 1:
			if (AppConfigManager.getAppType() == 2) {
				mBackTxt.setText(getString(R.string.public_group));
			} else if (AppConfigManager.getAppType() == 3) {
				mBackTxt.setText(getString(R.string.gov_group));
			} else {
				mBackTxt.setText( getString(R.string.find_funny_group));
			}
			mTabAddressBookTxt.setImageResource(R.drawable.public_user_1);
			mTabPublicGroupTxt.setImageResource(R.drawable.public_group_2);
			break;
		}
	}

	/**
	 * 处理AKey状态状态下的显示。
	 */
	private void refreshViewOnAUKeyStatusChange() {
		// Security mode uses the main colour and black clickable background, otherwise the
		// blackish green scheme.
		View titleBar = findViewById(R.id.main_head);
		if (AKeyManager.isSecurity()) {
			titleBar.setBackgroundColor(getResources().getColor(
					R.color.newmaincolor));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(
					R.color.blackish_green));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	@Override
	protected void onDestroy() {
		if (isRegisterEventBus) {
		}
		// The presenter is released before the activity's own teardown.
		mPresenter.destroy();
		super.onDestroy();
	}


	/**
	 * Description:显示Dialog,目前是在探索时使用.
	 */
	@Override
	public void showHintDialog() {
		// Created lazily and reused, so repeated resumes show the same dialog rather than new
		// ones; message and buttons are set again on each call.
		if (mExploreSwitchDialog == null)
			mExploreSwitchDialog = new AkeyDialog(this);

		// Only app type 1 shows it: Cancel closes the activity, Agree asks the presenter to open
		// the "publicSwitch" setting.
		if (AppConfigManager.getAppType() == 1) {// 探索界面使用
			mExploreSwitchDialog.setMessage(getString(R.string.explore_hint));
			mExploreSwitchDialog
					.setNegativeButton(getString(R.string.cancel ),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							})
					.setPositiveButton(getString(R.string.agree),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mPresenter.openPrivatePrivacySwitch("publicSwitch");
								}
							}).show();
		}
	}

	/**
	 * Description:对应有switchView()方法。
	 */
	@Override
	public void dimissHintDialog() {
		// Does nothing if the dialog was never created.
		if (mExploreSwitchDialog != null)
			mExploreSwitchDialog.dismiss();
	}

	@Override
	public void showToastMessage(String content){
		showToast(content);
	}
	
	@Override
	public void switchView() {
		// The pages are allowed when the public switch is on or the app type is not 1; only type 1
		// with the switch off takes the hint branch.
		if ((AppConfigManager.getInstance().getPublicSwitch() == true
				|| AppConfigManager.getAppType() != 1)) {// 放开状态才能显示或者已经打开隐私保护
			dimissHintDialog();
			if (!hasAddedFragment) {
				addFragmentTab();
			} else if (mLayout != null) {
				mLayout.setVisibility(View.VISIBLE);
			}
		} else {// 说明是探索、而且还没开启隐私保护
			showHintDialog(); // 显示隐私保护条件不足对话框。
			// The pager is hidden only if it was built; before that there is nothing to hide.
			if (hasAddedFragment) {
				if (mLayout != null) {
					mLayout.setVisibility(View.GONE);
				}
			}
		}
	}

}
