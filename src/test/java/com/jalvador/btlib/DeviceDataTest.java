/*
 * Checks how the module decodes what a monitor sends. Heart-rate notifications become
 * heartRateData events, sensor-location codes become names in getInfo, and raw advertisements on
 * the pre-Lollipop scan path give the name in deviceDiscovered events. Each test connects or scans
 * through the harness first, because every one of these values reaches JS only through those
 * calls.
 */
package com.jalvador.btlib;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.jalvador.btlib.monitor.HeartRateMonitor;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** How the module reads what a monitor sends: measurements, sensor locations, advertisements. */
public class DeviceDataTest extends BluetoothModuleHarness {
    @Test
    public void measurementsAreParsedAsTheHeartRateServiceDefinesThem() {
        connectToMonitor();
        startReading();

        // 8-bit rate (unsigned), RR intervals 1024 and 512, and a trailing odd byte.
        monitor.sendHeartRate((byte) 0x10, (byte) 200, (byte) 0x00, (byte) 0x04, (byte) 0x00, (byte) 0x02, (byte) 0x07);
        // 16-bit rate 300, energy 258, RR interval 1024.
        monitor.sendHeartRate((byte) 0x19, (byte) 0x2C, (byte) 0x01, (byte) 0x02, (byte) 0x01, (byte) 0x00, (byte) 0x04);
        // No RR intervals: no event.
        monitor.sendHeartRate((byte) 0x00, (byte) 72);

        List<WritableMap> data = events("heartRateData");
        // Only two of the three notifications have RR intervals, so only two events are expected.
        assertEquals(2, data.size());
        // The byte (byte) 200 is -56 as a signed Java byte, so getting 200 shows the rate is read
        // unsigned.
        assertEquals(200, data.get(0).getInt("hrmValue"));
        WritableArray rrIntervals = data.get(0).getArray("rrIntervals");
        assertEquals(2, rrIntervals.size());
        // RR values are in units of 1/1024 s: 0x0400 = 1024 gives 1000.0 ms, and 0x0200 = 512
        // gives 500.0 ms. The odd trailing byte 0x07 cannot form an interval and is dropped.
        assertEquals(1000.0, rrIntervals.getDouble(0), 0);
        assertEquals(500.0, rrIntervals.getDouble(1), 0);
        // Flags 0x19 set the 16-bit-rate and energy bits, so the little-endian bytes 0x2C 0x01
        // give 300 and 0x02 0x01 give 258.
        assertEquals(300, data.get(1).getInt("hrmValue"));
        assertEquals(258, data.get(1).getInt("energyValue"));
        assertEquals(1, data.get(1).getArray("rrIntervals").size());
    }

    @Test
    public void sensorLocationCodesAreNamed() {
        // Codes 0 to 6 follow the Body Sensor Location list; code 7 lies past it and is still
        // expected to read Other.
        String[] names = {"Other", "Chest", "Wrist", "Finger", "Hand", "Ear Lobe", "Foot", "Other"};
        call(module::initialize);

        for (int code = 0; code < names.length; code++) {
            // Each code gets its own address and monitor, so every connect reaches a device that
            // reports that code.
            String address = String.format("C4:7C:8D:6A:22:%02X", code);
            HeartRateMonitor located = new HeartRateMonitor(address, NAME).withSensorLocation(code);
            call(promise -> module.connect(address, promise));
            located.acceptConnection();
            idle();

            WritableMap info = (WritableMap) call(module::getInfo).value;
            assertEquals(names[code], info.getString("sensorLocation"));
        }
    }

    @Test
    public void preLollipopScanTakesTheNameFromTheRawAdvertisement() {
        // Lowering SDK_INT sends startScan down the legacy path, where the name is parsed from the
        // raw advertisement bytes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        call(module::initialize);

        assertEquals(NAME, nameFromLegacyScan(monitor.advertisement()));
        // Length 4 covers the type 0x08, the shortened local name, and 3 name bytes, which gives
        // HRM.
        assertEquals("HRM", nameFromLegacyScan(new byte[] {4, 0x08, 'H', 'R', 'M'}));
        // There is only a flags structure and a service list with no name type, so the event
        // carries an empty name.
        assertEquals("", nameFromLegacyScan(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18}));
        // The zero length byte ends the walk, so the complete-name structure after it is never
        // read.
        assertEquals("", nameFromLegacyScan(new byte[] {2, 0x01, 0x06, 0, 4, 0x09, 'H', 'R', 'M'}));
    }

    private String nameFromLegacyScan(byte[] advertisement) {
        // Clearing events and scanning afresh each time keeps the once-per-scan address filter
        // from hiding the repeated monitor address.
        eventNames.clear();
        eventData.clear();
        call(promise -> module.startScan(false, promise));
        monitor.advertiseLegacy(advertisement);
        call(module::stopScan);
        List<WritableMap> found = events("deviceDiscovered");
        assertEquals(1, found.size());
        return found.get(0).getString("name");
    }
}
