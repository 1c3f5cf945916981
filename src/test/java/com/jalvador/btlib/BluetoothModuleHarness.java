/*
 * Loads BluetoothControllerModule through BluetoothControllerPackage, as the React Native host
 * does, and records each event the module emits as a name plus its payload. Each test gets a fresh
 * HeartRateMonitor, Activity and context from loadModule. The helpers drive the paused main
 * looper: idle runs queued work, and waitFor also moves its clock on so that delayed timeouts
 * fire. Result takes the place of a JS promise. connectToMonitor and startReading chain
 * initialize, connect and startRead, so a test calls them in that order.
 */
package com.jalvador.btlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.jalvador.btlib.monitor.HeartRateMonitor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Loads the module as React Native does, through BluetoothControllerPackage, with a heart-rate
 * monitor stand-in nearby, and records what the module resolves, rejects and emits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BluetoothModuleHarness {
    static final String ADDRESS = "C4:7C:8D:6A:21:05";
    static final String NAME = "HRM Pro";

    /**
     * eventNames and eventData stay index-aligned because the emitter appends to both at once;
     * events(name) depends on that pairing.
     */
    final List<String> eventNames = new ArrayList<>();
    final List<WritableMap> eventData = new ArrayList<>();
    Activity activity;
    ReactApplicationContext reactContext;
    BluetoothControllerModule module;
    HeartRateMonitor monitor;

    @Before
    public void loadModule() {
        monitor = new HeartRateMonitor(ADDRESS, NAME);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(activity);
        // Resuming the host gives the context a current Activity, which the module needs when it
        // has to ask the user to turn Bluetooth on.
        reactContext.onHostResume(activity);
        reactContext.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            eventNames.add(name);
            eventData.add((WritableMap) data);
        });
        // The package returns a single module, so index 0 is that module; UsageTest checks the
        // count.
        module = (BluetoothControllerModule) new BluetoothControllerPackage().createNativeModules(reactContext).get(0);
    }

    /** The data of each event of that name, in order. */
    List<WritableMap> events(String name) {
        List<WritableMap> events = new ArrayList<>();
        for (int i = 0; i < eventNames.size(); i++) {
            if (eventNames.get(i).equals(name)) {
                events.add(eventData.get(i));
            }
        }
        return events;
    }

    static Result call(Consumer<Promise> method) {
        Result result = new Result();
        // The promise is handed over synchronously, so anything the method settles before it
        // returns is already visible on the returned Result.
        method.accept(result);
        return result;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Duration duration) {
        // Unlike idle, this moves the looper clock forward by duration, so tasks posted with a
        // delay, such as the module's operation timeouts, run.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The system's broadcast of a new adapter state. */
    void broadcastAdapterState(int state) {
        // The shadow state is set before the broadcast, so a receiver that queries the adapter
        // sees the same state that the intent carries.
        shadowOf(adapter()).setState(state);
        reactContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    BluetoothGatt gatt() {
        return monitor.latestGatt();
    }

    /** The module's own GATT callback, to answer as a device would where the monitor does not. */
    BluetoothGattCallback gattCallback() {
        return shadowOf(gatt()).getGattCallback();
    }

    void connectToMonitor() {
        assertTrue(call(module::initialize).resolved);
        Result connect = call(promise -> module.connect(ADDRESS, promise));
        monitor.acceptConnection();
        // Idling runs the work the connection queued on the main looper, such as reads started on
        // connect, before the test goes on.
        idle();
        assertTrue(connect.resolved);
    }

    void startReading() {
        Result startRead = call(module::startRead);
        idle();
        assertTrue(startRead.resolved);
    }

    /** Like a React Native promise, settled by its first resolve or reject only. */
    static class Result implements Promise {
        boolean resolved;
        Object value;
        String code;
        String message;

        @Override
        public void resolve(Object value) {
            if (!pending()) {
                return;
            }
            resolved = true;
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            if (!pending()) {
                return;
            }
            this.code = code;
            this.message = message;
        }

        /**
         * Settled means resolved, or rejected with a non-null code; a reject with a null code
         * leaves the Result pending.
         */
        boolean pending() {
            return !resolved && code == null;
        }
    }
}
