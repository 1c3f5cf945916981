/*
 * Walks through each call a JS app makes, one test per call, from loading the package through
 * initialize, status, scan and connect to info, reading, battery and disconnect. It also checks
 * that a dropped connection is reported as an error. Devices are configured on the
 * HeartRateMonitor before connectToMonitor, because the module reads their values during the
 * connection.
 */
package com.jalvador.btlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.jalvador.btlib.monitor.HeartRateMonitor;

import org.junit.Test;

import java.util.List;

/** One test for each thing the module does, as a JS app uses it. */
public class UsageTest extends BluetoothModuleHarness {
    @Test
    public void packageLoadsTheModuleNamedBluetoothController() {
        // This builds a second, separate module from a new package instance, so the harness's
        // module is untouched.
        List<NativeModule> modules = new BluetoothControllerPackage().createNativeModules(reactContext);

        assertEquals(1, modules.size());
        assertEquals("BluetoothController", modules.get(0).getName());
        assertTrue(new BluetoothControllerPackage().createViewManagers(reactContext).isEmpty());
    }

    @Test
    public void initializeTakesTheAdapterAndUninitializeReleasesIt() {
        assertTrue(call(module::initialize).resolved);
        assertTrue(call(module::uninitialize).resolved);

        assertEquals("already_uninitialized", call(module::uninitialize).code);
        // An initialize and uninitialize cycle can be repeated; only a second uninitialize in a
        // row is rejected.
        assertTrue(call(module::initialize).resolved);
    }

    @Test
    public void bluetoothStatusFollowsTheAdapter() {
        // The status is read from the adapter without initialize; the shadow adapter starts on.
        assertEquals("on", call(module::getBluetoothStatus).value);

        shadowOf(adapter()).setState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals("turning_off", call(module::getBluetoothStatus).value);
    }

    @Test
    public void connectedDevicesListTheMonitor() {
        connectToMonitor();

        WritableArray devices = (WritableArray) call(module::getConnectedDevices).value;

        assertEquals(1, devices.size());
        assertEquals(NAME, devices.getMap(0).getString("name"));
        // The device address is returned as id.
        assertEquals(ADDRESS, devices.getMap(0).getString("id"));
    }

    @Test
    public void scanFindsTheMonitorUntilStopped() {
        call(module::initialize);

        assertTrue(call(promise -> module.startScan(false, promise)).resolved);
        monitor.advertise();
        assertTrue(call(module::stopScan).resolved);
        // This advertisement comes after stopScan and must not add a second event.
        monitor.advertise();

        List<WritableMap> found = events("deviceDiscovered");
        assertEquals(1, found.size());
        assertEquals(NAME, found.get(0).getString("name"));
        assertEquals(ADDRESS, found.get(0).getString("id"));
    }

    @Test
    public void connectResolvesAfterDiscoveryAndDisconnectClosesTheGatt() {
        call(module::initialize);
        Result connect = call(promise -> module.connect(ADDRESS, promise));
        // The connect stays pending until the connection is accepted and services are discovered.
        assertTrue(connect.pending());

        monitor.acceptConnection();
        // It resolves inside acceptConnection, with no idle needed.
        assertTrue(connect.resolved);

        assertTrue(call(module::disconnect).resolved);
        assertTrue(shadowOf(gatt()).isClosed());
    }

    @Test
    public void infoComesFromTheMonitorsReads() {
        monitor.withSensorLocation(1).withBatteryLevel(87)
                .withDeviceInformation(HeartRateMonitor.MODEL_NUMBER, "HRM-3")
                .withDeviceInformation(HeartRateMonitor.SERIAL_NUMBER, "SN-20461")
                .withDeviceInformation(HeartRateMonitor.FIRMWARE_REVISION, "2.4.1")
                .withDeviceInformation(HeartRateMonitor.HARDWARE_REVISION, "B")
                .withDeviceInformation(HeartRateMonitor.SOFTWARE_REVISION, "1.0.7")
                .withDeviceInformation(HeartRateMonitor.MANUFACTURER_NAME, "Acme Sports");
        connectToMonitor();

        WritableMap info = (WritableMap) call(module::getInfo).value;

        assertEquals(ADDRESS, info.getString("id"));
        assertEquals(NAME, info.getString("name"));
        assertEquals(ADDRESS, info.getString("address"));
        // The battery level appears here as the string 87, while getBatteryLevel resolves to a
        // number.
        assertEquals("87", info.getString("batteryLevel"));
        // Location code 1 is named Chest.
        assertEquals("Chest", info.getString("sensorLocation"));
        assertEquals("HRM-3", info.getString("model"));
        assertEquals("SN-20461", info.getString("serial"));
        assertEquals("2.4.1", info.getString("firmwareVersion"));
        assertEquals("B", info.getString("hardwareVersion"));
        assertEquals("1.0.7", info.getString("softwareVersion"));
        assertEquals("Acme Sports", info.getString("manufacturer"));
    }

    @Test
    public void readingStreamsHeartRateUntilStopped() {
        connectToMonitor();

        startReading();
        monitor.sendHeartRate((byte) 0x10, (byte) 72, (byte) 0x00, (byte) 0x04);
        Result stopRead = call(module::stopRead);
        idle();
        // This notification comes after stopRead and must not produce an event.
        monitor.sendHeartRate((byte) 0x10, (byte) 73, (byte) 0x00, (byte) 0x04);

        assertTrue(stopRead.resolved);
        List<WritableMap> data = events("heartRateData");
        assertEquals(1, data.size());
        assertEquals(72, data.get(0).getInt("hrmValue"));
        // Flags 0x10 lack the energy bit, so energyValue reads 0.
        assertEquals(0, data.get(0).getInt("energyValue"));
        assertEquals(1000.0, data.get(0).getArray("rrIntervals").getDouble(0), 0);
        // stopRead turns notifications off by writing the descriptor; its bytes are the last ones
        // the GATT saw.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt()).getLatestWrittenBytes());
    }

    @Test
    public void batteryLevelIsReadFromTheMonitor() {
        monitor.withBatteryLevel(87);
        connectToMonitor();

        Result battery = call(module::getBatteryLevel);
        idle();

        assertEquals(87, battery.value);
    }

    @Test
    public void droppedConnectionIsReportedAsAnError() {
        connectToMonitor();

        // The drop comes after a completed connect, so there is no promise to reject, only an
        // event.
        monitor.dropConnection(8);

        List<WritableMap> errors = events("errorOccurred");
        assertEquals(1, errors.size());
        assertEquals("Device connection error", errors.get(0).getString("message"));
        assertEquals("device_disconnected", errors.get(0).getString("code"));
        assertTrue(shadowOf(gatt()).isClosed());
        // The drop already ended the connection and closed the GATT, so a disconnect afterwards
        // does not resolve.
        assertFalse(call(module::disconnect).resolved);
    }
}
