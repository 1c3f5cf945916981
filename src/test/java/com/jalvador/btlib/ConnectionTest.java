/*
 * Checks how connect, startRead, getBatteryLevel and the other connection calls settle their
 * promises and what errorOccurred events they emit when something fails. Most tests drive the
 * monitor through the harness. Others feed the module's own GATT callback directly, to produce
 * statuses the monitor never sends. Timeouts are reached by moving the main looper's clock rather
 * than by waiting.
 */
package com.jalvador.btlib;

import static com.jalvador.btlib.monitor.HeartRateMonitor.uuid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;

import java.time.Duration;

/** How connecting, reading and their failures are settled and reported. */
public class ConnectionTest extends BluetoothModuleHarness {
    /**
     * waitFor moves the clock forward by this much, which is enough for the connect,
     * notification-write and battery-read timeouts to fire in these tests.
     */
    private static final Duration OPERATION_TIMEOUT = Duration.ofSeconds(60);

    @Test
    public void connectIsRejectedWithoutAdapterOrValidAddress() {
        // Without initialize there is no adapter, so even a valid address is rejected.
        assertEquals("bt_not_initialized", call(promise -> module.connect(ADDRESS, promise)).code);

        call(module::initialize);
        // A five-octet address and a null address get the same code, so the address check copes
        // with null before anything else uses the string.
        assertEquals("invalid_uuid", call(promise -> module.connect("C4:7C:8D:6A:21", promise)).code);
        assertEquals("invalid_uuid", call(promise -> module.connect(null, promise)).code);
    }

    @Test
    public void connectAcceptsALowerCaseAddress() {
        call(module::initialize);

        // The lower-case form must still match the monitor's upper-case address, or
        // acceptConnection would not reach this connect.
        Result connect = call(promise -> module.connect(ADDRESS.toLowerCase(), promise));
        monitor.acceptConnection();

        assertTrue(connect.resolved);
    }

    @Test
    public void gattErrorOnConnectRejectsAndIsReported() {
        call(module::initialize);
        Result connect = call(promise -> module.connect(ADDRESS, promise));

        // The drop comes before service discovery, so the pending connect is rejected, and the
        // same failure is also emitted as a device_disconnected event.
        monitor.dropConnection(BluetoothGatt.GATT_FAILURE);

        assertEquals("bt_not_connected", connect.code);
        assertEquals("device_disconnected", events("errorOccurred").get(0).getString("code"));
    }

    @Test
    public void failedServiceDiscoveryRejectsConnect() {
        call(module::initialize);
        Result connect = call(promise -> module.connect(ADDRESS, promise));

        // The failure status is fed straight to the module's callback; the connect rejection
        // carries the code connected_to_device, while the event carries error_in_device_discovery.
        gattCallback().onServicesDiscovered(gatt(), BluetoothGatt.GATT_FAILURE);

        assertEquals("connected_to_device", connect.code);
        assertEquals("error_in_device_discovery", events("errorOccurred").get(0).getString("code"));
    }

    @Test
    public void unansweredConnectTimesOut() {
        call(module::initialize);
        Result connect = call(promise -> module.connect(ADDRESS, promise));

        // Nobody accepts the connection, so only the clock advance settles the promise.
        waitFor(OPERATION_TIMEOUT);

        assertEquals("bt_not_connected", connect.code);
    }

    @Test
    public void callsThatNeedAConnectionAreRejectedWithoutOne() {
        call(module::initialize);

        assertEquals("bt_not_connected", call(module::disconnect).code);
        assertEquals("bt_not_connected", call(module::getInfo).code);
        assertEquals("bt_not_connected", call(module::startRead).code);
        // stopRead is checked against reading state rather than connection state, hence its own
        // code.
        assertEquals("reading_not_active", call(module::stopRead).code);
        assertEquals("bt_not_connected", call(module::getBatteryLevel).code);
    }

