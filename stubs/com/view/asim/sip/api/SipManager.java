package com.view.asim.sip.api;

/**
 * Stand-in for the SIP engine's API constants (the engine cannot be had here): the action that
 * starts and binds sip.service.SipService, the broadcast of call state changes, and the account
 * the app configured (ContacterManager.addNewSipAccount sets it).
 */
public class SipManager {
	/** Action of the intents that start or bind the SIP service. */
	public static final String INTENT_SIP_SERVICE = "com.view.asim.sip.service.SipService";

	/** Broadcast of a call's new state; the SipCallSession is the EXTRA_CALL_INFO extra. */
	public static final String ACTION_SIP_CALL_CHANGED = "com.view.asim.sip.service.CALL_CHANGED";

	public static final String EXTRA_CALL_INFO = "call_info";

	/** The configured account, or null before the first log-in. */
	public static volatile SipProfile account = null;

	private SipManager() {
	}
}
