/*
 * Declares the privileged operations an implementation must offer on the key device: password
 * authentication, device name, low-battery and light or sound settings, reading configuration and
 * restart logs, log collection, shutdown, firmware update and raw passthrough commands. Only
 * signatures are given here. Most operations report success as a boolean, while the two command
 * methods at the end return a ResponseFrame. Declared exceptions differ: the name and low-battery
 * setters declare plain Exception, most other setters declare BaseABKey.NotAccessException, and
 * the plain getters declare none.
 */
package com.view.asim.abkey.intfce;

import com.view.asim.abkey.model.BaseABKey;
import com.view.asim.abkey.model.ConnectionDisconnectedException;
import com.view.asim.abkey.model.FirmwareInfo;
import com.view.asim.abkey.model.ResetLog;
import com.view.asim.abkey.model.ResponseFrame;

import java.util.List;

public interface ABKeyPrivateAPI {
	
	/**
	 * 密码认证
	 */
	public boolean accessAuthentication();
	
	/**
	 * 获取默认密码
	 */
	public byte[] getAccessPassword();
	
	/**
	 * 设置设备名称
	 */
	public boolean setDivceName(String deviceName) throws Exception;
	/**
	 * 设置低电量提醒阈值: limit=0:低电报警禁止; 1~100:电量低于此值提醒
	 */
	public boolean setLowBatteryWarningLimit(int limit) throws Exception;
	
	/**
	 * 设置灯光显示模式、方式和频率
	 */
	public boolean setLightDisplayModeAndWayAndFrequency(String originalLightDisplayColor,int newLightDisplayColor, int lightDisplayWay, int lightDisplayFrequency, int lightDisappearTimeSec) throws Exception;
	
	/**
	 * 设置挂断激活静音报警和低电报警方式声音和频率
	 */
	public boolean setVoiceModeAndShortSoundWayAndFrequency(int voiceMode, int shortSoundWay, int shortSoundFrequency, int lowBatteryAlarmSoundTime) throws BaseABKey.NotAccessException;
	
	/**
	 * 获取设备配置参数
	 */
	public boolean getConfigParameter() throws BaseABKey.NotAccessException;
	
	/**
	 * 查询钥匙主控重启日志
	 */
	public List<ResetLog> queryResetLog() throws BaseABKey.NotAccessException;
	
	/**
	 * 开启日志收集模式
	 */
	public boolean startLogCollect(int level, int mode, int interval, int count) throws BaseABKey.NotAccessException;
	
	/**
	 * 关闭日志收集模式
	 */
	public boolean stopLogCollect() throws BaseABKey.NotAccessException;
	
	
	/**
	 * 关闭设备
	 */
	public boolean StopControl() throws BaseABKey.NotAccessException;
	
	/**
	 * 固件升级
	 */
	public boolean firmwareUpdate(FirmwareInfo fi) throws BaseABKey.NotAccessException;
	
	/**
	 * 2个主控直接透传数据，目的主控FLASH读，APB主控写
	 */
	public boolean sendPassthroughATInstruction(String atInstruction);
	
	/**
	 * 设置钥匙按键音开关
	 */
	public boolean setKeySoundSwitch(boolean soundSwitch) throws BaseABKey.NotAccessException;
	
	/**
	 * 是否钥匙按键音已经打开
	 */
	public boolean isKeySoundEnable();
	
	/**
	 * 获取钥匙设备名
	 */
	public String getDeviceName();
	
	/**
	 * 获取钥匙低电量提醒值
	 */
	public int getLowBatteryWarningLimit();

	/**
	 * Returns the device reply as a ResponseFrame instead of a boolean. Together with the next
	 * method, it is the only one that also declares ConnectionDisconnectedException, so callers
	 * must handle a dropped link separately from an access failure.
	 */
	public ResponseFrame sendPassthroughCommand(byte[] data, byte cmdId) throws  BaseABKey.NotAccessException,
			ConnectionDisconnectedException;
	
	
	/**
	 * Reports its result the same way as sendPassthroughCommand, so check isResults before reading
	 * getResponseData, which can be null.
	 */
	public ResponseFrame sendMcuReadWriteCommand(byte cmdType, byte data,  byte[] addrLen,byte[] value) throws BaseABKey.NotAccessException, ConnectionDisconnectedException;
	
	
}
