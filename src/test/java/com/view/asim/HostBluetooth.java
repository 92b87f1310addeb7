package com.view.asim;

import android.app.ApplicationPackageManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import device.ABKeyDevice;

/**
 * The phone's Bluetooth LE on Robolectric's shadows, with the key stand-in ({@link ABKeyDevice})
 * near the phone. {@link Phone}: the phone has the Bluetooth LE feature. {@link Radio}: while the key
 * is on, each LE scan gets its advertisement every 200 ms, and a GATT connection to its address
 * reaches it ({@link Link}): what the app writes to the write characteristic goes to the key, what
 * the key sends comes as notifications, and the key going off drops the connection.
 */
public class HostBluetooth {
    public static final String ADDRESS = "C0:00:00:00:00:25";

    private static volatile ABKeyDevice key;
    /** The next data package that the phone sends is lost on the air (for tests). */
    public static volatile boolean loseNextPackage;
    /** The next data package that the key sends arrives with a byte changed (for tests). */
    public static volatile boolean garbleNextPackage;

    /** A new key near the phone, off; what it does that a user notices goes to the console. */
    public static ABKeyDevice newKey(Consumer<String> console) {
        loseNextPackage = false;
        garbleNextPackage = false;
        key = new ABKeyDevice(ADDRESS, console);
        return key;
    }

    public static ABKeyDevice key() {
        return key;
    }

    /** The phone has Bluetooth LE. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Phone extends ShadowApplicationPackageManager {
        @Override
        @Implementation
        protected boolean hasSystemFeature(String name) {
            return PackageManager.FEATURE_BLUETOOTH_LE.equals(name) || super.hasSystemFeature(name);
        }
    }

    /** The adapter: the key's advertisements reach the LE scans, and its address leads to it. */
    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {
        @RealObject
        private BluetoothAdapter adapter;

        @Override
        @Implementation
        protected synchronized BluetoothDevice getRemoteDevice(String address) {
            BluetoothDevice device = super.getRemoteDevice(address);
            ABKeyDevice near = key;
            if (near != null && near.getAddress().equals(address)) {
                ShadowBluetoothDevice shadow = Shadow.extract(device);
                shadow.setName(near.advertisedName());
                shadow.setGattConnectionInterceptor(gatt -> new Link(gatt, near));
            }
            return device;
        }

        @Override
        @Implementation
        protected boolean startLeScan(UUID[] uuids, BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(uuids, callback);
            ABKeyDevice near = key;
            Thread scan = new Thread(() -> {
                while (key == near && getLeScanCallbacks().contains(callback)) {
                    if (near != null && near.isOn()) {
                        callback.onLeScan(adapter.getRemoteDevice(near.getAddress()), -60, near.scanRecord());
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "LE scan");
            scan.setDaemon(true);
            if (started) {
                scan.start();
            }
            return started;
        }
    }

    /** A GATT connection between the app and the key: the app's callback, with the key behind it. */
    static final class Link extends BluetoothGattCallback implements ABKeyDevice.Link {
        private final BluetoothGatt gatt;
        private final ShadowBluetoothGatt shadow;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notify;
        private final ABKeyDevice device;
        private volatile boolean dropped;

        Link(BluetoothGatt gatt, ABKeyDevice device) {
            this.gatt = gatt;
            this.device = device;
            shadow = Shadow.extract(gatt);
            app = shadow.getGattCallback();
            BluetoothGattService service = device.service();
            notify = service.getCharacteristic(ABKeyDevice.NOTIFY);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            shadow.setGattCallback(this);
            device.connect(this);
        }

        /** A frame that starts a data package (not an acknowledgement, error or ping). */
        private static boolean startsPackage(byte[] frame) {
            return frame.length == 20 && frame[0] == (byte) 0xAB && (frame[1] & 0x30) == 0
                    && !(frame[6] == (byte) 0x80 && frame[7] == 1);
        }

        @Override
        public void connected() {
            shadow.notifyConnection(device.getAddress());
        }

        @Override
        public void notify(byte[] frame) {
            if (garbleNextPackage && startsPackage(frame)) {
                garbleNextPackage = false;
                frame[frame.length - 1] ^= 0x5A;
            }
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify, frame);
        }

        @Override
        public void dropped() {
            dropped = true;
            shadow.notifyDisconnection(device.getAddress());
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && !dropped) {
                device.disconnect(this);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            if (loseNextPackage && startsPackage(frame)) {
                loseNextPackage = false;
            } else {
                device.write(this, frame);
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
