/*
 * Pairs an L2Header with a command payload and converts between that pair and raw bytes. Outgoing
 * packages come from one factory per command, which attaches the caller's array unchanged.
 * toByteArray then writes the 2 header bytes followed by the payload, and L1Package wraps the
 * result. parseL2Package does the reverse and accepts at most 2089 bytes, the same limit as an L1
 * payload.
 */
package com.view.asim.abkey.pack;

import com.view.asim.abkey.intfce.ByteArrayConversion;
import com.view.asim.dbg.Log;

/**
 * 命令所在层：L2
 * 用途       :表示封装好本层的数据.
 */
public class L2Package implements ByteArrayConversion {
	private final static String TAG = "L2Package";

	//Header 长度
	private static int HEADER_BYTE_LEN = 2;
	//L2包最大长度(即L1包payload最大长度)
	private static int PACKAGE_BYTE_LEN_MAX = 2089;
	/**
	 * L2包指令长度上限
	 */
	private final static int PAYLOAD_LEN_MAX = PACKAGE_BYTE_LEN_MAX - HEADER_BYTE_LEN;
	
	private L2Header header;
	
	/**
	 * Stored by reference. The factories keep the caller's array, so later changes to it show up
	 * in toByteArray.
	 */
	private byte[] payload;

	
	public L2Header getHeader() {
		return header;
	}

	public void setHeader(L2Header header) {
		this.header = header;
	}
	
	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	@Override
	public byte[] toByteArray() {
		
        // Returns null when there is no header. Otherwise the result is the 2 header bytes
        // followed by the payload.
        byte[] r = null;

        if (header == null) {
            return r;
        }
		
		byte[] headBuff = header.toByteArray();
		int dataBuffLen = headBuff.length;
		byte[] dataBuff;

		if (payload == null) {
			// A null payload is only logged. The result is then just the 2 header bytes, as for a
			// ping.
			Log.w(TAG, "payload is null!");
		} else {
			dataBuffLen += payload.length;
		}
		dataBuff = new byte[dataBuffLen];
		System.arraycopy(headBuff, 0, dataBuff, 0, headBuff.length);

		if (payload != null) {
			System.arraycopy(payload, 0, dataBuff, headBuff.length, payload.length);
		}

		r = dataBuff;

		return r;
	}
	
	public static L2Package createL2Package() {
		// The header's command id and version stay at their default of 0, and the payload is null.
		L2Package pack = new L2Package();
		L2Header h = new L2Header();
		pack.header = h;
		pack.payload = null;
		return pack;
	}
	
	/**
	 * 创建测试包
	 */
	public static L2Package createTestL2Package() {
		L2Package p = new L2Package();
		p.header = L2Header.createTestL2Header();
		p.payload = null;
		return p;
	}
	
	/**
	 * 解析L2Package
	 * @return
	 */
    public static L2Package parseL2Package(byte[] src) {
    	// Returns null for null, empty or over-long input, so 2090 bytes are rejected and 2089 are
    	// accepted.
    	L2Package result = null;
    	
        if (src == null || src.length == 0 || PACKAGE_BYTE_LEN_MAX < src.length) {
            return result;
        }

        result = new L2Package();

        L2Header header = new L2Header();

        header.setCommandId(src[0]);
        // A single byte gives a header with only the command id; version and reserved stay 0.
        if (src.length >= 2) {
            header.setVersion((byte)((src[1] & 0xF0)>>4));
            header.setReserved((byte)(src[1] & 0x0F));
        }

        //负载
        byte[] p = null;
        // Exactly 2 bytes leave the payload null rather than empty. From 3 bytes on, everything
        // after the header is copied: {0x30, 0x10, 0x01, 0x02} gives control, version 1 and
        // payload {0x01, 0x02}.
        if (src.length >= 3) {
            p = new byte[src.length - HEADER_BYTE_LEN];
            System.arraycopy(src, HEADER_BYTE_LEN, p, 0, p.length);
        }

        result.setHeader(header);
        result.setPayload(p);
        
		return result;
	}
    
	/**
	 * 给MCU的认证L2Package包.<br>
	 * 
	 * @param token
	 *            数据
	 */
	public static L2Package createAuthenticationL2Package(byte[] token) {
		// Each payload factory attaches the caller's array, which may be null, to a fresh command
		// header. No length check is done here; checkPayloadLength does that separately.
		L2Package pack = new L2Package();
		L2Header header = L2Header.createAuthenticationL2Header();
		pack.header = header;
		pack.payload = token;
		return pack;
	}
	
