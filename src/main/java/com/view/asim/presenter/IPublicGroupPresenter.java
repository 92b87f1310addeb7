/*
 * Presenter contract for a paged, cancellable public group search by keyword.
 */
package com.view.asim.presenter;

public interface IPublicGroupPresenter {
	void queryPublicGroup(String keyword, boolean run);
	void loadNextPage();
	void cancelQuery();
	void destroy();
	
}
