/*
 * Checks on its own thread whether a URL can be opened and posts message 1 (reachable) or 0 to
 * MakeCallsWithChoosen.handler. A 60 s timer posts 0 if the check has not finished by then. The
 * check posts only if the timer has not fired yet.
 */
package com.view.asim.utils;

import com.view.asim.dbg.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CheckNetThread extends Thread{
	
	private final static int TIME_OUT = 60000;
	
	private volatile boolean outTimeState = false;  //true:time out.
	
	private volatile boolean successState = false;  //true:finish check.
	
	private Timer outTimer;
	
	public CheckNetThread(){
		
	}
	
	@Override
	public void run() {

		Log.e("check net thread", "check net start");
		
		// Despite its name, this starts the timeout timer; it must run first so the timer covers
		// the blocking check and outTimer exists for the cancel below.
		cancelOutTime();
		
		boolean netState = HttpURLTools.canOpenUrl();
		
		// Set before cancelling so a timer that fires now skips its own report.
		successState = true;
		outTimer.cancel();
		
		if(!outTimeState) {
			
			updateUI(netState);
			
		}
		
		super.run();
	}
	
	public void setOutTimeState(boolean state){
		this.outTimeState = state;
	}
	
	public void setSuccessState(boolean state){
		this.successState = state;
	}
	
	private void cancelOutTime(){
		outTimer = new Timer();
		outTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				outTimer.cancel();
				outTimeState = true;
				if(!successState){
					updateUI(false);
				}
			}
		}, TIME_OUT);
	}
	
	private void updateUI(boolean state){
		if(state){
			MakeCallsWithChoosen.handler.sendEmptyMessage(1);
		}else{
			MakeCallsWithChoosen.handler.sendEmptyMessage(0);
		}
	}
	
	

}
