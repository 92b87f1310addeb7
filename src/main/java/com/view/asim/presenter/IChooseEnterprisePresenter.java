/*
 * Presenter contract for looking up an enterprise by ID and choosing it.
 */
package com.view.asim.presenter;

public interface IChooseEnterprisePresenter {
	void init();
	void queryEnterprise(String entID);
	void chooseEnterprise();
	void chooseEnterpriseAgain();
	void refreshViewBySecurityMode();
}
