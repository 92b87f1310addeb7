/*
 * Runs a bound Android service that keeps one BLE GATT link to a device chosen by MAC address, and
 * exposes connect, reconnect, disconnect, scan and frame sending through an IPC binder stub.
 * openConnection starts connectGatt and blocks its caller on a ThreadLock for up to 3600 ms.
 * Meanwhile the GATT callback starts service discovery, and a worker thread collects the
 * characteristics that SampleGattAttributes recognizes, enables notifications, fills the shared
 * characteristic map and wakes the waiter. The link counts as usable when the int state field and
 * a full characteristic map agree. sendL0Frame writes to the write characteristic, and incoming
 * notifications go to BleProtocolStack.handleFrame, while a receiver on adapter state changes
 * tears the link down when Bluetooth turns off.
 */
package com.view.asim.abkey.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.view.asim.abkey.intfce.BleService;
import com.view.asim.abkey.intfce.OnBluetoothClosedListener;
import com.view.asim.abkey.intfce.OnConnectionDisconnectedListener;
import com.view.asim.abkey.intfce.OnConnectionSuccessListener;
import com.view.asim.abkey.intfce.ScanCallback;
import com.view.asim.abkey.manager.BleProtocolStack;
import com.view.asim.abkey.utils.SampleGattAttributes;
import com.view.asim.abkey.utils.ThreadLock;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service holds at most one current link in mBluetoothGatt. Its connection state lives in a
 * plain int that binder threads, GATT callback threads and the discovery worker thread all read
 * and write.
 */
@SuppressLint("NewApi")
public class BluetoothBleService extends Service implements BleService {
    private static final String TAG = "BluetoothBleService";
    /**扫描开启的action*/
    public static final String ACTION_SCANING_DEVICE = "action_scan_device";
    /**关闭蓝牙扫描的action*/
    public static final String ACTION_STOP_SCANED = "action_stop_scaned";
    public static final String EXTRA_DEVICE = "extra_device";

    public final static String ACTION_TEST = "action_test";
    public final static String EXTRA_TEST = "extra_test";

    /**
     * Name of the SharedPreferences file used by the three discovered-address methods near the end
     * of the class.
     */
    public static final String DISCOVERED_SERVICES_ADDRESS = "discovered_services_address";
    
    /**
     * Each remembered address is stored as a boolean under this prefix followed by the address.
     */
    public static final String ASIM_ADDRESS_PREFIX = "asim_address_";

////////////////////////////////////////////////连接状态//////////////////////////////////////////////////////////////////

    private static final int CONN_STATE_IDLE = 0;

    /**
     * Set just before connectGatt. The disconnect branch of the callback and the success check in
     * openConnection both test it, to tell a failure during setup from a drop after it.
     */
    private static final int CONN_STATE_CONNECTING = 1;

    /**
     * Only openConnection assigns this, after the waiter wakes with every expected characteristic
     * found. isConnected, sendL0Frame and the disconnect listener all depend on it.
     */
    private static final int CONN_STATE_CONNECTED = 2;

    /**
     * Assigned before each disconnect call that this class starts, so isConnected turns false at
     * once and the callback does not report the drop as device-initiated.
     */
    private static final int CONN_STATE_DISCONNECTING = 3;

    /**
     * Assigned by the callback whenever the current gatt reports STATE_DISCONNECTED, which makes
     * both isConnected and isConnecting false.
     */
    private static final int CONN_STATE_CLOSED = 4;

    private static final int CONN_STATE_CAN_TRANSFER = 5;

    //////////////////////////////////////////////////////////////////////////////////////

    public static final int OPEN_COUNT_MAX = 36;
    public static final int OPEN_COUNT_TIME = 100;
    public static final int CON_NUMBER_MIN = 0;
    public static final int CON_NUMBER_MAX = 5;

    public static final int ACCESSTEST_COUNT_MAX = 36;
    public static final int ACCESSTEST_COUNT_TIME = 100;
    public static final int STOP_COUNT_TIME = 100;

