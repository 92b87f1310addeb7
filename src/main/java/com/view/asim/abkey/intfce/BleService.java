package com.view.asim.abkey.intfce;

public interface BleService {
	/**
	 * open ble connection
	 * @param address mac address of ABKey
	 * @return operation result
	 */
	boolean openConnection(String address);
	/**
	 * disconnect ble connection specified by previous invoking of {@link #openConnection(String)} 
	 * @return operation result
	 */
	boolean disconnectConnection();
	/**
	 * send L0 frame to specified ble connection in {@link #openConnection(String)} method.
	 * @param data L0 frame.
	 * @return operation result
	 */
	boolean sendL0Frame(byte[] data);
	/**
	 * reconnect specified ble connection even already disconnected or not
	 * @return operation result
	 */
	boolean reconnection();
}
