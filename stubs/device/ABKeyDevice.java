package device;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.view.asim.abkey.comm.BleConstant;
import com.view.asim.abkey.pack.BleByte;
import com.view.asim.abkey.pack.KeyHeader;
import com.view.asim.abkey.pack.KeyPackage;
import com.view.asim.abkey.pack.L1Header;
import com.view.asim.abkey.pack.L1Package;
import com.view.asim.abkey.pack.L2Package;
import com.view.asim.abkey.pack.L2Payload;
import com.view.asim.abkey.security.AES;
import com.view.asim.abkey.security.CRC16;
import com.view.asim.abkey.security.MD5;
import com.view.asim.abkey.utils.TypeConversionUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Stand-in of the ABKey device, the app's Bluetooth LE security key (a device that can't be had
 * here). Its state lives in memory: its name, the binding record, the battery level, its firmware.
 * While on it advertises as "ABKEY" and its address without colons, and it offers the GATT service
 * that the app looks up: 0000ff00 with the notify characteristic ff01 (and its client configuration
 * descriptor) and the write characteristic ff02. Over it, it speaks the app's frames (abkey/pack):
 * L1 packages in 20-byte frames, each acknowledged (an error for a wrong checksum) and resent on the
 * phone's error; a ping byte answered with a ping package; and the L2 commands: authentication,
 * device information, the binding record (MCU block 1), configuration, find (lights and buzzer),
 * firmware update, and the button press that it reports by itself. A command other than
 * authentication carries the session token that authentication gave, or the key ignores it.
 * The phone's Bluetooth carries it: it connects through {@link #connect}, hands each frame written
 * to {@link #write}, and the key answers through the {@link Link} of the connection. What a user
 * would notice of the key (it rings, it installs a firmware) goes to the console.
 */
public class ABKeyDevice {
    public static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int FRAME = 20;
    private static final short PING_SEQUENCE = (short) 0x8001;
    private static final int RECORD_BLOCK = 1;
    private static final int RECORD_SIZE = 64;
    private static final int FIRMWARE_MAX = 256 * 1024;

    /** The phone's side of a connection. */
    public interface Link {
        void connected();

        void notify(byte[] frame);

        void dropped();
    }

    private final String address;
    private final Consumer<String> console;
    private final ScheduledExecutorService mcu = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ABKey device");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();

    private volatile boolean on;
    private String name = "ABKEY";
    private int lowBatteryLimit;
    private byte keySound;
    private int battery = 80;
    private String firmware = "1.0.0";
    private int runBlock;
    private final byte[] record = new byte[RECORD_SIZE];

    // the connection
    private Link link;
    private byte[] token;
    private short lastReceived = -1;
    private short sent;
    private final Map<Short, byte[]> unacknowledged = new HashMap<Short, byte[]>();
    private L1Header incoming;
    private byte[] incomingPayload;
    private int incomingLength;
    private long lastFrameAt;

    // a firmware on its way
    private byte[] firmwareInfo;
    private ByteArrayOutputStream firmwareFile;
    private int firmwareSize;
    private String firmwareReady;

    public ABKeyDevice(String address, Consumer<String> console) {
        this.address = address;
        this.console = console;
    }

    public String getAddress() {
        return address;
    }

    public boolean isOn() {
        return on;
    }

    /** The name it advertises, which the app's scan looks for. */
    public String advertisedName() {
        return "ABKEY" + address.replace(":", "").toUpperCase();
    }

    /** Its advertising data: the flags and the complete local name. */
    public byte[] scanRecord() {
        byte[] nameBytes = advertisedName().getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[5 + nameBytes.length];
        r[0] = 2;
        r[1] = 0x01;
        r[2] = 0x06;
        r[3] = (byte) (nameBytes.length + 1);
        r[4] = 0x09;
        System.arraycopy(nameBytes, 0, r, 5, nameBytes.length);
        return r;
    }

    /** The GATT service it offers, new for each connection. */
    public BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    public void on() {
        on = true;
    }

    /** Off (or out of range): the connection drops. */
    public void off() {
        on = false;
        mcu.execute(() -> {
            Link l = link;
            closeLink();
            if (l != null) {
                l.dropped();
            }
        });
    }

    /** The button: a connected key reports a click. */
    public void press() {
        mcu.execute(() -> {
            if (link != null && token != null) {
                L2Payload payload = new L2Payload(value(KeyPackage.KEY_FEEDBACK_KEYEVENT, new byte[] {0x01}));
                send((byte) 0x31, payload);
            }
        });
    }

    /** The phone asks to connect; a key that is on accepts after the link is set up. */
    public void connect(Link l) {
        mcu.schedule(() -> {
            if (on) {
                closeLink();
                link = l;
                l.connected();
            }
        }, 100, TimeUnit.MILLISECONDS);
    }

    /** The phone drops the connection. */
    public void disconnect(Link l) {
        mcu.execute(() -> {
            if (link == l) {
                closeLink();
            }
        });
    }

    /** A frame that the phone wrote to the write characteristic. */
    public void write(Link l, byte[] frame) {
        mcu.execute(() -> {
            if (link == l) {
                receive(frame);
            }
        });
    }

    private void closeLink() {
        link = null;
        token = null;
        lastReceived = -1;
        sent = 0;
        unacknowledged.clear();
        incoming = null;
    }

    // ------------------------------------------------------------------ L1: frames and packages

    private void receive(byte[] frame) {
        long now = System.currentTimeMillis();
        if (incoming != null && now - lastFrameAt > 1000) {
            incoming = null;
        }
        lastFrameAt = now;
        if (incoming == null && frame.length == 1 && frame[0] == BleByte.BYTE_PING) {
            byte[] ping = L2Package.createPingL2Package().toByteArray();
            sendFrames(l1(PING_SEQUENCE, ping));
            return;
        }
        int from = 0;
        if (incoming == null) {
            if (!L1Header.ValidationL1Header(frame)) {
                return;
            }
            incoming = L1Header.parseL1Header(frame);
            incomingPayload = new byte[TypeConversionUtil.ByteArrayToshort(incoming.getPayloadLength())];
            incomingLength = 0;
            from = L1Package.HEADER_BYTE_LEN;
        }
        int n = Math.min(frame.length - from, incomingPayload.length - incomingLength);
        System.arraycopy(frame, from, incomingPayload, incomingLength, n);
        incomingLength += n;
        if (incomingLength == incomingPayload.length) {
            L1Package p = L1Package.createPackage();
            p.setHeader(incoming);
            p.setPayload(incomingPayload);
            incoming = null;
            handle(p);
        }
    }

    private void handle(L1Package p) {
        byte[] sequenceId = p.getHeader().getSequenceId();
        short sequence = TypeConversionUtil.ByteArrayToshort(sequenceId);
        if (L1Package.isL1AckPackage(p)) {
            unacknowledged.remove(sequence);
            return;
        }
        if (L1Package.isL1ErrPackage(p)) {
            byte[] again = unacknowledged.get(sequence);
            if (again != null) {
                sendFrames(again);
            }
            return;
        }
        if (!L1Package.validationL1Package(p)) {
            sendFrames(L1Package.createErrPackage(sequenceId).toByteArray());
            return;
        }
        sendFrames(L1Package.createAckPackage(sequenceId).toByteArray());
        if (lastReceived != -1 && sequence <= lastReceived) {
            return; // sent again after a lost acknowledgement: done already
        }
        lastReceived = sequence;
        L2Package l2 = L2Package.parseL2Package(p.getPayload());
        if (l2 != null) {
            command(l2.getHeader().getCommandId(),
                    L2Payload.parseL2Payload(l2.getPayload() == null ? new byte[0] : l2.getPayload()));
        }
    }

    private byte[] l1(short sequence, byte[] payload) {
        L1Header h = new L1Header();
        h.setMagic((byte) 0xAB);
        h.setPayloadLength(TypeConversionUtil.intToByteArray(payload.length));
        h.setCrc16(CRC16.getCRC16(payload));
        h.setSequenceId(TypeConversionUtil.shortToByteArray(sequence));
        L1Package p = L1Package.createPackage();
        p.setHeader(h);
        p.setPayload(payload);
        return p.toByteArray();
    }

    private void send(byte commandId, L2Payload payload) {
        L2Package l2 = L2Package.createL2Package();
        l2.getHeader().setCommandId(commandId);
        l2.setPayload(payload.toByteArray());
        sent++;
        byte[] bytes = l1(sent, l2.toByteArray());
        unacknowledged.put(sent, bytes);
        sendFrames(bytes);
    }

    private void sendFrames(byte[] bytes) {
        Link l = link;
        if (l == null) {
            return;
        }
        try {
            Thread.sleep(10); // the radio's latency
        } catch (InterruptedException e) {
            return;
        }
        for (int i = 0; i < bytes.length; i += FRAME) {
            l.notify(Arrays.copyOfRange(bytes, i, i + FRAME));
        }
    }

    // ------------------------------------------------------------------ L2: the commands

    private static KeyPackage value(byte key, byte[] value) {
        KeyPackage k = new KeyPackage();
        k.setKey(key);
        k.setHeader(KeyHeader.createKeyHeaderFromKeyValue(value));
        k.setKeyValue(value);
        return k;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private void command(byte commandId, L2Payload in) {
        if (commandId == 0x00) {
            authenticate(in.getKeyPackage(KeyPackage.KEY_ACCESSAUTHENTICATION_CHALLENGE));
            return;
        }
        KeyPackage t = in.getKeyPackage(KeyPackage.KEY_PUBLIC_ACCESSTOKEN);
        if (token == null || t == null || !Arrays.equals(token, t.getKeyValue())) {
            return;
        }
        switch (commandId) {
            case 0x10:
                deviceInfo(in);
                break;
            case 0x20:
                configure(in);
                break;
            case 0x30:
                control(in);
                break;
            case 0x50:
                firmwareUpdate(in);
                break;
            case 0x61:
                mcuBlock(in.getKeyPackage(KeyPackage.KEY_READWRITEMCU_REQUEST));
                break;
            default:
                break;
        }
    }

    /** The challenge is An under the default key; the answer is An and a new token Kn under it. */
    private void authenticate(KeyPackage challenge) {
        if (challenge == null || challenge.getKeyValue() == null || challenge.getKeyValue().length != 32) {
            return;
        }
        try {
            byte[] an = AES.ecbModeDecryption(challenge.getKeyValue(), BleConstant.DEFAULT_SKEY_AES);
            byte[] answer = new byte[32];
            System.arraycopy(an, 0, answer, 0, 4);
            byte[] kn = new byte[4];
            random.nextBytes(kn);
            System.arraycopy(kn, 0, answer, 4, 4);
            token = kn;
            send((byte) 0x00, new L2Payload(value(KeyPackage.KEY_ACCESSAUTHENTICATION_REPONSE,
                    AES.ecbModeEncryption(answer, BleConstant.DEFAULT_SKEY_AES))));
        } catch (Exception e) {
            token = null;
        }
    }

    private void deviceInfo(L2Payload in) {
        L2Payload out = new L2Payload();
        byte[] level = {(byte) (battery >> 8), (byte) battery};
        if (in.getKeyPackage(KeyPackage.KEY_DEVICEINFO_LOOK) != null) {
            out.addKeyPackage(value(KeyPackage.KEY_DEVICEINFO_MANUFACTURERNAME, text("ABKY")));
            out.addKeyPackage(value(KeyPackage.KEY_DEVICEINFO_MODELNUMBER, text("AB-01")));
            out.addKeyPackage(value(KeyPackage.KEY_DEVICEINFO_SERIALNUMBER, text("1810" + "0625" + address.substring(12).replace(":", ""))));
            out.addKeyPackage(value(KeyPackage.KEY_DEVICEINFO_HARDWAREREVISION, text("1.0")));
            out.addKeyPackage(value(KeyPackage.KEY_DEVICEINFO_FIRMWAREREVISION, text(firmware)));
            out.addKeyPackage(value(KeyPackage.KEY_DEVICEINFO_SOFTWAREREVISION, text(firmware)));
            out.addKeyPackage(value(KeyPackage.KEY_DEVICEINFO_BATTERYLEVEL, level));
            out.addKeyPackage(value(KeyPackage.KEY_DEVICEINFO_SYSTEMID, text(name)));
            out.addKeyPackage(value(KeyPackage.KEY_DEVICEINFO_TFREIGN, new byte[] {0}));
        } else if (in.getKeyPackage(KeyPackage.KEY_BATTERYLEVEL_LOOK) != null) {
            out.addKeyPackage(value(KeyPackage.KEY_DEVICEINFO_BATTERYLEVEL, level));
        } else {
            return;
        }
        send((byte) 0x10, out);
    }

    private void configure(L2Payload in) {
        KeyPackage k;
        if ((k = in.getKeyPackage(KeyPackage.KEY_PARAMETERCONFIG_DEVICENAMECONFIG)) != null) {
            name = new String(k.getKeyValue(), StandardCharsets.UTF_8);
        }
        if ((k = in.getKeyPackage(KeyPackage.KEY_PARAMETERCONFIG_LOWBATTERYWARNINGLIMIT)) != null) {
            lowBatteryLimit = k.getKeyValue()[0] & 0xff;
        }
        if ((k = in.getKeyPackage(KeyPackage.KEY_PARAMETERCONFIG_KEYSOUNDSWITCH)) != null) {
            keySound = k.getKeyValue()[0];
        }
        if (in.getKeyPackage(KeyPackage.KEY_PARAMETERCONFIG_LOOKUPCONFIG) != null) {
            L2Payload out = new L2Payload(value(KeyPackage.KEY_PARAMETERCONFIG_DEVICENAMECONFIG, text(name)));
            out.addKeyPackage(value(KeyPackage.KEY_PARAMETERCONFIG_LOWBATTERYWARNINGLIMIT, new byte[] {(byte) lowBatteryLimit}));
            out.addKeyPackage(value(KeyPackage.KEY_PARAMETERCONFIG_KEYSOUNDSWITCH, new byte[] {keySound}));
            send((byte) 0x20, out);
        }
    }

    private void control(L2Payload in) {
        if (in.getKeyPackage(KeyPackage.KEY_CONTROL_BUZZERWORKMODE) != null
                || in.getKeyPackage(KeyPackage.KEY_CONTROL_BLUELIGHTDISPLAYMODE) != null) {
            console.accept("rings and flashes its lights");
        } else if (in.getKeyPackage(KeyPackage.KEY_CONTROL_STOPCONTROL) != null) {
            console.accept("stops ringing");
        }
    }

    /** MCU block 1 holds the binding record: read (code 0, size) or written (code 0x21, data). */
    private void mcuBlock(KeyPackage request) {
        if (request == null || request.getKeyValue() == null || request.getKeyValue().length < 2) {
            return;
        }
        byte[] v = request.getKeyValue();
        byte[] answer = {1};
        if (v[1] == RECORD_BLOCK && v[0] == KeyPackage.ReadWriteMcuKeyRequestCodeColumns.READ && v.length >= 4) {
            int size = TypeConversionUtil.ByteArrayToshort(Arrays.copyOfRange(v, 2, 4));
            if (size >= 0 && size <= RECORD_SIZE) {
                answer = new byte[1 + size];
                System.arraycopy(record, 0, answer, 1, size);
            }
        } else if (v[1] == RECORD_BLOCK && v[0] == KeyPackage.ReadWriteMcuKeyRequestCodeColumns.WRITE
                && v.length - 2 <= RECORD_SIZE) {
            Arrays.fill(record, (byte) 0);
            System.arraycopy(v, 2, record, 0, v.length - 2);
            answer = new byte[] {0};
        }
        send((byte) 0x61, new L2Payload(value(KeyPackage.KEY_READWRITEMCU_RESPONSE, answer)));
    }

    /**
     * Which half runs; the new half's size, MD5 text and version; its blocks (the key reports the
     * end by itself once all came, with 0 when their MD5 matches); then start, which installs it.
     */
    private void firmwareUpdate(L2Payload in) {
        KeyPackage k;
        if (in.getKeyPackage(KeyPackage.KEY_FIRMWAREUPDATE_RUNBLOCK) != null) {
            send((byte) 0x50, new L2Payload(value(KeyPackage.KEY_FIRMWAREUPDATE_INRUNBLOCK, new byte[] {(byte) runBlock})));
        } else if ((k = in.getKeyPackage(KeyPackage.KEY_FIRMWAREUPDATE_FIRMWAREINFO)) != null) {
            byte[] v = k.getKeyValue();
            firmwareSize = v.length < 3 ? 0 : (v[0] & 0xff) << 16 | (v[1] & 0xff) << 8 | (v[2] & 0xff);
            boolean ok = firmwareSize > 0 && firmwareSize <= FIRMWARE_MAX;
            firmwareInfo = v;
            firmwareFile = new ByteArrayOutputStream();
            firmwareReady = null;
            send((byte) 0x50, new L2Payload(value(KeyPackage.KEY_FIRMWAREUPDATE_INFOACK, new byte[] {(byte) (ok ? 0 : 1)})));
        } else if ((k = in.getKeyPackage(KeyPackage.KEY_FIRMWAREUPDATE_WRITEFILEBLOCK)) != null) {
            byte[] block = k.getKeyValue();
            boolean ok = firmwareFile != null && firmwareFile.size() + block.length <= firmwareSize;
            if (ok) {
                firmwareFile.write(block, 0, block.length);
            }
            send((byte) 0x50, new L2Payload(value(KeyPackage.KEY_FIRMWAREUPDATE_WRITEBLOCKEND, new byte[] {(byte) (ok ? 0 : 1)})));
            if (ok && firmwareFile.size() == firmwareSize) {
                // checking the image takes the key a while
                mcu.schedule(this::writeEnd, 500, TimeUnit.MILLISECONDS);
            }
        } else if (in.getKeyPackage(KeyPackage.KEY_FIRMWAREUPDATE_STARTUPDATE) != null && firmwareReady != null) {
            firmware = firmwareReady;
            firmwareReady = null;
            runBlock = 1 - runBlock;
            console.accept("installs firmware " + firmware);
        }
    }

    private void writeEnd() {
        if (link == null || firmwareFile == null) {
            return;
        }
        byte[] result = {1};
        try {
            byte[] md5 = MD5.MD5Hash(firmwareFile.toByteArray()).getBytes(StandardCharsets.US_ASCII);
            byte[] announced = Arrays.copyOfRange(firmwareInfo, 3, Math.min(firmwareInfo.length, 3 + md5.length));
            if (Arrays.equals(md5, announced)) {
                firmwareReady = new String(firmwareInfo, 3 + md5.length, firmwareInfo.length - 3 - md5.length,
                        StandardCharsets.UTF_8).replace("\0", "").trim();
                result[0] = 0;
            }
        } catch (Exception e) {
            firmwareReady = null;
        }
        firmwareFile = null;
        send((byte) 0x50, new L2Payload(value(KeyPackage.KEY_FIRMWAREUPDATE_WRITEEND, result)));
    }
}
