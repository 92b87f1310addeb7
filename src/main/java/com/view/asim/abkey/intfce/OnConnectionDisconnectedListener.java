/*
 * Parcelable listener with no state. Nothing is written to or read from the Parcel, so a round
 * trip produces a new default instance. Its onDisconnected callback does nothing here.
 */
package com.view.asim.abkey.intfce;

import android.os.Parcel;
import android.os.Parcelable;

public class OnConnectionDisconnectedListener implements Parcelable{
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
	}
	/**
	 * The Android Parcelable contract needs this CREATOR. createFromParcel ignores the Parcel
	 * contents, which matches writeToParcel writing none.
	 */
	public static final Creator<OnConnectionDisconnectedListener> CREATOR = new Creator<OnConnectionDisconnectedListener>() {  
        public OnConnectionDisconnectedListener createFromParcel(Parcel in) {  
            return new OnConnectionDisconnectedListener(in);  
        }  
  
        public OnConnectionDisconnectedListener[] newArray(int size) {  
            return new OnConnectionDisconnectedListener[size];  
        }  
    }; 
    private OnConnectionDisconnectedListener(Parcel in) {  
    	
    } 
	public void onDisconnected() {
		
	}

	public OnConnectionDisconnectedListener() {
	}
}
