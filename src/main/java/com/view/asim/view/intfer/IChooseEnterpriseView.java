/*
 * Lets the choose-enterprise presenter set up the screen, report the outcome of an enterprise
 * query around a progress dialog, and show or hide the chosen enterprise.
 */
package com.view.asim.view.intfer;

import com.view.asim.model.EnterpriseInfo;

/**
 * 选择企业界面(ChooseEnterpriseActivity)给 ChooseEnterprisePresenterImpl 的视图接口。
 */
public interface IChooseEnterpriseView {

	public void initView();

	public void refreshViewBySecurityMode();

	public void queryEnterpriseSuccess(EnterpriseInfo info);

	/** des 为失败说明，可为 null */
	public void queryEnterpriseFail(String des);

	public void showQueryDialog();

	public void dismissQueryDialog();

	/** 显示当前选中的企业 */
	public void displayEnterpriseView(EnterpriseInfo info);

	public void hideEnterpriseView();
}
