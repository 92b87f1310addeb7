/*
 * Mutable event holding five strings that the constructor sets together: a result, a hint text, a
 * group simple name, a member name and a source tag. Setters can later replace any of them except
 * the source tag.
 */
package com.view.asim.event;

public class AddSpecialAttentionListResultEvent {

	/**
	 * Defined result values; the constructor stores any mAddResult string without checking it
	 * against these.
	 */
	public static final String FAILED = "failed";
	public static final String SUCCESS = "success";

	private String mAddResult;

	private String mResultHintConet;

	private String mGroupSimpleName;
	
	private String mMemberName;
	
	/**
	 * Only the constructor sets this field, and getComes is its only accessor.
	 */
	private String comes;

	public String getmResultHintConet() {
		return mResultHintConet;
	}

	public void setmResultHintConet(String mResultHintConet) {
		this.mResultHintConet = mResultHintConet;
	}

	public String getmAddResult() {
		return mAddResult;
	}

	public void setmAddResult(String mAddResult) {
		this.mAddResult = mAddResult;
	}
	
	public String getmGroupSimpleName() {
		return mGroupSimpleName;
	}

	public void setmGroupSimpleName(String mGroupSimpleName) {
		this.mGroupSimpleName = mGroupSimpleName;
	}

	public String getmMemberName() {
		return mMemberName;
	}

	public void setmMemberName(String mMemberName) {
		this.mMemberName = mMemberName;
	}

	public String getComes() {
		return comes;
	}

	public AddSpecialAttentionListResultEvent(String mAddResult,
			String mResultHintConet, String mGroupSimpleName,
			String mMemberName, String comes) {
		this.mAddResult = mAddResult;
		this.mResultHintConet = mResultHintConet;
		this.mGroupSimpleName = mGroupSimpleName;
		this.mMemberName = mMemberName;
		this.comes = comes;
	}
}
