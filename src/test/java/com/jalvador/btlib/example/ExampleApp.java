/*
 * Plays a whole React Native session against a configured HeartRateMonitor and prints each promise
 * result and event. It does the host's part first: the Activity, the resumed context, the event
 * emitter, and the module taken from the package. The JS part then runs in call order: initialize,
 * scan, connect, info, battery, reading, then disconnect and uninitialize. The test makes no
 * assertions. idle() calls placed after connect, getBatteryLevel, startRead and stopRead let the
 * monitor's answers run on the main looper before the next step depends on them.
 */
package com.jalvador.btlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.jalvador.btlib.BluetoothControllerModule;
import com.jalvador.btlib.BluetoothControllerPackage;
import com.jalvador.btlib.monitor.HeartRateMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays a React Native app that uses the module: the host loads it through its package, and the
 * JS side calls it and listens to its events, with a heart-rate monitor stand-in nearby.
 * Run with: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() {
        HeartRateMonitor monitor = new HeartRateMonitor("C4:7C:8D:6A:21:05", "HRM Pro")
                .withSensorLocation(1)
                .withBatteryLevel(87)
                .withDeviceInformation(HeartRateMonitor.MODEL_NUMBER, "HRM-3")
                .withDeviceInformation(HeartRateMonitor.SERIAL_NUMBER, "SN-20461")
                .withDeviceInformation(HeartRateMonitor.FIRMWARE_REVISION, "2.4.1")
                .withDeviceInformation(HeartRateMonitor.MANUFACTURER_NAME, "Acme Sports");

        // React Native's part: the app's context, the current Activity, the JS event emitter.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        // Resuming gives the module a current Activity, which it needs if it must ask to turn
        // Bluetooth on.
        reactContext.onHostResume(activity);
        reactContext.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (eventName, data) -> System.out.println("event " + eventName + " " + data));
        // The package returns a single module, so index 0 is the controller.
        BluetoothControllerModule bluetooth = (BluetoothControllerModule) new BluetoothControllerPackage()
                .createNativeModules(reactContext).get(0);
        System.out.println("loaded module " + bluetooth.getName());

        // The JS app's part.
        bluetooth.initialize(print("initialize"));
        bluetooth.getBluetoothStatus(print("getBluetoothStatus"));
        bluetooth.startScan(false, print("startScan"));
        // The monitor advertises between startScan and stopScan, so one deviceDiscovered event is
        // printed.
        monitor.advertise();
        bluetooth.stopScan(print("stopScan"));
        bluetooth.connect("C4:7C:8D:6A:21:05", print("connect"));
        monitor.acceptConnection();
        // This lets the reads started on connect finish, so getInfo sees the monitor's values.
        idle();
        bluetooth.getInfo(print("getInfo"));
        bluetooth.getBatteryLevel(print("getBatteryLevel"));
        idle();
        bluetooth.startRead(print("startRead"));
        idle();
        // Flags 0x10: an 8-bit rate, then RR intervals in 1/1024 s.
        monitor.sendHeartRate((byte) 0x10, (byte) 72, (byte) 0x00, (byte) 0x04, (byte) 0x33, (byte) 0x03);
        // The RR bytes are little-endian in 1/1024 s: 0x0333 = 819 is about 799.8 ms here, 0x03CD
        // = 973 is about 950.2 ms, and 0x039A = 922 below is about 900.4 ms.
        monitor.sendHeartRate((byte) 0x10, (byte) 75, (byte) 0xCD, (byte) 0x03);
        monitor.sendHeartRate((byte) 0x10, (byte) 78, (byte) 0x9A, (byte) 0x03);
        bluetooth.stopRead(print("stopRead"));
        // The notification-disable write must be answered before disconnect runs.
        idle();
        bluetooth.disconnect(print("disconnect"));
        bluetooth.uninitialize(print("uninitialize"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike the harness Result, this promise prints every settle, even after the first.
     */
    private static Promise print(final String call) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(call + " resolved " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println(call + " rejected " + code + ": " + message);
            }
        };
    }
}
