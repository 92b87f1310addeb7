/*
 * Models a 16-bit header that leads a key value in a buffer, packing a 6-bit reserved field and a
 * 10-bit value length into two bytes. Callers get a header in one of two ways: from a factory that
 * plugs in a fixed length from the private constant table, or from createKeyHeaderFromKeyValue,
 * which takes the length of the value bytes to be sent. Every factory returning a KeyHeader sets
 * reserved to zero. toByteArray serializes a header and parseKeyHeader rebuilds one from received
 * bytes, so both must keep the same bit layout. Instances are plain mutable holders and share no
 * state.
 */
package com.view.asim.abkey.pack;

import com.view.asim.abkey.intfce.ByteArrayConversion;

/**
 * Bit layout, high to low: byte 0 holds reserved in bits 7..2 and valueLength bits 9..8 in bits
 * 1..0, and byte 1 holds valueLength bits 7..0. RESERVED_BITS_LEN and VALUELENGTH_BITS_LEN
 * describe this 6/10 split, but the masks in toByteArray and parseKeyHeader hard-code it, so
 * changing the split means editing both the constants and the masks.
 */
public class KeyHeader implements ByteArrayConversion
{
	//
	// 1. 属性
	//

	// keyheader: byte
	private byte reserved;
	
	// keyvalue length: short
	private short valueLength;
	
	//
	// 2. 常量
	//
	
	/** 保留bit字段长度 */
	private static final int RESERVED_BITS_LEN = 6;
	/** 数据段长度bit字段长度 */
	private static final int VALUELENGTH_BITS_LEN = 16 - RESERVED_BITS_LEN;	// 10
	
    // 1. 通用
		/** 密钥头长度：16bits，keyHeader和keyValue数据包发送时，总是buffer的前2个字节 */
		public static final int KEYHEADER_BYTES = 16;
		

    // 2. 设备服务
		// Public
			/** values:byte[]*/
			private static final byte VALUELENGTH_PUBLIC_ACCESSTOKEN 							= 0x04;
		// Authentication
			/** values:byte[]*/
			public static final byte VALUELENGTH_ACCESSAUTHENTICATION_CHALLENGE				= 0x20;
			/** 固定长度*/
			public static final byte VALUELENGTH_ACCESSAUTHENTICATION_REPONSE 				= 0x20;
		// Device Info
			/** values:String*/
			private static final byte VALUELENGTH_DEVICEINFO_MANUFACTURERNAME				= 0x04;
			/** values:String*/
			private static final byte VALUELENGTH_DEVICEINFO_MODELNUMBER						= 0x05;
			/** values:String*/
			private static final byte VALUELENGTH_DEVICEINFO_SERIALNUMBER						= 0x0C;
			/** values:String*/
			public static final byte VALUELENGTH_DEVICEINFO_HARDWAREREVISION_MIN				= 0x05;
			/** values:String*/
			public static final byte VALUELENGTH_DEVICEINFO_FIRMWAREREVISION_MIN				= 0x05;
			/** values:String*/
			public static final byte VALUELENGTH_DEVICEINFO_SOFTWAREREVISION_MIN				= 0x05;
			/** values:u_int8*/
			private static final byte VALUELENGTH_DEVICEINFO_BATTERYLEVEL						= 0x01;
		// Control
			/** values:u_int8*/
			private static final byte VALUELENGTH_CONTROL_GREENLIGHTDISPLAYMODE				= 0x03;
			/** values:u_int8*/
			private static final byte VALUELENGTH_CONTROL_REDLIGHTDISPLAYMODE					= 0x03;
			/** values:u_int8*/
			private static final byte VALUELENGTH_CONTROL_BLUELIGHTDISPLAYMODE				= 0x03;
			/** values:u_int8*/
			private static final byte VALUELENGTH_CONTROL_BUZZERWORKMODE						= 0x03;
			/** values:none*/
			private static final byte VALUELENGTH_CONTROL_STOPCONTROL							= 0x00;
		/** parameter config */
			/** values:u_int8*/
			private static final byte VALUELENGTH_PARAMETERCONFIG_TIMEDELAY				= 0x01;
			/** values:HexCode*/
			private static final byte VALUELENGTH_PARAMETERCONFIG_LOOKUPCONFIG				= 0x00;
			/** values:String*/
			private static final byte VALUELENGTH_PARAMETERCONFIG_DEVICENAMECONFIG			= 0x08;
			/** values:u_int8*/
			private static final byte VALUELENGTH_PARAMETERCONFIG_LOWBATTERYWARNINGLIMIT		= 0x01;
			/** values:ASCII*/
			private static final byte VALUELENGTH_PARAMETERCONFIG_KEYSOUNDSWITCH				= 0x01;
		/** service request */
			/** values:byte[]*/
			private static final byte VALUELENGTH_SAMETIME_CONTROL								= 0x00;
			/** values:u_int16*/
			private static final byte VALUELENGTH_MAINTENANCEORTEST_STARTLOGCOLLECT			= 0x02;
			/** values:byte[]*/
			private static final byte VALUELENGTH_MAINTENANCEORTEST_STOPLOGCOLLECT				= 0x00;
		/** factory Set */
			/** values:String*/
			private static final byte VALUELENGTH_FACTORYSET_SNSET								= 0x0C;
			/** values:byte[]*/
			private static final byte VALUELENGTH_FACTORYSET_ENTERPRISEPASSWORD				= 0x20;
		/** feedback */
			/** values:u_int8*/
			private static final byte VALUELENGTH_FEEDBACK_KEYEVENT							= 0x00;
		/** 走线数据 */
			/** values:u_int8*/
			private static final byte VALUELENGTH_BATTERYLEVEL_LOOK							= 0x00;
			/** values:byte[]*/
			private static final byte VALUELENGTH_DEVICEINFO_LOOK							= 0x00;

