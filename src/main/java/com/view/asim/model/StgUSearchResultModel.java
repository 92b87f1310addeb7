/*
 * Search result that adds an int-keyed array of content strings and a free status string to the
 * base result fields.
 */
package com.view.asim.model;

import android.util.SparseArray;

public class StgUSearchResultModel extends SearchResultModel {

    private SparseArray<String> mContentArray;
    private String              mStatus;

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }

    /**
     * Null is replaced with an empty array. The constructor does not do this.
     */
    public void setmContentArray(SparseArray<String> array) {
        if (array == null) {
            mContentArray = new SparseArray<String>();
        } else {
            mContentArray = array;
        }
    }

    public StgUSearchResultModel(int category,String title,SparseArray<String> array,int position,String content) {
        super(category,title,position,content);
        mContentArray = array;
    }

    /**
     * Calls toString on mContentArray, so the array must be non-null. The constructor guarantees
     * that only when it is given an array.
     */
    @Override
    public String toString() {
        return "StgUSearchResultModel ["+ super.toString() + ",mContentArray="+mContentArray.toString()+"]";
    }

    public String getmStatus() {
        return mStatus;
    }

    public void setmStatus(String mStatus) {
        this.mStatus = mStatus;
    }
}
