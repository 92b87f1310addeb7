package com.view.asim.abkey.service;

import com.view.asim.abkey.intfce.ScanCallback;
import com.view.asim.abkey.intfce.OnConnectionDisconnectedListener;
import com.view.asim.abkey.intfce.OnConnectionSuccessListener;
import com.view.asim.abkey.intfce.OnBluetoothClosedListener;

/**
 * ABKey 蓝牙 BLE 服务的接口，由 BluetoothBleService 的 binder 实现，BleProtocolStack 调用。
 */
interface IBluetoothBleService {
	void startScan(in ScanCallback scanCallback);

	void stopScan();

	boolean openConnection(String macAddress);

	boolean disconnectConnection();

	boolean reconnection();

	boolean isConnected();

	boolean isConnecting();

	boolean isReconnecting();

	String getLastConnectionMacAddress();

	boolean sendL0Frame(in byte[] frame);

	void setOnDisconnectedListener(in OnConnectionDisconnectedListener listener);

	void setOnConnectionSuccessListener(in OnConnectionSuccessListener listener);

	void setOnBluetoothClosedListener(in OnBluetoothClosedListener listener);

	void permissionSupport();
}
