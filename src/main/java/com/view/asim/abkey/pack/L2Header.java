/*
 * Models the two-byte L2 header placed before each command. Byte 0 holds a command id, and byte 1
 * packs a version into its high nibble and a reserved value into its low nibble. Each factory
 * fills in its command id, version 0 and reserved 0. The is…L2Header predicates classify a header
 * by comparing its id against the same constants. L2Package builds outgoing headers through these
 * factories and parses incoming bytes into this type.
 */
package com.view.asim.abkey.pack;

import com.view.asim.abkey.intfce.ByteArrayConversion;

public class L2Header implements ByteArrayConversion {
	// 表示CommandId的bit数
	private final static int COMMANDID_BITS_LEN = 8;
	// 表示预留的bit数
	private final static int RESERVED_BITS_LEN = 4;
	// 表示version的bit数
	private final static int VERSION_BITS_LEN = 4;
	
	// 以下各种协议的版本号,如有需要，请修改并注释
	
	private static byte L2PACKAGE_VERSION = 0;
	// 认证的版本号
	private final static byte VERSION_AUTHENTICATION = 0;
	// 构造设备信息的版本号
	private final static byte VERSION_DEVICEINFO = 0;
	// 构造出厂设置的版本号
	private final static byte VERSION_FACTORYSET = 0;
	// 参数配置的版本号
	private final static byte VERSION_PARAMETERCONFIG = 0;
	// 构造控制命令的版本号
	private final static byte VERSION_CONTROL = 0;
	// 构造反馈信息的版本号
	private final static byte VERSION_FEEDBACK = 0;
	// 构造设备维护的版本号
	private final static byte VERSION_MAINTENANCEORTEST = 0;
	// 构造固件升级的版本号
	private final static byte VERSION_FIRMWAREUPDATE = 0;
	// 构造数据透传的版本号
	private final static byte VERSION_PASSTHROUGH = 0;
	// 构造AT数据透传的版本号
	private final static byte VERSION_ATPASSTHROUGH = 0;
	// 构造MCU读写的版本号
	private final static byte VERSION_MCUREADWRITE = 0;
	// 构造ping的版本号
	private final static byte VERSION_PING = 0;
	// 构造Notify的版本号
	private final static byte VERSION_NOTIFY = 0;
	// 构造ResetLog的版本号
	private final static byte VERSION_RESETLOG = 0;
	
	// 构造Test的版本号
	private final static byte VERSION_TEST = 0;
	// 以下各种协议的命令ID,如有需要，请修改并注释
	//定义命令	|	说明
	// * 0x00	|	认证
	// * 0x10	|	获取设备信息
	// * 0x11	|	设置设备的厂家信息
	// * 0x20	|	参数配置
	// * 0x30	|	控制
	// * 0x31	|	反馈
	// * 0x40	|	维护类
	// * 0x50	|	升级类
	// * 0x60	|	透传
	// * 0x61	|	MCU读写
	// * 0x62	|	Notify
	// * 0x63	|	PING
	// * 0x70	|	AT透传
	// * 0x71	|	ResetLog
	// * 0x75	|	测试
	private final static byte COMMANDID_AUTHENTICATION = (byte)0x00;
	/**
	 * Ids are compared as signed bytes. All of them are below 0x80, so none is negative.
	 */
	private final static byte COMMANDID_DEVICEINFO = (byte)0x10;
	private final static byte COMMANDID_FACTORYSET = (byte)0x11;
	private final static byte COMMANDID_PARAMETERCONFIG = (byte)0x20;
	private final static byte COMMANDID_CONTROL = (byte)0x30;
	private final static byte COMMANDID_FEEDBACK = (byte)0x31;
	private final static byte COMMANDID_MAINTENANCEORTEST = (byte)0x40;
	private final static byte COMMANDID_FIRMWAREUPDATE = (byte)0x50;
	private final static byte COMMANDID_PASSTHROUGH = (byte)0x60;
	private final static byte COMMANDID_MCUREADWRITE = (byte)0x61;
	private final static byte COMMANDID_NOTIFY = (byte)0x62;
	private final static byte COMMANDID_PING = (byte)0x63;
	private final static byte COMMANDID_ATPASSTHROUGH = (byte)0x70;
	private final static byte COMMANDID_TEST = (byte)0x75;
	private final static byte COMMANDID_RESETLOG = (byte)0x71;
	
	
	// byte0: commandId
	// byte1: version(高4位) reserved(低4位)
	
