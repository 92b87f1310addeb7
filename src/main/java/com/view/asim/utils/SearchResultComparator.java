/*
 * Orders search results by a kind fixed at construction. Message results go newest first, call
 * results go by call count descending, and every other kind goes by the pinyin of its name,
 * ascending and ignoring case.
 */
package com.view.asim.utils;

import com.view.asim.model.CSearchResultModel;
import com.view.asim.model.MSearchResultModel;
import com.view.asim.model.SearchResultModel;

import java.util.Comparator;

/**
 * 搜索结果的排序，按结果的种类(SearchResultModel.TYPE_*)：联系人、群组按显示名的拼音，
 * 消息按时间从新到旧，通话记录按通话次数从多到少。
 */
public class SearchResultComparator implements Comparator<SearchResultModel> {
	private final int mType;

	public SearchResultComparator(int type) {
		mType = type;
	}

	@Override
	public int compare(SearchResultModel lhs, SearchResultModel rhs) {
		switch (mType) {
		case SearchResultModel.TYPE_MESSAGE:
			// Comparing rhs before lhs reverses the order, so larger values come first.
			return Long.compare(time(rhs), time(lhs));
		case SearchResultModel.TYPE_CALL:
			return Long.compare(times(rhs), times(lhs));
		default:
			return pinyin(lhs).compareToIgnoreCase(pinyin(rhs));
		}
	}

	private static String pinyin(SearchResultModel m) {
		String name = m.getDisplayName();
		if (StringUtil.isEmptyString(name)) {
			// Falls back to the plain name when the display name is null or empty.
			name = m.getName();
		}
		return name == null ? "" : CharacterParser.getPingYin(name);
	}

	private static long time(SearchResultModel m) {
		// Results that are not message results count as time 0.
		return m instanceof MSearchResultModel ? toLong(((MSearchResultModel) m).getmTimeStamp()) : 0;
	}

	private static long times(SearchResultModel m) {
		// Results that are not call results fall back to getCount.
		return m instanceof CSearchResultModel ? toLong(((CSearchResultModel) m).getmTimes()) : m.getCount();
	}

	private static long toLong(String s) {
		try {
			// A null, blank or non-numeric string makes the catch return 0, so that entry sorts as
			// 0.
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
