/*
 * Presenter contract marking the start of a login and its end with an error code.
 */
package com.view.asim.presenter;

public interface ILoginPresenter {
	void startLogin();
	void endLogin(int error);
}
