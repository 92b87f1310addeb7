/*
 * Event holding a group simple name and an int type. BE_KICKED (1) and BE_DISSOLVED (2) are the
 * defined type values, and setters can change either field after construction.
 */
package com.view.asim.event;

public class GroupEvent {

	public static final int BE_KICKED = 1;

	public static final int BE_DISSOLVED = 2;

	private String mGroupSimpleName;

	private int mEventType;

	public int getmEventType() {
		return mEventType;
	}

	public void setmEventType(int mEventType) {
		this.mEventType = mEventType;
	}

	public String getmGroupSimpleName() {
		return mGroupSimpleName;
	}

	public void setmGroupSimpleName(String mGroupSimpleName) {
		this.mGroupSimpleName = mGroupSimpleName;
	}

	public GroupEvent(String mGroupSimpleName, int eventType) {
		this.mGroupSimpleName = mGroupSimpleName;
		this.mEventType = eventType;
	}
}
