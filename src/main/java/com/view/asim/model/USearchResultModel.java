/*
 * Search result that adds an int-keyed array of content strings to the base result fields.
 */
package com.view.asim.model;

import android.util.SparseArray;

public class USearchResultModel extends SearchResultModel {
    private SparseArray<String> mContentArray;

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }

    /**
     * Null becomes an empty array here. The constructor stores its argument unchecked, and
     * toString needs it to be non-null.
     */
    public void setmContentArray(SparseArray<String> array) {
        if (array == null) {
            mContentArray = new SparseArray<String>();
        } else {
            mContentArray = array;
        }
    }

    public USearchResultModel(int category,String title,SparseArray<String> array,int position,String content) {
        super(category,title,position,content);
        mContentArray = array;
    }

    @Override
    public String toString() {
        return "USearchResultModel ["+ super.toString() + ",mContentArray="+mContentArray.toString()+"]";
    }
}
