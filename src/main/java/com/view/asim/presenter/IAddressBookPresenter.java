/*
 * Presenter contract for a paged, keyword-searchable address book that works in a display mode or
 * a select mode. A query takes a keyword and a run flag, later pages come through loadNextPage,
 * and selections are read back as users or as Jid strings.
 */
package com.view.asim.presenter;

import com.view.asim.model.User;

import java.util.ArrayList;
import java.util.List;

public interface IAddressBookPresenter {
	void queryAddressBook(String keyword, boolean run);

	void loadNextPage();
	void cancelQuery();
	void handleItemClickWhenDisplayMode(int position);
	void handleUserClickWhenSelectMode(User user);
	void handleItemClickWhenSelectMode(int position);
	void handleSelectedItemClick(int index);
	List<User> getSelectedUser();
	ArrayList<String> getSelectedUserJidList();
	void destroy();
	
}