	//
	// 3. 方法
	//

	// 1. 属性读写
	
	/**
	 * @return the reserved
	 */
	public byte getReserved()
	{
		return reserved;
	}
	
	/**
	 * @param reserved the reserved to set
	 */
	public void setReserved(byte reserved)
	{
		// Stored as given with no range check; only its low 6 bits reach the serialized form, so
		// 0x41 serializes the same as 0x01.
		this.reserved = reserved;
	}
	
	/**
	 * @return the valueLength
	 */
	public short getValueLength()
	{
		return valueLength;
	}

	/**
	 * @param valueLength the valueLength to set
	 */
	public void setValueLength(short valueLength)
	{
		// No range check here; toByteArray keeps only the low 10 bits, so lengths above 1023 wrap,
		// and 1024 serializes as 0.
		this.valueLength = valueLength;
	}
	
	// 2. 工具方法

	/**
	 * 密钥头转字节数组
	 */
	@Override
	public byte[] toByteArray(){
		
		// Starts as all zeros so the |= steps below can merge the fields; each compound assignment
		// narrows the int result back to byte.
		byte[] keyHeaderBytes = new byte[2];
		// Masking to 6 bits before the left shift by 2 keeps reserved out of the length bits;
		// reserved 0x3F gives 0xFC.
		keyHeaderBytes[0] |= ((this.reserved & 0x3F) << 2);
		// Moves bits 9..8 of the length down into bits 1..0; for valueLength 300 (0x12C) this adds
		// 0x01.
		keyHeaderBytes[0] |= ((this.valueLength & 0x0300) >> 8);
		// Adds the low byte of the length, 0x2C for 300, so the result is {0x01, 0x2C}; a
		// challenge header (reserved 0, length 0x20) gives {0x00, 0x20}.
		keyHeaderBytes[1] |= (this.valueLength & 0x00FF);
		
		return keyHeaderBytes;
	}
	
	/** 密钥头(16bits)：byte[]: 0,0 */
	public static byte[] createKeyHeader()
	{
		// Same bytes toByteArray yields for reserved 0 and length 0, built without creating an
		// object.
		return new byte[2];
	}

	/**
	 * 将`keyHeader`转换成`KeyHeader`对象返回。
	 */
	public static KeyHeader parseKeyHeader(byte[] keyHeader)
	{
		// Reads only the first two bytes: a null array or one shorter than two throws, and any
		// extra bytes are ignored.
		KeyHeader keyHdr = new KeyHeader();
		// Masking with 0xFC before the shift drops both the length bits and the sign extension of
		// the promoted byte, so reserved lands in 0..63.
		keyHdr.reserved = (byte)((keyHeader[0] & 0xFC) >> 2);
		// The low 2 bits of byte 0 are the top of the 10-bit length; the next line shifts them
		// into place.
		keyHdr.valueLength = (byte)(keyHeader[0] & 0x03);
		keyHdr.valueLength <<= 8;
		// The 0xFF mask stops a byte such as 0xAC from sign-extending and setting every high bit;
		// {0x01, 0x2C} parses back to 300, reversing toByteArray.
		keyHdr.valueLength |= (keyHeader[1] & 0xFF);

		return keyHdr;
	}
	
	
    // 2. 设备服务
	/** Access Authentication Challenge */
	public static KeyHeader createChallengeKeyHeader()
	{
		// Fixed-length factory: reserved 0 and a 32-byte (0x20) value length.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		keyHeader.valueLength = VALUELENGTH_ACCESSAUTHENTICATION_CHALLENGE;
		
		return keyHeader;
	}
	
	/** Access Authentication Reponse */
	public static KeyHeader createReponseeKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Also 0x20, so a response header serializes to the same {0x00, 0x20} as a challenge
		// header; the header alone cannot tell them apart.
		keyHeader.valueLength = VALUELENGTH_ACCESSAUTHENTICATION_REPONSE;
		
