/*
 * Models the 8-byte L1 frame header. It packs the magic, a flag byte and three two-byte fields
 * into a byte array, and it reads them back from received bytes. It also builds the three outgoing
 * kinds of header: data, error reply and ack reply. The factories fill the fields through the
 * setters, and toByteArray writes them at offsets 0, 1, 2, 4 and 6. Data headers take a new
 * sequence id from the shared BleProtocolStack and a CRC computed over the payload. Error and ack
 * headers store the sequence id and CRC the caller passes in. ValidationL1Header parses raw bytes
 * and checks each field against the values used when sending.
 */
package com.view.asim.abkey.pack;

import com.view.asim.abkey.intfce.ByteArrayConversion;
import com.view.asim.abkey.manager.BleProtocolStack;
import com.view.asim.abkey.security.CRC16;
import com.view.asim.abkey.utils.TypeConversionUtil;

import java.util.Arrays;

/*************************************************************
 * 数据所在层：L1
 * 用途       :表示封装好L1层的数据.
 *
 *  Offset   Length    字段
 *  0        1 byte    magic
 *  1        1 byte    reserved/errFlag/ackFlag/version
 *  2        2 bytes   payloadLength
 *  4        2 bytes   crc16
 *  6        2 bytes   sequenceId
 */
public class L1Header implements ByteArrayConversion {
	private final static String TAG = "L1Header";
	// 表示同步魔数的bit数
	private final static int MAGIC_BITS_LEN = 8;
	// 表示预留的bit数
	private final static int RESERVED_BITS_LEN = 2;
	// 表示@errFlag的bit数
	private final static int ERRFLAG_BITS_LEN = 1;
	// 表示@ackFlag的bit数
	private final static int ACKFLAG_BITS_LEN = 1;
	// 表示@version的bit数
	private final static int VERSION_BITS_LEN = 4;
	// 表示@payloadLength的bit数
	private final static int PAYLOADLENGTH_BITS_LEN = 16;
	// 表示@crc16的bit数
	private final static int CRC16_BITS_LEN = 16;
	// 表示@sequenceId的bit数
	private final static int SEQUENCEID_BITS_LEN = 16;
	
	/**
	 * The only header version that is written. ValidationL1Header rejects any received version
	 * above this value, so only version 0 passes.
	 */
	private final static byte L1PACKAGE_VERSION = 0;
	
	/**
	 * First byte of the frame. Every factory sets 0xAB, and validation rejects any other value.
	 */
	private byte magic;
	// 以下4个字段共8 bit
	// reserved(2)    errFlag(1)    ackFlag(1)    version(4)
	private byte reserved;
	/**
	 * Each of the two flags is held as 0 or 1. toByteArray keeps only bit 0 of each.
	 */
	private byte errFlag;
	private byte ackFlag;
	private byte version;
	
	//16bit
	private byte[] payloadLength;
	//16bit
	private byte[] crc16;
	//16bit
	private byte[] sequenceId;
	
	
	

	public byte getMagic() {
		return magic;
	}

	public void setMagic(byte magic) {
		this.magic = magic;
	}

	public byte getReserved() {
		return reserved;
	}

	public void setReserved(byte reserved) {
		this.reserved = reserved;
	}

	public byte getErrFlag() {
		return errFlag;
	}

	public void setErrFlag(byte errFlag) {
		this.errFlag = errFlag;
	}

	public byte getAckFlag() {
		return ackFlag;
	}

	public void setAckFlag(byte ackFlag) {
		this.ackFlag = ackFlag;
	}

	public byte getVersion() {
		return version;
	}

	public void setVersion(byte version) {
		this.version = version;
	}

	public byte[] getPayloadLength() {
		return payloadLength;
	}

	public void setPayloadLength(byte[] payloadLength) {
		this.payloadLength = payloadLength;
	}

	public byte[] getCrc16() {
		return crc16;
	}

	public void setCrc16(byte[] crc16) {
		this.crc16 = crc16;
	}
	
	public byte[] getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(byte[] sequenceId) {
		this.sequenceId = sequenceId;
	}

	@Override
	public String toString() {
		return "L1Header [magic=" + magic + ", reserved=" + reserved
				+ ", errFlag=" + errFlag + ", ackFlag=" + ackFlag
				+ ", version=" + version + ", payloadLength="
				+ Arrays.toString(payloadLength) + ", crc16="
				+ Arrays.toString(crc16) + ", sequenceId="
				+ Arrays.toString(sequenceId) + "]";
	}
	
