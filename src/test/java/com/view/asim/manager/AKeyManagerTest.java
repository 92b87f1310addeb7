/*
 * Tests the software key through the AKeyManager singleton: setUp creates a default ASKey and
 * makes it the working key, and tearDown clears it so a later test does not find it. One test runs
 * the PIN life cycle of binding, activation, PIN change and unbinding. The other encrypts a file
 * for a friend in blocks and decrypts it back to the original bytes.
 */
package com.view.asim.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.view.asim.comm.ApplicationContext;
import com.view.asim.model.ASKey;
import com.view.asim.model.User;
import com.view.asim.utils.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** The software key (ASKey) as the security settings and the chats use it through AKeyManager. */
@RunWith(RobolectricTestRunner.class)
public class AKeyManagerTest {

    private final AKeyManager manager = AKeyManager.getInstance();
    private ASKey key;

    @Before
    public void setUp() {
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
        key = (ASKey) manager.addDefaultASKey(false);
        manager.setWorkingAKey(key);
    }

    @After
    public void tearDown() {
        // The manager is a shared singleton, so the working key is cleared to stop it reaching a
        // later test.
        manager.setWorkingAKey(null);
    }

    /** Binding with the default PIN, then the PIN is checked, changed, and the key unbound with it. */
    @Test
    public void bindingKeepsThePinThatActivatesChangesAndUnbindsTheKey() throws Exception {
        AppConfigManager.getInstance().setUsername("u13800000011");
        // The serial is generated for the same username that is set in the config on the line
        // before.
        key.generateSN("u13800000011");
        String defaultPin = StringUtil.getDefaultPasscode();

        // Binding with a null PIN leaves the default passcode as the PIN, as the successful
        // active(defaultPin) below shows.
        assertTrue(manager.binding(key.getName(), null));
        assertTrue(manager.match(null));
        assertFalse("bound already", manager.binding(key.getName(), null));
        assertFalse("wrong PIN", manager.active("654321"));
        assertTrue(manager.active(defaultPin));

        assertFalse("wrong old PIN", manager.modifyPasscode("654321", "246810"));
        // A PIN change needs the current PIN; once it succeeds, only the new PIN activates the
        // key.
        assertTrue(manager.modifyPasscode(defaultPin, "246810"));
        assertFalse(manager.active(defaultPin));
        assertTrue(manager.active("246810"));

        // Unbinding needs the current PIN; a refused unbind leaves the key matched.
        assertFalse("wrong PIN", manager.unbinding(defaultPin));
        assertTrue(manager.match(null));
        assertTrue(manager.unbinding("246810"));
        // After unbinding, the key no longer matches and even its last PIN fails to activate it.
        assertFalse(manager.match(null));
        assertFalse(manager.active("246810"));
    }

    /** An image encrypted for a friend in 512-byte blocks is read back whole on the other side. */
    @Test
    public void anEncryptedImageIsReadBackWhole() throws Exception {
        User friend = new User();
        friend.setName("u13800000012");
        // 1300 bytes make two full 512-byte blocks and a 276-byte rest; the fixed seed gives the
        // same bytes on every run.
        byte[] image = new byte[1300];
        new Random(7).nextBytes(image);
        File plain = File.createTempFile("image", ".jpg");
        File encrypted = new File(plain.getPath() + ".encr");
        File decrypted = new File(plain.getPath() + ".plain");
        Files.write(plain.toPath(), image);

        assertTrue(manager.encryptFile(friend, plain.getPath(), encrypted.getPath()));
        byte[] sent = Files.readAllBytes(encrypted.toPath());
        // The expected length is 2 * 528 + 16 + 276 = 1348 bytes; the first encrypted block is
        // read from offset 16 on the next line.
        assertEquals(2 * 528 + 16 + 276, sent.length);
        // ISO-8859-1 maps each byte to one char, so the two strings compare the first plain block
        // with the same span of the output byte for byte.
        assertNotEquals(new String(image, 0, 512, "ISO-8859-1"), new String(sent, 16, 512, "ISO-8859-1"));

        // Decryption is given the plain length, 1300, and must produce the original bytes exactly.
        assertTrue(manager.decryptFile(friend, image.length, encrypted.getPath(), decrypted.getPath(), "akey.sw"));
        assertArrayEquals(image, Files.readAllBytes(decrypted.toPath()));
    }
}
