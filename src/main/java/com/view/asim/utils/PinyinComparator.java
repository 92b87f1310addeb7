/*
 * Orders User and GroupUser entries for a contact list using their sort letter and name pinyin. A
 * sort letter "@" goes first, "#" goes last, and everything else is compared by pinyin name,
 * ignoring case.
 */
package com.view.asim.utils;

import com.view.asim.model.GroupUser;
import com.view.asim.model.User;

import java.util.Comparator;

public class PinyinComparator implements Comparator<Object> {
	String str1;
	String str2;

	public int compare(Object lhs, Object rhs) {
		User u1 = null;
		User u2 = null;
		GroupUser u3=null;
		GroupUser u4=null;
		if (lhs instanceof User) {
			u1 = (User) lhs;
			str1 = u1.getSortLetters();
		} else if (lhs instanceof GroupUser) {
			u3 = (GroupUser) lhs;
			str1 = u3.getSortLetters();
		}
		if (rhs instanceof User) {
			u2 = (User) rhs;
			str2 = u2.getSortLetters();
			// A left "@" or a right "#" returns -1. For example, "A" against "#" puts the letter
			// first, and "@" against "B" puts "@" first.
			if (str1.equals("@") || str2.equals("#")) {
				if (str1.equals("#") && str2.equals("#")) {
					return u1.getNamepy().compareToIgnoreCase(u2.getNamepy());
				} else {
					return -1;
				}
			} else if (str1.equals("#") || str2.equals("@")) {
				if (str1.equals("#") && str2.equals("#")) {
					return u1.getNamepy().compareToIgnoreCase(u2.getNamepy());
				} else {
					return 1;
				}
			} else {
				return u1.getNamepy().compareToIgnoreCase(u2.getNamepy());
			}
		}else if(rhs instanceof GroupUser){
			u4 = (GroupUser) rhs;
			str2 = u4.getSortLetters();
			if (str1.equals("@") || str2.equals("#")) {
				if (str1.equals("#") && str2.equals("#")) {
					return u3.getNamepy().compareToIgnoreCase(u4.getNamepy());
				} else {
					return -1;
				}
			} else if (str1.equals("#") || str2.equals("@")) {
				if (str1.equals("#") && str2.equals("#")) {
					return u3.getNamepy().compareToIgnoreCase(u4.getNamepy());
				} else {
					return 1;
				}
			} else {
				return u3.getNamepy().compareToIgnoreCase(u4.getNamepy());
			}
		}
		// Reached when rhs is neither a User nor a GroupUser.
		return -1;
	}
}