	@Override
	public byte[] toByteArray() {
		// The size is the sum of the bit widths divided by 8: 1 + (2+1+1+4)/8 + 2 + 2 + 2 = 8
		// bytes. This matches L1Package.HEADER_BYTE_LEN.
		byte[] r = new byte[MAGIC_BITS_LEN/8 
		                    + (RESERVED_BITS_LEN + ERRFLAG_BITS_LEN + ACKFLAG_BITS_LEN 
		                    		+ VERSION_BITS_LEN)/8
		                    + PAYLOADLENGTH_BITS_LEN/8
		                    + CRC16_BITS_LEN/8
		                    + SEQUENCEID_BITS_LEN/8];
		
		// 8bit
		r[0] = magic;
		
		// 8bit
		// reserved            errFlag    ackFlag 	            version
		//[00]                   0           0              [0000]
		
		
		r[1] |= ((reserved & 0x03) << (ERRFLAG_BITS_LEN + ACKFLAG_BITS_LEN
				+ VERSION_BITS_LEN));
		
		// Each flag is masked to its width and shifted into place. For an error header (errFlag 1,
		// ackFlag 0, version 0) byte 1 becomes 0x20; for an ack header it becomes 0x10.
		r[1] |= ((errFlag & 0x01) << (ACKFLAG_BITS_LEN + VERSION_BITS_LEN));
		
		r[1] |= ((ackFlag & 0x01) << VERSION_BITS_LEN);
		
		r[1] |= (version & 0x0F);
		
		//16bit
		if (payloadLength != null && payloadLength.length == (PAYLOADLENGTH_BITS_LEN / 8)) {
			// Each two-byte field is copied as it is. A null array, or one of another length,
			// leaves its two bytes zero and does not throw; the same holds for the CRC and the
			// sequence id below.
			r[2] = payloadLength[0];
			r[3] = payloadLength[1];
		}
		
		//16bit
		if (crc16 != null && crc16.length == (CRC16_BITS_LEN / 8)) {
			r[4] = crc16[0];
			r[5] = crc16[1];
		}
		
		//16bit
		if (sequenceId != null && sequenceId.length == (SEQUENCEID_BITS_LEN / 8)) {
			r[6] = sequenceId[0];
			r[7] = sequenceId[1];
		}

		return r;
	}
	
	/**
	 * Each call returns a new zero-filled buffer sized from the bit width. The error and ack
	 * factories use these as an all-zero length or CRC.
	 */
	public static byte[] createPayloadLength() {
		return new byte[PAYLOADLENGTH_BITS_LEN / 8]; 
	}
	
	public static byte[] createCrc16() {
		return new byte[CRC16_BITS_LEN / 8];
	}
	
	public static byte[] createSequenceId() {
		return new byte[SEQUENCEID_BITS_LEN / 8];
	}
	
	 /**
	  * Returns null for null input or fewer than 8 bytes. Only the first 8 bytes are read, so a
	  * whole frame with its payload can be passed in. The three field arrays are new copies, not
	  * views of the input.
	  */
	 public static L1Header parseL1Header(byte[] valus) {
		L1Header mL1Head = null;

		if (valus != null && valus.length>= 8) {
			mL1Head = new L1Header();
			mL1Head.setMagic(valus[0]);
			// The reserved bits are kept in their high position (mask 0xc0) and are not shifted
			// down, unlike the flags below.
			mL1Head.setReserved((byte) ((valus[1]) & (0xc0)));

			// Each flag bit is masked and then shifted to bit 0. For example, byte 0x21 gives
			// errFlag 1, ackFlag 0 and version 1.
			mL1Head.setErrFlag((byte) (((valus[1]) & (0x20)) >> 5));
			mL1Head.setAckFlag((byte) (((valus[1]) & (0x10)) >> 4));
			mL1Head.setVersion((byte) ((valus[1]) & (0x0f)));

			byte[] l1PayLoadLength = createPayloadLength();
			l1PayLoadLength[0] = valus[2];
			l1PayLoadLength[1] = valus[3];
			mL1Head.setPayloadLength(l1PayLoadLength);

			byte[] crc16 = createCrc16();
			crc16[0] = valus[4];
			crc16[1] = valus[5];
			mL1Head.setCrc16(crc16);
			
			byte[] sequenceId = createSequenceId();
			sequenceId[0] = valus[6];
			sequenceId[1] = valus[7];
			mL1Head.setSequenceId(sequenceId);
		}

		return mL1Head;
	}
	 