    /**
     * Cached adapter. It is filled by getBluetoothAdapter, cleared on STATE_OFF and refilled on
     * STATE_ON. openConnection and reconnection refuse to run while it is null, even though the
     * device lookup itself goes through getDefaultAdapter.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Gatt of the current attempt or link. The callback compares its gatt argument against this
     * field to recognise and close gatts that have already been replaced.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * One-shot handoff: openConnection blocks on threadWait, and connectionEnd releases it from
     * the discovery worker or from the connection callback.
     */
    private ThreadLock mConThreadLock = new ThreadLock();

    private OnConnectionDisconnectedListener mOnDisconnectedListener;
    private OnConnectionSuccessListener mOnSuccessfulListener;
    private OnBluetoothClosedListener mBluetoothClosedListener;

    /**
     * True from the start of reconnection until connectGatt returns. While it is set,
     * openConnection skips its already-connected check, the callback withholds the disconnect
     * listener, and the binder reports isReconnecting.
     */
    private boolean mIsReconnectioning = false;

    /**
     * Written only after a successful openConnection, and reused by reconnection as its target.
     */
    private String mLastConMacAddress = "";
    private String mLastTestMacAddress = "";

    /**
     * Guarded by mLock through its accessors. onDescriptorWrite sets it,
     * setCharacteristicNotification polls it, and every teardown path resets it.
     */
    private boolean mIsEnableNotify = false;

    private int state = CONN_STATE_IDLE;

    /**
     * Maps names returned by SampleGattAttributes.lookup to discovered characteristics. Every
     * access locks the map itself. The link counts as ready only when its size equals
     * SampleGattAttributes.getSize(TYPE_CHARACTERISTIC).
     */
    private Map<String, BluetoothGattCharacteristic> mCharacteristicMap = new HashMap<String, BluetoothGattCharacteristic>();

    private Map<String, BluetoothGatt> mTestGatts= new ConcurrentHashMap<String, BluetoothGatt>();

    /**
     * Keyed by address.hashCode(). Only deleteServicesDiscoveredAddress touches it.
     */
    private SparseArray<String> mDiscoveredServicesAddress = new SparseArray<String>(10);

    private final Object mLock = new Object();

    /**
     * Each stub method forwards to the outer method on the calling binder thread. A remote
     * openConnection or reconnection therefore keeps the client blocked for as long as the wait
     * for discovery lasts.
     */
    private final IBinder mBinder = new IBluetoothBleService.Stub() {
        @Override
        public void stopScan() throws RemoteException {
            BluetoothBleService.this.stopScan();
        }

        @Override
        public void startScan(ScanCallback scanCallback) throws RemoteException {
            BluetoothBleService.this.startScan(scanCallback);
        }

        @Override
        public void setOnDisconnectedListener(OnConnectionDisconnectedListener listener) throws RemoteException {
            BluetoothBleService.this.setOnDisconnectedListener(listener);
        }

        @Override
        public boolean sendL0Frame(byte[] frame) throws RemoteException {
            return BluetoothBleService.this.sendL0Frame(frame);
        }

        @Override
        public boolean reconnection() throws RemoteException {
            return BluetoothBleService.this.reconnection();
        }

        @Override
        public boolean openConnection(String macAddress) throws RemoteException {
            return BluetoothBleService.this.openConnection(macAddress);
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return BluetoothBleService.this.isConnected();
        }

        @Override
        public String getLastConnectionMacAddress() throws RemoteException {
            return BluetoothBleService.this.getLastConnectionMacAddress();
        }

        @Override
        public boolean disconnectConnection() throws RemoteException {
            return BluetoothBleService.this.disconnectConnection();
        }

        @Override
        public void setOnConnectionSuccessListener(OnConnectionSuccessListener listener) throws RemoteException {
            BluetoothBleService.this.setOnConnectionSuccessListener(listener);
        }

        @Override
        public void permissionSupport() throws RemoteException {
            BluetoothBleService.this.permissionSupport();
        }

        @Override
        public boolean isReconnecting() {
            return BluetoothBleService.this.isReconnectioning();
        }

        @Override
        public void setOnBluetoothClosedListener(OnBluetoothClosedListener listener) throws RemoteException {
            BluetoothBleService.this.setOnBluetoothClosedListener(listener);
        }

        @Override
        public boolean isConnecting() throws RemoteException {
            return BluetoothBleService.this.isConnecting();
        }

    };

