/*
 * Reports a message as continuous when it goes to the same peer as the previous one within 1000
 * ms. One static time and peer, updated on every call, are shared by all callers.
 */
package com.view.asim.utils;

import com.view.asim.dbg.Log;

public class ContinuousIMCheck {

	private static long lastImTime = 0l;
	private static String lastImwith;
	
	public static boolean isContinuousIm(String imWith){
		
		boolean isContinuousIM = false;
		
		long curTime = System.currentTimeMillis();
		
		
		if(lastImTime == 0){
			
			lastImTime = curTime;
			lastImwith = imWith;
			
		}else{
			
			if(curTime - lastImTime < 1000 && lastImwith.equals(imWith)){
				Log.i("ContinuousIMCheck", "time space :" + (curTime - lastImTime));
				isContinuousIM = true;
				lastImTime = curTime;
				lastImwith = imWith;
			}else{
				lastImTime = curTime;
				lastImwith = imWith;
			}
			
		}
		
		return isContinuousIM;
		
	}
	
}
