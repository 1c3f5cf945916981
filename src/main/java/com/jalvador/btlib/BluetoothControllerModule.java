/*
 * Bridges Android Bluetooth to React Native so that JavaScript can find, connect to and read heart
 * rate sensors. JavaScript calls initialize first, which may show the system enable-Bluetooth
 * dialog, then startScan, which emits a deviceDiscovered event per new address, then connect,
 * which opens a GATT link and resolves only after service discovery has queued the reads of known
 * characteristics. startRead and stopRead switch heart rate notifications on and off, which
 * produce heartRateData events. Pending promises, status flags and two operation queues are shared
 * by the bridge methods and the platform callbacks, and failures go to JavaScript as errorOccurred
 * events.
 */
package com.jalvador.btlib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

public class BluetoothControllerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "Meru BLE ReactNative";
    /**
     * Request code for the enable-Bluetooth dialog, matched again in onActivityResult to pick out
     * that dialog's result.
     */
    private static final int REQUEST_ENABLE_BT = 1001;
    /**
     * Each UUID is a 16-bit assigned number expanded to 128 bits by convertFromInteger, so it can
     * be compared with UUIDs from scans and from GATT.
     */
    private static final UUID HEART_RATE_SERVICE_UUID = convertFromInteger(0x180D);
    private static final UUID DEVICE_INFO_SERVICE_UUID = convertFromInteger(0x180A);
    private static final UUID BATTERY_LEVEL_SERVICE_UUID = convertFromInteger(0x180F);
    private static final UUID HR_MEASURE_CHARACTERISTIC_UUID = convertFromInteger(0x2A37);
    private static final UUID HR_SENSOR_LOCATION_CHARACTERISTIC_UUID = convertFromInteger(0x2A38);
    private static final UUID DEVICE_INFO_CHARACTERISTIC_UUID = convertFromInteger(0x180A);
    private static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = convertFromInteger(0x2A19);
    private static final UUID MODEL_NUMBER_CHARACTERISTIC_UUID = convertFromInteger(0x2A24);
    private static final UUID SERIAL_NUMBER_CHARACTERISTIC_UUID = convertFromInteger(0x2A25);
    private static final UUID FIRMWARE_VERSION_CHARACTERISTIC_UUID = convertFromInteger(0x2A26);
    private static final UUID HARDWARE_VERSION_CHARACTERISTIC_UUID = convertFromInteger(0x2A27);
    private static final UUID SOFTWARE_VERSION_CHARACTERISTIC_UUID = convertFromInteger(0x2A28);
    private static final UUID MANUFACTURER_CHARACTERISTIC_UUID = convertFromInteger(0x2A29);
    /**
     * Client Characteristic Configuration descriptor, written by startRead and stopRead to turn
     * heart rate notifications on or off on the peripheral.
     */
    private static final UUID CHARACTERISTIC_CONFIG_UUID = convertFromInteger(0x2902);
    /**
     * Milliseconds, so 60 s; used for the connect, start or stop read, and battery level timeouts.
     */
    private static final int OPERATION_TIMEOUT = 60000;

    /**
     * Addresses already reported during the current scan, so each device produces one
     * deviceDiscovered event. stopBleScanning clears it, so a new scan reports the same devices
     * again.
     */
    private final Set<String> mDiscoveredDevicesIds = new HashSet<>();
    /**
     * Pending descriptor writes and characteristic reads. runReadWriteOperation drains them one at
     * a time, writes first; disconnectFromDevice empties both.
     */
    private final Queue<BluetoothGattDescriptor> mDescriptorsForWrite = new LinkedList<>();
    private final Queue<BluetoothGattCharacteristic> mCharacteristicsForRead = new LinkedList<>();
    /**
     * Runs on the main looper, so the timeout tasks and the posted GATT requests all run on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set while initialize waits for the adapter to come on; it routes the STATE_ON and off events
     * in mBleStateReceiver and makes startScan defer its work.
     */
    private boolean mIsInitializing;
    /**
     * Set when startScan arrives during initialization; mBleStateReceiver then starts the scan and
     * resolves mStartScanPromise once Bluetooth is on.
     */
    private boolean mStartScanAfterInit;
    /**
     * Chooses classic discovery instead of an LE scan; stopBleScanning reads it too, to undo the
     * same kind of scan.
     */
    private boolean mIsDiscoveryMode;
    private boolean mIsScanning;
    private boolean mIsConnectingToPeripheral;
    private boolean mIsConnectedToPeripheral;
    /**
     * Set as soon as startRead queues the enable write, before the peripheral has confirmed it;
     * stopRead clears it just as early.
     */
    private boolean mIsReading;
    /**
     * True while the read/write chain has an item in flight; startRead, stopRead and
     * getBatteryLevel only start the chain when it is false, so two chains never run at once.
     */
    private boolean mReadWriteRunning;

    /**
     * Values read from the connected device. A new instance is made per connection attempt, and it
     * is null after disconnectFromDevice.
     */
    private ConnectedBleDevice mConnectedDevice;
    /**
     * Each promise holds one pending bridge call until a callback or a timeout settles it and sets
     * the field back to null.
     */
    private Promise mEnableBtPromise;
    private Promise mStartScanPromise;
    private Promise mConnectPromise;
    private Promise mStartStopReadPromise;
    private Promise mGetBatteryLevelPromise;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Device of the last connection attempt; disconnectFromDevice leaves it set, and only
     * uninitialize clears it.
     */
    private BluetoothDevice mDiscoveredDevice;
    /**
     * Non-null while a GATT connection object exists; connectToDevice opens a new one only when
     * this is null.
     */
    private BluetoothGatt mGatt;

    /**
     * Only set on API 21 and above, where startBleScanning uses BluetoothLeScanner instead of
     * startLeScan.
     */
    private BluetoothLeScanner mLeScanner;
    private BluetoothGattCharacteristic mHrmCharacteristic;
    private BluetoothGattCharacteristic mBatteryCharacteristic;

    private final ReactApplicationContext mReactContext;

    /**
     * Registered by initialize and unregistered by uninitialize or a refused enable dialog. It
     * settles the initialize promise and reports Bluetooth turning off during a connect or while
     * reading.
     */
    private final BroadcastReceiver mBleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra gives BluetoothAdapter.ERROR, which falls into the default
                // branch like the off states.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        if (mIsInitializing) {
                            // The adapter is fetched again because initialize may have stored a
                            // null adapter before Bluetooth came on.
                            BluetoothManager bluetoothManager = (BluetoothManager) mReactContext.getSystemService(Context.BLUETOOTH_SERVICE);
                            mBluetoothAdapter = bluetoothManager.getAdapter();

                            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                                mEnableBtPromise.resolve(null);

                                // A startScan call made during initialization is run now, with the
                                // mode it stored in mIsDiscoveryMode.
                                if (mStartScanAfterInit) {
                                    startBleScanning();
                                    mStartScanPromise.resolve(null);
                                }
                            }

                            // Pending state is cleared even when no adapter is found, and then no
                            // promise is settled at all.
                            mEnableBtPromise = null;
                            mIsInitializing = false;

                            mStartScanPromise = null;
                            mStartScanAfterInit = false;
                        }

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    // Covers STATE_OFF, STATE_TURNING_OFF and unknown values. For example
                    // STATE_TURNING_OFF gives btState "turning_off", sent as "bt_turning_off" in
                    // both original fields of the error events.
                    default:
                        final String btState = transformBluetoothStateToString(state);

                        if(mIsReading) {
                            sendErrorEvent("Bluetooth state changed", "bt_state_changed_while_reading", "bt_" + btState, "bt_" + btState);
                        }

                        // A connect in progress is dropped; disconnectFromDevice also rejects the
                        // pending connect promise.
                        if (mIsConnectingToPeripheral) {
                            sendErrorEvent("Bluetooth state changed", "bt_state_changed_while_connecting", "bt_" + btState, "bt_" + btState);
                            disconnectFromDevice();
                        }

                        // Bluetooth going off while the enable request is pending ends
                        // initialization with a rejection.
                        if (mIsInitializing) {
                            mEnableBtPromise.reject("bt_not_connected", "Unable to start reading heart rate because Bluetooth is not connected");
                            mEnableBtPromise = null;
                            mIsInitializing = false;
                        }

                        break;
                }
            }
        }
    };

    /**
     * Used only in discovery mode, where the scan is classic discovery and results arrive as
     * ACTION_FOUND broadcasts. Registered in startBleScanning and unregistered in stopBleScanning.
     */
    private BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice discoveredDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (discoveredDevice != null) {
                    String deviceId = discoveredDevice.getAddress();
                    // The address is the device id; a device found again in the same scan is not
                    // reported twice.
                    if (!mDiscoveredDevicesIds.contains(deviceId)) {
                        sendDiscoveredDeviceInfo(discoveredDevice.getName(), deviceId);
                        mDiscoveredDevicesIds.add(deviceId);
                    }
                }
            }
        }
    };

    /**
     * Result of the system enable-Bluetooth dialog. On success the promise is left for
     * mBleStateReceiver to resolve when STATE_ON arrives, before or after this result. On refusal
     * the adapter is released, so initialize can be called again.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_ENABLE_BT) {
                if (resultCode != Activity.RESULT_OK) {
                    mEnableBtPromise.reject("bt_initialization_fail", "Unable to initialize Bluetooth adapter");

                    if (mStartScanAfterInit) {
                        mStartScanPromise.reject("bt_start_scan_fail", "Unable to start BLE devices scanning process");
                    }

                    mReactContext.unregisterReceiver(mBleStateReceiver);
                    mBluetoothAdapter = null;

                    mEnableBtPromise = null;
                    mIsInitializing = false;

                    mStartScanPromise = null;
                    mStartScanAfterInit = false;
                }
            }
        }
    };

    /**
     * Used on API 21 and above. The scan filter set in startBleScanning limits results to devices
     * that advertise the heart rate service.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String deviceId = result.getDevice().getAddress();
            if (!mDiscoveredDevicesIds.contains(deviceId)) {
                ScanRecord scanRecord = result.getScanRecord();
                // The name comes from the advertisement; a device without a scan record or name is
                // sent with an empty name by sendDiscoveredDeviceInfo.
                String deviceName = scanRecord != null ? scanRecord.getDeviceName() : null;

                sendDiscoveredDeviceInfo(deviceName, deviceId);
                mDiscoveredDevicesIds.add(deviceId);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            final String btErrorMessage = transformScanErrorToString(errorCode);
            // The readable text goes in both message fields and the raw platform code in
            // original_code.
            sendErrorEvent(btErrorMessage, "start_scan_failed", btErrorMessage, String.valueOf(errorCode));
        }
    };

    /**
     * Used below API 21, with startLeScan limited to the heart rate service UUID. The name is
     * taken from the raw advertisement bytes through BleUtil.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceId = device.getAddress();
            if (!mDiscoveredDevicesIds.contains(deviceId)) {
                BleAdvertisedData adData = BleUtil.parseAdertisedData(scanRecord);

                sendDiscoveredDeviceInfo(adData.getName(), device.getAddress());
                mDiscoveredDevicesIds.add(deviceId);
            }
        }
    };

    /**
     * Platform GATT callbacks for the single connection. Service discovery fills the queues, and
     * each read or write completion starts the next queued operation.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A drop with a non-success status is treated as a failed connection: the error is
            // sent, the connect promise is rejected and the connection is torn down.
            if (status != BluetoothGatt.GATT_SUCCESS &&
                    (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING)) {
                final String btErrorMessage = transformGattStatusToString(status);
                sendErrorEvent("Device connection error", "device_disconnected", btErrorMessage, btErrorMessage);

                if (mConnectPromise != null) {
                    mConnectPromise.reject("bt_not_connected", "Error occurred while connecting to device");
                    mConnectPromise = null;
                }

                disconnectFromDevice();
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The connect promise stays pending here; finishConnectionToDevice settles it once
                // onServicesDiscovered runs.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A clean disconnect only sends an event, and only while heart rate reading is
                // active.
                if(mIsReading) {
                    final String btErrorMessage = transformBluetoothStateToString(status);
                    sendErrorEvent("Device disconnected", "device_disconnected", btErrorMessage, btErrorMessage);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            final boolean isSuccess = status == BluetoothGatt.GATT_SUCCESS;

            if (!isSuccess) {
                final String btErrorMessage = transformGattStatusToString(status);
                sendErrorEvent("Failure in discovering a service", "error_in_device_discovery", btErrorMessage, btErrorMessage);
            } else {
                // Each known service present on the device adds its characteristics to the read
                // queue; services the device lacks are skipped.
                BluetoothGattService hrGattService = gatt.getService(HEART_RATE_SERVICE_UUID);
                if (hrGattService != null) {
                    initHrMeasureCharacteristics(gatt);
                }

                BluetoothGattService batteryGattService = gatt.getService(BATTERY_LEVEL_SERVICE_UUID);
                if (batteryGattService != null) {
                    initBatteryServiceCharacteristics(gatt);
                }

                BluetoothGattService deviceInfoGattService = gatt.getService(DEVICE_INFO_SERVICE_UUID);
                if (deviceInfoGattService != null) {
                    initDeviceInfoServiceCharacteristics(gatt);
                }

                // Starts the chain that reads the queued characteristics one at a time, filling
                // mConnectedDevice.
                runReadWriteOperation(gatt);
            }

            // The connection counts as done only after discovery; a failed discovery rejects the
            // connect promise and disconnects.
            if (mIsConnectingToPeripheral) {
                finishConnectionToDevice(isSuccess);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed write is settled at once through cancelOnOffReadTask, and its 60 s timeout
            // is removed first so it cannot run a second time.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                final String btErrorMessage = transformGattStatusToString(status);
                sendErrorEvent("Failure while writing description", "error_in_descriptor_write", btErrorMessage, btErrorMessage);

                if (mHrmCharacteristic != null && mStartStopReadPromise != null) {
                    mHandler.removeCallbacks(cancelOnOffReadTask);
                    cancelOnOffReadTask.run();
                }
            } else {
                // Only the heart rate CCCD write settles the start or stop promise, and the
                // timeout is cancelled with it.
                if (descriptor.getCharacteristic().getUuid().equals(HR_MEASURE_CHARACTERISTIC_UUID)) {
                    if (mHrmCharacteristic != null && mStartStopReadPromise != null) {
                        mStartStopReadPromise.resolve(null);
                        mStartStopReadPromise = null;

                        mHandler.removeCallbacks(cancelOnOffReadTask);
                    }
                }
            }

            // Runs after every write, failed or not, so the queue keeps moving.
            runReadWriteOperation(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The chain goes on after a failed read too, so one unreadable characteristic does not
            // block the rest.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                processDataFromCharacteristics(characteristic);
            } else {
                sendErrorEvent("Failure in reading a characteristic", "error_in_device_discovery", "Failure in reading a characteristic", "error_in_device_discovery");
            }

            runReadWriteOperation(gatt);
        }

        // Notifications are not part of the queue, so they do not start the next operation.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            processDataFromCharacteristics(characteristic);
        }
    };

    /**
     * Posted by connect; finishConnectionToDevice removes it. If it runs, disconnectFromDevice
     * rejects the still pending connect promise.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            disconnectFromDevice();
        }
    };

    /**
     * Runs when a descriptor write fails, or after OPERATION_TIMEOUT (60 s), which startRead and
     * stopRead post and a completed write removes. mIsReading has already been flipped by
     * startRead or stopRead, so it shows which direction failed.
     */
    private Runnable cancelOnOffReadTask = new Runnable() {
        @Override
        public void run() {
        if (mStartStopReadPromise != null) {
        String errorMessage = mIsReading ? "Error while enabling notifications for HRM. Timeout." : "Error while disabling notifications for HRM. Timeout.";
        mStartStopReadPromise.reject("errorOccurred", errorMessage);
        mStartStopReadPromise = null;
        mIsReading = false;
        }
        }
    };

    /**
     * Rejects a battery level request whose read has not come back within OPERATION_TIMEOUT;
     * processDataFromCharacteristics removes it when the value arrives.
     */
    private Runnable cancelGetBatteryLevelTask = new Runnable() {
        @Override
        public void run() {
        if (mGetBatteryLevelPromise != null) {
        mGetBatteryLevelPromise.reject("errorOccurred", "Read battery level operation was stopped by timeout.");
        mGetBatteryLevelPromise = null;
        }
        }
    };

    BluetoothControllerModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // The listener lets the result of the enable-Bluetooth dialog started by initialize reach
        // mActivityEventListener.
        reactContext.addActivityEventListener(mActivityEventListener);

        mReactContext = reactContext;
    }

    @ReactMethod
    public void initialize(final Promise promise) {
        // A non-null adapter means initialize already succeeded; uninitialize has to run before it
        // can be called again.
        if (mBluetoothAdapter != null || mIsInitializing) {
            promise.reject("bt_already_initialized", "Unable to initialize Bluetooth because it is already initialized");
        } else {
            mIsInitializing = true;
            mIsReading = false;

            // Without the LE feature the module stays uninitialized and nothing is registered.
            boolean isBleSupport = mReactContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            if (!isBleSupport) {
                promise.reject("bt_unsupported", "Bluetooth LE not supported by this device");
                mIsInitializing = false;

                return;
            }

            BluetoothManager bluetoothManager = (BluetoothManager) mReactContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // The receiver is registered before the enable check, so Bluetooth turning off later
            // is still seen when it is already on now.
            mReactContext.registerReceiver(mBleStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                mIsInitializing = false;
                promise.resolve(null);
            } else {
                // The promise is settled later: by mBleStateReceiver on STATE_ON, or rejected by
                // mActivityEventListener if the dialog is refused.
                mEnableBtPromise = promise;

                Intent bluetoothRequestIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mReactContext.startActivityForResult(bluetoothRequestIntent, REQUEST_ENABLE_BT, null);
            }
        }
    }

    @ReactMethod
    public void uninitialize(Promise promise) {
        // Connection goes first, then scanning, then the receiver, and the adapter is cleared last
        // because the earlier steps use it.
        if (mBluetoothAdapter != null) {
            if (mIsConnectedToPeripheral || mIsConnectingToPeripheral) {
                disconnectFromDevice();
            }

            stopBleScanning();
            mReactContext.unregisterReceiver(mBleStateReceiver);

            mBluetoothAdapter = null;
            mGatt = null;
            mDiscoveredDevice = null;
            mHrmCharacteristic = null;
            mBatteryCharacteristic = null;
            mIsReading = false;
            mIsInitializing = false;

            promise.resolve(null);
        } else {
            promise.reject("already_uninitialized", "Unable to uninitialize Bluetooth because it is already released");
        }
    }

    @ReactMethod
    public void getBluetoothStatus(Promise promise) {
        // Before initialize the adapter is fetched just for this call, so the status can be read
        // without initializing; no adapter gives "unknown".
        if (mBluetoothAdapter == null) {
            BluetoothAdapter bluetoothAdapter = ((BluetoothManager) mReactContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (bluetoothAdapter != null) {
                promise.resolve(transformBluetoothStateToString(bluetoothAdapter.getState()));
            } else {
                promise.resolve("unknown");
            }
        } else {
            promise.resolve(transformBluetoothStateToString(mBluetoothAdapter.getState()));
        }
    }

    /**
     * Resolves with an array of name and id maps for the devices the system BluetoothManager
     * reports as connected over GATT.
     */
    @ReactMethod
    public void getConnectedDevices(Promise promise) {
        BluetoothManager bluetoothManager = (BluetoothManager) mReactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);

        WritableArray devices = Arguments.createArray();

        for (BluetoothDevice device : connectedDevices) {
            WritableMap deviceMap = Arguments.createMap();
            deviceMap.putString("name", device.getName());
            deviceMap.putString("id", device.getAddress());

            devices.pushMap(deviceMap);
        }

        promise.resolve(devices);
    }

    @ReactMethod
    public void startScan(boolean isDiscoveryMode, Promise promise) {
        boolean isBleSupport = mReactContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!isBleSupport) {
            promise.reject("bt_unsupported", "Bluetooth LE not supported by this device");
        } else {
            // During initialization the scan is only recorded; mBleStateReceiver starts it once
            // Bluetooth is on.
            if (mIsInitializing) {
                mStartScanPromise = promise;
                mStartScanAfterInit = true;
                mIsDiscoveryMode = isDiscoveryMode;
            } else if (mBluetoothAdapter == null) {
                promise.reject("bt_not_initialized", "Bluetooth LE not initialized");
            } else if (mIsConnectedToPeripheral || mIsConnectingToPeripheral) {
                promise.reject("connected_to_device", "Unable to scan while connected to a device");
            } else if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                promise.reject("bt_power_off", "Unable to start scan because Bluetooth is not powered on");
            } else if (mIsScanning) {
                promise.reject("already_scanning", "Unable to start scan because scan is already active");
            } else {
                mIsDiscoveryMode = isDiscoveryMode;

                startBleScanning();
                promise.resolve(null);
            }
        }
    }

    /**
     * Resolves whether or not a scan was running.
     */
    @ReactMethod
    public void stopScan(Promise promise) {
        stopBleScanning();
        promise.resolve(null);
    }

    @ReactMethod
    public void connect(String deviceId, Promise promise) {
        if (mBluetoothAdapter == null) {
            promise.reject("bt_not_initialized", "Bluetooth LE not initialized");
        } else if (deviceId != null && BluetoothAdapter.checkBluetoothAddress(deviceId.toUpperCase())) {
            // Drops any existing connection first, which also rejects an earlier pending connect
            // promise, so that mGatt is null and connectToDevice opens a new connection.
            disconnectFromDevice();

            mConnectPromise = promise;

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceId.toUpperCase());
            connectToDevice(device);

            // Posted after connectToDevice because that call stops scanning, and stopBleScanning
            // clears every pending handler callback; posted earlier, this timeout would be removed
            // at once.
            mHandler.postDelayed(connectTimeoutTask, OPERATION_TIMEOUT);
        } else {
            promise.reject("invalid_uuid", "Unable to connect to invalid device UUID");
        }
    }

    /**
     * Needs a GATT object and a connecting or connected state; otherwise the promise is rejected.
     */
    @ReactMethod
    public void disconnect(Promise promise) {
        if ((mIsConnectedToPeripheral || mIsConnectingToPeripheral)  && mGatt != null) {
            disconnectFromDevice();
            promise.resolve(null);
        } else {
            promise.reject("bt_not_connected", "Unable to disconnect because Bluetooth is not connected");
        }
    }

    /**
     * Pending reads get one 1000 ms wait; the info is then resolved whether or not the queue has
     * emptied, so fields not yet read come back as they are.
     */
    @ReactMethod
    public void getInfo(final Promise promise) {
        // Wait until all device's characteristics are read
        if (mCharacteristicsForRead.isEmpty()) {
           resolveDeviceInfo(promise);
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resolveDeviceInfo(promise);
                }
            }, 1000);
        }
    }

    @ReactMethod
    public void startRead(Promise promise) {
        // Already reading resolves at once, without a new descriptor write.
        if (mIsReading) {
            promise.resolve(null);
        } else if (mIsConnectedToPeripheral) {
            if (mHrmCharacteristic != null) {
                // Enables notification delivery on this side; the CCCD write queued below asks the
                // peripheral to send them.
                mGatt.setCharacteristicNotification(mHrmCharacteristic, true);
                BluetoothGattDescriptor descriptor = mHrmCharacteristic.getDescriptor(CHARACTERISTIC_CONFIG_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                mDescriptorsForWrite.add(descriptor);
                mStartStopReadPromise = promise;
                mHandler.postDelayed(cancelOnOffReadTask, OPERATION_TIMEOUT);

                mIsReading = true;
            } else {
                promise.reject("errorOccurred", "Unable to start reading heart rate because device has no heart rate measurement characteristic");
            }

            // Runs even when no heart rate characteristic exists, which only drains whatever is
            // already queued.
            if (!mReadWriteRunning) {
                runReadWriteOperation(mGatt);
            }
        } else {
            promise.reject("bt_not_connected", "Unable to start reading heart rate because Bluetooth is not connected");
        }
    }

    @ReactMethod
    public void stopRead(Promise promise) {
        // Needs an active reading on a connected device with a heart rate characteristic;
        // otherwise the promise is rejected.
        if(mIsReading && mIsConnectedToPeripheral && mHrmCharacteristic != null) {
            mGatt.setCharacteristicNotification(mHrmCharacteristic, false);
            BluetoothGattDescriptor descriptor = mHrmCharacteristic.getDescriptor(CHARACTERISTIC_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            mDescriptorsForWrite.add(descriptor);

            mStartStopReadPromise = promise;
            mHandler.postDelayed(cancelOnOffReadTask, OPERATION_TIMEOUT);
            // Cleared before the write completes, so cancelOnOffReadTask sees false and reports a
            // disable failure if this write fails or times out.
            mIsReading = false;

            if (!mReadWriteRunning) {
                runReadWriteOperation(mGatt);
            }
        } else {
            promise.reject("reading_not_active", "Unable to stop reading heart rate because reading is not active");
        }
    }

    /**
     * The promise resolves in processDataFromCharacteristics when the read returns. The timeout
     * task rejects it after 60 s; that task is posted even when no battery characteristic exists,
     * and the promise is then rejected at once.
     */
    @ReactMethod
    public void getBatteryLevel(Promise promise) {
        if (mIsConnectedToPeripheral) {
            if (mBatteryCharacteristic != null) {
                // Queued behind any pending reads, and after any descriptor writes, since
                // runReadWriteOperation takes writes first.
                mCharacteristicsForRead.add(mBatteryCharacteristic);
                mGetBatteryLevelPromise = promise;
            } else {
                promise.reject("errorOccurred", "Unable to read battery level because device has no battery service");
            }

            if (!mReadWriteRunning) {
                runReadWriteOperation(mGatt);
            }

            mHandler.postDelayed(cancelGetBatteryLevelTask, OPERATION_TIMEOUT);
        } else {
            promise.reject("bt_not_connected", "Unable to read battery level because device is not connected");
        }
    }

    /**
     * Rejects unless both the device and its read values exist; mConnectedDevice is null after a
     * disconnect, while mDiscoveredDevice stays set. The battery level is sent as a string.
     */
    private void resolveDeviceInfo(Promise promise)  {
        if (mDiscoveredDevice == null || mConnectedDevice == null) {
            promise.reject("bt_not_connected", "Unable to get device information because Bluetooth device is not connected");
        } else {
            WritableMap info = Arguments.createMap();
            info.putString("id", mDiscoveredDevice.getAddress());
            info.putString("name", mDiscoveredDevice.getName());
            info.putString("address", mDiscoveredDevice.getAddress());

            info.putString("batteryLevel", String.valueOf(mConnectedDevice.batteryLevel));
            info.putString("sensorLocation", mConnectedDevice.sensorLocation);

            info.putString("model", mConnectedDevice.deviceModel);
            info.putString("serial", mConnectedDevice.serialNumber);
            info.putString("hardwareVersion", mConnectedDevice.hardwareVersion);
            info.putString("firmwareVersion", mConnectedDevice.firmwareVersion);
            info.putString("softwareVersion", mConnectedDevice.softwareVersion);
            info.putString("manufacturer", mConnectedDevice.manufacturer);

            promise.resolve(info);
        }
    }

    /**
     * Three modes: classic discovery, startLeScan below API 21, or BluetoothLeScanner with a
     * low-power heart rate service filter. Each sets mIsScanning, which stopBleScanning needs to
     * undo the scan.
     */
    private void startBleScanning() {
        if (mIsDiscoveryMode) {
            mReactContext.registerReceiver(mDiscoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            mBluetoothAdapter.startDiscovery();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            UUID[] uuids = new UUID[1];
            uuids[0] = HEART_RATE_SERVICE_UUID;
            mBluetoothAdapter.startLeScan(uuids, mLeScanCallback);
        } else {
            mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .build();
            List<ScanFilter> filters = Collections.singletonList(
                    new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(HEART_RATE_SERVICE_UUID))
                            .build());

            mLeScanner.startScan(filters, settings, mScanCallback);
        }

        mIsScanning = true;
    }

    /**
     * Undoes the scan of the mode in mIsDiscoveryMode; does nothing when no scan is running.
     */
    private void stopBleScanning() {
        if (mIsScanning) {
            if (mIsDiscoveryMode) {
                mReactContext.unregisterReceiver(mDiscoveryReceiver);

                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.cancelDiscovery();
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            } else {
                if (mLeScanner != null) {
                    mLeScanner.stopScan(mScanCallback);
                }
            }

            // Removes every pending callback on the shared handler, including timeout tasks and
            // posted GATT requests.
            mHandler.removeCallbacksAndMessages(null);

            mIsScanning = false;
            // Cleared so that the next scan reports all devices again.
            mDiscoveredDevicesIds.clear();
        }
    }

    /**
     * Sets up a fresh ConnectedBleDevice for this attempt. autoConnect is false, so the platform
     * makes a direct connection attempt instead of waiting for the device.
     */
    private void connectToDevice(BluetoothDevice device) {
        mIsConnectingToPeripheral = true;

        mDiscoveredDevice = device;
        mConnectedDevice = new ConnectedBleDevice();

        if (mGatt == null) {
            mGatt = device.connectGatt(mReactContext, false, mGattCallback);
            // Scanning stops once the connection is requested, since startScan refuses to run
            // while connecting or connected.
            stopBleScanning();
        }
    }

    /**
     * Releases the connection and resets every piece of per-connection state, including both
     * queues, so a later connection starts empty. The pending connect promise is rejected even
     * when there is no GATT object.
     */
    private void disconnectFromDevice() {
        if (mGatt != null) {
            mGatt.disconnect();

            try {
                // A RuntimeException from close is ignored so the state reset below still runs.
                mGatt.close();
            } catch (RuntimeException ignored) { }

            mReadWriteRunning = false;
            mCharacteristicsForRead.clear();
            mDescriptorsForWrite.clear();

            mGatt = null;
            mConnectedDevice = null;
            mHrmCharacteristic = null;
            mBatteryCharacteristic = null;
            mIsReading = false;

            mIsConnectingToPeripheral = false;
            mIsConnectedToPeripheral = false;
        }

        if (mConnectPromise != null) {
            mConnectPromise.reject("bt_not_connected", "Error occurred while connecting to device");
            mConnectPromise = null;
        }
    }

    /**
     * A null name is sent as an empty string; the id is the device address.
     */
    private void sendDiscoveredDeviceInfo(String deviceName, String deviceId) {
        WritableMap params = Arguments.createMap();
        params.putString("name", deviceName != null ? deviceName : "");
        params.putString("id", deviceId);

        sendEvent("deviceDiscovered", params);
    }

    /**
     * Called only from onServicesDiscovered; the connected flag follows the discovery result.
     */
    private void finishConnectionToDevice(boolean isConnected) {
        mIsConnectingToPeripheral = false;
        mIsConnectedToPeripheral = isConnected;

        mHandler.removeCallbacks(connectTimeoutTask);
        if (mConnectPromise != null) {
            if (isConnected) {
                mConnectPromise.resolve(null);
            } else {
                mConnectPromise.reject("connected_to_device", "Error occurred while connecting to device");
                // A failed connection is torn down; disconnectFromDevice finds the promise already
                // rejected but not yet cleared, and rejects it again.
                disconnectFromDevice();
            }

            mConnectPromise = null;
        }
    }

    /**
     * Android GATT allows only one outstanding read or write per connection, so queued work runs
     * one item at a time. Each completion callback, and each refused request, calls this again to
     * start the next item.
     * Descriptor writes go before characteristic reads, so a start or stop of notifications is not
     * held behind pending reads.
     */
    private void runReadWriteOperation(final BluetoothGatt gatt) {
        // The flag is cleared only when both queues are empty, so the chain stays marked as
        // running between an operation and its callback.
        mReadWriteRunning = true;

        if (!mDescriptorsForWrite.isEmpty()) {
            writeToNextDescriptor(gatt);
        } else if (!mCharacteristicsForRead.isEmpty()) {
            readNextCharacteristic(gatt);
        } else {
            mReadWriteRunning = false;
        }
    }

   /**
    * The descriptor is removed from the queue before it is requested, so a refused write is
    * dropped, not retried.
    */
   private void writeToNextDescriptor(final BluetoothGatt gatt) {
        if (mDescriptorsForWrite.isEmpty()) {
          return;
        }

        // The GATT call is posted to the main looper instead of being made inside the binder
        // callback. If the platform refuses the request, the chain goes on at once through
        // runReadWriteOperation, because no completion callback will arrive for a refused one.
        final BluetoothGattDescriptor descriptor = mDescriptorsForWrite.poll();
        if (descriptor != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean operationResult = gatt.writeDescriptor(descriptor);

                    if (!operationResult) {
                    runReadWriteOperation(gatt);
                    }
                }
            });
        }
    }

    /**
     * Same pattern as writeToNextDescriptor: the characteristic leaves the queue before the read
     * is requested, so a refused read is skipped and the chain moves on to the next item.
     */
    private void readNextCharacteristic(final BluetoothGatt gatt) {
        if (mCharacteristicsForRead.isEmpty()) {
            return;
        }

        final BluetoothGattCharacteristic characteristic = mCharacteristicsForRead.poll();
        if (characteristic != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean operationResult = gatt.readCharacteristic(characteristic);

                    if (!operationResult) {
                        runReadWriteOperation(gatt);
                    }
                }
            });
        }
    }

    /**
     * Queues the heart rate measurement for a one-time read and keeps it for notifications; sensor
     * location is queued only when the device has it.
     */
    private void initHrMeasureCharacteristics(BluetoothGatt gatt) {
        BluetoothGattService hrGattService = gatt.getService(HEART_RATE_SERVICE_UUID);
        BluetoothGattCharacteristic hrmCharacteristic = hrGattService.getCharacteristic(HR_MEASURE_CHARACTERISTIC_UUID);
        mCharacteristicsForRead.add(hrmCharacteristic);
        mHrmCharacteristic = hrmCharacteristic;

        BluetoothGattCharacteristic sensorLocationCharacteristic = hrGattService.getCharacteristic(HR_SENSOR_LOCATION_CHARACTERISTIC_UUID);
        if (sensorLocationCharacteristic != null) {
            mCharacteristicsForRead.add(sensorLocationCharacteristic);
        }
    }

    /**
     * Queues one read now and keeps the characteristic so getBatteryLevel can queue it again
     * later.
     */
    private void initBatteryServiceCharacteristics(BluetoothGatt gatt) {
        BluetoothGattService batteryLevelService = gatt.getService(BATTERY_LEVEL_SERVICE_UUID);
        BluetoothGattCharacteristic batteryLevelCharacteristic = batteryLevelService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC_UUID);
        mCharacteristicsForRead.add(batteryLevelCharacteristic);

        mBatteryCharacteristic = batteryLevelCharacteristic;
    }

    /**
     * Each characteristic the device has is queued for a read; missing ones are skipped. Their
     * values land in mConnectedDevice through processDataFromCharacteristics.
     */
    private void initDeviceInfoServiceCharacteristics(BluetoothGatt gatt) {
        BluetoothGattService deviceInfoService = gatt.getService(DEVICE_INFO_SERVICE_UUID);

        UUID[] characteristicUuids = new UUID[] {
            MODEL_NUMBER_CHARACTERISTIC_UUID,
            SERIAL_NUMBER_CHARACTERISTIC_UUID,
            FIRMWARE_VERSION_CHARACTERISTIC_UUID,
            HARDWARE_VERSION_CHARACTERISTIC_UUID,
            SOFTWARE_VERSION_CHARACTERISTIC_UUID,
            MANUFACTURER_CHARACTERISTIC_UUID,
        };

        for (UUID uuid : characteristicUuids) {
            BluetoothGattCharacteristic characteristic = deviceInfoService.getCharacteristic(uuid);
            if (characteristic != null) {
                mCharacteristicsForRead.add(characteristic);
            }
        }
    }

    /**
     * Routes a read result or a notification by UUID to the field or event it fills. A UUID not
     * listed here sends an error event, except DEVICE_INFO_CHARACTERISTIC_UUID, which is ignored.
     */
    private void processDataFromCharacteristics(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        UUID uuid = characteristic.getUuid();

        if (uuid.equals(HR_MEASURE_CHARACTERISTIC_UUID)) {
            parseAndSendHrData(data);
        } else if (uuid.equals(HR_SENSOR_LOCATION_CHARACTERISTIC_UUID)) {
            parseAndSendSensorLocationData(data);
        } else if (uuid.equals(BATTERY_LEVEL_CHARACTERISTIC_UUID)) {
            // First byte only, taken as a signed byte, so a byte of 0x55 gives 85.
            int batteryLevel = data[0];
            mConnectedDevice.batteryLevel = batteryLevel;

            if (mGetBatteryLevelPromise != null) {
                mGetBatteryLevelPromise.resolve(batteryLevel);
                mGetBatteryLevelPromise = null;

                mHandler.removeCallbacks(cancelGetBatteryLevelTask);
            }
        } else if (uuid.equals(MODEL_NUMBER_CHARACTERISTIC_UUID)) {
            // Device information values are read as strings from offset 0.
            mConnectedDevice.deviceModel = characteristic.getStringValue(0);
        } else if (uuid.equals(SERIAL_NUMBER_CHARACTERISTIC_UUID)) {
            mConnectedDevice.serialNumber = characteristic.getStringValue(0);
        } else if (uuid.equals(FIRMWARE_VERSION_CHARACTERISTIC_UUID)) {
            mConnectedDevice.firmwareVersion = characteristic.getStringValue(0);
        } else if (uuid.equals(HARDWARE_VERSION_CHARACTERISTIC_UUID)) {
            mConnectedDevice.hardwareVersion = characteristic.getStringValue(0);
        } else if (uuid.equals(SOFTWARE_VERSION_CHARACTERISTIC_UUID)) {
            mConnectedDevice.softwareVersion = characteristic.getStringValue(0);
        } else if (uuid.equals(MANUFACTURER_CHARACTERISTIC_UUID)) {
            mConnectedDevice.manufacturer = characteristic.getStringValue(0);
        } else if (!uuid.equals(DEVICE_INFO_CHARACTERISTIC_UUID)) {
            sendErrorEvent("Failure in reading a characteristic", "error_in_device_discovery", "Failure in reading a characteristic", "error_in_device_discovery");
        }
    }

    /**
     * Sends message and code chosen by this module, plus original_message and original_code with
     * the platform's text or raw value.
     */
    private void sendErrorEvent(String message, String code, String originalMessage, String originalCode) {
        WritableMap params = Arguments.createMap();
        params.putString("message", message);
        params.putString("code", code);
        params.putString("original_message", originalMessage);
        params.putString("original_code", originalCode);

        sendEvent("errorOccurred", params);
    }

    /**
     * Emits through the device event emitter, where JavaScript listeners subscribe by event name.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * Decodes a heart rate measurement: a flags byte, then an 8-bit or 16-bit heart rate, an
     * optional 16-bit energy value, then 16-bit RR intervals to the end of the data. All
     * multi-byte fields are little-endian.
     */
    private void parseAndSendHrData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        final int flags = buffer.get();

        final boolean hrValue16Bit = ((flags & 0x0001) != 0);
        final boolean energyExpended = ((flags & 0x0008) != 0);
        final boolean rrIntervals = ((flags & 0x0010) != 0);

        // 8-bit heart rate values are unsigned
        int hrmValue = (hrValue16Bit) ? buffer.getChar() : (buffer.get() & 0xFF);

        int energyValue = 0;
        if (energyExpended) {
            // getChar reads the two bytes as unsigned, so values above 32767 stay positive.
            energyValue = buffer.getChar();
        }

        WritableArray rrIntervalsArray = Arguments.createArray();
        if (rrIntervals) {
            while (buffer.remaining() >= 2) {
                // RR intervals come in 1/1024 s units, converted to milliseconds
                rrIntervalsArray.pushDouble((buffer.getChar() / 1024.0) * 1000.0);
            }
        }

        // An event is sent only when at least one RR interval was parsed. For example bytes 10 48
        // 00 04 give flags 0x10, heart rate 0x48 = 72 and one interval of 1000 ms, which are sent.
        if (rrIntervalsArray.size() > 0) {
            WritableMap map = Arguments.createMap();
            map.putInt("hrmValue", hrmValue);
            map.putInt("energyValue", energyValue);
            map.putArray("rrIntervals", rrIntervalsArray);

            sendEvent("heartRateData", map);
        }
    }

    /**
     * Maps the first byte to a location name, for example 1 to "Chest"; 0 and any value outside 1
     * to 6 give "Other".
     */
    private void parseAndSendSensorLocationData(byte[] data) {
        switch (data[0]) {
            case 1:
                mConnectedDevice.sensorLocation = "Chest";
                break;
            case 2:
                mConnectedDevice.sensorLocation = "Wrist";
                break;
            case 3:
                mConnectedDevice.sensorLocation = "Finger";
                break;
            case 4:
                mConnectedDevice.sensorLocation = "Hand";
                break;
            case 5:
                mConnectedDevice.sensorLocation = "Ear Lobe";
                break;
            case 6:
                mConnectedDevice.sensorLocation = "Foot";
                break;
            default:
                mConnectedDevice.sensorLocation = "Other";
                break;
        }
    }

    /**
     * Puts the 16-bit value into bits 32 to 47 of the high half of the Bluetooth base UUID. For
     * example 0x180D gives 0000180d-0000-1000-8000-00805f9b34fb.
     */
    private static UUID convertFromInteger(int i) {
        final long MSB = 0x0000000000001000L;
        final long LSB = 0x800000805F9B34FBL;
        // Any bits an int-to-long sign extension could set here are shifted out by the shift of 32
        // below.
        long value = i & 0xFFFFFFFF;
        return new UUID(MSB | (value << 32), LSB);
    }

    /**
     * Shows a long toast, posted through the React UI queue thread.
     */
    private void debugToast(final String msg) {
        mReactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mReactContext, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * onConnectionStateChange also passes a clean disconnect's GATT status here, which maps to
     * "unknown".
     */
    private static String transformBluetoothStateToString(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_ON: return "on";
            case BluetoothAdapter.STATE_OFF: return "off";
            case BluetoothAdapter.STATE_TURNING_ON: return "turning_on";
            case BluetoothAdapter.STATE_TURNING_OFF: return "turning_off";
            default: return "unknown";
        }
    }

    /**
     * Turns a GATT status into readable text for error events; any status not listed gives
     * "unknown".
     */
    private static String transformGattStatusToString(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS: return "Gatt success";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED: return "Gatt read not permitted";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: return "Gatt write not permitted";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: return "Gatt insufficient authentication";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: return "Gatt request not supported";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: return "Gatt insufficient encryption";
            case BluetoothGatt.GATT_INVALID_OFFSET: return "Gatt invalid offset";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: return "Gatt invalid attribute length";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED: return "Gatt connection congested";
            case BluetoothGatt.GATT_FAILURE: return "Gatt failure";
            case BluetoothGatt.GATT_SERVER: return "Gatt in server mode";
            default: return "unknown";
        }
    }

    /**
     * An unknown code gives the bare prefix text; onScanFailed still sends the raw code as
     * original_code.
     */
    private static String transformScanErrorToString(int errorCode) {
        final String SCAN_FAILED_PREFIX = "Start scan failed ";
    
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return SCAN_FAILED_PREFIX + "because it already started";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return SCAN_FAILED_PREFIX + "application registration failed";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return SCAN_FAILED_PREFIX + "internal error";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return SCAN_FAILED_PREFIX + "feature unsupported";
            default:
                return "Start scan failed";
        }
    }

    /**
     * Name under which JavaScript finds this module among the React Native native modules.
     */
    @Override
    public String getName() {
        return "BluetoothController";
    }
}
