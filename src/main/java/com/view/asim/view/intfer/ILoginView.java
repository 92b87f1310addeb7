/*
 * Lets the login presenter read the entered credentials and country, and update the screen as a
 * login starts, succeeds or fails.
 */
package com.view.asim.view.intfer;

/**
 * 登录界面给 ILoginPresenterImpl 的视图接口：读出输入的帐号，并按登录进度刷新界面。
 */
public interface ILoginView {

	public String getUsernameFromView();

	public String getPasswordFromView();

	public String getCountryCodeFromView();

	public String getCountryNameFromView();

	public void refreshViewWhenStartLogin();

	public void refreshViewWhenLoginSuccess();

	/** statusCode 为非 0 的登录结果 */
	public void refreshViewWhenLoginFailed(int statusCode);
}
