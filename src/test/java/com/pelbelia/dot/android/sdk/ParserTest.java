/*
 * Tests PelbeliaDotParser: turning a 31-byte snapshot or a pair of SDI increments into an
 * XsDataPacket run through a DataProcessor, then reading rate, acceleration, field and increments
 * back; quaternion to Euler conversion; frame-number deltas from timestamps; and the byte-level
 * integer readers. snapshot and littleEndian build the raw input from known physical values, so
 * each check compares the parser's output with those values within the rounding that the
 * fixed-point steps allow.
 */
package com.pelbelia.dot.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelbelia.dataprocessor.DataProcessor;
import com.pelbelia.dataprocessor.XsDataPacket;
import com.pelbelia.dot.android.sdk.utils.PelbeliaDotParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** PelbeliaDotParser and the data processor behind it. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    private static final double[] GYR = {0.6, -1.2, 0.3};     // rad/s
    private static final double[] ACC = {1.0, -2.0, 9.81};    // m/s^2
    private static final double[] MAG = {0.5, -0.25, 1.0};

    /** A big-endian snapshot: iQ (rotation, 2^16), iV (m/s, 2^16), mag (2^12), status, clips. */
    static byte[] snapshot(double[] gyr, double[] acc, double[] mag, int rate) {
        ByteBuffer b = ByteBuffer.allocate(31);
        for (double w : gyr) {
            // Angular rate becomes rotation per sample in 2^16 fixed point, written as a signed
            // 24-bit big-endian value; at 60 Hz, 0.6 rad/s gives 0.01 rad, 655 raw.
            int raw = (int) Math.round(w / rate * 65536);
            b.put((byte) (raw >> 16)).put((byte) (raw >> 8)).put((byte) raw);
        }
        // Acceleration becomes velocity change per sample in 2^16 fixed point over 32 bits; 9.81
        // m/s^2 at 60 Hz gives 0.1635 m/s, 10715 raw.
        for (double a : acc) b.putInt((int) Math.round(a / rate * 65536));
        // The field has 12 fractional bits, so 0.5 is 2048 and every value in MAG is exact.
        for (double m : mag) b.putShort((short) Math.round(m * 4096));
        // Layout: iQ at 0, 3 and 6, iV at 9, 13 and 17, mag at 21, 23 and 25, status 0x0101 at 27,
        // clip counts 2 and 3 at 29 and 30, 31 bytes in all.
        return b.putShort((short) 0x0101).put((byte) 2).put((byte) 3).array();
    }

    /** The same snapshot with each field little-endian, as current firmware sends it. */
    static byte[] littleEndian(byte[] big) {
        byte[] out = big.clone();
        // Offset and length of each multi-byte field in that layout; the two one-byte clip counts
        // need no swap and are left unchanged.
        int[][] fields = {{0, 3}, {3, 3}, {6, 3}, {9, 4}, {13, 4}, {17, 4}, {21, 2}, {23, 2}, {25, 2}, {27, 2}};
        for (int[] f : fields) {
            for (int i = 0; i < f[1]; i++) out[f[0] + i] = big[f[0] + f[1] - 1 - i];
        }
        return out;
    }

    private static double[] degrees(double[] rad) {
        return new double[]{Math.toDegrees(rad[0]), Math.toDegrees(rad[1]), Math.toDegrees(rad[2])};
    }

    @Test
    public void snapshotGivesBackRateAccelerationAndField() {
        byte[] big = snapshot(GYR, ACC, MAG, 60);
        // Both byte orders must decode to the same values, and each pass gets its own copy of the
        // bytes.
        for (boolean swap : new boolean[]{false, true}) {
            XsDataPacket packet = PelbeliaDotParser.getXsDataPacket(PelbeliaDotParser.getDefaultDataProcessor(),
                    7, swap ? littleEndian(big) : big.clone(), swap);
            // Tolerances follow the step size: half of 1/65536 rad per sample at 60 Hz is about
            // 0.00046 rad/s, 0.026 deg/s, and likewise 0.00046 m/s^2 for acceleration.
            assertArrayEquals(degrees(GYR), PelbeliaDotParser.getCalibratedGyroscopeData(packet), 0.05);
            assertArrayEquals(ACC, PelbeliaDotParser.getCalibratedAcceleration(packet), 1e-3);
            assertArrayEquals(MAG, PelbeliaDotParser.getCalibratedMagneticField(packet), 1e-9);
            assertArrayEquals(new double[]{ACC[0] / 60, ACC[1] / 60, ACC[2] / 60},
                    PelbeliaDotParser.getVelocityIncrement(packet), 1e-4);
            double[] dq = PelbeliaDotParser.getOrientationIncrement(packet);
            // The rotation per sample is sqrt(1.89) / 60, about 0.0229 rad, so the quaternion's
            // half angle is about 0.0115.
            double half = Math.sqrt(0.36 + 1.44 + 0.09) / 60 / 2;
            assertEquals(Math.cos(half), dq[0], 1e-6);
            // The y part is sin(half) times the unit axis component -1.2 / sqrt(1.89).
            assertEquals(Math.sin(half) * -1.2 / Math.sqrt(1.89), dq[2], 1e-5);
        }
    }

    @Test
    public void snapshotAtAnotherRateAndOfWrongLength() {
        DataProcessor processor = PelbeliaDotParser.getDefaultDataProcessor(120);
        XsDataPacket packet = PelbeliaDotParser.getXsDataPacket(processor, 0, snapshot(GYR, ACC, MAG, 120), false);
        // At 120 Hz each raw step is worth twice the rate, so the tolerance doubles to 2e-3.
        assertArrayEquals(ACC, PelbeliaDotParser.getCalibratedAcceleration(packet), 2e-3);

        // A 30-byte input or a null processor gives null, and reading from a null packet gives a
        // zero vector.
        assertNull(PelbeliaDotParser.getXsDataPacket(processor, 0, new byte[30], false));
        assertNull(PelbeliaDotParser.getXsDataPacket(null, 0, snapshot(GYR, ACC, MAG, 60), false));
        assertArrayEquals(new double[3], PelbeliaDotParser.getCalibratedAcceleration(null), 0);
    }

    @Test
    public void sdiIncrementsGiveRateAndAcceleration() {
        // 90 deg/s at 60 Hz is 1.5 degrees per sample, given as a quaternion about z.
        double angle = Math.toRadians(90) / 60; // 90 deg/s about z
        double[] dq = {Math.cos(angle / 2), 0, 0, Math.sin(angle / 2)};
        double[] dv = {0.1, 0, -0.2};
        XsDataPacket packet = PelbeliaDotParser.getXsDataPacket(PelbeliaDotParser.getDefaultDataProcessor(), dq, dv);

        assertArrayEquals(new double[]{0, 0, 90}, PelbeliaDotParser.getCalibratedGyroscopeData(packet), 1e-9);
        // Velocity change times the 60 Hz rate: 0.1 gives 6 and -0.2 gives -12.
        assertArrayEquals(new double[]{6, 0, -12}, PelbeliaDotParser.getCalibratedAcceleration(packet), 1e-9);
        assertArrayEquals(dq, PelbeliaDotParser.getOrientationIncrement(packet), 1e-12);
    }

    @Test
    public void quaternionToEulerAndItsClamp() {
        double c = Math.cos(Math.toRadians(15)), s = Math.sin(Math.toRadians(15));
        // A 30-degree turn about z shows in the third element (yaw), one about x in the first
        // (roll).
        assertArrayEquals(new double[]{0, 0, 30},
                PelbeliaDotParser.quaternion2Euler(new float[]{(float) c, 0, 0, (float) s}), 1e-4);
        assertArrayEquals(new double[]{30, 0, 0},
                PelbeliaDotParser.quaternion2Euler(new float[]{(float) c, (float) s, 0, 0}), 1e-4);
        // Gimbal lock, with the asin argument pushed just past 1 by a non-unit quaternion.
        double[] lock = PelbeliaDotParser.quaternion2Euler(new float[]{0.7072f, 0, 0.7072f, 0});
        // With both parts 0.7072 the asin argument is about 1.0003, which would give NaN without
        // the clamp; pitch must come out as exactly 90.
        assertEquals(90, lock[1], 0);
        // An array shorter than four gives zeros rather than an exception.
        assertArrayEquals(new double[3], PelbeliaDotParser.quaternion2Euler(new float[3]), 0);
    }

    @Test
    public void deltaFrameNumberRoundsAndWraps() {
        // Treating the values as microseconds at a default 60 Hz, 25000 is 1.5 samples, rounded to
        // 2.
        assertEquals(2, PelbeliaDotParser.computeDeltaFrameNumber(1000, 1000 + 25000));
        // The first stamp is 6 below 2^32, so the wrapped difference is 233343 + 6 = 233349,
        // 14.0009 samples, giving 14.
        assertEquals(14, PelbeliaDotParser.computeDeltaFrameNumber(4294967290L, 10 + 233333));
        // At 120 Hz, 25000 is exactly 3 samples; a rate of 0 gives 0 rather than a division by
        // zero.
        assertEquals(3, PelbeliaDotParser.computeDeltaFrameNumber(0, 25000, 120));
        assertEquals(0, PelbeliaDotParser.computeDeltaFrameNumber(0, 25000, 0));
    }

    @Test
    public void integersSignExtendInBothByteOrders() {
        // Three signed 24-bit big-endian values: FF FF FE is -2, 7F FF FF the largest, 80 00 00
        // the smallest.
        assertArrayEquals(new int[]{-2, 0x7FFFFF, -8388608},
                PelbeliaDotParser.parseIq(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFE, 0x7F, (byte) 0xFF, (byte) 0xFF, (byte) 0x80, 0, 0}));
        // The same values with each triple's bytes reversed, read by the two-argument form.
        assertArrayEquals(new int[]{-2, 0x7FFFFF, -8388608},
                PelbeliaDotParser.parseIq(new byte[]{(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x7F, 0, 0, (byte) 0x80}, 0));
        // Eight bytes, one short of three values, give zeros instead of an exception.
        assertArrayEquals(new int[3], PelbeliaDotParser.parseIq(new byte[8]));
        // Signed 32-bit big-endian: all ones is -1 and 00 00 01 00 is 256.
        assertArrayEquals(new int[]{-1, 1, 256}, PelbeliaDotParser.parseIv(
                new byte[]{-1, -1, -1, -1, 0, 0, 0, 1, 0, 0, 1, 0}));
        // The status is read as a signed 16-bit value, so 0x8000 is -32768.
        assertEquals(-32768, PelbeliaDotParser.parseSnapshotStatus(new byte[]{(byte) 0x80, 0}));
        // The timestamp is an unsigned little-endian 32-bit value: 0x80000001 is 2147483649, not
        // negative.
        assertEquals(2147483649L, PelbeliaDotParser.parseTimestamp(new byte[]{1, 0, 0, (byte) 0x80}));
        // Little-endian shorts with 12 fractional bits: 0x1000 is 1.0 and 0xF800 is -0.5.
        assertArrayEquals(new double[]{1, -0.5, 0}, PelbeliaDotParser.parseCalibratedMag(new byte[]{0, 0x10, 0, (byte) 0xF8, 0, 0}, 0), 0);
    }
}
