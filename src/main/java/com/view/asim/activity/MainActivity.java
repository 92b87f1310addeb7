/*
 * Hosts the four main tabs as fragments in a ViewPager, with a row of tab labels kept in step with
 * the page by selectTab. When the app may not yet show the main screen, onCreate sends the user to
 * the launch screen, passing along any pending outside intent stored under PURPOSE_KEY, and stops.
 * Otherwise the pending intent is held in mPurposeIntent and handled in onResume once local
 * contacts have loaded. A RefreshMainAKeyStatusEvent from EventBus recolours the title bar, and
 * the Back key only moves the task to the background.
 */
package com.view.asim.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.im.UserListActivity;
import com.view.asim.activity.titlemenu.TitleMenu;
import com.view.asim.activity.titlemenu.TitleMenuClickInterface;
import com.view.asim.dbg.Log;
import com.view.asim.event.RefreshMainAKeyStatusEvent;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.AkeyChatUtils;
import com.view.asim.view.TabsAdapter;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 主界面：消息、联系人、通话记录、我 四个标签页，标题栏的更多菜单可发起阅后即焚聊天。
 */
public class MainActivity extends ActivityFragmentSupport implements MainActivityinterface,
		TitleMenuClickInterface {
	private static final String TAG = "MainActivity";

	/** 主界面创建的时间，登录过程的耗时日志用 */
	public static long mainActivityCreateTime = 0;
	/**
	 * Extra key for a nested Intent. The same key is written onto the launch-screen intent, so the
	 * pending action survives the login detour.
	 */
	private static final String PURPOSE_KEY = "enter_main_activity_purpose_key";

	private View mTitleBar;
	private TextView mTitleTxt;
	private ViewPager mViewPager;
	private TextView[] mTabTxts;
	private TextView mMessagePaoPaoTxt;
	private View mNewUserNotifyImg;
	/**
	 * True only between onResume and onPause. isMainActivityLayoutShow reads it.
	 */
	private boolean mIsLayoutShow = false;
	/** 从外部(分享)进入主界面时要继续的操作 */
	private Intent mPurposeIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivityCreateTime = System.currentTimeMillis();
		Log.i(TAG, "onCreate");
		// This early return skips setContentView and EventBus registration, so onDestroy has to
		// check isRegistered before it unregisters.
		if (!AsimApplication.isAllowAppEnterMainInterface()) {
			// 还没有登录(例如应用未运行时从外部分享进来)：先到启动页登录
			Intent launch = new Intent(this, AkeyLaunchActivity.class);
			// The nested intent may be null. It is copied as is, so a null extra stays null.
			launch.putExtra(PURPOSE_KEY, (Intent) getIntent().getParcelableExtra(PURPOSE_KEY));
			startActivity(launch);
			finish();
			return;
		}
		setContentView(R.layout.main_activity);
		AsimApplication.setAppLogined(true);
		// 进入主界面后不再需要启动页
		if (AkeyLaunchActivity.mActivity != null) {
			AkeyLaunchActivity.mActivity.finish();
			AkeyLaunchActivity.mActivity = null;
		}
		initView();
		EventBus.getDefault().register(this);
		// Read after registration. It is consumed only in onResume, and only once contacts are
		// complete.
		mPurposeIntent = getIntent().getParcelableExtra(PURPOSE_KEY);
	}

	private void initView() {
		mTitleBar = findViewById(R.id.main_head);
		mTitleTxt = (TextView) findViewById(R.id.main_title_txt);
		mMessagePaoPaoTxt = (TextView) findViewById(R.id.message_paopao_txt);
		mNewUserNotifyImg = findViewById(R.id.new_user_notify_img);
		findViewById(R.id.main_more_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TitleMenu.getTitleMenu(MainActivity.this, mTitleBar,
						android.view.ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.this,
						TitleMenu.MAIN_ACTIVITY_IN).show();
			}
		});

		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(new MessageFragment());
		fragments.add(new ContactsFragment());
		fragments.add(new CalllogsFragment());
		fragments.add(new MeFragment());
		mViewPager = (ViewPager) findViewById(R.id.main_viewpager);
		// With four fragments the limit is 3, which keeps every tab alive, so switching tabs never
		// rebuilds a fragment.
		mViewPager.setOffscreenPageLimit(fragments.size() - 1);
		mViewPager.setAdapter(new TabsAdapter(getSupportFragmentManager(), fragments));
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the label highlight matching the page, both after swipes and after label
				// clicks.
				selectTab(position);
			}
		});

		mTabTxts = new TextView[] { (TextView) findViewById(R.id.tab_message_txt),
				(TextView) findViewById(R.id.tab_contacts_txt),
				(TextView) findViewById(R.id.tab_calllogs_txt),
				(TextView) findViewById(R.id.tab_me_txt) };
		for (int i = 0; i < mTabTxts.length; i++) {
			final int position = i;
			mTabTxts[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Jumps without animation. Changing the page fires onPageSelected, which then
					// updates the labels.
					mViewPager.setCurrentItem(position, false);
				}
			});
		}
		// The listener does not fire for the initial page, so page 0 is highlighted here by hand.
		selectTab(0);
	}

	/**
	 * Label order must match the fragment order in initView: message, contacts, call logs, me.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < mTabTxts.length; i++) {
			mTabTxts[i].setSelected(i == position);
			mTabTxts[i].setTextColor(getResources().getColor(
					i == position ? R.color.blackish_green : R.color.gray));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Makes later getIntent calls return the newest intent.
		setIntent(intent);
		Intent purpose = intent.getParcelableExtra(PURPOSE_KEY);
		// An intent without the extra leaves an earlier pending action in place instead of
		// clearing it.
		if (purpose != null) {
			mPurposeIntent = purpose;
		}
	}

	@Override
	protected void onResume() {
		// 先置位：基类 onResume 里从后台回来的锁屏要判断主界面是否在显示
		mIsLayoutShow = true;
		super.onResume();
		refreshMainTitleView();
		// 外部分享等要继续的操作在本地联系人加载完后处理(未加载完时分享界面会再转回主界面)
		if (mPurposeIntent != null && AppConfigManager.getInstance().isContactersComplete()) {
			// The field is cleared before the action is handled, so a later resume, for example on
			// returning from a screen the action opened, does not run it again.
			Intent purpose = mPurposeIntent;
			mPurposeIntent = null;
			AkeyChatUtils.handleOutsideIntent(purpose, this);
		}
	}

	@Override
	protected void onPause() {
		// Cleared before the base onPause runs, the reverse of the order in onResume.
		mIsLayoutShow = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键只把应用放到后台，服务继续收消息
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming the key stops the default Back handling, so the activity is not finished.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 主界面是否正在显示 */
	public boolean isMainActivityLayoutShow() {
		return mIsLayoutShow;
	}

	@Override
	public void refreshMainTitleView() {
		String secMode = AKeyManager.getInstance().getSecMode();
		// Only the exact value "running_switch_on" gives the security colour. Any other value,
		// including null, gives blackish_green.
		if ("running_switch_on".equals(secMode)) {
			mTitleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
		} else {
			mTitleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
		}
		mTitleTxt.setText(AsimApplication.getAppName());
	}

	@Override
	public void setMessagePaoPao_interface(int unreadCount) {
		if (unreadCount > 0) {
			// For example, 150 shows "99+" and 5 shows "5". A count of zero or below hides the
			// badge.
			mMessagePaoPaoTxt.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
			mMessagePaoPaoTxt.setVisibility(View.VISIBLE);
		} else {
			mMessagePaoPaoTxt.setVisibility(View.GONE);
		}
	}

	@Override
	public void UnreadNewUserImg_interface(int unreadNewUserCount) {
		mNewUserNotifyImg.setVisibility(unreadNewUserCount > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void mainActivityInterfaceStarUnStableChat() {
		Intent intent = new Intent(this, UserListActivity.class);
		// The purpose extra tells UserListActivity to pick one user for an unstable chat.
		intent.putExtra("purpose", "select_a_user_unstablechat");
		startActivity(intent);
	}

	@Override
	public void mChatActivityInterfaceStarUnStableChat() {
		// 只在聊天界面响应
	}

	/**
	 * EventBus calls onEventMainThread methods on the main thread, so views can be touched
	 * directly.
	 */
	public void onEventMainThread(RefreshMainAKeyStatusEvent event) {
		refreshMainTitleView();
	}
}
