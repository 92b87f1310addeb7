/*
 * Helpers for the SIP call screens: one turns a session's call state into a display string, the
 * other builds a hang-up intent when the stored current call belongs to a given user.
 */
package com.view.asim.utils;

import android.content.Context;
import android.content.Intent;

import com.view.asim.R;
import com.view.asim.activity.sip.InCallScreen;
import com.view.asim.model.User;
import com.view.asim.sip.api.SipCallSession;

public class CallsUtils {
	
	/**
	 * Maps each SipCallSession state constant to its resource string.
	 */
	public final static String getStringCallState(SipCallSession callInfo,Context context){
		int state = callInfo.getCallState();
		
		String stateString = null;
		
		switch(state){
		
			case SipCallSession.STATE_NULL:
				stateString = context.getString(R.string.call_state_null);
				break;
			case SipCallSession.STATE_CALLING:
				stateString = context.getString(R.string.call_state_calling);
				break;
			case SipCallSession.STATE_CONFIRMED:
				stateString = context.getString(R.string.call_state_confirmed);
				break;
			case SipCallSession.STATE_INCOMING:
				stateString = context.getString(R.string.call_state_incoming);
				break;
			case SipCallSession.STATE_DISCONNECTED:
				stateString = context.getString(R.string.call_state_disconnected);
				break;
			case SipCallSession.STATE_EARLY:
				stateString = context.getString(R.string.call_state_early);
				break;
			case SipCallSession.STATE_CONNECTING:
				stateString = context.getString(R.string.call_state_connecting);
				break;
			default :
				// An unknown state yields an empty string, never null.
				stateString = "";
				break;
		
		}
		
		return stateString;
		
	}
	
	/**
	 * Reads the session kept under "callstate" in InCallScreen.CALLSTATE; returns null when none
	 * is stored, the contact doesn't match or the state is outside 1 to 5.
	 */
	public final static Intent showCurrCalleeActivity(User mUser){
		
		 
		SipCallSession showInfo = InCallScreen.CALLSTATE.get("callstate");
		
		if(showInfo != null){
			// The name must be non-empty after trimming, because its first character is dropped
			// before matching; for example, name " x123 " matches any remote contact containing
			// "123".
			if(showInfo.getRemoteContact().contains(mUser.getName().trim().substring(1))){
				
				int callence = showInfo.getCallState();
				
				  if ((callence == 2 || callence == 1 || callence == 4 || callence == 5 || callence == 3)) {
					  
	                   
					  final SipCallSession call = new SipCallSession(showInfo);
	                   // The intent carries a SipCallSession built from the stored one under the
	                   // "call_info" extra.
	                   Intent i = new Intent("progress_killed_hangup");
	                   i.putExtra("call_info", call);
	                   
	                   return i; 
	              }
				
			}
		}
		return null;
	}
	
	
}
