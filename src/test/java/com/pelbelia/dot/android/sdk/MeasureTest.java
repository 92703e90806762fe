/*
 * Checks measurement against a SensorStandIn whose acc, gyr and mag fields supply the expected
 * values, with a new device for each test instance. The measure helper clears data, sets a mode,
 * starts, advances the looper and stops, so each call leaves only that run's packets in
 * events.data. At 60 packets per second, packet n carries n − 1 steps of rotation, and the
 * fixed-point fields are scaled by 65536.
 */
package com.pelbelia.dot.android.sdk;

import static com.pelbelia.dot.android.sdk.Events.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.pelbelia.dataprocessor.XsDataPacket;
import com.pelbelia.dot.android.sdk.events.PelbeliaDotData;
import com.pelbelia.dot.android.sdk.interfaces.MfmBluetoothGattCallback;
import com.pelbelia.dot.android.sdk.interfaces.OtaBluetoothGattCallback;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotDevice;
import com.pelbelia.dot.android.sdk.utils.PelbeliaDotParser;
import com.pelbelia.sensor.SensorStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Measuring and the calls made while connected. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    final SensorStandIn sensor = new SensorStandIn("D4:22:CD:00:56:78");
    final Events events = new Events();
    /**
     * Created with the fields, so each test calls connect on it itself.
     */
    final PelbeliaDotDevice device = new PelbeliaDotDevice(RuntimeEnvironment.getApplication(), sensor.getDevice(), events);

    @After
    public void resetFlags() {
        PelbeliaDotSdk.setOtaNotificationEnabled(false);
    }

    /**
     * The trailing 50 ms lets the stop finish before the next mode is set.
     */
    private void measure(int mode, long ms) {
        events.data.clear();
        device.setMeasurementMode(mode);
        assertTrue(device.startMeasuring());
        run(ms);
        device.stopMeasuring();
        run(50);
    }

    /**
     * Euclidean length of a 3-vector, used for rotation angles and acceleration magnitudes.
     */
    private static double norm(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    @Test
    public void measuresInAFusionMode() {
        device.connect();
        run(1000);
        measure(3, 1000);
        assertEquals(PelbeliaDotDevice.MEASUREMENT_STATE_OFF, device.getMeasurementState());
        // One second at 60 packets per second gives about 60 packets.
        assertTrue(events.data.size() >= 59);
        // Counters start at 1 and rise by one with no gaps.
        for (int i = 0; i < events.data.size(); i++) assertEquals(i + 1, events.data.get(i).getPacketCounter());
        PelbeliaDotData last = events.data.get(59);
        // Packets 1 and 60 are 59 steps apart: 59 × 10^6 / 60 ≈ 983333 µs, within 1 µs.
        assertEquals(59 * 1e6 / 60, last.getSampleTimeFine() - events.data.get(0).getSampleTimeFine(), 1);
        // The expected angle grows linearly with the step count: norm(0.3, −0.2, 0.5) ≈ 0.6164,
        // times 59/60 ≈ 0.6061 rad. 2·acos(w) turns the quaternion's first component into its
        // angle.
        assertEquals(norm(0.3, -0.2, 0.5) * 59 / 60, 2 * Math.acos(last.getQuat()[0]), 1e-4);
        int count = events.data.size();
        run(500);
        // Half a second after the stop, no further packets arrive.
        assertEquals(count, events.data.size());
    }

    @Test
    public void everyPayloadModeCarriesItsFields() {
        device.connect();
        run(1000);
        measure(0, 200);
        // Mode 0's packet 10 supplies the reference quaternion that every mode carrying a
        // quaternion must match.
        float[] quat = events.data.get(9).getQuat();
        // The rotation in one 1/60 s step, from the length of the sensor's gyr vector.
        double angle = norm(sensor.gyr[0], sensor.gyr[1], sensor.gyr[2]) / 60;
        // Converted to degrees, the unit that getGyr is compared in.
        double[] gyrDeg = {Math.toDegrees(sensor.gyr[0]), Math.toDegrees(sensor.gyr[1]), Math.toDegrees(sensor.gyr[2])};
        for (int mode : new int[]{0, 25, 1, 17, 18, 19, 20, 21, 2, 3, 7, 16, 22, 23, 24, 4, 5, 6}) {
            measure(mode, 200);
            String m = "mode " + mode;
            PelbeliaDotData d = events.data.get(9);
            // Each run restarts counting at 1, so index 9 is counter 10.
            assertEquals(m, 10, d.getPacketCounter());
            if (in(mode, 0, 25, 3, 2, 24, 5)) assertArrayEquals(m, quat, d.getQuat(), 1e-6f);
            else assertArrayEquals(m, new float[4], d.getQuat(), 0);
            if (in(mode, 3, 2, 7, 16, 22, 23, 4, 5)) {
                assertArrayEquals(m, PelbeliaDotParser.quaternion2Euler(quat), d.getEuler(), 1e-3);
            }
            if (in(mode, 0, 3, 2, 7, 16, 22, 23, 6)) {
                float[] f = d.getFreeAcc();
                // Free acceleration with 9.81 added back on z must have the same length as the
                // sensor's acc.
                assertEquals(m, norm(sensor.acc[0], sensor.acc[1], sensor.acc[2]), norm(f[0], f[1], f[2] + 9.81), 1e-4);
            }
            if (in(mode, 0, 25, 1, 17, 18, 19, 20, 21)) assertArrayEquals(m, sensor.acc, d.getAcc(), 2e-3);
            else assertArrayEquals(m, new double[3], d.getAcc(), 0);
            if (in(mode, 0, 25, 1, 17, 18, 19, 20, 21, 22, 24)) assertArrayEquals(m, gyrDeg, d.getGyr(), 0.05);
            if (in(mode, 0, 25, 1, 18, 20, 23)) assertArrayEquals(m, sensor.mag, d.getMag(), 1e-3);
            else assertArrayEquals(m, new double[3], d.getMag(), 0);
            if (in(mode, 0, 25, 1, 17, 18, 19)) {
                // dv is acc times one 1/60 s step.
                assertArrayEquals(m, new double[]{sensor.acc[0] / 60, sensor.acc[1] / 60, sensor.acc[2] / 60}, d.getDv(), 1e-4);
                // dq's first component is the cosine of half the one-step angle.
                assertEquals(m, Math.cos(angle / 2), d.getDq()[0], 1e-6);
            }
            if (in(mode, 0, 25, 1, 17)) {
                // The first iq component is gyr[0] for one step, scaled by 65536 and rounded.
                assertArrayEquals(m, new int[]{(int) Math.round(sensor.gyr[0] / 60 * 65536), -218, 546}, d.getIq());
                assertEquals(m, Math.round(sensor.acc[2] / 60 * 65536), d.getIv()[2]);
            }
            // Status and gyro clip count are nonzero only in the listed modes, and zero in every
            // other mode.
            assertEquals(m, in(mode, 0, 25, 1, 17, 2, 7) ? 0x10300 : 0, d.getStatus());
            assertEquals(m, in(mode, 0, 25, 2, 7) ? 2 : 0, d.getClipCountGyr());
        }
    }

    private static boolean in(int mode, int... modes) {
        return Arrays.stream(modes).anyMatch(x -> x == mode);
    }

    @Test
    public void firmwareOneZeroZeroLayouts() {
        // Set before connect so the device reads this firmware version during setup.
        sensor.firmware = "1.0.0";
        device.connect();
        run(1000);
        measure(1, 200);
        // Index 5 is counter 6.
        PelbeliaDotData d = events.data.get(5);
        assertArrayEquals(sensor.acc, d.getAcc(), 2e-3);
        assertArrayEquals(sensor.mag, d.getMag(), 1e-3);
        assertEquals(-218, d.getIq()[1]);
        assertEquals(0x10300, d.getStatus());
        assertEquals(1, d.getClipCountAcc());

        measure(3, 200);
        d = events.data.get(5);
        // Counter 6 holds 5 steps: 0.6164 × 5/60 ≈ 0.0514 rad.
        assertEquals(norm(0.3, -0.2, 0.5) * 5 / 60, 2 * Math.acos(d.getQuat()[0]), 1e-4);
        assertEquals(0x10300, d.getStatus());
        assertEquals(2, d.getClipCountGyr());
    }

    @Test
    public void headingResetRevertAndRotLocal() {
        device.setPelbeliaDotMeasurementCallback(events);
        device.connect();
        run(1000);
        device.setMeasurementMode(3);
        // Refused because measuring has not started.
        assertFalse(device.resetHeading());
        device.startMeasuring();
        run(500);
        assertTrue(device.resetHeading());
        assertTrue(events.has("heading " + PelbeliaDotDevice.HEADING_STATUS_XRM_HEADING + " " + PelbeliaDotDevice.HEADING_SUCCESS));
        assertEquals(PelbeliaDotDevice.HEADING_STATUS_XRM_HEADING, device.getHeadingStatus());
        assertTrue(device.readRotLocal());
        assertNotNull(events.rotLocal);
        // After half a second the local rotation's angle is about 0.6164 × 0.5 ≈ 0.308 rad, within
        // 0.05.
        assertEquals(norm(0.3, -0.2, 0.5) * 0.5, 2 * Math.acos(events.rotLocal[0]), 0.05);

        assertTrue(device.revertHeading());
        assertTrue(events.has("heading " + PelbeliaDotDevice.HEADING_STATUS_XRM_DEFAULT_ALIGNMENT + " " + PelbeliaDotDevice.HEADING_SUCCESS));
        device.readRotLocal();
        // Reverting gives the identity quaternion.
        assertArrayEquals(new float[]{1, 0, 0, 0}, events.rotLocal, 0);

        device.stopMeasuring();
        device.setMeasurementMode(1);
        device.startMeasuring();
        run(100);
        // In mode 1 both heading calls are refused, even while measuring.
        assertFalse(device.resetHeading());
        assertFalse(device.revertHeading());
    }

    @Test
    public void extensionCallbacksGetTheirEvents() {
        List<String> hooks = new ArrayList<>();
        // Needed for onCheckOtaUpdates to fire, as the last check of this test shows.
        PelbeliaDotSdk.setOtaNotificationEnabled(true);
        device.addBluetoothGattCallback(new MfmBluetoothGattCallback() {
            @Override public void onProcessMfm(XsDataPacket packet, PelbeliaDotData data) { hooks.add("mfm " + data.getPacketCounter()); }
        });
        BluetoothGattCallback other = new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                hooks.add("write " + Arrays.toString(c.getValue()));
            }
        };
        device.addBluetoothGattCallback(other);
        // Added last: adding any callback drops the OTA callbacks already there.
        device.addBluetoothGattCallback(new OtaBluetoothGattCallback() {
            @Override public void onCheckOtaUpdates() { hooks.add("ota check"); }
            @Override public void onDisconnect() { hooks.add("ota disconnect"); }
        });
        device.connect();
        run(1000);
        // 60 ms of measuring is expected to give exactly three MFM packets.
        measure(0, 60);
        assertTrue(device.startCalibration(PelbeliaDotDevice.CALIBRATION_TYPE_4_STEPS, 2, 1));
        device.removeBluetoothGattCallback(other);
        // After the removal, this second calibration write reaches no hook.
        device.startCalibration(PelbeliaDotDevice.CALIBRATION_TYPE_1_STEP, 1, 0);
        device.disconnect();

        // Expected order: the OTA check on connect, one MFM call per packet, the first calibration
        // write as [4, 2, 1], then the OTA disconnect.
        assertEquals(Arrays.asList("ota check", "mfm 1", "mfm 2", "mfm 3", "write [4, 2, 1]", "ota disconnect"), hooks);

        PelbeliaDotSdk.setOtaNotificationEnabled(false);
        device.connect();
        run(1000);
        // With OTA notification off, the new connect adds no hook, so the OTA check depends on
        // that flag.
        assertEquals(6, hooks.size());
    }

    @Test
    public void calibrationCommandAndItsRefusals() {
        device.connect();
        run(1000);
        assertTrue(device.startCalibration(PelbeliaDotDevice.CALIBRATION_TYPE_7_STEPS, 7, 2));
        // The sensor receives three bytes: the type followed by the two arguments.
        assertArrayEquals(new byte[]{7, 7, 2}, sensor.calibrationCommand);
        // Each refusal returns false: type 2, step 5 or 0 with the 4-step type, and third argument
        // 3 with the 1-step type.
        assertFalse(device.startCalibration(2, 1, 1));
        assertFalse(device.startCalibration(PelbeliaDotDevice.CALIBRATION_TYPE_4_STEPS, 5, 1));
        assertFalse(device.startCalibration(PelbeliaDotDevice.CALIBRATION_TYPE_4_STEPS, 0, 1));
        assertFalse(device.startCalibration(PelbeliaDotDevice.CALIBRATION_TYPE_1_STEP, 1, 3));
        // The sensor's last command is unchanged, so refused calls write nothing.
        assertArrayEquals(new byte[]{7, 7, 2}, sensor.calibrationCommand);
    }
}
