/*
 * Handler built from a group that also creates an empty chat map keyed by string; execute has an
 * empty body, so running it changes nothing.
 */
package com.view.asim.worker;

import com.view.asim.model.GroupUser;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Chat;

public class QuitGroupChatHandler implements BaseHandler {

	private static final String TAG = QuitGroupChatHandler.class
			.getSimpleName();

	private final GroupUser mGroup;
	private final Map<String, Chat> mChats;

	public QuitGroupChatHandler(GroupUser grp) {
		mGroup = grp;
		mChats = new HashMap<String, Chat>();
	}

	@Override
	public void execute() {
	}
}
