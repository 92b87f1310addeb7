package com.view.asim.abkey.model;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceInfo {
    private static final int BATTERY_LEVEL_COUNT = 3;
    private String manufacturerName = "";
    private String modelNumber = "";
    private String serialNumber = "";
    private String hardwareRevision = "";
    private String firmwareRevision = "";
    private String softwareRevision = "";
    private String systemId = "";
    private List<Short> batteryLevels = new ArrayList<Short>();
    private String capacity = "";
    /**
     * 是否在位
     */
    private boolean isReign = false;


    /**
     * The identification of the manufacturer of the device.
     *
     * @return the manufacture name of the service.
     */
    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    /**
     * The model number that is assigned by the device manufacturer.
     *
     * @return the modal number of the service.
     */
    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /**
     * The serial number for a particular instance of the device.
     *
     * @return the serial number of the service.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * The hardware revision for the hardware within the device.
     *
     * @return the hardware revision of the service.
     */
    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    /**
     * The firmware revision for the firmware within the device.
     *
     * @return the firmware revision of the service.
     */
    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    /**
     * The software revision for the software within the device.
     *
     * @return the software revision of the service.
     */
    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public void setSoftwareRevision(String softwareRevision) {
        this.softwareRevision = softwareRevision;
    }

    /**
     * @return the recent battery level, or -1 if none was recorded.
     */
    public synchronized short getBatteryLevel() {
        //使用最近的3次电量的平均值

        final int batteryLevelCount = getBatteryLevelCount();
        if (batteryLevelCount == 0) return -1;

        short sumBatteryLevel = 0;
        for (int i = 0; i < batteryLevelCount; ++i) {
            sumBatteryLevel += batteryLevels.get(i);
        }
        return (short) (sumBatteryLevel / batteryLevelCount);
    }

    public synchronized int getBatteryLevelCount() {
        return batteryLevels.size();
    }

    public synchronized void addBatteryLevel(short batteryLevel) {

        if (batteryLevels.size() == BATTERY_LEVEL_COUNT) {
            batteryLevels.remove(0);
        }

        batteryLevels.add(batteryLevel);
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public synchronized void clearBatteryLevel() {
        batteryLevels.clear();
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public boolean isReign() {
        return isReign;
    }

    public void setReign(boolean reign) {
        isReign = reign;
    }

    @Override
    public String toString() {
        return " 电量 :" + getBatteryLevel() +
                " 固件版本:" + getFirmwareRevision() +
                " 硬件版本:" + getHardwareRevision() +
                " 厂商:" + getManufacturerName() +
                " 型号:" + getModelNumber() +
                " 序列号:" + getSerialNumber() +
                " 软件版本:" + getSoftwareRevision() +
                " 设备名:" + getSystemId() + " 是否在位: "+( isReign? "在位": "不在位");
    }
}
