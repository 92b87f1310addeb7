/*
 * BLE scan callback that is also Parcelable. onLeScan ignores every result here, and parceling
 * stores nothing, so unparceling returns a fresh instance. The class-level lint suppression lets
 * it implement BluetoothAdapter.LeScanCallback even when that platform API is newer than the app's
 * minimum level.
 */
package com.view.asim.abkey.intfce;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("NewApi") 
public class ScanCallback implements BluetoothAdapter.LeScanCallback  ,Parcelable{
	@Override 
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
	}@Override
	
	public int describeContents() {
		return 0;
	}

	@Override
	
	public void writeToParcel(Parcel out, int flags) {
		
	}
	/**
	 * Android needs this CREATOR for Parcelable types. It reads nothing from the Parcel because
	 * writeToParcel writes nothing.
	 */
	public static final Creator<ScanCallback> CREATOR = new Creator<ScanCallback>() {  
        public ScanCallback createFromParcel(Parcel in) {  
            return new ScanCallback(in);  
        }  
  
        public ScanCallback[] newArray(int size) {  
            return new ScanCallback[size];  
        }  
    }; 
    private ScanCallback(Parcel in) {  
    } 

    public ScanCallback() {
    }

}