	/**
	 * 给MCU的创建设备信息L2Package包.<br>
	 * 
	 * @param token
	 *            数据
	 */
	public static L2Package createDeviceInfoL2Package(byte[] token) {
		L2Package pack = new L2Package();
		L2Header header = L2Header.createDeviceInfoL2Header();
		pack.header = header;
		pack.payload = token;
		return pack;
	}
	
	
	/**
	 * 给MCU的设置设备的厂家信息L2Package包.<br>
	 * 
	 * @param token
	 *            数据
	 */
	public static L2Package createFactorySetL2Package(byte[] token) {
		L2Package pack = new L2Package();
		L2Header header = L2Header.createFactorySetL2Header();
		pack.header = header;
		pack.payload = token;
		return pack;
	}
	
	
	/**
	 * 给MCU的参数配置L2Package包.<br>
	 * 
	 * @param ParameterConfig
	 *            数据
	 */
	public static L2Package createParameterConfigL2Package(byte[] ParameterConfig) {
		L2Package pack = new L2Package();
		L2Header header = L2Header.createParameterConfigL2Header();
		pack.header = header;
		pack.payload = ParameterConfig;
		return pack;
	}
	
	/**
	 * 给MCU的控制命令L2Package包.<br>
	 * 
	 * @param controlConf
	 *            数据
	 */
	public static L2Package createControlL2Package(byte[] controlConf) {
		L2Package pack = new L2Package();
		L2Header header = L2Header.createControlL2Header();
		pack.header = header;
		pack.payload = controlConf;
		return pack;
	}
	
	
	/**
	 * 给MCU的反馈信息L2Package包.<br>
	 * 
	 * @param feedbackConf
	 *            数据
	 */
	public static L2Package createFeedbackL2Package(byte[] feedbackConf) {
		L2Package pack = new L2Package();
		L2Header header = L2Header.createFeedbackL2Header();
		pack.header = header;
		pack.payload = feedbackConf;
		return pack;
	}
	
	/**
	 * 给MCU的设备维护/返回L2Package包.<br>
	 * 
	 * @param maintenanceOrTestConf
	 *            数据
	 */
	public static L2Package createMaintenanceOrTestL2Package(byte[] maintenanceOrTestConf) {
		L2Package pack = new L2Package();
		L2Header header = L2Header.createMaintenanceOrTestL2Header();
		pack.header = header;
		pack.payload = maintenanceOrTestConf;
		return pack;
	}
	
	/**
	 * 给MCU的设备固件升级L2Package包.<br>
	 * 
	 * @param firmwareUpdateConf
	 *            数据
	 */
	public static L2Package createFirmwareUpdateL2Package(byte[] firmwareUpdateConf) {
		L2Package pack = new L2Package();
		L2Header header = L2Header.createFirmwareUpdateL2Header();
		pack.header = header;
		pack.payload = firmwareUpdateConf;
		return pack;
	}
	
	/**
	 * 给MCU的设备数据透传L2Package包.<br>
	 * 
	 * @param passthroughConf
	 *            数据
	 */
	public static L2Package createPassthroughL2Package(byte[] passthroughConf) {
		L2Package pack = new L2Package();
		L2Header header = L2Header.createPassthroughL2Header();
		pack.header = header;
		pack.payload = passthroughConf;
		return pack;
	}
	
	/**
	 * 给MCU的设备数据MCUReadWriteL2Package包.<br>
	 * 
	 * @param passthroughConf
	 *            数据
	 */
	public static L2Package createMcuReadWriteL2Package(byte[] passthroughConf) {
		L2Package pack = new L2Package();
		L2Header header = L2Header.createMcuReadWriteL2Header();
		pack.header = header;
		pack.payload = passthroughConf;
		return pack;
	}
	

	/**
	 * 校验payload长度是否在 0~ 2087
	 * @param l2Package
	 * @return
	 */
	public static boolean checkPayloadLength(L2Package l2Package) {
		// PAYLOAD_LEN_MAX is 2089 − 2 = 2087; the 2 header bytes are taken off the measured
		// length, so the payload itself may be at most 2087 bytes. An L2 package without a header
		// makes toByteArray return null, and this line then throws.
		boolean result = false;
		int i = l2Package.toByteArray().length - HEADER_BYTE_LEN;
		if (i > L2Package.PAYLOAD_LEN_MAX || i < 0) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}
	
	/**
	 * 给MCU的ping指令L2Package包.<br>
	 */
	public static L2Package createPingL2Package() {
		// With no payload this serializes to the two bytes 0x63, 0x00.
		L2Package pack = new L2Package();
		L2Header header = L2Header.createPingL2Header();
		pack.header = header;
		pack.payload = null;
		return pack;
	}
	
	/**
	 * 给MCU的设备ResetLog L2Package包.<br>
	 * 
	 * @param resetLogConf
	 *            数据
	 */
	public static L2Package createResetLogL2Package(byte[] resetLogConf) {
		// Command id 0x71 followed by the caller's bytes.
		L2Package pack = new L2Package();
		L2Header header = L2Header.createResetLogL2Header();
		pack.header = header;
		pack.payload = resetLogConf;
		return pack;
	}
	
	/**
	 * 给MCU的AT通信L2Package包.<br>
	 * 
	 * @param atConf
	 *            数据
	 */
	public static L2Package createAtPassthroughL2Package(byte[] atConf) {
		// Command id 0x70 followed by the caller's bytes.
		L2Package pack = new L2Package();
		L2Header header = L2Header.createAtPassthroughL2Header();
		pack.header = header;
		pack.payload = atConf;
		return pack;
	}

}
