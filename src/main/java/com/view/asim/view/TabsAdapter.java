/*
 * Serves a fixed list of fragments to a ViewPager and delays marking the primary page.
 * setPrimaryItem only records the object. finishUpdate first lets FragmentPagerAdapter commit its
 * pending transaction, then passes the stored object to the superclass setPrimaryItem. That call
 * acts on the object, so the 0 passed as the position does not pick the first page.
 */
package com.view.asim.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager 的分页：每页一个 Fragment，按给定的顺序。
 */
public class TabsAdapter extends FragmentPagerAdapter {

	private final List<Fragment> mFragments;
	/**
	 * The object the pager last marked as primary, kept until the next finishUpdate.
	 */
	private Object mShown;

	public TabsAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	/** 当前页要等 finishUpdate 建好它的视图后才告诉它(setUserVisibleHint)，它这时要用视图。 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		mShown = object;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		if (mShown != null) {
			super.setPrimaryItem(container, 0, mShown);
		}
	}

	@Override
	public int getCount() {
		return mFragments == null ? 0 : mFragments.size();
	}
}
