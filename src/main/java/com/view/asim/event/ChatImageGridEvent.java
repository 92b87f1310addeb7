/*
 * Event carrying a list of strings; the getter returns the same list passed to the constructor, so
 * changes made through either reference are shared.
 */
package com.view.asim.event;

import java.util.List;

public class ChatImageGridEvent {

	private List<String> mListDatas;

	public List<String> getmListDatas() {
		return mListDatas;
	}

	public ChatImageGridEvent(List<String> mListDatas) {
		this.mListDatas = mListDatas;
	}
}
