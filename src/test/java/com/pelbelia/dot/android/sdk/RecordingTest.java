/*
 * Drives PelbeliaDotRecordingManager against a SensorStandIn: recording to flash with start, stop
 * and a timed stop, reading flash and file information, and exporting chosen fields of each file
 * as PelbeliaDotData. Every test first calls connect(), which connects a PelbeliaDotDevice, builds
 * the manager on it, enables recording notifications and clears the event log. Requests then go
 * out in order, with run(...) between them so the replies reach events before the next check. As
 * the assertions show, each entry of sensor.files is {start time in seconds, sample count, rate}.
 */
package com.pelbelia.dot.android.sdk;

import static com.pelbelia.dot.android.sdk.Events.run;
import static com.pelbelia.dot.android.sdk.recording.PelbeliaDotRecordingManager.RECORDING_DATA_ID_CALIBRATED_ACC;
import static com.pelbelia.dot.android.sdk.recording.PelbeliaDotRecordingManager.RECORDING_DATA_ID_IQ;
import static com.pelbelia.dot.android.sdk.recording.PelbeliaDotRecordingManager.RECORDING_DATA_ID_IV;
import static com.pelbelia.dot.android.sdk.recording.PelbeliaDotRecordingManager.RECORDING_DATA_ID_ORIENTATION;
import static com.pelbelia.dot.android.sdk.recording.PelbeliaDotRecordingManager.RECORDING_DATA_ID_TIMESTAMP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbelia.dot.android.sdk.events.PelbeliaDotData;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotDevice;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotRecordingFileInfo;
import com.pelbelia.dot.android.sdk.recording.PelbeliaDotRecordingManager;
import com.pelbelia.sensor.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** Recording to the sensor's flash and exporting the files. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    final SensorStandIn sensor = new SensorStandIn("D4:22:CD:00:9A:BC");
    final Events events = new Events();
    PelbeliaDotRecordingManager manager;

    private void connect() {
        PelbeliaDotDevice device = new PelbeliaDotDevice(RuntimeEnvironment.getApplication(), sensor.getDevice(), events);
        device.connect();
        run(1000);
        manager = new PelbeliaDotRecordingManager(RuntimeEnvironment.getApplication(), device, events);
        // Notifications are enabled before any test's request, and the log is cleared afterwards
        // so checks see only the replies to the test's own requests.
        assertTrue(manager.enableDataRecordingNotification());
        events.log.clear();
    }

    @Test
    public void recordsToFlash() {
        // A file already present, which the erase below removes.
        sensor.files.add(new int[]{1600000000, 10, 60});
        connect();
        assertTrue(manager.eraseRecordingData());
        run(10);
        assertTrue(manager.startRecording());
        assertTrue(manager.requestRecordingState());
        run(2000);
        assertTrue(manager.requestRecordingTime());
        run(10);
        assertTrue(manager.stopRecording());
        assertTrue(manager.requestFlashInfo());
        run(10);
        int start = sensor.files.get(0)[0];
        // The replies must come in exactly this order: erase, start, state (recording), recording
        // time from the new file's start, stop, then the flash figures.
        assertEquals("[erased true, ack 64 true success, ack 2 true onRecording, time " + start + " 2 0, ack 65 true success, flash "
                + (0x1000 + 0x37000) + " " + 0x400000 + "]", events.log.toString());
        // Two seconds at 60 Hz leave a 120-sample file in place of the erased one.
        assertEquals(120, sensor.files.get(0)[1]);

        assertTrue(manager.startTimedRecording((short) 3));
        // While a timed recording runs, another start is refused.
        assertFalse(manager.startRecording());
        // 3100 ms lets the 3-second timer end the recording on its own, and that end is
        // acknowledged like a stop.
        run(3100);
        assertTrue(events.has("ack 65 true success"));
        assertEquals(2, sensor.files.size());
        // The second file holds 3 s × 60 Hz = 180 samples.
        assertEquals(180, sensor.files.get(1)[1]);
        manager.requestRecordingState();
        assertTrue(events.has("ack 2 true idle"));
    }

    @Test
    public void exportsTheSelectedFieldsOfEachFile() {
        sensor.files.add(new int[]{1600000000, 5, 60});
        sensor.files.add(new int[]{1600000100, 4, 60});
        connect();
        manager.requestFlashInfo();
        run(10);
        manager.requestFileInfo();
        run(100);
        // Both files are reported; the second has id 2, and its start, given in seconds, comes
        // back in milliseconds.
        assertTrue(events.has("file info 2 true"));
        PelbeliaDotRecordingFileInfo second = events.files.get(1);
        assertEquals(2, second.getFileId());
        assertEquals(1600000100000L, second.getStartRecordingTimestamp());
        // The file name is the start time formatted in the default locale.
        assertEquals(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date(1600000100000L)), second.getFileName());
        assertEquals(0x37000, second.getDataSize());

        byte[] ids = {RECORDING_DATA_ID_TIMESTAMP, RECORDING_DATA_ID_ORIENTATION, RECORDING_DATA_ID_CALIBRATED_ACC};
        // Timestamp, orientation and calibrated acceleration together take 32 bytes per sample.
        assertEquals(32, PelbeliaDotRecordingManager.getExportedDataBytes(ids));
        assertTrue(manager.selectExportedData(ids));
        assertTrue(manager.startExporting(new ArrayList<>(events.files)));
        run(1000);
        // The 5 + 4 samples of the two files give 9 data events.
        assertEquals(9, events.data.size());
        PelbeliaDotData last = events.data.get(8);
        // The last event is the fourth sample of the second file: counter 4, and a time of 3
        // periods at 60 Hz, round(3e6 / 60) = 50000.
        assertEquals(4, last.getPacketCounter());
        assertEquals(Math.round(3 * 1e6 / 60), last.getSampleTimeFine());
        assertArrayEquals(sensor.acc, last.getAcc(), 1e-6);
        // The orientation has turned by the rate magnitude sqrt(0.38) over 3 periods; a
        // quaternion's rotation angle is 2·acos(w).
        assertEquals(Math.sqrt(0.38) * 3 / 60, 2 * Math.acos(last.getQuat()[0]), 1e-4);
        // dq was not selected, so it stays a zero array.
        assertArrayEquals(new double[4], last.getDq(), 0);
        assertTrue(events.log.containsAll(java.util.Arrays.asList("exported 1", "exported 2", "all exported")));
    }

    @Test
    public void exportedIqAndIvGoThroughTheDataProcessor() {
        sensor.files.add(new int[]{1600000000, 3, 60});
        connect();
        manager.requestFlashInfo();
        run(10);
        manager.requestFileInfo();
        run(100);
        assertTrue(manager.selectExportedData(new byte[]{RECORDING_DATA_ID_TIMESTAMP, RECORDING_DATA_ID_IQ, RECORDING_DATA_ID_IV}));
        manager.startExporting(new ArrayList<>(events.files));
        run(1000);
        assertEquals(3, events.data.size());
        PelbeliaDotData d = events.data.get(2);
        // Exported iV becomes the velocity change per sample, acc / 60.
        assertArrayEquals(new double[]{sensor.acc[0] / 60, sensor.acc[1] / 60, sensor.acc[2] / 60}, d.getDv(), 1e-4);
        // From iQ, the per-sample quaternion has half angle sqrt(0.38) / 60 / 2 = sqrt(0.38) /
        // 120.
        assertEquals(Math.cos(Math.sqrt(0.38) / 120), d.getDq()[0], 1e-6);

        // An unknown data id makes the whole selection fail, and on its own it counts 0 bytes.
        assertFalse(manager.selectExportedData(new byte[]{RECORDING_DATA_ID_TIMESTAMP, 0x0D}));
        assertEquals(0, PelbeliaDotRecordingManager.getExportedDataBytes(new byte[]{0x0D}));
    }

    @Test
    public void stopsExporting() {
        sensor.files.add(new int[]{1600000000, 600, 60});
        connect();
        manager.requestFlashInfo();
        run(10);
        manager.requestFileInfo();
        run(100);
        manager.selectExportedData(new byte[]{RECORDING_DATA_ID_TIMESTAMP});
        manager.startExporting(new ArrayList<>(events.files));
        run(200);
        // Stopping after 200 ms, long before all 600 samples are through, must be accepted.
        assertTrue(manager.stopExporting());
        run(1000);
        assertTrue(events.has("export stopped"));
        assertFalse(events.has("all exported"));
        // Some data may arrive before the stop, but never the whole file.
        assertTrue(events.data.size() < 600);
    }
}
