/*
 * Parcelable listener carrying no fields. Parceling writes and reads nothing, so each unparceled
 * copy is a fresh instance. onSuccess has an empty body in this class.
 */
package com.view.asim.abkey.intfce;

import android.os.Parcel;
import android.os.Parcelable;

public class OnConnectionSuccessListener implements Parcelable{
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
	}
	/**
	 * CREATOR is required for Android unparceling. It builds an instance through the private
	 * constructor without consuming any Parcel data.
	 */
	public static final Creator<OnConnectionSuccessListener> CREATOR = new Creator<OnConnectionSuccessListener>() {  
        public OnConnectionSuccessListener createFromParcel(Parcel in) {  
            return new OnConnectionSuccessListener(in);  
        }  
  
        public OnConnectionSuccessListener[] newArray(int size) {  
            return new OnConnectionSuccessListener[size];  
        }  
    }; 
    private OnConnectionSuccessListener(Parcel in) {  
    	
    } 
    
	public void onSuccess() {
		
	}

	public OnConnectionSuccessListener() {
	}
}
