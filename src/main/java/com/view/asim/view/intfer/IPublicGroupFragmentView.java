/*
 * Lets the public-group presenter show a querying dialog, build the group list adapter and refresh
 * it with the load status.
 */
package com.view.asim.view.intfer;

import com.view.asim.model.Group;

import java.util.List;

/**
 * 公共群列表(PublicGroupFragment)给 IPublicGroupPresenterImpl 的视图接口。
 */
public interface IPublicGroupFragmentView {

	public void showQueringDialog();

	public void dismissQueringDialog();

	public void notifyDataSetChanged();

	public void initAdapter(List<Group> list);

	/** 加载状态与当前搜索词(可为 null) */
	public void setLoadStatus(int status, String key);
}