	private byte commandId;
	// reserved固定为0
	private byte reserved;
	/**
	 * Only the low 4 bits are serialized, so a version above 15 is truncated.
	 */
	private byte version;

	public byte getCommandId() {
		return commandId;
	}

	public void setCommandId(byte commandId) {
		this.commandId = commandId;
	}

	public byte getReserved() {
		return reserved;
	}

	public void setReserved(byte reserved) {
		this.reserved = reserved;
	}

	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "L2Header [commandId=" + commandId + ", reserved=" + reserved
				+ ", version=" + version + "]"+toByteArray().toString();
	}

	@Override
	public byte[] toByteArray() {
		// The size is (8 + 4 + 4)/8 = 2 bytes. For example, version 1 and reserved 0 give byte 1 =
		// 0x10, and version 0 gives 0x00.
		byte[] r = new byte[(COMMANDID_BITS_LEN 
				+ VERSION_BITS_LEN + RESERVED_BITS_LEN)/8];
		
		r[0] = commandId;
		r[1] |= ((version & 0x0F) << RESERVED_BITS_LEN);
		r[1] |= (reserved & 0x0F);
		
		return r;
	}
	
	// 认证
	public static L2Header createAuthenticationL2Header() {
		// The authentication id 0x00 is also the default of a bare new L2Header, so an unset
		// header tests as authentication.
		L2Header header = new L2Header();
		header.commandId = COMMANDID_AUTHENTICATION;
		header.reserved = 0;
		header.version = VERSION_AUTHENTICATION;
		return header;
	}	
	
	// 构建设备信息
	public static L2Header createDeviceInfoL2Header() {
		// Every factory assigns the fields directly. Because each version constant is 0, byte 1 of
		// any header built here is 0x00.
		L2Header header = new L2Header();
		header.commandId = COMMANDID_DEVICEINFO;
		header.reserved = 0;
		header.version = VERSION_DEVICEINFO;
		return header;
	}	
	
	// 设置设备的厂家信息
	public static L2Header createFactorySetL2Header() {
		// Command id 0x11. The predicates in this class do not test for it.
		L2Header header = new L2Header();
		header.commandId = COMMANDID_FACTORYSET;
		header.reserved = 0;
		header.version = VERSION_FACTORYSET;
		return header;
	}
	
	// 参数配置
	public static L2Header createParameterConfigL2Header() {
		L2Header header = new L2Header();
		header.commandId = COMMANDID_PARAMETERCONFIG;
		header.reserved = 0;
		header.version = VERSION_PARAMETERCONFIG;
		return header;
	}
	
	
	// 构造控制命令
	public static L2Header createControlL2Header() {
		L2Header header = new L2Header();
		header.commandId = COMMANDID_CONTROL;
		header.reserved = 0;
		header.version = VERSION_CONTROL;
		return header;
	}
	
	
	// 构造反馈信息
	public static L2Header createFeedbackL2Header() {
		L2Header header = new L2Header();
		header.commandId = COMMANDID_FEEDBACK;
		header.reserved = 0;
		header.version = VERSION_FEEDBACK;
		return header;
	}
	
	
	// 构造设备维护
	public static L2Header createMaintenanceOrTestL2Header() {
		L2Header header = new L2Header();
		header.commandId = COMMANDID_MAINTENANCEORTEST;
		header.reserved = 0;
		header.version = VERSION_MAINTENANCEORTEST;
		return header;
	}
	
	
	// 构造固件升级
	public static L2Header createFirmwareUpdateL2Header() {
		L2Header header = new L2Header();
		header.commandId = COMMANDID_FIRMWAREUPDATE;
		header.reserved = 0;
		header.version = VERSION_FIRMWAREUPDATE;
		return header;
	}
	
	// 构造数据透传
	public static L2Header createPassthroughL2Header() {
		L2Header header = new L2Header();
		header.commandId = COMMANDID_PASSTHROUGH;
		header.reserved = 0;
		header.version = VERSION_PASSTHROUGH;
		return header;
	}
	
	
	/**
	 * Every predicate looks only at the command id and ignores version and reserved. The header
	 * must be non-null, since its field is read directly.
	 */
	public static boolean isAuthenticationL2Header(L2Header header) {
		if (header.commandId == COMMANDID_AUTHENTICATION) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isDeviceInfoL2Header(L2Header header) {
		if (header.commandId == COMMANDID_DEVICEINFO) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isParameterConfigL2Header(L2Header header) {
		if (header.commandId == COMMANDID_PARAMETERCONFIG) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isControlL2Header(L2Header header) {
		if (header.commandId == COMMANDID_CONTROL) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isFeedbackL2Header(L2Header header) {
		if (header.commandId == COMMANDID_FEEDBACK) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isMaintenanceOrTestL2Header(L2Header header) {
		if (header.commandId == COMMANDID_MAINTENANCEORTEST) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isFirmwareUpdateL2Header(L2Header header) {
		if (header.commandId == COMMANDID_FIRMWAREUPDATE) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isPassthroughL2Header(L2Header header) {
		if (header.commandId == COMMANDID_PASSTHROUGH) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isNotifyL2Header(L2Header header) {
		if (header.commandId == COMMANDID_NOTIFY) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isPingL2Header(L2Header header) {
		if (header.commandId == COMMANDID_PING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True for either of the two ids 0x62 (notify) and 0x63 (ping).
	 */
	public static boolean isPingOrNotifyL2Header(L2Header header) {
		return isPingL2Header(header) || isNotifyL2Header(header);
	}

	public static boolean isResetLogL2Header(L2Header header) {
		// Reads the id through the getter, which returns the same field the other predicates
		// compare.
		if (header.getCommandId() == COMMANDID_RESETLOG) {
			return true;
		} else {
			return false;
		}
	}

	// 构造reset
	public static L2Header createResetLogL2Header() {
		// Command id 0x71, which isResetLogL2Header recognises.
		L2Header header = new L2Header();
		header.commandId = COMMANDID_RESETLOG;
		header.reserved = 0;
		header.version = VERSION_RESETLOG;
		return header;
	}
	
	// 构造MCU读写
	public static L2Header createMcuReadWriteL2Header() {
		// Command id 0x61. The predicates in this class do not test for it.
		L2Header header = new L2Header();
		header.commandId = COMMANDID_MCUREADWRITE;
		header.reserved = 0;
		header.version = VERSION_MCUREADWRITE;
		return header;
	}
	
	// 构造Notify
	public static L2Header createNotifyL2Header() {
		// Command id 0x62, which isNotifyL2Header and isPingOrNotifyL2Header accept.
		L2Header header = new L2Header();
		header.commandId = COMMANDID_NOTIFY;
		header.reserved = 0;
		header.version = VERSION_NOTIFY;
		return header;
	}
	
	// 构造Ping
	public static L2Header createPingL2Header() {
		// Command id 0x63, used by L2Package.createPingL2Package.
		L2Header header = new L2Header();
		header.commandId = COMMANDID_PING;
		header.reserved = 0;
		header.version = VERSION_PING;
		return header;
	}
	
	// 构造AtPassthrough
	public static L2Header createAtPassthroughL2Header() {
		// Command id 0x70. The predicates in this class do not test for it.
		L2Header header = new L2Header();
		header.commandId = COMMANDID_ATPASSTHROUGH;
		header.reserved = 0;
		header.version = VERSION_ATPASSTHROUGH;
		return header;
	}
	
	//创建测试包
	public static L2Header createTestL2Header() {
		// Command id 0x75, used by L2Package.createTestL2Package.
		L2Header header = new L2Header();
		header.commandId = COMMANDID_TEST;
		header.reserved = 0;
		header.version = VERSION_TEST;
		return header;
	}
	
}
