/*
 * Lets the address-book presenter drive its list. The presenter shows a querying dialog around
 * loads, builds the adapter from query results, refreshes rows after a click and updates the
 * confirm button.
 */
package com.view.asim.view.intfer;

import com.view.asim.model.User;

import java.util.List;
import java.util.Set;

/**
 * 通讯录列表(AddressBookFragment)给 IAddressBookPresenterImpl 的视图接口。
 */
public interface IAddressBookFragmentView {

	public void showQueringDialog();

	public void dismissQueringDialog();

	public void notifyDataSetChanged();

	/**
	 * 用查询结果建立列表：users 为列表项，isSelect 与之一一对应的勾选状态，selected 为已选的人，
	 * members 为已在群里的成员(不可再选)。
	 */
	public void initAdapter(List<User> users, List<Boolean> isSelect, List<User> selected, Set<String> members);

	/** 加载状态与当前搜索词(可为 null) */
	public void setLoadStatus(int type, String searchKey);

	public void refreshViewAfterClickItem(int selectPos, int selectedCount);

	/** 只查看(不选择)模式下点了某人 */
	public void doSomethingAfterClickUserInDisplayMode(User user);

	/** 按已选人数刷新确定按钮 */
	public void updateConfirmBtnStatus(int count);
}
