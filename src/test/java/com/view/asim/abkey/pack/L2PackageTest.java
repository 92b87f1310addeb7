/*
 * Round-trips the Bluetooth key's L2 packet format. Key packages are built into an L2Payload,
 * wrapped in an authentication L2Package, serialized and parsed back, and the fields are compared.
 * A second case pins the two-byte KeyHeader layout. A third feeds empty, oversized and truncated
 * input to the parsers and expects null or a dropped package.
 */
package com.view.asim.abkey.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth key's L2 packets: what the app sends is what the key parses back. */
@RunWith(RobolectricTestRunner.class)
public class L2PackageTest {

    @Test
    public void payloadOfKeyPackagesSurvivesTheWire() {
        // A 32-byte challenge with distinct bytes, so a shifted or dropped byte fails the array
        // comparison; the cast wraps, e.g. i = 31 gives 0xF0 + 31 = 271, stored as 0x0F.
        byte[] challenge = new byte[32];
        for (int i = 0; i < challenge.length; i++) {
            challenge[i] = (byte) (0xF0 + i);
        }
        L2Payload payload = new L2Payload(KeyPackage.createChallengeKeyPackage(challenge));
        payload.addKeyPackage(KeyPackage.createAccessTokenKeyPackage(new byte[] {1, 2, 3, 4}));

        // The payload's bytes become the L2 body, and the command id is compared only after a full
        // serialize-and-parse round.
        L2Package sent = L2Package.createAuthenticationL2Package(payload.toByteArray());
        L2Package received = L2Package.parseL2Package(sent.toByteArray());

        assertEquals(sent.getHeader().getCommandId(), received.getHeader().getCommandId());
        L2Payload parsed = L2Payload.parseL2Payload(received.getPayload());
        KeyPackage c = parsed.getKeyPackage(KeyPackage.KEY_ACCESSAUTHENTICATION_CHALLENGE);
        assertEquals(32, c.getHeader().getValueLength());
        assertArrayEquals(challenge, c.getKeyValue());
        assertArrayEquals(new byte[] {1, 2, 3, 4},
                parsed.getKeyPackage(KeyPackage.KEY_PUBLIC_ACCESSTOKEN).getKeyValue());
    }

    @Test
    public void keyHeaderKeepsTenBitLengths() {
        KeyHeader header = new KeyHeader();
        header.setReserved((byte) 5);
        header.setValueLength((short) 300);
        byte[] bytes = header.toByteArray();
        // The expected bytes put reserved 5 above the length's top two bits: 5 << 2 | (300 >> 8) =
        // 20 | 1 = 0x15, then 300 & 0xFF = 0x2C.
        assertArrayEquals(new byte[] {0x15, 0x2C}, bytes);
        KeyHeader back = KeyHeader.parseKeyHeader(bytes);
        assertEquals(5, back.getReserved());
        assertEquals(300, back.getValueLength());
    }

    @Test
    public void oversizedOrEmptyInputIsRefused() {
        assertNull(L2Package.parseL2Package(new byte[0]));
        assertNull(L2Package.parseL2Package(new byte[2090]));
        // a truncated key package stops the parse instead of reading past the end
        L2Payload cut = L2Payload.parseL2Payload(new byte[] {KeyPackage.KEY_PUBLIC_ACCESSTOKEN, 0x00, 0x08, 1, 2});
        // By the layout above, the header bytes 0x00 0x08 announce 8 value bytes but only 2
        // follow, so no access-token package is kept.
        assertNull(cut.getKeyPackage(KeyPackage.KEY_PUBLIC_ACCESSTOKEN));
    }
}
