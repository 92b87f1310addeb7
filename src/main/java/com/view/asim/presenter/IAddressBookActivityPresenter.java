/*
 * Presenter contract for opening a privacy switch by user name, then tearing down.
 */
package com.view.asim.presenter;

public interface IAddressBookActivityPresenter {
	void openPrivatePrivacySwitch(String userName);
	void destroy();
	void unSubscriber();
}
