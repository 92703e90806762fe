/*
 * Implements every SDK callback in one test helper. Most callbacks append a fixed-format text line
 * built from their arguments to log; measured and exported data go to data, file lists to files,
 * and the local rotation read to rotLocal. Tests read these lists after advancing the main looper
 * with run, so the lines appear in the order the SDK called back.
 */
package com.pelbelia.dot.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.pelbelia.dot.android.sdk.events.PelbeliaDotData;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotCiCallback;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotDeviceCallback;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotMeasurementCallback;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotRecordingCallback;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotScannerCallback;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotSyncCallback;
import com.pelbelia.dot.android.sdk.models.FilterProfileInfo;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotRecordingFileInfo;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotRecordingState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Test helper: every SDK callback, written down as a line of text; the data and files kept. */
class Events implements PelbeliaDotDeviceCallback, PelbeliaDotMeasurementCallback, PelbeliaDotCiCallback,
        PelbeliaDotRecordingCallback, PelbeliaDotSyncCallback, PelbeliaDotScannerCallback {
    /**
     * Tests compare these lines by exact text, so the formats below are part of what they check.
     */
    final List<String> log = new ArrayList<>();
    /**
     * Live packets and exported packets both land here, so tests clear the list between phases.
     */
    final List<PelbeliaDotData> data = new ArrayList<>();
    /**
     * Replaced, not appended to, on each file info result.
     */
    final List<PelbeliaDotRecordingFileInfo> files = new ArrayList<>();
    /**
     * The last array read; null until the first read.
     */
    float[] rotLocal;

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, which is how tests let
     * the SDK's posted and delayed work happen.
     */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Matches whole lines only, so battery 55 would not match battery 55 1.
     */
    boolean has(String line) {
        return log.contains(line);
    }

    private void add(String line) {
        log.add(line);
    }

    @Override public void onPelbeliaDotConnectionChanged(String address, int newState) { add("connection " + newState); }
    @Override public void onPelbeliaDotServicesDiscovered(String address, int status) { add("services " + status); }
    @Override public void onPelbeliaDotFirmwareVersionRead(String address, String version) { add("firmware " + version); }
    @Override public void onPelbeliaDotTagChanged(String address, String tagName) { add("tag " + tagName); }
    /**
     * Charging is logged as the int passed in, e.g. level 80 and charging 0 give battery 80 0.
     */
    @Override public void onPelbeliaDotBatteryChanged(String address, int level, int charging) { add("battery " + level + " " + charging); }
    /**
     * Packets are stored rather than logged, which keeps the log short while measuring.
     */
    @Override public void onPelbeliaDotDataChanged(String address, PelbeliaDotData d) { data.add(d); }
    @Override public void onPelbeliaDotInitDone(String address) { add("init done " + address); }
    @Override public void onPelbeliaDotButtonClicked(String address, long timestamp) { add("button " + timestamp); }
    @Override public void onPelbeliaDotPowerSavingTriggered(String address) { add("power saving"); }
    @Override public void onReadRemoteRssi(String address, int rssi) { add("rssi " + rssi); }
    @Override public void onPelbeliaDotOutputRateUpdate(String address, int outputRate) { add("rate " + outputRate); }
    @Override public void onPelbeliaDotFilterProfileUpdate(String address, int index) { add("profile " + index); }

    @Override
    public void onPelbeliaDotGetFilterProfileInfo(String address, ArrayList<FilterProfileInfo> list) {
        StringBuilder sb = new StringBuilder("profiles");
        // Index, name and property type run together with no separator, e.g. 0, General and PUBLIC
        // give 0GeneralPUBLIC.
        for (FilterProfileInfo info : list) sb.append(' ').append(info.getIndex()).append(info.getName()).append(info.getPropertyType());
        add(sb.toString());
    }

    @Override public void onSyncStatusUpdate(String address, boolean isSynced) { add("synced " + isSynced); }
    @Override public void onPelbeliaDotHeadingChanged(String address, int result, int status) { add("heading " + result + " " + status); }
    @Override public void onPelbeliaDotRotLocalRead(String address, float[] rot) { rotLocal = rot; }
    @Override public void onPelbeliaDotCiResult(String address, int length, byte[] value) { add("ci " + length + " " + Arrays.toString(value)); }
    @Override public void onPelbeliaDotRecordingNotification(String address, boolean success) { add("recording notification " + success); }
    @Override public void onPelbeliaDotEraseDone(String address, boolean success) { add("erased " + success); }
    @Override public void onPelbeliaDotRequestFlashInfoDone(String address, int used, int total) { add("flash " + used + " " + total); }

    @Override
    public void onPelbeliaDotRecordingAck(String address, int command, boolean success, PelbeliaDotRecordingState state) {
        add("ack " + command + " " + success + " " + state);
    }

    @Override public void onPelbeliaDotGetRecordingTime(String address, int start, int total, int remaining) { add("time " + start + " " + total + " " + remaining); }

    @Override
    public void onPelbeliaDotRequestFileInfoDone(String address, ArrayList<PelbeliaDotRecordingFileInfo> list, boolean success) {
        // Cleared first so that files holds only the latest list.
        files.clear();
        files.addAll(list);
        // Logs the list size and success flag, e.g. file info 1 true.
        add("file info " + list.size() + " " + success);
    }

    @Override
    public void onPelbeliaDotDataExported(String address, PelbeliaDotRecordingFileInfo fileInfo, PelbeliaDotData d) {
        // Exported packets share the data list with live ones.
        data.add(d);
    }

    @Override public void onPelbeliaDotDataExported(String address, PelbeliaDotRecordingFileInfo fileInfo) { add("exported " + fileInfo.getFileId()); }
    @Override public void onPelbeliaDotAllDataExported(String address) { add("all exported"); }
    @Override public void onPelbeliaDotStopExportingData(String address) { add("export stopped"); }
    @Override public void onSyncingStarted(String address, boolean ready, int requestCode) { add("sync started " + address + " " + ready); }
    @Override public void onSyncingProgress(int progress, int requestCode) { add("sync progress " + progress); }
    @Override public void onSyncingResult(String address, boolean success, int requestCode) { add("sync result " + address + " " + success); }

    @Override
    public void onSyncingDone(HashMap<String, Boolean> statusMap, boolean success, int requestCode) {
        // A TreeMap sorts the entries by address, so the line is the same whatever order the
        // HashMap holds them in.
        add("sync done " + new java.util.TreeMap<>(statusMap) + " " + success);
    }

    @Override public void onSyncingStopped(String address, boolean success, int requestCode) { add("sync stopped " + address + " " + success); }
    /**
     * Logs the scanned device's address and its RSSI.
     */
    @Override public void onPelbeliaDotScanned(BluetoothDevice device, int rssi) { add("scanned " + device.getAddress() + " " + rssi); }
}
