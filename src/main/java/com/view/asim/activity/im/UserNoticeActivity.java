/*
 * A ViewPager holds the new-friend and group notice pages, switched by the two tab labels.
 * setNotice records the current page and recolours the tabs; it and the two selection callbacks
 * recompute the dots from NoticeManager's unread count. Each resume clears the roster message
 * notification and reapplies the security-mode title colours.
 */
package com.view.asim.activity.im;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.view.asim.R;
import com.view.asim.activity.ActivitySupport;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.NoticeManager;
import com.view.asim.view.TabsAdapter;

import java.util.ArrayList;

/**
 * 通知：两页，新朋友通知(NoticeContactsFragment)和群通知(NoticeGroupFragment)。
 * 不在当前页而还有未读通知时，那一页的标签上显示红点。
 */
public class UserNoticeActivity extends ActivitySupport implements IUserNoticeActivity {

	public static final String NOTICE_CONTACTS = "notice_contacts";
	public static final String NOTICE_GROUP = "notice_group";

	private TextView mBackTxt;
	private TextView mContactsTab;
	private TextView mGroupTab;
	private View mContactsDot;
	private View mGroupDot;
	private ViewPager mPager;
	/**
	 * Starts on the contacts page, matching page 0 of the pager.
	 */
	private String mCurrentNotice = NOTICE_CONTACTS;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_notice);
		mBackTxt = (TextView) findViewById(R.id.title_back_btn);
		mBackTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mContactsTab = (TextView) findViewById(R.id.notice_contacts_tab);
		mGroupTab = (TextView) findViewById(R.id.notice_group_tab);
		mContactsDot = findViewById(R.id.notice_contacts_dot);
		mGroupDot = findViewById(R.id.notice_group_dot);
		mPager = (ViewPager) findViewById(R.id.notice_viewpager);
		ArrayList<Fragment> pages = new ArrayList<Fragment>();
		pages.add(new NoticeContactsFragment());
		pages.add(new NoticeGroupFragment());
		// Page order matters: index 0 is contacts and 1 is group, the indices the tab clicks
		// select.
		mPager.setAdapter(new TabsAdapter(getSupportFragmentManager(), pages));
		mContactsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(0);
			}
		});
		mGroupTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(1);
			}
		});
		// Colours the tabs for the first page and computes the first dots.
		setNotice(NOTICE_CONTACTS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, not only on creation.
		NoticeManager.getInstance().clearRosterMessageNotify();
		View titleBar = findViewById(R.id.main_head);
		if (AKeyManager.isSecurity()) {
			titleBar.setBackgroundColor(getResources().getColor(R.color.newmaincolor));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background_black);
		} else {
			titleBar.setBackgroundColor(getResources().getColor(R.color.blackish_green));
			mBackTxt.setBackgroundResource(R.drawable.title_clickable_background);
		}
	}

	/** 当前显示的页(NOTICE_CONTACTS 或 NOTICE_GROUP) */
	@Override
	public void setNotice(String notice) {
		mCurrentNotice = notice;
		// Any value other than NOTICE_CONTACTS is treated as the group page.
		boolean contacts = NOTICE_CONTACTS.equals(notice);
		int selected = getResources().getColor(R.color.blackish_green);
		int normal = getResources().getColor(R.color.gray);
		mContactsTab.setTextColor(contacts ? selected : normal);
		mGroupTab.setTextColor(contacts ? normal : selected);
		updateIndicators();
	}

	@Override
	public void onNoticeContactsSelected() {
		updateIndicators();
	}

	@Override
	public void onNoticeGroupSelected() {
		updateIndicators();
	}

	/** 当前页的通知显示时已标为已读，剩下的未读通知属于另一页。 */
	private void updateIndicators() {
		// A single unread count covers both pages, so the dot can only go to the page not shown,
		// e.g. on the contacts page with 3 unread the group dot shows and the contacts dot hides;
		// with 0 unread both hide.
		boolean unread = NoticeManager.getInstance().getUnreadNoticeCount() > 0;
		boolean contacts = NOTICE_CONTACTS.equals(mCurrentNotice);
		mContactsDot.setVisibility(unread && !contacts ? View.VISIBLE : View.GONE);
		mGroupDot.setVisibility(unread && contacts ? View.VISIBLE : View.GONE);
	}
}
