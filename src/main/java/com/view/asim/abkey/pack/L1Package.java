/*
 * Joins an L1Header to its payload, which for data frames is a serialized L2 package, and turns
 * the pair into the bytes that go out. Factories build data, ping, error and ack frames. The
 * classifiers read the two header flags. validationL1Package compares the header CRC with one
 * computed over the stored payload. The header must be set before calling the classifiers or the
 * validator, because they read it without a null check.
 */
package com.view.asim.abkey.pack;

import com.view.asim.abkey.intfce.ByteArrayConversion;
import com.view.asim.abkey.security.CRC16;
import com.view.asim.abkey.utils.TypeConversionUtil;

import java.util.Arrays;

/*************************************************************
 * 命令所在层：L1
 * 用途       :表示封装好本层的数据.
 */
public class L1Package implements ByteArrayConversion {
	private final static String TAG = "L1Package";

	/**
	 * Equals the size that L1Header.toByteArray produces.
	 */
	public final static int HEADER_BYTE_LEN = 8;
	
	/**
	 * L1包payload最大长度
	 * 
	 */
	public final static int PAYLOAD_MAX_LENGTH = 2089;
	
	/**
	 * L1包payload最小长度
	 * 
	 */
	
	public final static int PAYLOAD_MIN_LENGTH = 0;
	
	private L1Header header;
	
	private byte[] payload;

	
	public L1Header getHeader() {
		return header;
	}

	public void setHeader(L1Header header) {
		this.header = header;
	}
	
	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * Private constructor, so instances come only from the static factories below.
	 */
	private L1Package() {
		
	}
	
	/**
	 * 将L1包头和净荷(L2层报文)拼接成字节数组
	 * 
	 */
	@Override
	public byte[] toByteArray() {
        // Returns null when there is no header. A null payload gives just the 8 header bytes;
        // otherwise the header is followed by the payload, for example 8 + 5 = 13 bytes for a
        // 5-byte L2 package.
        byte[] r = null;
		
		if (header == null) {
			return r;
		}
		
		byte[] headerBuff = header.toByteArray();
		int dataBuffLen = headerBuff.length;
		byte[] payloadBuff = null;
		if (payload != null) {
			payloadBuff = payload;
			dataBuffLen += payloadBuff.length;
		}
		r = new byte[dataBuffLen];
		System.arraycopy(headerBuff, 0, r, 0, headerBuff.length);
		if (payloadBuff != null) {
			System.arraycopy(payloadBuff, 0, r, headerBuff.length, payloadBuff.length);
		}
		
		return r;
	}
	
	public static L1Package createPackage(L2Package l2Pack) {
		L1Package l1Pack = new L1Package();
		
		// The L2 package is serialized once, so the CRC and length in the header describe exactly
		// the bytes stored as the payload.
		byte[] payload = l2Pack.toByteArray();
		
		L1Header l1Header = L1Header.createL1Header(payload);

		l1Pack.setHeader(l1Header);
		l1Pack.setPayload(payload);
		
		return l1Pack;
	}
	
	public static  boolean isL1ErrPackage(L1Package l1Package) {
		boolean result = false;
		if (l1Package != null) {
			L1Header header = l1Package.getHeader();
			// A package counts as an error only with errFlag 1 and ackFlag 0. A header with both
			// flags set counts as neither an error nor an ack.
			if (header.getErrFlag() == 1 
					&& header.getAckFlag() == 0) {
				result = true;
			}
		} 
		return result;
	}
	
	public static  boolean isL1AckPackage(L1Package l1Package) {
		boolean result = false;
		if (l1Package != null) {
			L1Header header = l1Package.getHeader();
			if (header.getErrFlag() == 0 
					&& header.getAckFlag() == 1) {
				result = true;
			}
		} 
		return result;
	}

	/**
	 * L1包校验(校验crc16, ack包和err包不校验)
	 * 
	 * @param l1Package
	 * @return
	 */
	public static boolean validationL1Package(L1Package l1Package) {
		// A zero length field skips the check and passes. Otherwise ack and error frames pass
		// without a CRC check, and any other frame passes only when the CRC of the stored payload
		// equals the one in the header.
		boolean result = true;
		//payload长度为零时不校验
		if (TypeConversionUtil.ByteArrayToshort(l1Package.getHeader().getPayloadLength()) != 0) {
			byte[] crc16 = l1Package.getHeader().getCrc16();

			byte[] cCrc16 = CRC16.getCRC16((l1Package.getPayload()));

			if (!isL1AckPackage(l1Package) && !isL1ErrPackage(l1Package) && !Arrays.equals(cCrc16, crc16)) {

				result = false;
			}
		}

		return result;
	}
	
	/**
	 * 校验payload长度是否在0~2089
	 * @param l2Package
	 * @return
	 */
	public static boolean checkPayloadLength(L2Package l2Package) {
		boolean result;
		// Measures the serialized L2 bytes, header included. For example, 2089 passes and 2090
		// fails.
		int i = l2Package.toByteArray().length;
		if (i > L1Package.PAYLOAD_MAX_LENGTH || i < L1Package.PAYLOAD_MIN_LENGTH) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}
	
	public static L1Package createErrPackage(byte[] sequenceID) {
		L1Package tL1Package = new L1Package();
		// The frame carries 12 zero payload bytes while its header length and CRC are zero, so
		// toByteArray emits 20 bytes. createAckPackage builds the same shape.
		tL1Package.payload = new byte[12];
		tL1Package.header = L1Header.createErrL1Header(sequenceID, L1Header.createCrc16());
		return tL1Package;
	}
	
	public static L1Package createAckPackage(byte[] sequenceID) {
		L1Package tL1Package = new L1Package();
		tL1Package.payload = new byte[12];
		tL1Package.header = L1Header.createAckL1Header(sequenceID, L1Header.createCrc16());
		return tL1Package;
	}
	
	/**
	 * ping包封装
	 */
	public static L1Package createPingPackage() {
		L1Package l1package = new L1Package();
		// Takes the same steps as createPackage(L2Package) for a ping L2 package with no payload.
		// The header is built over its 2 bytes and uses up a sequence id.
		L2Package l2Package = L2Package.createPingL2Package();
		byte[] payload = l2Package.toByteArray();
		l1package.payload = payload;
		l1package.header = L1Header.createL1Header(payload);
		return l1package;
	}
	
	/**
	 * Returns an empty package with a null header and payload. toByteArray returns null until a
	 * header is set.
	 */
	public static L1Package createPackage(){
		return new L1Package();
	}
	
	/**
	 * Package序列号是否相同
	 */
	public static boolean isL1PackageSequenceIdSame(L1Package p1, L1Package p2) {
		if (p1 == null || p2 == null) {
			return false;
		}
		// Compares the contents of the sequence ids, not array identity. A null header in either
		// package throws.
		return Arrays.equals(p1.getHeader().getSequenceId(),p2.getHeader().getSequenceId());
	}
	
}
