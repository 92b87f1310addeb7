/*
 * Flags a call as a fast double click when it comes under 500 ms after the previous call; the
 * first call only records the time.
 */
package com.view.asim.utils;

public class CheckFastClick {
	
	private static long lastClickTime = 0l;
	
	public static boolean isFastDoubleClick(){
		
		boolean isFast = false;
		
		long curTime = System.currentTimeMillis();
		
		if(lastClickTime == 0){
			
			lastClickTime = curTime;
			
		}else{
			
			if(curTime - lastClickTime < 500){
				
				lastClickTime = curTime;
				isFast = true;
				
			}else{
				
				lastClickTime = curTime;
				
			}
			
		}
		return isFast;
	}
	
	
	

}
