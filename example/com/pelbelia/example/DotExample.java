/*
 * Drives the SDK end to end inside one Robolectric test. A single Proxy answers every scanner,
 * device and recording callback, stores its last arguments in mLast and prints a line; run() then
 * reads the values it needs, the scanned BluetoothDevice and the file list, back out of mLast.
 * Time moves only when waitFor advances the main looper, so each step that posts work needs a
 * waitFor before its result is read. The steps must run in order: scan, connect, measure, record,
 * list, export, disconnect.
 */
package com.pelbelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.pelbelia.dot.android.sdk.PelbeliaDotSdk;
import com.pelbelia.dot.android.sdk.events.PelbeliaDotData;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotDeviceCallback;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotRecordingCallback;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotScannerCallback;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotDevice;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotPayload;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotRecordingFileInfo;
import com.pelbelia.dot.android.sdk.recording.PelbeliaDotRecordingManager;
import com.pelbelia.dot.android.sdk.utils.PelbeliaDotScanner;
import com.pelbelia.sensor.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK as an app uses it, against the sensor stand-in under Robolectric: scan, connect, measure
 * in two modes, then record, list and export a file. Run it with {@code mvn -B -Pexample test}.
 */
@RunWith(RobolectricTestRunner.class)
public class DotExample {
    /** The last arguments of each callback, by the callback's name. */
    private final Map<String, Object[]> mLast = new HashMap<>();

    /** One object for all the SDK's callbacks: it prints each one, data as its fields. */
    private Object callbacks() {
        // One handler serves all three interfaces, so a method's name is its only key: overloads
        // sharing a name share one mLast entry, and the last call wins.
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PelbeliaDotScannerCallback.class,
                PelbeliaDotDeviceCallback.class, PelbeliaDotRecordingCallback.class}, (proxy, method, args) -> {
            // Stored before any filtering, so mLast also holds the data packets that are never
            // printed.
            mLast.put(method.getName(), args);
            StringBuilder line = new StringBuilder(method.getName());
            for (Object arg : args) {
                // Only packets whose counter leaves remainder 1 when divided by 20 are printed,
                // e.g. counters 1, 21 and 41; every other packet ends the call here with nothing
                // printed.
                if (arg instanceof PelbeliaDotData && ((PelbeliaDotData) arg).getPacketCounter() % 20 != 1) return null;
                // A file info prints as its id only; any other argument uses its toString.
                line.append(' ').append(arg instanceof PelbeliaDotData ? describe((PelbeliaDotData) arg)
                        : arg instanceof PelbeliaDotRecordingFileInfo ? "file " + ((PelbeliaDotRecordingFileInfo) arg).getFileId() : arg);
            }
            System.out.println(line);
            return null;
        });
    }

    private static String describe(PelbeliaDotData d) {
        return "#" + d.getPacketCounter() + " t=" + d.getSampleTimeFine() + "us quat=" + Arrays.toString(d.getQuat())
                + " euler=" + Arrays.toString(d.getEuler()) + " freeAcc=" + Arrays.toString(d.getFreeAcc())
                + " acc=" + Arrays.toString(d.getAcc()) + " gyr=" + Arrays.toString(d.getGyr()) + " mag=" + Arrays.toString(d.getMag());
    }

    /**
     * Advances the Robolectric main looper's clock by ms and runs every task that falls due in
     * that time; the SDK's posted and delayed work runs only here.
     */
    private static void waitFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // The Bluetooth adapter is switched on through its Robolectric shadow before the scanner
        // is built.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        SensorStandIn sensor = new SensorStandIn("D4:22:CD:00:42:42");
        sensor.tag = "Left wrist";
        System.out.println("Pelbelia DOT SDK " + PelbeliaDotSdk.getSdkVersion());
        Object callbacks = callbacks();

        // The one proxy is cast to each interface it implements.
        PelbeliaDotScanner scanner = new PelbeliaDotScanner(context, (PelbeliaDotScannerCallback) callbacks);
        scanner.startScan();
        sensor.advertise(0x0886);
        scanner.stopScan();

        // The device is the first argument of the last onPelbeliaDotScanned call. No looper time
        // passes after advertise, so that callback must already have run during advertise;
        // otherwise mLast.get returns null here.
        PelbeliaDotDevice device = new PelbeliaDotDevice(context, (BluetoothDevice) mLast.get("onPelbeliaDotScanned")[0],
                (PelbeliaDotDeviceCallback) callbacks);
        device.connect();
        // One second lets the connection and its setup finish before firmware, battery and tag are
        // read.
        waitFor(1000);
        System.out.println("Connected: firmware " + device.getFirmwareVersion() + ", battery " + device.getBatteryPercentage()
                + "%, tag " + device.getTag());

        // Each mode measures for one second, and the 100 ms after stopMeasuring lets the stop take
        // effect before the next mode is set.
        for (int mode : new int[]{PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_EULER, PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_WITH_MAG}) {
            System.out.println("Measuring: " + PelbeliaDotPayload.getPayloadTitle(mode));
            device.setMeasurementMode(mode);
            device.startMeasuring();
            waitFor(1000);
            device.stopMeasuring();
            waitFor(100);
        }

        PelbeliaDotRecordingManager recorder = new PelbeliaDotRecordingManager(context, device,
                (PelbeliaDotRecordingCallback) callbacks);
        recorder.enableDataRecordingNotification();
        recorder.eraseRecordingData();
        waitFor(100);
        recorder.startTimedRecording((short) 1);
        waitFor(1100);
        // Each request is followed by 100 ms of looper time so its callback has run before the
        // next step.
        recorder.requestFlashInfo();
        waitFor(100);
        recorder.requestFileInfo();
        waitFor(100);
        // The list is the second argument of the last onPelbeliaDotRequestFileInfoDone call;
        // files.get(0) below needs it to be non-empty.
        ArrayList<PelbeliaDotRecordingFileInfo> files =
                (ArrayList<PelbeliaDotRecordingFileInfo>) mLast.get("onPelbeliaDotRequestFileInfoDone")[1];
        System.out.println("Recorded file " + files.get(0).getFileName() + ", " + files.get(0).getDataSize() + " bytes");
        // Export is limited to three fields: timestamp, orientation and calibrated acceleration.
        recorder.selectExportedData(new byte[]{PelbeliaDotRecordingManager.RECORDING_DATA_ID_TIMESTAMP,
                PelbeliaDotRecordingManager.RECORDING_DATA_ID_ORIENTATION, PelbeliaDotRecordingManager.RECORDING_DATA_ID_CALIBRATED_ACC});
        recorder.startExporting(files);
        waitFor(1000);
        device.disconnect();
        waitFor(100);
    }
}
