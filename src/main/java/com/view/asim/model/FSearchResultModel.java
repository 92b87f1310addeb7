/*
 * Search result row that adds a SparseArray of strings to the base fields passed to the
 * SearchResultModel constructor.
 */
package com.view.asim.model;

import android.util.SparseArray;

public class FSearchResultModel extends SearchResultModel {

    private SparseArray<String> mContentArray;

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }

    public void setmContentArray(SparseArray<String> mContentArray) {
        // The setter turns null into an empty array, but the constructor stores its argument as
        // given, so the field can still be null.
        if (mContentArray == null) {
            this.mContentArray = new SparseArray<String>();
        } else {
            this.mContentArray = mContentArray;
        }
    }

    public FSearchResultModel(int mHeadImage, String mName, SparseArray<String> mContentArray, int mMessageCount, String mTime) {
        super(mHeadImage, mName, mMessageCount, mTime);
        this.mContentArray = mContentArray;
    }
}
