/*
 * Carries a search id and keyword; the keyword comes from the constructor's tmpwhere argument.
 */
package com.view.asim.event;

public class SearchStartEvent {
    public long mSearchId;
    public String mSearchKeyWord;

    public SearchStartEvent(long longid, String tmpwhere) {
        mSearchId = longid;
        mSearchKeyWord = tmpwhere;
    }
}