	// 构造发送数据用的L1包头
	public static L1Header createL1Header(byte[] payload) {
		// Builds the header for an outgoing data frame: both flags 0, CRC over the payload, length
		// from payload.length. The payload must therefore be non-null.
		L1Header l1Header = new L1Header();
		l1Header.setMagic((byte) 0xAB);
		l1Header.setReserved((byte)0);
		l1Header.setErrFlag((byte)0);
		l1Header.setAckFlag((byte)0);
		l1Header.setVersion(L1PACKAGE_VERSION);
		// Each call uses up the next sequence id from the shared BleProtocolStack instance. A
		// header that is built but never sent still advances the counter.
		l1Header.setSequenceId(TypeConversionUtil.shortToByteArray(BleProtocolStack.getInstance().nextSequenceId()));
		l1Header.setCrc16(CRC16.getCRC16(payload));
		l1Header.setPayloadLength(TypeConversionUtil.intToByteArray(payload.length));
		return l1Header;
	}
	
	/**
	 * Error reply header: errFlag is 1 and the payload length is zero. The caller's sequence id
	 * and CRC arrays are stored as given.
	 */
	public static L1Header createErrL1Header(byte[] sequenceId, byte[] crc16) {
		L1Header l1Header = new L1Header();
		l1Header.setMagic((byte) 0xAB);
		l1Header.setReserved((byte)0);
		l1Header.setErrFlag((byte)1);
		l1Header.setAckFlag((byte)0);
		l1Header.setVersion(L1PACKAGE_VERSION);
		l1Header.setPayloadLength(createPayloadLength());
		l1Header.setCrc16(crc16);
		l1Header.setSequenceId(sequenceId);
		return l1Header;
	}
	
	/**
	 * Ack reply header: the same as the error header, except that ackFlag is 1 and errFlag is 0.
	 */
	public static L1Header createAckL1Header(byte[] sequenceId, byte[] crc16) {
		L1Header l1Header = new L1Header();
		l1Header.setMagic((byte) 0xAB);
		l1Header.setReserved((byte)0);
		l1Header.setErrFlag((byte)0);
		l1Header.setAckFlag((byte)1);
		l1Header.setVersion(L1PACKAGE_VERSION);
		l1Header.setPayloadLength(createPayloadLength());
		l1Header.setCrc16(crc16);
		l1Header.setSequenceId(sequenceId);
		return l1Header;
	}
	 
	/**
	 * 校验L1包头各字段是否合法
	 */
	 public static boolean ValidationL1Header(byte[] frame) {
		 // The checks run in order, and the first one that fails returns false. They reject a null
		 // or short frame, a magic other than 0xAB, flags outside 0..1, a version above
		 // L1PACKAGE_VERSION, an all-zero sequence id, and a payload length outside 0..2089.
		 boolean result = false;
		 if (frame != null) {
			 L1Header l1Header = parseL1Header(frame);
			 if (l1Header == null) {
				 return false;
			 } else if (l1Header.getMagic() != (byte) 0xAB) {
				 return false;
			 } else if (1 < l1Header.getErrFlag() || 0 > l1Header.getErrFlag()) {
				 return false;
			 } else if (1 < l1Header.getAckFlag() || 0 > l1Header.getAckFlag()) {
				 return false;
			 } else if (L1PACKAGE_VERSION < l1Header.getVersion()) {
				 return false;
			 } else if (l1Header.getSequenceId()[0] == 0 && l1Header.getSequenceId()[1] == 0) {
				 return false;
			 } else {
				 // 校验payload长度是否在0~2089
				short i = TypeConversionUtil.ByteArrayToshort(l1Header.getPayloadLength());
				// The length is read as a short, so a negative result is rejected, as is any value
				// above PAYLOAD_MAX_LENGTH. For example, 2089 passes and 2090 fails.
				if (i > L1Package.PAYLOAD_MAX_LENGTH || i < 0) {
 					return false;
 				} 
			 }
		    
			 result = true;
		 }
		return result;
	 }
	 
}
