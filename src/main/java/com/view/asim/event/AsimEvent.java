/*
 * Base event identified by a type string. The constants list the known types, and subclasses can
 * set mEventType directly because it is protected.
 */
package com.view.asim.event;

public class AsimEvent {

	protected String mEventType;

	public static final String START_ONLINE = "start_online";

	public static final String REFRESH_MSG = "refresh_msg";

	public static final String LOGIN_FOR_ERR_PWD_WITH_LOCAD = "login_for_err_pwd_with_locad";
	
	public static final String START_CHECK_ASIM_UPDATE = "start_check_asim_update";

	public String getmEventType() {
		return mEventType;
	}

	public AsimEvent(String eventType) {
		this.mEventType = eventType;
	}
}
