/*
 * Makes one SNTP request per requestTime call and stores the resulting time together with the
 * elapsedRealtime at which the reply arrived. Timestamps go over the wire in NTP form, seconds
 * since 1900 plus a 32-bit binary fraction, through writeTimeStamp, readTimeStamp and read32. The
 * two getters return the stored pair. The pair stays 0 until a request succeeds, and a failed
 * request returns before touching it, so the last success is kept.
 */
package com.view.asim.utils;

import android.os.SystemClock;

import com.view.asim.dbg.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP 客户端(RFC 4330)：向时间服务器发一个 UDP 请求，由往返的四个时间戳算出本机时钟的偏差。
 * 系统属性 asim.ntp.server 若有值，则代替调用方给的服务器(例如指向本机的测试服务器)。
 */
public class SntpClient {
	private static final String TAG = "SntpClient";
	private static final String SERVER_PROPERTY = "asim.ntp.server";

	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_VERSION = 3;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_MODE_BROADCAST = 5;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	/** 1900-01-01 到 1970-01-01 的秒数。 */
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	private long mNtpTime;
	private long mNtpTimeReference;

	/**
	 * 请求时间，成功时返回 true，之后可取 getNtpTime 等。
	 *
	 * @param timeout 等待应答的毫秒数
	 */
	public boolean requestTime(String host, int timeout) {
		// The system property, when set, replaces the host given by the caller.
		host = System.getProperty(SERVER_PROPERTY, host);
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			// Mode 3 fills the low three bits and version 3 goes to bits 3–5: 3 | 24 = 27.
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			// The monotonic clock times the round trip, so wall-clock changes during the request
			// do not affect it.
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			byte[] sent = new byte[8];
			// The sent transmit timestamp is copied aside because the same buffer receives the
			// reply and is overwritten.
			System.arraycopy(buffer, TRANSMIT_TIME_OFFSET, sent, 0, 8);
			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			// The arrival time is the request time plus the elapsed ticks, not a second wall-clock
			// read.
			long responseTime = requestTime + (responseTicks - requestTicks);

			// The leap indicator is the top two bits of byte 0, the mode is the low three bits,
			// and the stratum is byte 1.
			int leap = (buffer[0] >> 6) & 0x3;
			int mode = buffer[0] & 0x7;
			int stratum = buffer[1] & 0xFF;
			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
			// 应答须来自同步的服务器，并回送本次请求的发送时间戳
			if (response.getLength() < NTP_PACKET_SIZE || leap == 3
					|| (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
					|| stratum < 1 || stratum > 15 || transmitTime == 0) {
				Log.w(TAG, "untrusted reply: leap " + leap + ", mode " + mode + ", stratum " + stratum);
				return false;
			}
			// A genuine reply echoes our transmit timestamp in its originate field, compared here
			// byte by byte.
			for (int i = 0; i < 8; i++) {
				if (buffer[ORIGINATE_TIME_OFFSET + i] != sent[i]) {
					Log.w(TAG, "reply does not answer our request");
					return false;
				}
			}
			// With originate 1000, receive 1600, transmit 1610 and response 1020, the offset is
			// (600 + 590) / 2 = 595 and mNtpTime becomes 1615.
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
			mNtpTime = responseTime + clockOffset;
			mNtpTimeReference = responseTicks;
		} catch (Exception e) {
			Log.w(TAG, "request time from " + host + " failed: " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return true;
	}

	/** 应答到达时的时间(毫秒，自 1970 年起)。 */
	public long getNtpTime() {
		return mNtpTime;
	}

	/** 应答到达时的 SystemClock.elapsedRealtime()。 */
	public long getNtpTimeReference() {
		return mNtpTimeReference;
	}

	private static long readTimeStamp(byte[] b, int offset) {
		long seconds = read32(b, offset);
		long fraction = read32(b, offset + 4);
		// An all-zero timestamp maps to 0 rather than to a negative pre-1970 value, and the
		// transmitTime == 0 check above relies on this.
		if (seconds == 0 && fraction == 0) {
			return 0;
		}
		// The fraction is in units of 2^-32 seconds, so 0x80000000 becomes 500 ms.
		return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
	}

	private static long read32(byte[] b, int offset) {
		// Only the top byte is widened to long before shifting, so bit 31 does not sign-extend;
		// the lower three bytes fit in a positive int.
		return ((long) (b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
				| ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
	}

	private static void writeTimeStamp(byte[] b, int offset, long time) {
		long seconds = time / 1000L + OFFSET_1900_TO_1970;
		// 500 ms becomes 500 × 2^32 / 1000 = 0x80000000. The loop then writes both fields
		// big-endian, starting from the last byte.
		long fraction = (time % 1000L) * 0x100000000L / 1000L;
		for (int i = 3; i >= 0; i--) {
			b[offset + i] = (byte) seconds;
			seconds >>= 8;
			b[offset + 4 + i] = (byte) fraction;
			fraction >>= 8;
		}
	}
}
