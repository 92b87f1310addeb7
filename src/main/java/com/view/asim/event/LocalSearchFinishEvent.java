/*
 * Event pairing a long search ID with a result string, both public fields.
 */
package com.view.asim.event;

public class LocalSearchFinishEvent {

	public LocalSearchFinishEvent(long mSearchId, String mResult) {
		this.mSearchId = mSearchId;
		this.mResult = mResult;
	}

	public long mSearchId;

	public String mResult;

}