    @Test
    public void readsTheDeviceDoesNotServeAreRejected() {
        call(module::initialize);
        Result connect = call(promise -> module.connect(ADDRESS, promise));
        // A device that serves neither the Heart Rate nor the Battery service.
        gattCallback().onServicesDiscovered(gatt(), BluetoothGatt.GATT_SUCCESS);
        assertTrue(connect.resolved);

        // The rejection code here is the string errorOccurred, the same as the event name.
        assertEquals("errorOccurred", call(module::startRead).code);
        assertEquals("errorOccurred", call(module::getBatteryLevel).code);
    }

    @Test
    public void readingStartsAfterARefusedLastRead() {
        // The measurement is notify-only, so the read queued for it on connect is refused.
        connectToMonitor();

        // Flags 0x10 with rate 72 and RR bytes 0x00 0x04 give one RR interval of 1024/1024 s, so
        // exactly one heartRateData event is expected.
        startReading();
        monitor.sendHeartRate((byte) 0x10, (byte) 72, (byte) 0x00, (byte) 0x04);

        assertEquals(1, events("heartRateData").size());
    }

    @Test
    public void unansweredNotificationWritesTimeOut() {
        connectToMonitor();
        // From here the monitor leaves GATT requests unanswered, so the notification descriptor
        // write stays open.
        monitor.stopAnswering();

        Result startRead = call(module::startRead);
        idle();
        // After idling the promise is still pending: only the timeout below settles it.
        assertTrue(startRead.pending());
        waitFor(OPERATION_TIMEOUT);

        assertEquals("Error while enabling notifications for HRM. Timeout.", startRead.message);
    }

    @Test
    public void unansweredBatteryReadTimesOut() {
        monitor.withBatteryLevel(87);
        connectToMonitor();
        monitor.stopAnswering();

        Result battery = call(module::getBatteryLevel);
        waitFor(OPERATION_TIMEOUT);

        assertEquals("Read battery level operation was stopped by timeout.", battery.message);
    }

    @Test
    public void failedGattOperationsAreReported() {
        connectToMonitor();
        // The local variable named module shadows the field, which is why the call below uses
        // this.module.
        BluetoothGattCallback module = gattCallback();
        monitor.stopAnswering();

        Result startRead = call(this.module::startRead);
        idle();
        BluetoothGattCharacteristic measurement = gatt().getService(uuid(0x180D)).getCharacteristic(uuid(0x2A37));
        // The statuses are fed in by hand because the monitor no longer answers.
        module.onDescriptorWrite(gatt(), measurement.getDescriptor(uuid(0x2902)), BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
        module.onCharacteristicRead(gatt(), measurement, BluetoothGatt.GATT_READ_NOT_PERMITTED);

        // No clock advance has happened, yet startRead is rejected with the same text that the
        // timeout case uses.
        assertEquals("Error while enabling notifications for HRM. Timeout.", startRead.message);
        assertEquals("error_in_descriptor_write", events("errorOccurred").get(0).getString("code"));
        // The GATT status is turned into readable text under original_message, next to the
        // module's own code.
        assertEquals("Gatt write not permitted", events("errorOccurred").get(0).getString("original_message"));
        // The failed read becomes the second errorOccurred event, after the descriptor write
        // failure.
        assertEquals("Failure in reading a characteristic", events("errorOccurred").get(1).getString("message"));
    }

    @Test
    public void bluetoothTurningOffWhileReadingOrConnectingIsReported() {
        connectToMonitor();
        startReading();
        // TURNING_OFF during an active read is reported with a reading-specific code; the adapter
        // state goes in original_code.
        broadcastAdapterState(BluetoothAdapter.STATE_TURNING_OFF);

        call(promise -> module.connect(ADDRESS, promise));
        // The connect above is still pending when OFF arrives. The last event is checked because
        // OFF may emit other events before this one.
        broadcastAdapterState(BluetoothAdapter.STATE_OFF);

        assertEquals("bt_state_changed_while_reading", events("errorOccurred").get(0).getString("code"));
        assertEquals("bt_turning_off", events("errorOccurred").get(0).getString("original_code"));
        assertEquals("bt_state_changed_while_connecting", events("errorOccurred").get(events("errorOccurred").size() - 1).getString("code"));
    }
}
