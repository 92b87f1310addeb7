/*
 * Holds one row for a user search list: the user, whether the search was by id, and a number
 * string. A shared singleton, built with the private constructor, carries a list of such rows.
 * getList hands out the live list, and setList replaces it entirely.
 */
package com.view.asim.worker;

import com.view.asim.model.User;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterData {

	/**
	 * Starts empty on every instance. Only the singleton's list holds rows.
	 */
	private List<ListAdapterData> list = new ArrayList<ListAdapterData>();
	private ListAdapterData(){
		
	}
	
	private static ListAdapterData instance = new ListAdapterData();

	
	public List<ListAdapterData> getList() {
		return list;
	}

	public void setList(List<ListAdapterData> list) {
		this.list = list;
	}

	public static ListAdapterData getInstance() {
		return instance;
	}

	/**
	 * Rows are built with this constructor. The no-argument one is private and used only for the
	 * singleton.
	 */
	public ListAdapterData(User user, boolean isAsimIdSearch, String num) {
        this.user = user;
        this.isAsimIdSearch = isAsimIdSearch;
        this.num = num;
    }

    private User user;
    private boolean isAsimIdSearch;
    private String num;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isAsimIdSearch() {
        return isAsimIdSearch;
    }

    public void setAsimIdSearch(boolean isAsimIdSearch) {
        this.isAsimIdSearch = isAsimIdSearch;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

}