		return keyHeader;
	}

	/** Access Token */
	public static KeyHeader createAccessTokenKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Value length 4.
		keyHeader.valueLength = VALUELENGTH_PUBLIC_ACCESSTOKEN;
		return keyHeader;
	}

	/** Manufacturer Name Get */
	public static KeyHeader createManufacturerNameKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		keyHeader.valueLength = VALUELENGTH_DEVICEINFO_MANUFACTURERNAME;
		return keyHeader;
	}

	/** Model Number Get */
	public static KeyHeader createModelNumberKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		keyHeader.valueLength = VALUELENGTH_DEVICEINFO_MODELNUMBER;
		return keyHeader;
	}

	/** Serial Number Get */
	public static KeyHeader createSerialNumberKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		keyHeader.valueLength = VALUELENGTH_DEVICEINFO_SERIALNUMBER;
		return keyHeader;
	}

	/** Hardware Revision Get */
	public static KeyHeader createHardwareRevisionKeyHeader(byte[] keyValue)
	{
		// Length comes from the supplied value bytes rather than a constant; the firmware and
		// software revision factories below work the same way.
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}

	/** Firmware Revision Get */
	public static KeyHeader createFirmwareRevisionKeyHeader(byte[] keyValue)
	{
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}

	/** Software Revision Get */
	public static KeyHeader createSoftwareRevisionKeyHeader(byte[] keyValue)
	{
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}
	
	/** Battery Level Get */
	public static KeyHeader createBatteryLevelKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Length 1, unlike createBatteryLevelHeader below, which sets zero.
		keyHeader.valueLength = VALUELENGTH_DEVICEINFO_BATTERYLEVEL;
		return keyHeader;
	}
	
	/** Look Info And State Set */
	public static KeyHeader createLookInfoAndStateKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Zero length, so this header serializes as {0x00, 0x00}.
		keyHeader.valueLength = VALUELENGTH_DEVICEINFO_LOOK;
		return keyHeader;
	}
	
	/** SystemId Get */
	public static KeyHeader createSystemIdGetKeyHeader(byte[] keyValue)
	{
		// Delegates to createKeyHeaderFromKeyValue, so a null keyValue throws there.
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}
	
	/** Battery Level Get */
	public static KeyHeader createBatteryLevelHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Zero length from VALUELENGTH_BATTERYLEVEL_LOOK; compare createBatteryLevelKeyHeader,
		// which sets 1.
		keyHeader.valueLength = VALUELENGTH_BATTERYLEVEL_LOOK;
		return keyHeader;
	}
	
	/** SN Set */
	public static KeyHeader createSNSetHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Length 12 (0x0C), the same value the serial number get header uses.
		keyHeader.valueLength = VALUELENGTH_FACTORYSET_SNSET;
		return keyHeader;
	}

	/** Enterprise Password Set */
	public static KeyHeader createEnterprisePasswordHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Length 32 (0x20), serializing as {0x00, 0x20}.
		keyHeader.valueLength = VALUELENGTH_FACTORYSET_ENTERPRISEPASSWORD;
		return keyHeader;
	}
	



	/** Stop Control */
	public static KeyHeader createStopControlKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Zero length, matching the constant's note that stop carries no value.
		keyHeader.valueLength = VALUELENGTH_CONTROL_STOPCONTROL;
		return keyHeader;
	}

	/** Control Red Light & Display */
	public static KeyHeader createRedLightDisplayModeKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Length 3; the green, blue and buzzer factories below also use 3.
		keyHeader.valueLength = VALUELENGTH_CONTROL_REDLIGHTDISPLAYMODE;
		return keyHeader;
	}

	/** Control Green & Display */
	public static KeyHeader createGreenLightDisplayModeKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		keyHeader.valueLength = VALUELENGTH_CONTROL_GREENLIGHTDISPLAYMODE;
		return keyHeader;
	}

	/** Control Blue Light & Display */
	public static KeyHeader createBlueLightDisplayModeKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		keyHeader.valueLength = VALUELENGTH_CONTROL_BLUELIGHTDISPLAYMODE;
		return keyHeader;
	}

	/** Control Buzzer & Display */
	public static KeyHeader createBuzzerWorkModeKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		keyHeader.valueLength = VALUELENGTH_CONTROL_BUZZERWORKMODE;
		return keyHeader;
	}
	
	/** Same Time Control */
	public static KeyHeader createSameTimeControlKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		keyHeader.valueLength = VALUELENGTH_SAMETIME_CONTROL;
		return keyHeader;
	}
	
	/** Time Delay Config */
	public static KeyHeader createTimeDelayKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Length 1.
		keyHeader.valueLength = VALUELENGTH_PARAMETERCONFIG_TIMEDELAY;
		return keyHeader;
	}
	
	/** Lookup Config */
	public static KeyHeader createLookupConfigKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Zero length.
		keyHeader.valueLength = VALUELENGTH_PARAMETERCONFIG_LOOKUPCONFIG;
		return keyHeader;
	}
	
	/** DeviceName Config */
	public static KeyHeader createDeviceNameConfigKeyHeader(byte[] keyValue)
	{
		// Length is taken from the supplied name bytes.
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}
	
	/** Low Battery Warning Limit Config */
	public static KeyHeader createLowBatteryWarningLimitKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Length 1.
		keyHeader.valueLength = VALUELENGTH_PARAMETERCONFIG_LOWBATTERYWARNINGLIMIT;
		return keyHeader;
	}
	
	/** Key Sound Switch Config */
	public static KeyHeader createKeySoundSwitchKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Length 1.
		keyHeader.valueLength = VALUELENGTH_PARAMETERCONFIG_KEYSOUNDSWITCH;
		return keyHeader;
	}
	
	/** Key Event Get */
	public static KeyHeader createKeyEventKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Zero length.
		keyHeader.valueLength = VALUELENGTH_FEEDBACK_KEYEVENT;
		return keyHeader;
	}
	
	/* Start Log Collect*/
	public static KeyHeader createStartLogCollectHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Length 2, matching the constant's u_int16 note.
		keyHeader.valueLength = VALUELENGTH_MAINTENANCEORTEST_STARTLOGCOLLECT;
		return keyHeader;

	}
	
	/* Stop Log Collect */
	public static KeyHeader createStopLogCollectKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Zero length.
		keyHeader.valueLength = VALUELENGTH_MAINTENANCEORTEST_STOPLOGCOLLECT;
		return keyHeader;
	}

	/* Log Collect Report */
	public static KeyHeader createLogCollectReportKeyHeader(byte[] keyValue)
	{
		// Length is taken from the report bytes passed in.
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);

	}

	/** Passthrough Command Frame */
	public static KeyHeader createPassthroughCommandFrameKeyHeader(byte[] keyValue)
	{
		// The passthrough and MCU factories below all take their length from the supplied value
		// bytes.
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}

	/** Passthrough Command Frame Response */
	public static KeyHeader createPassthroughCommandFrameResponseKeyHeader(byte[] keyValue)
	{
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}

	/** MCU Read Write Request */
	public static KeyHeader createReadWriteMcuRequestKeyHeader(byte[] keyValue)
	{
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}
	
	
	
	/** 以keyValue的长度作为数据段长度创建密钥头 */
	public static KeyHeader createKeyHeaderFromKeyValue(byte[] keyValue)
	{
		// Shared by every variable-length factory; a null keyValue throws NullPointerException
		// when .length is read.
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// The short cast keeps lengths up to 32767 intact in the field, but only the low 10 bits
		// survive toByteArray; a 1500-byte value (0x5DC) serializes as length 476 (0x1DC).
		keyHeader.valueLength = (short)keyValue.length;
		return keyHeader;
	}
	

	
    // 3. Firmware Update Control
	/** Firmware Info Set */
	public static KeyHeader createFirmwareInfoKeyHeader(byte[] keyValue)
	{
		// Each firmware update factory from here through createStartUpdateKeyHeader takes its
		// length from the value bytes.
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}

	/** Write File Block Set */
	public static KeyHeader createWriteFileBlockKeyHeader(byte[] keyValue)
	{
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}

	/** Write End Set */
	public static KeyHeader createWriteEndKeyHeader(byte[] keyValue)
	{
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}

	/** Check Firmware File Set */
	public static KeyHeader createCheckFirmwareFileKeyHeader(byte[] keyValue)
	{
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}

	/** Start Update Set */
	public static KeyHeader createStartUpdateKeyHeader(byte[] keyValue)
	{
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}

	/** Run Block Set */
	public static KeyHeader createRunBlockKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Literal zero length, so this header serializes as {0x00, 0x00}.
		keyHeader.valueLength = 0;
		return keyHeader;
	}

	/** Query Reset Log Set */
	public static KeyHeader createQueryResetLogKeyHeader()
	{
		KeyHeader keyHeader = new KeyHeader();
		keyHeader.reserved = 0x00;
		// Literal zero length, giving the same serialized header as run block.
		keyHeader.valueLength = 0;
		return keyHeader;
	}
	
    // 4. Passthrough AT Instruction
	/** Passthrough AT Instruction Set */
	public static KeyHeader createPassthroughATInstructionKeyHeader(byte[] keyValue)
	{
		// Length is taken from the instruction bytes passed in, subject to the same 10-bit limit
		// when serialized.
		return KeyHeader.createKeyHeaderFromKeyValue(keyValue);
	}
	

	
}
