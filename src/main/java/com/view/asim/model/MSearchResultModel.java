/*
 * Search-result entry that adds message-specific data to SearchResultModel: source, timestamp,
 * chat type, message count, a unique id, security and destroy markers, and a SparseArray of
 * content strings keyed by int. clone rebuilds the object through the constructor using the
 * superclass getters, then copies each of its own fields across.
 */
package com.view.asim.model;

import android.util.SparseArray;

public class MSearchResultModel extends SearchResultModel{
    private String mSrc;
    private String mTimeStamp;
    private String mChatType;
    private int mMsgCount;
    private String uniqueId;
    private String mSecurity;
    private String mDestroy;
    

    public String getmDestroy() {
        return mDestroy;
    }


    public void setmDestroy(String mDestroy) {
        this.mDestroy = mDestroy;
    }


    public String getmSecurity() {
        return mSecurity;
    }
    
    
    public void setmSecurity(String mSecurity) {
        this.mSecurity = mSecurity;
    }


    public String getUniqueId() {
        return uniqueId;
    }
    
    
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }


    public int getmMsgCount() {
        return mMsgCount;
    }

    
    public void setmMsgCount(int mCount) {
        this.mMsgCount = mCount;
    }

    public String getmSrc() {
        return mSrc;
    }
    
    public void setmSrc(String mSrc) {
        this.mSrc = mSrc;
    }
    
    public String getmTimeStamp() {
        return mTimeStamp;
    }
    
    public void setmTimeStamp(String mTimeStamp) {
        this.mTimeStamp = mTimeStamp;
    }
    
    public String getmChatType() {
        return mChatType;
    }
    
    public void setmChatType(String mChatType) {
        this.mChatType = mChatType;
    }


    private SparseArray<String> mContentArray;

    public SparseArray<String> getmContentArray() {
        return mContentArray;
    }
    
    public void setmContentArray(SparseArray<String> mContentArray) {
        // A null argument is replaced by an empty array, so this setter never leaves the field
        // null; a null passed to the constructor is stored as is.
        if(mContentArray==null)
            mContentArray=new SparseArray<String>();
        this.mContentArray = mContentArray;
    }


    public MSearchResultModel(int type, String name,SparseArray<String> mContentArray,int msgCount,String src) {
        super(type, name,msgCount,src);
        this.mContentArray=mContentArray;
    }
    
    @Override
    public MSearchResultModel clone(){
        // The content array is passed by reference, so the clone and the original share one
        // SparseArray, and changes made through either are seen by both.
        MSearchResultModel model=new MSearchResultModel(getType(),getName(),getmContentArray(),getCount(),getDisplayName());
        model.setmSrc(mSrc);
        model.setmTimeStamp(mTimeStamp);
        model.setmChatType(mChatType);
        // mMsgCount is copied separately from the count handed to the constructor, so both values
        // carry over.
        model.setmMsgCount(mMsgCount);
        model.setUniqueId(uniqueId);
        model.setmSecurity(mSecurity);
        model.setmDestroy(mDestroy);
        return model;
    }
}
