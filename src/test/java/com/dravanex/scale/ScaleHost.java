package com.dravanex.scale;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dravanex.scale.ble.ScaleBleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part that Robolectric leaves out: Bluetooth permissions granted and the
 * adapter on, the service the SDK starts run, and a stopped service destroyed.
 */
public class ScaleHost {

    /**
     * Robolectric gives each test a fresh application, so a host is built per test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ScaleBleService> service;

    public ScaleHost() {
        // Grants the runtime permissions that an LE scan and a GATT connection check on Android,
        // and turns the shadow adapter on so scans and connects are not refused as if Bluetooth
        // were off.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    /**
     * Runs the services the SDK started, then the main looper for the given time.
     */
    public void run(long millis) {
        // Robolectric only records startService intents, so this drains them in order and delivers
        // each as onStartCommand.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // The service is created once and reused, so later intents reach the same running
            // instance, as on a device.
            if (service == null) {
                service = Robolectric.buildService(ScaleBleService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 0);
            // Runs what onStartCommand posted before the next intent is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advances the looper clock and runs the delayed posts due within millis; 0 runs only what
        // is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // A service that called stopSelf is destroyed and the field cleared, so the next start
        // creates a new instance; the idle runs what onDestroy posted.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
