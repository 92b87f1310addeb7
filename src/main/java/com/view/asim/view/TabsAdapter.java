package com.view.asim.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager 的分页：每页一个 Fragment，按给定的顺序。当前页的 Fragment 有了界面之后才得到
 * setUserVisibleHint(true)(它们据此加载列表)：还没有界面时留到 finishUpdate 建好界面之后。
 */
public class TabsAdapter extends FragmentPagerAdapter {

	private final List<Fragment> mFragments;
	private Fragment mPendingPrimary;

	public TabsAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		mPendingPrimary = (Fragment) object;
		if (mPendingPrimary.getView() != null) {
			super.setPrimaryItem(container, position, object);
			mPendingPrimary = null;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		if (mPendingPrimary != null && mPendingPrimary.getView() != null) {
			setPrimaryItem(container, 0, mPendingPrimary);
		}
	}

	@Override
	public int getCount() {
		return mFragments == null ? 0 : mFragments.size();
	}
}
