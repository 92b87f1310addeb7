/*
 * Search result that adds a sparse array of content strings, keyed by int, to the base result
 * fields.
 */
package com.view.asim.model;

import android.util.SparseArray;

public class StgGSearchResultModel extends SearchResultModel {
    private SparseArray<String> mContentArray;

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }

    /**
     * Null becomes an empty array here, but the constructor stores its argument as given, so null
     * can still reach the field that way.
     */
    public void setmContentArray(SparseArray<String> array) {
        if (array == null) {
            mContentArray = new SparseArray<String>();
        } else {
            mContentArray = array;
        }
    }

    public StgGSearchResultModel(int category,String title,SparseArray<String> array,int position,String content) {
        super(category,title,position,content);
        mContentArray = array;
    }
}
