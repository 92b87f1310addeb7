/*
 * Event naming a member and a group simple name through private fields with getters and setters.
 * The constructor sets both, and either can be replaced afterwards.
 */
package com.view.asim.event;

public class KickMemberEvent {

	private String mName;

	private String mGroupSimpleName;

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmGroupSimpleName() {
		return mGroupSimpleName;
	}

	public void setmGroupSimpleName(String mGroupSimpleName) {
		this.mGroupSimpleName = mGroupSimpleName;
	}

	public KickMemberEvent(String mName, String mGroupSimpleName) {
		this.mName = mName;
		this.mGroupSimpleName = mGroupSimpleName;
	}
}
