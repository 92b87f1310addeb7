/*
 * Search result model that adds to SearchResultModel a SparseArray of content strings plus
 * security and times text, each with a getter and setter.
 */
package com.view.asim.model;

import android.util.SparseArray;

public class CSearchResultModel extends SearchResultModel {

    private SparseArray<String> mContentArray;

    private String mSecurity;

    private String mTimes;

    public String getmSecurity() {
        return mSecurity;
    }

    public void setmSecurity(String mSecurity) {
        this.mSecurity = mSecurity;
    }

    public String getmTimes() {
        return mTimes;
    }

    public void setmTimes(String mTimes) {
        this.mTimes = mTimes;
    }

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }

    /**
     * A null argument is replaced by an empty array. The constructor below stores its argument as
     * given, null included.
     */
    public void setmContentArray(SparseArray<String> mContentArray) {
        if (mContentArray == null) {
            this.mContentArray = new SparseArray<String>();
        } else {
            this.mContentArray = mContentArray;
        }
    }

    public CSearchResultModel(int contentType, String strContent, SparseArray<String> contentArray, int color, String underLineStr) {
        super(contentType, strContent, color, underLineStr);

        mContentArray = contentArray;
    }
}
