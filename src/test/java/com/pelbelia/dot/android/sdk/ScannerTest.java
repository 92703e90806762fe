/*
 * Runs PelbeliaDotScanner over a Robolectric Bluetooth adapter and checks which of a sensor's
 * advertisements reach the callback, that stopping ends the reports, and that a disabled adapter
 * or a missing callback makes both start and stop return false.
 */
package com.pelbelia.dot.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.pelbelia.dot.android.sdk.utils.PelbeliaDotScanner;
import com.pelbelia.sensor.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Scanning for sensors. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    @Test
    public void reportsDotAdvertisementsOnly() {
        SensorStandIn sensor = new SensorStandIn("D4:22:CD:00:AA:01");
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        // Scanning needs the adapter on; it is switched off further down to test refusal.
        shadowOf(manager.getAdapter()).setEnabled(true);
        Events events = new Events();
        PelbeliaDotScanner scanner = new PelbeliaDotScanner(RuntimeEnvironment.getApplication(), events);
        scanner.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        assertTrue(scanner.startScan());

        sensor.advertise(0x0886);
        sensor.rssi = -70;
        sensor.advertise(0);
        sensor.advertise(0x004C);
        // The first two advertisements are reported, with -60 and then -70 after rssi is changed;
        // the one with 0x004C is not.
        assertEquals(List.of("scanned D4:22:CD:00:AA:01 -60", "scanned D4:22:CD:00:AA:01 -70"), events.log);

        assertTrue(scanner.stopScan());
        sensor.advertise(0x0886);
        // After stopScan a further advertisement adds nothing to the log.
        assertEquals(2, events.log.size());

        shadowOf(manager.getAdapter()).setEnabled(false);
        assertFalse(scanner.startScan());
        assertFalse(scanner.stopScan());

        // Built without a callback, the scanner has no adapter: it refuses instead of throwing.
        PelbeliaDotScanner noCallback = new PelbeliaDotScanner(RuntimeEnvironment.getApplication(), null);
        assertFalse(noCallback.startScan());
        assertFalse(noCallback.stopScan());
    }
}
