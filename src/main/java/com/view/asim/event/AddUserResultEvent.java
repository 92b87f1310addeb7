/*
 * Pairs a User with an int direction; SUBSCRIBER (1) and AUTHORIZER (2) are the named values, but
 * any int is accepted.
 */
package com.view.asim.event;

import com.view.asim.model.User;

public class AddUserResultEvent
{
	public static final int SUBSCRIBER = 1;

	public static final int AUTHORIZER = 2;

	public User mUser;

	public int mDir;


	public AddUserResultEvent(User user , int dir ) {
		mUser = user ; 
		mDir = dir ;
	}

}
