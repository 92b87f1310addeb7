/*
 * Mutable holder for four license strings: expiry date, switch, description and current date. All
 * start null, and values are stored as given, with no parsing or checking of the dates. toString
 * reports three of them and leaves out the current date.
 */
package com.view.asim.model;

public class License {
    private String mExpiredDate=null;
    private String mSwitch=null;
    private String mDescription=null;
    private String mCurrentDate=null;

    
    
    
    public String getmCurrentDate() {
        return mCurrentDate;
    }

    public void setmCurrentDate(String mCurrentDate) {
        this.mCurrentDate = mCurrentDate;
    }

    public String getmDescription() {
        return mDescription;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public String getmExpiredDate() {
        return mExpiredDate;
    }
    
    public String getmSwitch() {
        return mSwitch;
    }

    public void setmExpiredDate(String mExpiredDate) {
        this.mExpiredDate = mExpiredDate;
    }
    
    public void setmSwitch(String mSwitch) {
        this.mSwitch = mSwitch;
    }
    
    /**
     * Stores the four values in the order expiry, switch, description, current date, matching the
     * field order.
     */
    public License(String mExpiredDate,String mSwitch,String mDescription,String mCurrentDate){
        super();
        this.mExpiredDate=mExpiredDate;
        this.mSwitch=mSwitch;
        this.mDescription=mDescription;
        this.mCurrentDate=mCurrentDate;
    }
    /**
     * Leaves all four fields null until their setters are called.
     */
    public License(){
        
    }

    @Override
    public String toString() {
        return "License [mExpiredDate=" + mExpiredDate + ", mSwitch=" + mSwitch + ", mDescription=" + mDescription
                +"]";
    }
}
