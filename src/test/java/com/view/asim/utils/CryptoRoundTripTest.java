/*
 * Pins the hashing and encoding helpers with fixed inputs and round trips. Several MD5 routes over
 * text and over file content must agree. Base64 and hex conversions must return their input. The
 * Bluetooth byte conversions must be big-endian, and the L1 header check is held to one length
 * boundary.
 */
package com.view.asim.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.view.asim.abkey.pack.L1Header;
import com.view.asim.abkey.utils.TypeConversionUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Hashes and encodings that the key binding, the login sync, the upgrade and the QR code rest on. */
@RunWith(RobolectricTestRunner.class)
public class CryptoRoundTripTest {

    /**
     * Temp file holding the text's UTF-8 bytes, removed at JVM exit; it lets the file-based MD5 be
     * compared with the string-based ones.
     */
    private static File fileOf(String text) throws Exception {
        File f = File.createTempFile("md5", ".bin");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    public void md5OfTextAndFileAgree() throws Exception {
        // One expected digest shared by the three string routes and the file route over the same
        // three characters.
        String abc = "900150983cd24fb0d6963f7d28e17f72";
        assertEquals(abc, MD5.MD5Encode("abc"));
        assertEquals(abc, MD5.MD5Hash("abc"));
        assertEquals(abc, CryptoUtil.md5("abc"));
        assertEquals(abc, MD5.calculateMD5(fileOf("abc")));
        // A missing file gives an empty string rather than an exception.
        assertEquals("", MD5.calculateMD5(new File("/no/such/file")));
        // the Bluetooth key's hash is written as a number: leading zeros are dropped
        assertEquals("411460f7c92d2124a67ea0f4cb5f85",
                com.view.asim.abkey.security.MD5.MD5Hash("363".getBytes("UTF-8")));
        // checkMD5 accepts the zero-padded, upper-case form of the digest that MD5Hash returned
        // unpadded, and rejects a different digest.
        assertTrue(com.view.asim.abkey.security.MD5.checkMD5("00411460F7C92D2124A67EA0F4CB5F85", fileOf("363")));
        assertFalse(com.view.asim.abkey.security.MD5.checkMD5(abc, fileOf("363")));
    }

    @Test
    public void payloadsAndQrCodeSurviveTheirEncodings() {
        // Every byte value from 0 to 255, so a lost or altered value anywhere would break the
        // round trip.
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        String b64 = Base64.encodeBytes(all);
        assertFalse(b64.contains("\n"));
        assertArrayEquals(all, Base64.decode(b64));
        // decode must also accept the encoding with a newline inserted after its first 76
        // characters.
        assertArrayEquals(all, Base64.decode(b64.substring(0, 76) + "\n" + b64.substring(76)));
        // QR code version 2: json -> Base64 -> hex, and back
        String json = "{\"type\":\"user\",\"info\":\"u13812345678 张三\"}";
        // getBytes() uses the platform charset on both sides, so the Chinese text decodes with the
        // same charset it was encoded with.
        String hex = StringUtil.stringToHex(Base64.encodeBytes(json.getBytes()));
        assertEquals(json, new String(Base64.decode(StringUtil.hexToString(hex).getBytes())));
        // Non-hex input yields null.
        assertNull(StringUtil.hexToString("zz"));
    }

    @Test
    public void keyBytesAndHex() {
        // 65537 is 0x010001, three bytes, and getHexString keeps each byte's leading zero:
        // "010001".
        assertEquals("010001", StringUtil.getHexString(new java.math.BigInteger("65537").toByteArray()));
        // An odd-length string is read as if it had a leading 0: "ABC" gives 0x0A, 0xBC.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, StringUtil.HexString2Bytes("ABC"));
        byte[] id = StringUtil.HexString2Bytes(StringUtil.getAKeyUserIdByName("u13812345678"));
        // The user id derived from an account name is 128 hex digits, i.e. 64 bytes.
        assertEquals(64, id.length);
        assertArrayEquals(new byte[] {3, 2, 1}, StringUtil.revertByteArray(new byte[] {1, 2, 3}));
    }

    @Test
    public void bluetoothFrameLengthIsBigEndian() {
        // 100000 is 0x0186A0; with width 3, the most significant byte comes first.
        assertArrayEquals(new byte[] {0x01, (byte) 0x86, (byte) 0xA0}, TypeConversionUtil.longToByteArray(100000, 3));
        assertEquals(-1, TypeConversionUtil.ByteArrayToshort(TypeConversionUtil.intToByteArray(-1)));
        byte[] len = TypeConversionUtil.intToByteArray(2089);
        // Bytes 2 and 3 carry the first two bytes from intToByteArray. A length of 2089 passes the
        // header check and 2090 fails, pinning the boundary.
        byte[] frame = {(byte) 0xAB, 0, len[0], len[1], 0, 0, 0, 1};
        assertTrue(L1Header.ValidationL1Header(frame));
        len = TypeConversionUtil.intToByteArray(2090);
        frame[2] = len[0];
        frame[3] = len[1];
        assertFalse(L1Header.ValidationL1Header(frame));
    }
}
