/*
 * A plain holder pairing a list of User objects with a long total count.
 */
package com.view.asim.model;

import java.util.List;

public class AddressBookInfo {
	public List<User> mUsers;
	public long mTotalCount;
}
