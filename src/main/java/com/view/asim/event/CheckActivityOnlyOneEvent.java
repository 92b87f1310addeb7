/*
 * Event carrying a UserInfoActivity reference in a package-private field; code outside the package
 * reads it through getActivity.
 */
package com.view.asim.event;

import com.view.asim.activity.im.UserInfoActivity;

public class CheckActivityOnlyOneEvent {

	UserInfoActivity activity;

	public CheckActivityOnlyOneEvent(UserInfoActivity activity) {
		this.activity = activity;
	}

	public UserInfoActivity getActivity() {
		return activity;
	}
}
