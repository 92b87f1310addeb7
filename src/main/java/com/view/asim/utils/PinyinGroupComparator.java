/*
 * Sorts groups by the lowercased result of CharacterParser.getPinYinHeadChar on each nickname, so
 * case never changes the order.
 */
package com.view.asim.utils;

import android.annotation.SuppressLint;

import com.view.asim.model.Group;

import java.util.Comparator;

/***
 * 群排序，将群按照名字拼音首字母的方式进行排序
 */
@SuppressLint("DefaultLocale")
public class PinyinGroupComparator implements Comparator<Group> {
	
	@SuppressLint("DefaultLocale")
	public int compare(Group o1, Group o2) {
		String groupName1 = CharacterParser.getPinYinHeadChar(o1.getNickName()).toLowerCase();
		String groupName2 = CharacterParser.getPinYinHeadChar(o2.getNickName()).toLowerCase();
		return groupName1.compareTo(groupName2);
	}
}