    /**
     * Refreshes the cached adapter, which may ask the system to enable Bluetooth, before handing
     * out the binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG,"onBind!");
        getBluetoothAdapter();
        return mBinder;
    }

    /**
     * Drops the link, the disconnect listener and any running scan. Returning true asks the system
     * to call onRebind on later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG,"onUnbind");
        disconnectConnection();
        mOnDisconnectedListener = null;
        mIsEnableNotify = false;
        stopScan();
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs a short scan probe on the main thread, then listens for adapter on/off broadcasts until
     * onDestroy unregisters the receiver.
     */
    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        super.onCreate();
        scanTest();
        registerReceiver(mReceiver, new BluetoothBleIntentFilte());
    }

    /**
     * Starts a scan with a callback that only logs, sleeps 100 ms and stops it. Because stopScan
     * sleeps another 100 ms, onCreate blocks for roughly 200 ms.
     */
    private void scanTest(){
        Log.i(TAG, "scanTest");
        BluetoothAdapter.LeScanCallback scanCallback = new ScanCallback() {

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.i(TAG, "mac " + device.getAddress() + " name " + device.getName() + "->" + rssi);
            }
        };
        startScan(scanCallback);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        stopScan();
    }

    /**
     * Mirrors onUnbind, but also unregisters the receiver that onCreate registered. Both calls
     * must stay paired.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG,"onDestroy");
        disconnectConnection();
        stopScan();
        mOnDisconnectedListener = null;
        unregisterReceiver(mReceiver);
    }

    //////////////////////////////////////////////广播接收处理///////////////////////////////////////////
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Runs on the main thread. STATE_OFF drops the link and nulls the adapter, so
        // openConnection and reconnection refuse until a STATE_ON broadcast restores it, and then
        // it tells the closed listener.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras=intent.getExtras();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                // This local holds the adapter state and shadows the connection state field, which
                // this receiver never changes.
                int state = extras.getInt(BluetoothAdapter.EXTRA_STATE);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "BluetoothAdapter state to off!");
                        disconnectConnection();
                        mBluetoothAdapter = null;
                        if(mBluetoothClosedListener != null){
                            mBluetoothClosedListener.onClose();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "BluetoothAdapter state to on!");
                        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        break;
                }
            }else {
                Log.e(TAG, "rec  broadcast unknown the action is "+ action);
            }
         }
    };

    /**
     * Registers only ACTION_STATE_CHANGED, so the else branch in onReceive only catches unexpected
     * actions.
     */
    private static class BluetoothBleIntentFilte extends IntentFilter {
        public BluetoothBleIntentFilte() {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        }
    }

    /**关闭连接*/
    @Override
    public boolean disconnectConnection() {
        // Only disconnect is called here, not close. Because mBluetoothGatt is nulled right away,
        // the later STATE_DISCONNECTED callback sees a gatt that no longer matches and takes the
        // branch that just closes it, so state stays DISCONNECTING until the next openConnection.
        // With no gatt it still clears the notify flag and the map and returns true.
        Log.i(TAG, "disconnectConnection");
        if(!isSupportBluetooth()){
            return false;
        }
        if (!isGattNull()) {
            state = CONN_STATE_DISCONNECTING;
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
        }
        mIsEnableNotify = false;
        characteristicClear();
        Log.i(TAG, "close gatt successful!");
        return true;
    }

    //////////////////////////////////////////////////////////////////////连接/////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean openConnection(String macAddress) {
        // Blocking connect. It resolves the device, calls connectGatt, waits for the discovery
        // worker to signal, then keeps the link only if the full characteristic set was found
        // while still CONNECTING. Otherwise it tears the link down and returns false.
        Log.i(TAG, "openConnection");
        if(!isSupportBluetooth()){
            return false;
        }
        if (macAddress == null || macAddress.isEmpty()) {
            return false;
        }
        BluetoothDevice dev;
        try {
            if (isAdapterNull()) {
                Log.d(TAG, "openConnection getBluetoothAdapter is null");
                return false;
            } else {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
                // catch turns that into false.
                dev = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        // A second call while CONNECTED returns false unless reconnection set mIsReconnectioning
        // first. A call while CONNECTING is not blocked by this check.
        if (dev != null && (!isConnected() || mIsReconnectioning)) {
            try {
                state = CONN_STATE_CONNECTING;
                // With autoConnect false this is a single direct attempt. All later events arrive
                // through mGattCallback.
                mBluetoothGatt = dev.connectGatt(this, false, mGattCallback);
                mIsReconnectioning = false;
            } catch (Exception e) {
                mIsReconnectioning = false;
                state = CONN_STATE_IDLE;
                Log.i(TAG, "connectGatt error message is " + e.getMessage());
                return false;
            }
            // 等待服务发现结束，最多 3600 毫秒
            mConThreadLock.threadWait(3600);
            // Both conditions are needed. A disconnect during the wait moves state to CLOSED, and
            // a discovery that matched too few characteristics leaves the map short. For example,
            // with three expected names and two matched, the sizes are 2 against 3 and the link is
            // dropped.
            if (characteristicSize() == SampleGattAttributes.getSize(SampleGattAttributes.TYPE_CHARACTERISTIC) && isConnecting()) {
                state = CONN_STATE_CONNECTED;
                setIsEnableNotify(false);//连接成功后，将操作使能初始化
                mLastConMacAddress = macAddress;
                Log.i(TAG, "open new connect successful!");
                return true;
            } else {
                // Reached on timeout too: after 3600 ms with no signal the map is still empty. The
                // gatt is closed here directly, and reset clears the map and the notify flag so
                // the next attempt starts empty.
                if (mBluetoothGatt != null) {
                    state = CONN_STATE_DISCONNECTING;
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                }
                mBluetoothGatt = null;
                reset();
                Log.i(TAG, "ServicesDiscovered out time || disconnect !");
                return false;
            }
        } else {
            Log.i(TAG, "state is:" + state);
            return false;
        }
    }

    /**获取最后一次使用的地址连接*/
    @Override
    public synchronized boolean reconnection() {
        Log.i(TAG, "reconnection");
        if(!isSupportBluetooth()){
            return false;
        }
        boolean isSucc = false;
        if (isAdapterNull()) {
            Log.d(TAG, "reconnection getBluetoothAdapter is null");
            return isSucc;
        }
        if (mLastConMacAddress == null || mLastConMacAddress.isEmpty()) {
            Log.e(TAG, "reconnection mLastConMacAddress is null || null the String  !");
            return isSucc;
        }
        // Set before teardown so that openConnection's already-connected check lets the new
        // attempt through.
        mIsReconnectioning = true;
        disconnectConnection();
        try {
            // Waits 500 ms between teardown and the new connectGatt, so one reconnect can block
            // for about 500 ms plus up to 3600 ms of discovery wait.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return openConnection(mLastConMacAddress);
    }

    /**注册扫描回调 开始扫描设备*/
    public void startScan(BluetoothAdapter.LeScanCallback scanCallback) {
        Log.i(TAG, "onScan");
        if(!isSupportBluetooth()){
            return;
        }
        if (scanCallback == null) {
            Log.d(TAG, "scanCallback is null!");
            return;
        }
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        if (ad != null) {
            ad.startLeScan(scanCallback);
            mScanCallback = scanCallback;
        } else {
            Log.d(TAG, "startScaon error");
        }

    }

    /**
     * Stops only the remembered callback and forgets it. When support is enabled it always sleeps
     * 100 ms afterwards, even when nothing was stopped.
     */
    public void stopScan() {
        Log.i(TAG, "stopScan");
        if(!isSupportBluetooth()){
            return;
        }
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        if (ad != null && mScanCallback != null) {
            ad.stopLeScan(mScanCallback);
            mScanCallback = null;
        } else {
            Log.d(TAG, "stopScan error");
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //////////////////////////////////////////////内部设备扫描//////////////////////////////////////////////////////////////

    private BluetoothAdapter.LeScanCallback mScanCallback = null;

    private final BluetoothAdapter.LeScanCallback mScanCallbackDefault = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.i(TAG, "device mac is :" + device.getAddress());
        }

    };

    /**
     * BluetoothAdapter.enable() returns before the radio is up, so the second isEnabled check may
     * still read false. The field then stays null until the STATE_ON broadcast fills it.
     */
    private boolean getBluetoothAdapter() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return true;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable(); //开启蓝牙操作
        }
        if (!mBluetoothAdapter.isEnabled()) { //蓝牙适配器不可用
            mBluetoothAdapter = null;
        }
        return true;

    }

    //////////////////////////////////////////////////////////BluetoothGatt回调//////////////////////////////////////////////////////////////////////////

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Three branches. A connect starts discovery and fires the success listener at link level,
        // before any characteristic is known. A disconnect of a replaced gatt just closes it. A
        // disconnect of the current gatt wakes a pending openConnection, may notify the disconnect
        // listener, and then closes the gatt.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            //获取所有gatt服务
            if (BluetoothProfile.STATE_CONNECTED == newState) {

                //直接读取所有服务, 调用discoverServices
                if (mBluetoothGatt != null) {
                    // Discovery is started on the field, not on the gatt argument. The two differ
                    // only when the field has already been replaced or cleared.
                    mBluetoothGatt.discoverServices();
                } else {
                    Log.e(TAG, "onConnectionStateChange mBluetoothGatt is null");
                }
                //宣告连接成功
                if (mOnSuccessfulListener != null) {
                    Log.e(TAG, "mOnSuccessfulListener ok");
                    mOnSuccessfulListener.onSuccess();
                }
                Log.i(TAG, "Connectiond GATT Successful!");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt != mBluetoothGatt) {
                gatt.close();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Waking the waiter here lets openConnection fail soon after the drop instead of
                // sitting out the full 3600 ms.
                if (isConnecting()) { //连接中断
                    //宣告断开
                    connectionEnd();
                }
                // The listener fires only for a drop of an established link that this class did
                // not start, since its own disconnects set DISCONNECTING or mIsReconnectioning
                // first.
                if (isConnected() && !isDisconnecting() && !mIsReconnectioning) {//abkey主动断开
                    if (mOnDisconnectedListener != null) {
                        Log.e(TAG, "onDisconnectedListener ok");
                        mOnDisconnectedListener.onDisconnected();
                    }
                    Log.e(TAG,"abkey take the initiative to disconnect!");
                }

                state = CONN_STATE_CLOSED;
                gatt.close();
                Log.i(TAG, "Connectiond Disconnect!");
            }
            Log.i(TAG, "gatt is " + gatt.toString() + "onConnectionStateChange  status is " + newState);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        // Success moves the work to a new thread because setCharacteristicNotification sleeps,
        // polling for up to 600 ms for onDescriptorWrite. Any other status wakes the waiter at
        // once with an empty map, so openConnection fails.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onServicesDiscovered received: " + status);
                final BluetoothGatt bluetoothGatt = gatt;
                new Thread() {
                    @Override
                    public void run() {
                        // Built locally and published only after notifications are confirmed. If
                        // enabling fails, the shared map stays empty and openConnection's size
                        // check fails. connectionEnd runs in either case.
                        Map<String, BluetoothGattCharacteristic> characteristicMap = new HashMap<String, BluetoothGattCharacteristic>();
                        findAllServiceAndCharacteristic(mBluetoothGatt, characteristicMap);
                        //建立监听通道
                        BluetoothGattCharacteristic notifyCharacteristic = characteristicMap.get(SampleGattAttributes.CHARACTERISTIC_NOTIFY);
                        boolean ret = setCharacteristicNotification(bluetoothGatt, notifyCharacteristic, true);
                        if (ret) {
                            putCharacteristicMap(characteristicMap);
                            Log.e(TAG, "mTempCharacteristicMap" + characteristicMap.size());
                            Log.e(TAG, "mTempCharacteristicMap" + characteristicSize());
                        }
                        connectionEnd();
                    }
                }.start();
            } else {
                //宣告连接失败
                connectionEnd();
                Log.i(TAG, "onServicesDiscovered end");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "onCharacteristicRead");
        }

        @Override
        public void onCharacteristicChanged(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification payload goes whole to the BleProtocolStack singleton on the GATT
            // callback thread, without any buffering here.
            byte[] value = characteristic.getValue();
            Log.e(TAG, "onCharacteristicChanged \n" + StringUtil.getHexString(value));
            BleProtocolStack.getInstance().handleFrame(value);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e(TAG, "onCharacteristicWrite");
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is not checked. The flag is set only when the descriptor written holds
            // ENABLE_NOTIFICATION_VALUE, which is what setCharacteristicNotification polls for.
            byte[] value = descriptor.getValue();
            Log.e(TAG, "onDescriptorWrite is " + Arrays.toString(value));
            if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
                setIsEnableNotify(true);
                Log.i(TAG, "setIsEnableNotify");
            }

        }

    };

    /*** 表明当前能与ble设备进行btle通信
     * 当获取到所有的 serv与character后，此时蓝牙装置已可以接受与发送信息
     * 验证匹配，若匹配成功允许与之通信，若不通信，则直接断开连接*/
    private boolean isCanWriteOrRead() {
        //get the all character
        return characteristicSize() == SampleGattAttributes.getSize(SampleGattAttributes.TYPE_CHARACTERISTIC);
    }

    /**
     * 是否初始化了蓝牙设备
     */
    private boolean isInitialized() {
        return mBluetoothAdapter != null && mBluetoothGatt != null;
    }

    /**
     * gatt是否为空
     */
    private boolean isGattNull() {
        return mBluetoothGatt == null;
    }

    /**
     * Adapter是否为空
     */
    private boolean isAdapterNull() {
        return mBluetoothAdapter == null;
    }

    /**
     * A null frame counts as nothing to send and returns true. Otherwise it needs a full
     * characteristic map, a write characteristic and CONNECTED state, and then tries up to three
     * writes. A true result means the stack accepted the request, not that the device acknowledged
     * it, since onCharacteristicWrite only logs.
     */
    @Override
    public boolean sendL0Frame(byte[] frame)  {
        if (frame == null) {
            Log.d(TAG, "WriteValue  value is null!");
            return true;
        }
        //判断当前能否发送信息
        if (!isCanWriteOrRead()) {
            Log.e(TAG, "WriteValue error!");
            return false;
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BluetoothGattCharacteristic writeCharacteristic = getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.d(TAG, "sendL0Frame writeCharacteristic is null!");
            return false;
        }
        writeCharacteristic.setValue(frame);

        Log.e(TAG, "frame: \n" + StringUtil.printableBytes(frame));
        // The value has already been set on the shared characteristic before this check, so it is
        // updated even when the frame is then rejected.
        if (isGattNull() || !isConnected()) {
            Log.i(TAG, "gatt is null ||not Connecte");
            return false ;
        }
        {
            // writeCharacteristic returns false when the stack refuses the request, for example
            // while another GATT operation is outstanding. The worst case is 10 ms plus three 50
            // ms pauses, 160 ms in all, before false is returned.
            for (int i = 1; i <= 3; i++) {
                writeCharacteristic.setValue(frame);
                if (mBluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                    return true;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.e(TAG, "WriteValue error!");
        return false;
    }

    /**
     * 设置通道是否注册监听对应的的特征值
     */
    public boolean setCharacteristicNotification(BluetoothGatt bluetoothGatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean enabled) {
        // Local enabling is tried up to three times: count starts at 1, each failure adds one, and
        // three failures reach 4 and return false. Only the two listed characteristic UUIDs go on
        // to the descriptor write, so any other characteristic returns false even after local
        // enabling succeeds.
        if (bluetoothGatt == null) {
            Log.d(TAG, "setCharacteristicNotification BluetoothGatt is null!");
            return false;
        }
        if (characteristic == null) {
            Log.d(TAG, "setCharacteristicNotification characteristic is null!");
            return false;
        }
        int count = 1;
        while(!bluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            count++;
            if(count == 4) break;
        }
        if(count == 4) {
            Log.e(TAG, "setCharacteristicNotification false!");
            return false;
        }


        //向通道描述符中写入对应的数值
        if ("0000ff01-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())
                || "0000ff03-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {

            // Sets write-with-response on this characteristic before its notification descriptor
            // is configured.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                count = 1;
                bluetoothGatt.writeDescriptor(descriptor);
                // Polls the notify flag every 200 ms, for up to three polls or 600 ms. If no
                // confirmation arrives, it writes the descriptor once more and returns true
                // without waiting for the result.
                do {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(isEnableNotify()) {
                        Log.e(TAG, "writeDescriptor ok!");
                        return true;
                    }
                    count ++;
                    if(count == 4) break;
                }while(true);
                bluetoothGatt.writeDescriptor(descriptor);
                Log.i(TAG, "pl ok");
                return true;
            }

        }
        return false;
    }

    /**
     * Keeps only services that lookup knows and, within them, only the characteristics it names.
     * Because the map is keyed by name, a name matched twice counts once. A null gatt leaves the
     * map empty.
     */
    private void findAllServiceAndCharacteristic(BluetoothGatt bluetoothGatt, Map<String, BluetoothGattCharacteristic> characteristicMap) {
        if (bluetoothGatt == null) {
            Log.i(TAG, "findAllServiceAndCharacteristic  bluetoothGatt is null!");
            return;
        }
        List<BluetoothGattService> services = bluetoothGatt.getServices();
        for (BluetoothGattService service : services) {
            String serviceName = SampleGattAttributes.lookup(service.getUuid().toString(), null, SampleGattAttributes.TYPE_SERVICE);
            Log.i(TAG, "service uuid :" + service.getUuid());
            if (serviceName != null) {
                Log.e(TAG,"find BluetoothGattService ok!");
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    Log.i(TAG, "characteristic uuid :" + characteristic.getUuid());
                    String charactName = SampleGattAttributes.lookup(characteristic.getUuid().toString(), null, SampleGattAttributes.TYPE_CHARACTERISTIC);
                    if (charactName != null) {
                        characteristicMap.put(charactName, characteristic);
                    }
                }
            }
        }
        Log.e(TAG, "characteristicMap size is" + characteristicMap.size());
    }



    /**
     * The result only reaches onCharacteristicRead, which just logs it, so the value is not
     * returned here.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (isGattNull()) {
            Log.d(TAG, "readCharacteristic gatt is null!");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * App-level switch from AppConfigManager. Connect, disconnect, reconnect and scan calls all
     * return early when it is false.
     */
    private boolean isSupportBluetooth(){
        boolean ret = AppConfigManager.getInstance().isSupportABKey();
        if (!ret) {
            Log.e(TAG,"Not support bluetooth!");
        }
        return ret;
    }

    ////////////////////////////////////////////////////////操作同步sync///////////////////////////

    private void characteristicClear() {
        // Every map access locks the map itself, because binder threads and the discovery worker
        // both touch it.
        synchronized (mCharacteristicMap) {
            mCharacteristicMap.clear();
        }
    }

    private void putCharacteristicMap(Map<String, BluetoothGattCharacteristic> map) {
        synchronized (mCharacteristicMap) {
            mCharacteristicMap.putAll(map);
        }
    }

    private int characteristicSize() {
        synchronized (mCharacteristicMap) {
            return mCharacteristicMap.size();
        }
    }

    private static boolean checkMacAddress(String macAddress) {
        return macAddress != null && !macAddress.isEmpty();
    }

    /**
     * The success and disconnect listeners are called on the GATT callback thread. The closed
     * listener is called from onReceive on the main thread.
     */
    public void setOnDisconnectedListener(OnConnectionDisconnectedListener listener) {
        mOnDisconnectedListener = listener;
    }

    public void setOnConnectionSuccessListener(OnConnectionSuccessListener listener) {
        mOnSuccessfulListener = listener;
    }

    public void setOnBluetoothClosedListener(OnBluetoothClosedListener listener) {
        mBluetoothClosedListener = listener;
    }

    /**
     * Reflects only the state field, and only openConnection ever sets it to CONNECTED.
     */
    public boolean isConnected() {
        return state == CONN_STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONN_STATE_CONNECTING;
    }

    public boolean isDisconnecting() {
        return state == CONN_STATE_DISCONNECTING;
    }

    public boolean isReconnectioning() {
        return mIsReconnectioning;
    }

    public String getLastConnectionMacAddress() {
        return mLastConMacAddress;
    }

    /**
     * Removes the address from the in-memory array, keyed by its hashCode, and from the
     * preferences file. commit writes synchronously.
     */
    public void deleteServicesDiscoveredAddress(String address) {
        mDiscoveredServicesAddress.delete(address.hashCode());
        final SharedPreferences mAddressPre = getSharedPreferences(DISCOVERED_SERVICES_ADDRESS, Context.MODE_PRIVATE);
        mAddressPre.edit().remove(ASIM_ADDRESS_PREFIX + address).commit();
    }

    public void saveDiscoveredServicesAddress(String address) {
        final SharedPreferences mAddressPre = getSharedPreferences(DISCOVERED_SERVICES_ADDRESS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mAddressPre.edit();
        edit.putBoolean(ASIM_ADDRESS_PREFIX + address, true).commit();
    }

    /**
     * Returns false for any address that was never saved or has been deleted.
     */
    public boolean isExistsDiscoveredServicesAddress(String address) {
        final SharedPreferences mAddressPre = getSharedPreferences(DISCOVERED_SERVICES_ADDRESS, Context.MODE_PRIVATE);
        return mAddressPre.getBoolean(ASIM_ADDRESS_PREFIX + address,false);
    }

    /**
     * Only re-fetches the adapter, which may ask the system to turn Bluetooth on.
     */
    public void permissionSupport() {
        getBluetoothAdapter();
    }

    /**
     * Used on openConnection's failure path so no characteristics or notify flag carry over to the
     * next attempt.
     */
    private void reset() {
        setIsEnableNotify(false);
        characteristicClear();
    }

    public boolean isEnableNotify() {
        synchronized (mLock) {
            return mIsEnableNotify;
        }
    }

    public void setIsEnableNotify(boolean isEnableNotify) {
        synchronized (mLock) {
            mIsEnableNotify = isEnableNotify;
        }
    }

    /**
     * Releases openConnection's wait. It is called by the discovery worker, by a failed discovery,
     * and by a disconnect while still CONNECTING.
     */
    private void connectionEnd() {
        mConThreadLock.notifyThread();
    }

    /**
     * Returns null until discovery has published the map, or after any teardown has cleared it.
     */
    private BluetoothGattCharacteristic getWriteCharacteristic() {
        synchronized (mCharacteristicMap) {
            return mCharacteristicMap.get(SampleGattAttributes.CHARACTERISTIC_WRITE);
        }
    }

}
