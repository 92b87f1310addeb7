package com.view.asim.view.intfer;

/**
 * 通讯录页(AddressBookActivity)给 IAddressBookActivityPresenterImpl 的视图接口。
 */
public interface IAddressBookActivityView {

	/** 显示“正在打开”的提示框 */
	public void showHintDialog();

	/** 关闭提示框 */
	public void dimissHintDialog();

	/** 弹出提示文字 */
	public void showToastMessage(String content);

	/** 打开成功后切换到通讯录页面 */
	public void switchView();
}
