/*
 * Parcelable placeholder listener that holds no state. writeToParcel writes nothing and the
 * private Parcel constructor reads nothing, so unparceling simply yields a fresh instance. onClose
 * does nothing in this class.
 */
package com.view.asim.abkey.intfce;

import android.os.Parcel;
import android.os.Parcelable;

public class OnBluetoothClosedListener implements Parcelable {

	public OnBluetoothClosedListener() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
	}
	/**
	 * Android requires this public static CREATOR to rebuild instances from a Parcel; it delegates
	 * to the empty private constructor.
	 */
	public static final Creator<OnBluetoothClosedListener> CREATOR = new Creator<OnBluetoothClosedListener>() {  
        public OnBluetoothClosedListener createFromParcel(Parcel in) {  
            return new OnBluetoothClosedListener(in);  
        }  
  
        public OnBluetoothClosedListener[] newArray(int size) {  
            return new OnBluetoothClosedListener[size];  
        }  
    }; 
    private OnBluetoothClosedListener(Parcel in) {  
    	
    } 
	public void onClose() {
		
	}
}
