/*
 * Holds the same five values as the add-result event. Here the first four are public fields with
 * no accessors, while the source tag is private and can only be read through getComes.
 */
package com.view.asim.event;

public class CancelSpecialAttentionListResultEvent {

	/**
	 * Defined result values; mAddResult is not checked against them.
	 */
	public static final String FAILED = "failed";
	public static final String SUCCESS = "success";

	public CancelSpecialAttentionListResultEvent(String mAddResult,
			String mResultHintConet, String mGroupSimpleName,
			String mMemberName, String comes) {
		this.mAddResult = mAddResult;
		this.mResultHintConet = mResultHintConet;
		this.mGroupSimpleName = mGroupSimpleName;
		this.mMemberName = mMemberName;
		this.comes = comes;
	}

	public String mAddResult;

	public String mResultHintConet;

	public String mGroupSimpleName;

	public String mMemberName;

	private String comes;

	public String getComes() {
		return comes;
	}
	
}
