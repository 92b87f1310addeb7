/*
 * Mutable holder for three key settings: device name, low-battery warning limit and key sound
 * switch. It can cross process boundaries as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order (string, int, boxed boolean), or the fields
 * will be read back wrongly.
 */
package com.view.asim.abkey.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ABKeyConfig implements Parcelable{
	private String deviceName;
	private int lowBatteryWarningLimit;
	private boolean keySoundSwitch;

	public ABKeyConfig() {
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getLowBatteryWarningLimit() {
		return lowBatteryWarningLimit;
	}

	public void setLowBatteryWarningLimit(int lowBatteryWarningLimit) {
		this.lowBatteryWarningLimit = lowBatteryWarningLimit;
	}

	public boolean isKeySoundSwitch() {
		return keySoundSwitch;
	}

	public void setKeySoundSwitch(boolean keySoundSwitch) {
		this.keySoundSwitch = keySoundSwitch;
	}

	/**
	 * Keeps Object identity comparison, so two configs with identical field values are still
	 * unequal.
	 */
	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceName);
		dest.writeInt(lowBatteryWarningLimit);
		// writeValue boxes the boolean as a Boolean with a type tag, which the constructor's
		// readValue expects.
		dest.writeValue(keySoundSwitch);
	}
	public static final Creator<ABKeyConfig> CREATOR = new Creator<ABKeyConfig>() {  
        public ABKeyConfig createFromParcel(Parcel in) {  
            return new ABKeyConfig(in);  
        }  
  
        public ABKeyConfig[] newArray(int size) {  
            return new ABKeyConfig[size];  
        }  
    }; 
    private ABKeyConfig(Parcel in) {  
    	// Reads in exactly the order writeToParcel wrote: name, limit, then switch.
    	deviceName = in.readString();
    	lowBatteryWarningLimit = in.readInt();
    	// readValue returns the tagged Boolean, which is cast and then unboxed into the field.
    	keySoundSwitch = (Boolean)in.readValue(boolean.class.getClassLoader());
    } 
}
