/*
 * Carries the id and type string of a finished remote search.
 */
package com.view.asim.event;

public class RemoteSearchFinishEvent {
    public long mSearchId;
    public String mSearchType;
    public RemoteSearchFinishEvent(long id, String type){
        mSearchId = id;
        mSearchType =type;
    }
}
