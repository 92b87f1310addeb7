/*
 * Holds a customer-service contact as a phone number and a name, and loads the full list from the
 * customer_service_list asset, one entry per line. getJids maps that list to JIDs, and
 * isCustomerServiceJid recognises such a JID by a fixed digit sequence. The list is kept in a
 * static cache once a load with an application context finishes.
 */
package com.view.asim.model;

import android.content.Context;
import android.text.TextUtils;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CustomerService {
	
	private static final String TAG = "CustomerService";
	private String phoneNumber;
	private String name;
	private static List<CustomerService> cacheList = null;
	public CustomerService(String phoneNumber, String name) {
		super();
		this.phoneNumber = phoneNumber;
		this.name = name;
	}
	
	public CustomerService() {

	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return "CustomerService [phoneNumber=" + phoneNumber + ", name="
				+ name + "]";
	}

	/**
	 * 是否是客服jid
	 */
	public static boolean isCustomerServiceJid(String jid){
		boolean result = false;
		try {
			// A JID matches when it contains this digit sequence anywhere; null or empty input
			// gives false.
			if (!TextUtils.isEmpty(jid)&&jid.contains("10000000000")) {
				result = true;
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return result;
	}
	
	public static List<CustomerService> getCustomerServiceList(){
		// Once cached, the same list object is returned to every caller, so changes one caller
		// makes to it are seen by later callers.
		if (cacheList != null) {
			return cacheList;
		}
		Context context = ApplicationContext.get();
		List<CustomerService> returnList = new ArrayList<CustomerService>();
		// Without an application context nothing is read and an empty list is returned without
		// caching, so a later call can try again.
		if(null != context){
			try {
				List<String> tempLinesStrings = FileUtil.getFileEachRow(context.getAssets().open("customer_service_list"));
				// An empty asset returns an empty list without caching it.
				if(tempLinesStrings.isEmpty()){
					return returnList;
				}else{
					int size = tempLinesStrings.size();
					for(int i = 0;i<size;i++){
						String linesStr = tempLinesStrings.get(i);
						// Splits on the first run of whitespace only, so a name may contain
						// spaces: e.g. 123 Help Desk gives number 123 and name Help Desk.
						String tempStrings[] = linesStr.split("\\s+",2);
						if(2 == tempStrings.length){
							if(null != tempStrings[0] && null != tempStrings[1]){
								CustomerService customerService = new CustomerService(tempStrings[0].trim(),tempStrings[1].trim());
								returnList.add(customerService);
							}else{
								return returnList;
							}
						}else{
							// A line with no whitespace ends parsing and returns the entries read
							// so far; this return skips the cache, so the asset is read again on
							// the next call.
							return returnList;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, "getCustomerServiceList Error! is IOException.");
			}
			
			// Reached after a full read or after an IOException from opening or reading the asset,
			// in which case an empty list is cached.
			cacheList = returnList;
		}
		return returnList;
	}
	
	
	public static List<String> getJids(){
		List<String> jidList = new ArrayList<String>();
		List<CustomerService> list = CustomerService.getCustomerServiceList();
		int size = list.size();
		for(int i = 0;i<size;i++){
			// Each number gets a u prefix before StringUtil.getJidByName turns it into a JID, e.g.
			// number 123 is passed as u123.
			String jid = StringUtil.getJidByName("u"+list.get(i).getPhoneNumber());
			jidList.add(jid);
		}
		return jidList;
	}

}
