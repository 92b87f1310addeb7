/*
 * Holds one group of the contacts' expandable list: a title and a list of untyped entries that
 * starts empty and that setItems replaces by reference.
 */
package com.view.asim.newui.main.contacter;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人页可展开列表的一组：组标题(如“群组 (3)”)和组内各项(Group 或 User)。
 */
public class GroupItem {
	public String title;
	public List<Object> items = new ArrayList<Object>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setItems(List<Object> items) {
		this.items = items;
	}
}
