/*
 * Covers the branches of initialize and startScan. These include a device without BLE, a second
 * initialize, Bluetooth switched off, and the order in which startScan refuses a call. The tests
 * also check what a running scan reports: each address once per scan, classic discovery finds, and
 * scan failures. When the adapter is off, initialize asks the user through the harness Activity,
 * and startScan waits for that request. The broadcast and the activity result then settle both, in
 * either order.
 */
package com.jalvador.btlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The branches of initialize and startScan, and what a scan reports. */
public class ScanAndInitializeTest extends BluetoothModuleHarness {
    @Test
    public void eachAddressIsReportedOncePerScan() {
        call(module::initialize);

        call(promise -> module.startScan(false, promise));
        monitor.advertise();
        // The second advertisement of the same address in the same scan is not reported.
        monitor.advertise();
        assertEquals(1, events("deviceDiscovered").size());

        call(module::stopScan);
        call(promise -> module.startScan(false, promise));
        monitor.advertise();
        // Stopping and restarting the scan clears the seen addresses, so the monitor is reported
        // again, for a total of two.
        assertEquals(2, events("deviceDiscovered").size());
    }

    @Test
    public void discoveryModeReportsClassicFinds() {
        call(module::initialize);

        // Passing true selects classic discovery, so the adapter itself reports discovering.
        call(promise -> module.startScan(true, promise));
        assertTrue(adapter().isDiscovering());
        monitor.advertiseClassic();
        monitor.advertiseClassic();
        // Idling runs what the classic finds queued on the main looper before the events are
        // counted; the duplicate find is again reported once.
        idle();

        assertEquals(1, events("deviceDiscovered").size());
        assertEquals(NAME, events("deviceDiscovered").get(0).getString("name"));
        call(module::stopScan);
        assertFalse(adapter().isDiscovering());
    }

    @Test
    public void withoutBleInitializeAndScanAreRejected() {
        shadowOf(reactContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);

        assertEquals("bt_unsupported", call(module::initialize).code);
        // startScan is called without initialize, yet the code is bt_unsupported, so the BLE
        // feature check comes before the initialization check.
        assertEquals("bt_unsupported", call(promise -> module.startScan(false, promise)).code);
    }

    @Test
    public void initializeTwiceIsRejected() {
        call(module::initialize);

        assertEquals("bt_already_initialized", call(module::initialize).code);
    }

    @Test
    public void bluetoothOffIsEnabledOnRequestAndAParkedScanStartsWhenOn() {
        // With the adapter off, initialize cannot finish on its own: it starts the enable request,
        // and startScan is parked behind it.
        shadowOf(adapter()).setEnabled(false);

        Result initialize = call(module::initialize);
        Result startScan = call(promise -> module.startScan(false, promise));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The test pins the request code to 1001, because the module's activity result handling
        // listens for that code.
        assertEquals(1001, request.requestCode);
        assertTrue(initialize.pending());
        assertTrue(startScan.pending());

        broadcastAdapterState(BluetoothAdapter.STATE_ON);
        // Both the STATE_ON broadcast and the OK result are delivered; after them, the parked scan
        // is running and reports the next advertisement.
        reactContext.onActivityResult(activity, 1001, Activity.RESULT_OK, null);
        monitor.advertise();

        assertTrue(initialize.resolved);
        assertTrue(startScan.resolved);
        assertEquals(1, events("deviceDiscovered").size());
    }

    @Test
    public void enableResultBeforeStateOnStillResolvesInitialize() {
        shadowOf(adapter()).setEnabled(false);
        Result initialize = call(module::initialize);

        reactContext.onActivityResult(activity, 1001, Activity.RESULT_OK, null);
        // The result arrives before the state change here, the reverse of the test above, and
        // initialize still resolves.
        broadcastAdapterState(BluetoothAdapter.STATE_ON);

        assertTrue(initialize.resolved);
    }

    @Test
    public void refusedEnableRejectsInitializeAndTheParkedScan() {
        shadowOf(adapter()).setEnabled(false);
        Result initialize = call(module::initialize);
        Result startScan = call(promise -> module.startScan(false, promise));

        reactContext.onActivityResult(activity, 1001, Activity.RESULT_CANCELED, null);

        assertEquals("bt_initialization_fail", initialize.code);
        assertEquals("bt_start_scan_fail", startScan.code);
        // A later initialize is not rejected as already initialized; it stays pending, as the
        // first call did while Bluetooth was off.
        assertTrue(call(module::initialize).pending());
    }

    @Test
    public void adapterGoingOffWhileEnablingRejectsInitialize() {
        shadowOf(adapter()).setEnabled(false);
        Result initialize = call(module::initialize);

        // Bluetooth going OFF while the user is being asked rejects the waiting initialize with
        // bt_not_connected.
        broadcastAdapterState(BluetoothAdapter.STATE_OFF);

        assertEquals("bt_not_connected", initialize.code);
    }

    @Test
    public void startScanIsRejectedWhenItCannotScan() {
        // The checks run in this order: not initialized, already scanning, powered off, connecting
        // or connected.
        assertEquals("bt_not_initialized", call(promise -> module.startScan(false, promise)).code);

        call(module::initialize);
        call(promise -> module.startScan(false, promise));
        assertEquals("already_scanning", call(promise -> module.startScan(false, promise)).code);
        call(module::stopScan);

        // Only the shadow state changes and no broadcast is sent, so startScan must read the
        // adapter state when it is called.
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_OFF);
        assertEquals("bt_power_off", call(promise -> module.startScan(false, promise)).code);
        shadowOf(adapter()).setState(BluetoothAdapter.STATE_ON);

        // This connect is never accepted, yet it already blocks scanning.
        call(promise -> module.connect(ADDRESS, promise));
        assertEquals("connected_to_device", call(promise -> module.startScan(false, promise)).code);
    }

    @Test
    public void failedLeScanIsReportedWithItsReason() {
        call(module::initialize);
        call(promise -> module.startScan(false, promise));
        // The shadow LE scanner exposes the callback the module registered, so failures can be fed
        // to it directly.
        ScanCallback scan = shadowOf(adapter().getBluetoothLeScanner()).getActiveScans().get(0).scanCallback();

        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        scan.onScanFailed(99);

        WritableMap internal = events("errorOccurred").get(0);
        assertEquals("Start scan failed internal error", internal.getString("message"));
        assertEquals("start_scan_failed", internal.getString("code"));
        // SCAN_FAILED_INTERNAL_ERROR is 3 in the Android API, and it is reported as the string 3.
        assertEquals("3", internal.getString("original_code"));
        // The module has no text of its own for code 99, so it falls back to the generic message.
        assertEquals("Start scan failed", events("errorOccurred").get(1).getString("message"));
    }
}
