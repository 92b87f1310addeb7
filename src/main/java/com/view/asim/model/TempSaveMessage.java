/*
 * Process-wide store of unsent drafts keyed by recipient: the draft text, the burn time and, for
 * messages with mentions, the mentioned users. The holder class creates the single instance on the
 * first getInstance call.
 */
package com.view.asim.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TempSaveMessage {
	
	private final static String TAG = "TempSaveMessage";
	
	private Map<String,String> mTempSaveMapList;
	
	private Map<String,String> mTempSaveForBurnList;
	
	private Map<String,List<User>> mTempSaveForAtMessageUserList;
	
	static class Loader{
        static final TempSaveMessage INSTANCE = new TempSaveMessage();
    }

	public static TempSaveMessage getInstance(){
        return Loader.INSTANCE;
    }
	
	private TempSaveMessage() {
		mTempSaveMapList = new HashMap<String, String>();
		mTempSaveForBurnList = new HashMap<String, String>();
		mTempSaveForAtMessageUserList = new HashMap<String, List<User>>();
	}
	
	/**
	 * A null recipient is ignored. With isAt false the user list is left untouched, so a list
	 * saved earlier for the same recipient stays until removeList.
	 */
	public void SaveMessage(String to,String msg,String burnTime,List<User> usList,boolean isAt) {
		if(to != null) {
			mTempSaveMapList.put(to, msg);
			mTempSaveForBurnList.put(to, burnTime);
			if(isAt) {
				mTempSaveForAtMessageUserList.put(to, usList);
			}
		}
	}
	
	/**
	 * The getters return the fields themselves, so changes made by callers act on the stored
	 * drafts.
	 */
	public Map<String, String> getmTempSaveMapList() {
		return mTempSaveMapList;
	}

	public Map<String, String> getmTempSaveForBurnList() {
		return mTempSaveForBurnList;
	}	
	
	public void removeList (String to) {
		mTempSaveForBurnList.remove(to);
		mTempSaveMapList.remove(to);
		mTempSaveForAtMessageUserList.remove(to);
	}

	public Map<String, List<User>> getmTempSaveForAtMessageUserList() {
		return mTempSaveForAtMessageUserList;
	}
}
