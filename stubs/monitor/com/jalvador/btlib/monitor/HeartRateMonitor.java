// Stand-in for a Bluetooth LE heart-rate monitor, on Robolectric's Bluetooth shadows. It advertises
// the Heart Rate service, accepts the GATT connection the phone opens, serves the services it was
// given values for and sends heart-rate measurements as notifications. Making one also sets up the
// simulated phone: it has BLE and its Bluetooth adapter is on.
package com.jalvador.btlib.monitor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class HeartRateMonitor {
    public static final int HEART_RATE_SERVICE = 0x180D;
    public static final int MODEL_NUMBER = 0x2A24;
    public static final int SERIAL_NUMBER = 0x2A25;
    public static final int FIRMWARE_REVISION = 0x2A26;
    public static final int HARDWARE_REVISION = 0x2A27;
    public static final int SOFTWARE_REVISION = 0x2A28;
    public static final int MANUFACTURER_NAME = 0x2A29;

    private static final int AD_TYPE_SERVICE_UUIDS_16_BIT = 0x03;
    private static final int AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    private final BluetoothAdapter mAdapter = mBluetoothManager.getAdapter();
    private final String mName;
    private final BluetoothDevice mDevice;
    private final BluetoothGattCharacteristic mMeasurement;
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private BluetoothGatt mGatt;

    public HeartRateMonitor(String address, String name) {
        shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(mAdapter).setEnabled(true);

        mName = name;
        mDevice = mAdapter.getRemoteDevice(address);
        shadowOf(mDevice).setName(name);

        // The Bluetooth spec makes the measurement notify-only; 0x2902 turns its notifications on.
        mMeasurement = new BluetoothGattCharacteristic(uuid(0x2A37), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        mMeasurement.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service(HEART_RATE_SERVICE).addCharacteristic(mMeasurement);
    }

    /** Serves the body sensor location (0x2A38) with the given code. */
    public HeartRateMonitor withSensorLocation(int code) {
        return withValue(HEART_RATE_SERVICE, 0x2A38, new byte[] {(byte) code});
    }

    /** Serves the Battery service (0x180F) with the given level (0x2A19). */
    public HeartRateMonitor withBatteryLevel(int level) {
        return withValue(0x180F, 0x2A19, new byte[] {(byte) level});
    }

    /** Serves one Device Information (0x180A) string, such as MODEL_NUMBER. */
    public HeartRateMonitor withDeviceInformation(int characteristic, String value) {
        return withValue(0x180A, characteristic, value.getBytes(StandardCharsets.UTF_8));
    }

    /** The raw advertisement: the Heart Rate service and the complete local name. */
    public byte[] advertisement() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(3);
        record.write(AD_TYPE_SERVICE_UUIDS_16_BIT);
        record.write(HEART_RATE_SERVICE & 0xFF);
        record.write(HEART_RATE_SERVICE >> 8);
        byte[] name = mName.getBytes(StandardCharsets.UTF_8);
        record.write(name.length + 1);
        record.write(AD_TYPE_COMPLETE_LOCAL_NAME);
        record.write(name, 0, name.length);
        return record.toByteArray();
    }

    /** Sends the advertisement to every running LE scan whose filters it matches. */
    public void advertise() {
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisement()), -60, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(mAdapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            if (filters == null || filters.isEmpty() || filters.stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Sends raw advertisement bytes to every running pre-Lollipop LE scan. */
    public void advertiseLegacy(byte[] scanRecord) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(mAdapter).getLeScanCallbacks()) {
            callback.onLeScan(mDevice, -60, scanRecord);
        }
    }

    /** Answers a classic discovery, as the system's ACTION_FOUND broadcast. */
    public void advertiseClassic() {
        mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
    }

    /** Accepts the latest GATT connection the phone opened to this monitor. */
    public void acceptConnection() {
        mGatt = latestGatt();
        for (BluetoothGattService service : mServices) {
            shadowOf(mGatt).addDiscoverableService(service);
        }
        shadowOf(mBluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
        shadowOf(mGatt).getGattCallback().onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /** Ends the latest GATT connection with the given status, as a failed or lost link does. */
    public void dropConnection(int status) {
        mGatt = latestGatt();
        shadowOf(mGatt).getGattCallback().onConnectionStateChange(mGatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** The latest GATT connection the phone opened to this monitor. */
    public BluetoothGatt latestGatt() {
        List<BluetoothGatt> gatts = shadowOf(mDevice).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** From now on the connected monitor answers no read or write. */
    public void stopAnswering() {
        shadowOf(mGatt).setGattCallback(new BluetoothGattCallback() { });
    }

    /** Sends a Heart Rate Measurement value, if the phone has turned its notifications on. */
    public void sendHeartRate(byte... measurement) {
        // A real monitor keeps notifications on per characteristic through its 0x2902 descriptor;
        // here only the bytes last written on this connection count, whatever they were written
        // to.
        if (Arrays.equals(shadowOf(mGatt).getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            mMeasurement.setValue(measurement);
            shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mMeasurement, measurement);
        }
    }

    private HeartRateMonitor withValue(int service, int uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        service(service).addCharacteristic(characteristic);
        return this;
    }

    private BluetoothGattService service(int uuid) {
        for (BluetoothGattService service : mServices) {
            if (service.getUuid().equals(uuid(uuid))) {
                return service;
            }
        }
        BluetoothGattService service = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mServices.add(service);
        return service;
    }

    /** The full UUID of a Bluetooth SIG assigned number. */
    public static UUID uuid(int assignedNumber) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", assignedNumber));
    }
}
