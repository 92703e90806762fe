package com.pelbelia.dot.android.sdk.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pelbelia.dataprocessor.DataProcessor;
import com.pelbelia.dataprocessor.XsDataIdentifier;
import com.pelbelia.dataprocessor.XsDataPacket;
import com.pelbelia.dataprocessor.XsMessage;
import com.pelbelia.dataprocessor.XsQuaternion;
import com.pelbelia.dataprocessor.XsVector;
import com.pelbelia.dataprocessor.XsXbusMessageId;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The class to parse the BLE characteristic values.
 */
public class PelbeliaDotParser {
    private final static short DATA_PROCESSOR_PARAM_A = 16; // 0x0010
    private final static short DATA_PROCESSOR_PARAM_B = 24; // 0x0018
    private final static double DATA_PROCESSOR_PARAM_60HZ = 60; // 60hz
    private final static int SERIALIZED_SNAPSHOT_SIZE = 31;
    /**
     * Microseconds per frame at 60 Hz, about 16666.67.
     */
    private final static double FRAME_OUTPUT_RATE = (1/60.0)*1000*1000;

    private final static double RAD_TO_DEG = 180/Math.PI;
    private final static double DEG_TO_RAD = Math.PI/180;
    private final static double XS_MATH_ONE = 1;
    private final static double XS_MATH_TWO = 2;
    private final static double XS_MATH_MINUS_ONE = -1;
    private final static double XS_MATH_MINUS_HALF_PI = -(Math.PI*0.5);
    private final static double XS_MATH_HALF_PI = (Math.PI*0.5);
    private final static double SDI_DELTA_TIME = 0.016666999086737633;

    private final static double TWO_POW_TWELVE = Math.pow(2, 12);

    /*Load so libraries to make sure that the Data Processor works.*/
    static {
        // This runs when the class is first initialised. If the native library cannot be loaded,
        // the class fails to initialise and every method here becomes unusable, including the pure
        // byte parsers.
        System.loadLibrary("dataprocessor_java64");
    }

    /**
     * Parse orientation quaternion from the value array.
     *
     * @param values The value array.
     * @param offset The offset of index array.
     * @return An array of quaternion. e.g. {w, x, y, z}.
     */
    public static float[] parseOrienQuat(@NonNull byte[] values, int offset) {
        float[] quat = new float[4];

        // Reads four little-endian 32-bit floats in the order w, x, y, z from 16 bytes starting at
        // offset. Arrays.copyOfRange pads with zeros when the range runs past the end, so missing
        // bytes are read as zero rather than throwing, unless offset itself lies beyond the end.
        byte[] quatW = Arrays.copyOfRange(values, offset, offset + 4);
        quat[0] = ByteBuffer.wrap(quatW).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] quatX = Arrays.copyOfRange(values, offset + 4, offset + 8);
        quat[1] = ByteBuffer.wrap(quatX).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] quatY = Arrays.copyOfRange(values, offset + 8, offset + 12);
        quat[2] = ByteBuffer.wrap(quatY).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] quatZ = Arrays.copyOfRange(values, offset + 12, offset + 16);
        quat[3] = ByteBuffer.wrap(quatZ).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        return quat;
    }

    /**
     * Parse free acceleration from the value array.
     *
     * @param values The value array.
     * @param offset The offset of index array.
     * @return An array of free acceleration. e.g. {x, y, z}.
     */
    public static float[] parseFreeAcc(@NonNull byte[] values, int offset) {
        float[] acc = new float[3];

        byte[] freeAccX = Arrays.copyOfRange(values, offset, offset + 4);
        acc[0] = ByteBuffer.wrap(freeAccX).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] freeAccY = Arrays.copyOfRange(values, offset + 4, offset + 8);
        acc[1] = ByteBuffer.wrap(freeAccY).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] freeAccZ = Arrays.copyOfRange(values, offset + 8, offset + 12);
        acc[2] = ByteBuffer.wrap(freeAccZ).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        return acc;
    }

    /**
     * Concatenates two byte array
     *
     * @param input1 One of the input byte array, like {1, 2}
     * @param input2 One of the input byte array, like {3, 4}
     * @return The concatenated byte array, like {1, 2, 3, 4}
     */
    private static byte[] concatByteArrays(byte[] input1, byte[] input2) {
        // The result length is the sum of both inputs, and neither input is modified.
        byte[] result = new byte[input1.length + input2.length];
        System.arraycopy(input1, 0, result, 0, input1.length);
        System.arraycopy(input2, 0, result, input1.length, input2.length);
        return result;
    }

    /**
     * Extracts a single bit from a value at the given position.
     *
     * @param n The value to extract from
     * @param pos The position
     * @return The extracted bit
     */
    private static byte getBit(int n,int pos) {
        // Shifts right and keeps the lowest bit. Callers pass a byte, and its sign extension
        // leaves bit 7 unchanged.
        return (byte) ((n >> pos) & 1);
    }

    /**
     * Get count of data.
     *
     * @param characteristic The matched characteristic of {@link PelbeliaDotDevice} when records
     *                       arrive.
     * @param offset The offset of index array.
     * @return Count of data.
     */
    public static int getDataCount(@NonNull BluetoothGattCharacteristic characteristic, int offset) {
        // FORMAT_UINT32 comes back as an int, so counts of 2^31 or more come out negative.
        // getIntValue gives null when the value is too short, and unboxing that null throws
        // NullPointerException.
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
    }

    /**
     * Get the timestamp value.
     * Timestamp base unit is microsecond.
     *
     * @param values The response value array.
     * @return A long type of timestamp.
     */
    public static long parseTimestamp(@NonNull byte[] values) {
        return parseTimestamp(values, 0);
    }

    /**
     * Get the timestamp value.
     * Timestamp base unit is microsecond.
     *
     * @param values The response value array.
     * @param offset The offset of index array.
     * @return A long type of timestamp.
     */
    public static long parseTimestamp(@NonNull byte[] values, int offset) {
        long timestamp = 0;
        // The bytes are assembled little-endian into a long, and the & 0xFF masks keep each byte
        // unsigned, so the result lies in 0 to 4294967295. Bytes 01 00 00 80 give 2147483649, not
        // a negative number.
        timestamp |= values[3 + offset] & 0xFF;
        timestamp <<= 8;
        timestamp |= values[2 + offset] & 0xFF;
        timestamp <<= 8;
        timestamp |= values[1 + offset] & 0xFF;
        timestamp <<= 8;
        timestamp |= values[0 + offset] & 0xFF;
        return timestamp;
    }

    /**
     * Parse euler angles.
     *
     * @param values The value array.
     * @param offset The offset of index array.
     * @return Array index:
     *         0 - Represents an euler angle (x-axis)
     *         1 - Represents an euler angle (y-axis)
     *         2 - Represents an euler angle (z-axis)
     */
    public static double[] parseEuler(@NonNull byte[] values, int offset) {
        double[] euler = new double[3];

        byte[] eulerX = Arrays.copyOfRange(values, offset, offset + 4);
        // The floats are widened to double, so the precision is still that of a 32-bit float.
        euler[0] = ByteBuffer.wrap(eulerX).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] eulerY = Arrays.copyOfRange(values, offset + 4, offset + 8);
        euler[1] = ByteBuffer.wrap(eulerY).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] eulerZ = Arrays.copyOfRange(values, offset + 8, offset + 12);
        euler[2] = ByteBuffer.wrap(eulerZ).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        return euler;
    }

    /**
     * Parse velocity increment.
     *
     * @param values The value array.
     * @param offset The offset of index array.
     * @return An delta velocity array. e.g. {delta velocity x, delta velocity y, delta velocity z}.
     */
    public static double[] parseDv(@NonNull byte[] values, int offset) {
        double[] dV = new double[3];

        byte[] xDv = Arrays.copyOfRange(values, offset, offset + 4);
        dV[0] = ByteBuffer.wrap(xDv).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] yDv = Arrays.copyOfRange(values, offset + 4, offset + 8);
        dV[1] = ByteBuffer.wrap(yDv).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] zDv = Arrays.copyOfRange(values, offset + 8, offset + 12);
        dV[2] = ByteBuffer.wrap(zDv).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        return dV;
    }

    /**
     * Parse orientation increment.
     *
     * @param values The value array.
     * @param offset The offset of index array.
     * @return An delta quaternion array. e.g. {delta quaternion w, delta quaternion x, delta quaternion y, delta quaternion z}.
     */
    public static double[] parseDq(@NonNull byte[] values, int offset) {
        double[] dQ = new double[4];

        byte[] wDq = Arrays.copyOfRange(values, offset, offset + 4);
        dQ[0] = ByteBuffer.wrap(wDq).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] xDq = Arrays.copyOfRange(values, offset + 4, offset + 8);
        dQ[1] = ByteBuffer.wrap(xDq).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] yDq = Arrays.copyOfRange(values, offset + 8, offset + 12);
        dQ[2] = ByteBuffer.wrap(yDq).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] zDq = Arrays.copyOfRange(values, offset + 12, offset + 16);
        dQ[3] = ByteBuffer.wrap(zDq).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        return dQ;
    }

    /**
     * Parse calibrated magnetic field.
     *
     * @param characteristic The matched characteristic of {@link PelbeliaDotDevice} when records
     *                       arrive.
     * @param offset The offset of index array.
     * @return An array of magnetic field. e.g. {mag x, mag y, mag z}.
     */
    public static double[] parseCalibratedMag(@NonNull BluetoothGattCharacteristic characteristic, int offset) {
        double[] mag = new double[3];

        mag[0] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
        mag[1] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset+2);
        mag[2] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset+4);
        // The raw values are fixed point with 12 fractional bits: raw 4096 becomes 1.0 and raw
        // -2048 becomes -0.5.
        mag[0] = mag[0] / TWO_POW_TWELVE;
        mag[1] = mag[1] / TWO_POW_TWELVE;
        mag[2] = mag[2] / TWO_POW_TWELVE;

        return mag;
    }

    /**
     * Parse calibrated magnetic field.
     *
     * @param values The value array.
     * @param offset The offset of index array.
     * @return An array of magnetic field. e.g. {mag x, mag y, mag z}.
     */
    public static double[] parseCalibratedMag(@NonNull byte[] values, int offset) {
        double[] mag = new double[3];

        byte[] xMag = Arrays.copyOfRange(values, offset, offset + 2);
        // Each axis is a signed little-endian 16-bit value, in the range -32768 to 32767 before
        // scaling.
        mag[0] = ByteBuffer.wrap(xMag).order(ByteOrder.LITTLE_ENDIAN).getShort();

        byte[] yMag = Arrays.copyOfRange(values, offset + 2, offset + 4);
        mag[1] = ByteBuffer.wrap(yMag).order(ByteOrder.LITTLE_ENDIAN).getShort();

        byte[] zMag = Arrays.copyOfRange(values, offset + 4, offset + 6);
        mag[2] = ByteBuffer.wrap(zMag).order(ByteOrder.LITTLE_ENDIAN).getShort();

        // This uses the same 2^12 scaling as the characteristic overload, so both give equal
        // results for the same bytes.
        mag[0] = mag[0] / TWO_POW_TWELVE;
        mag[1] = mag[1] / TWO_POW_TWELVE;
        mag[2] = mag[2] / TWO_POW_TWELVE;

        return mag;
    }

    /**
     * Parse clip count.
     *
     * @param values The value array.
     * @param offset The offset of index array.
     * @return The clip count of accelerometer.
     */
    public static int parseClipCountAcc(@NonNull byte[] values, int offset) {
        // The byte is sign-extended, so the result lies in -128 to 127.
        return values[offset];
    }

    /**
     * Parse clip count.
     *
     * @param values The value array.
     * @param offset The offset of index array.
     * @return The clip count of gyroscope.
     */
    public static int parseClipCountGyr(@NonNull byte[] values, int offset) {
        return values[offset];
    }

    /**
     * Parse calibrated accelerometer.
     *
     * @param values The value array.
     * @param offset The offset of index array.
     * @return An array of accelerometer.
     */
    public static double[] parseAcceleration(@NonNull byte[] values, int offset) {
        double[] acc = new double[3];

        byte[] xAcc = Arrays.copyOfRange(values, offset, offset + 4);
        acc[0] = ByteBuffer.wrap(xAcc).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] yAcc = Arrays.copyOfRange(values, offset + 4, offset + 8);
        acc[1] = ByteBuffer.wrap(yAcc).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] zAcc = Arrays.copyOfRange(values, offset + 8, offset + 12);
        acc[2] = ByteBuffer.wrap(zAcc).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        return acc;
    }

    /**
     * Parse calibrated gyr.
     *
     * @param values The value array.
     * @param offset The offset of index array.
     * @return An array of gyr.
     */
    public static double[] parseAngularVelocity(@NonNull byte[] values, int offset) {
        double[] gyr = new double[3];

        byte[] xGyr = Arrays.copyOfRange(values, offset, offset + 4);
        gyr[0] = ByteBuffer.wrap(xGyr).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] yGyr = Arrays.copyOfRange(values, offset + 4, offset + 8);
        gyr[1] = ByteBuffer.wrap(yGyr).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        byte[] zGyr = Arrays.copyOfRange(values, offset + 8, offset + 12);
        gyr[2] = ByteBuffer.wrap(zGyr).order(ByteOrder.LITTLE_ENDIAN).getFloat();

        return gyr;
    }

    /**
     * Parse the value array and return an integer array of Iq.
     * The values are three big endian signed 24-bit integers.
     *
     * @param values measured Iq value, 9 bytes.
     * @return int[] parsed Iq.
     */
    public static int[] parseIq(byte[] values) {
        int[] iQ = new int[3];
        if (values == null){
            if (PelbeliaDotDebugger.DEBUG) Log.i(PelbeliaDotDebugger.TAG, "parseiQ() - values is null");
            return iQ;
        }

        // Null or a wrong length gives {0, 0, 0}, the same as a genuine all-zero reading.
        if (values.length != 9) {
            if (PelbeliaDotDebugger.DEBUG) Log.i(PelbeliaDotDebugger.TAG, "parseiQ() - The length of values is not correct");
            return iQ;
        }
        int offset = 0;
        // Sign-extends each big-endian 24-bit value to 32 bits by prepending 0xFF when bit 7 of
        // its first byte is set, else 0x00. Bytes FF FF FE become FF FF FF FE, which reads as -2.
        byte[] tmp = concatByteArrays(getBit(Arrays.copyOfRange(values, offset + 0, offset + 1)[0], 7) == 1 ? new byte[]{(byte) 0xFF} : new byte[]{(byte) 0x00}, Arrays.copyOfRange(values, offset + 0, offset + 3));
        iQ[0] = ByteBuffer.wrap(tmp).order(ByteOrder.BIG_ENDIAN).getInt();
        tmp = concatByteArrays(getBit(Arrays.copyOfRange(values, offset + 3, offset + 4)[0], 7) == 1 ? new byte[]{(byte) 0xFF} : new byte[]{(byte) 0x00}, Arrays.copyOfRange(values, offset + 3, offset + 6));
        iQ[1] = ByteBuffer.wrap(tmp).order(ByteOrder.BIG_ENDIAN).getInt();
        tmp = concatByteArrays(getBit(Arrays.copyOfRange(values, offset + 6, offset + 7)[0], 7) == 1 ? new byte[]{(byte) 0xFF} : new byte[]{(byte) 0x00}, Arrays.copyOfRange(values, offset + 6, offset + 9));
        iQ[2] = ByteBuffer.wrap(tmp).order(ByteOrder.BIG_ENDIAN).getInt();
        return iQ;
    }

    /**
     * Parse the value array and return an integer array of Iv.
     * The values are three big endian 32-bit integers.
     *
     * @param values measured Iv value, 12 bytes.
     * @return int[] parsed Iv.
     */
    public static int[] parseIv(byte[] values) {
        int[] iV = new int[3];
        if (values == null){
            if (PelbeliaDotDebugger.DEBUG) Log.i(PelbeliaDotDebugger.TAG, "parseiV() - values is null");
            return iV;
        }

        // Exactly 12 bytes are read as three signed big-endian ints, and any other length gives
        // {0, 0, 0}.
        if (values.length != 12) {
            if (PelbeliaDotDebugger.DEBUG) Log.i(PelbeliaDotDebugger.TAG, "parseiV() - The length of values is not correct");
            return iV;
        }
        int offset = 0;
        iV[0] = ByteBuffer.wrap(Arrays.copyOfRange(values, offset + 0, offset + 4)).order(ByteOrder.BIG_ENDIAN).getInt();
        iV[1] = ByteBuffer.wrap(Arrays.copyOfRange(values, offset + 4, offset + 8)).order(ByteOrder.BIG_ENDIAN).getInt();
        iV[2] = ByteBuffer.wrap(Arrays.copyOfRange(values, offset + 8, offset + 12)).order(ByteOrder.BIG_ENDIAN).getInt();
        return iV;
    }

    /**
     * Parse snapshot status value.
     *
     * @param values The value array.
     * @return The snapshot status value.
     */
    public static int parseSnapshotStatus(byte[] values) {
        if (values == null){
            if (PelbeliaDotDebugger.DEBUG) Log.i(PelbeliaDotDebugger.TAG, "parseSnapshotStatus() - values is null");
            return 0;
        }

        // Null or a length other than 2 returns 0, which cannot be told apart from a status of 0.
        if (values.length != 2) {
            if (PelbeliaDotDebugger.DEBUG) Log.i(PelbeliaDotDebugger.TAG, "parseSnapshotStatus() - The length of values is not correct");
            return 0;
        }
        // getShort is signed, so status words 0x8000 to 0xFFFF come back as -32768 to -1.
        return ByteBuffer.wrap(Arrays.copyOfRange(values, 0, 2)).order(ByteOrder.BIG_ENDIAN).getShort();
    }

    /**
     * Parse the value array and return an integer array of Iq.
     * The values are three little endian signed 24-bit integers.
     *
     * @param values measured Iq value
     * @param offset The offset of index array.
     * @return int[] parsed Iq.
     */
    public static int[] parseIq(@NonNull byte[] values, int offset) {
        int[] iQ = new int[3];
        byte[] tmp = new byte[4];

        tmp[0] = values[offset + 0];
        tmp[1] = values[offset + 1];
        tmp[2] = values[offset + 2];
        // The sign byte goes last here because the 24-bit value is little-endian. Bytes 00 00 80
        // become 00 00 80 FF, which reads as -8388608.
        tmp[3] = getBit(values[offset + 2], 7) == 1 ? (byte) 0xFF : (byte) 0x00;
        iQ[0] = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getInt();

        tmp[0] = values[offset + 3];
        tmp[1] = values[offset + 4];
        tmp[2] = values[offset + 5];
        tmp[3] = getBit(values[offset + 5], 7) == 1 ? (byte) 0xFF : (byte) 0x00;
        iQ[1] = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getInt();

        tmp[0] = values[offset + 6];
        tmp[1] = values[offset + 7];
        tmp[2] = values[offset + 8];
        tmp[3] = getBit(values[offset + 8], 7) == 1 ? (byte) 0xFF : (byte) 0x00;
        iQ[2] = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).getInt();

        return iQ;
    }

    /**
     * Parse the characteristic and return an integer array of Iv.
     *
     * @param characteristic The matched characteristic of {@link PelbeliaDotDevice} when records
     *                       arrive.
     * @param offset The offset of index array.
     * @return int[] parsed Iv.
     */
    public static int[] parseIv(@NonNull BluetoothGattCharacteristic characteristic, int offset) {
        int[] iV = new int[3];
        // getIntValue reads each signed 32-bit value little-endian, unlike the big-endian
        // parseIv(byte[]).
        iV[0] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, offset + 0);
        iV[1] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, offset + 4);
        iV[2] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT32, offset + 8);
        return iV;
    }

    /**
     * Parse snapshot status value.
     *
     * @param characteristic The matched characteristic of {@link PelbeliaDotDevice} when records
     *                       arrive.
     * @param offset The offset of index array.
     * @return The snapshot status value.
     */
    public static int parseSnapshotStatus(@NonNull BluetoothGattCharacteristic characteristic, int offset) {
        // getIntValue reads this signed 16-bit value little-endian, unlike the big-endian
        // byte-array overload.
        return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
    }

    /*------------------------------------------------------------------------------------------*/
    public static DataProcessor getDefaultDataProcessor() {
        // The default output rate is 60 Hz.
        return new DataProcessor(
                DATA_PROCESSOR_PARAM_A, // A
                DATA_PROCESSOR_PARAM_B,  // B
                DATA_PROCESSOR_PARAM_60HZ // 60Hz
        );
    }

    public static DataProcessor getDefaultDataProcessor(int outputRate) {
        // outputRate is widened to double for the constructor.
        return new DataProcessor(DATA_PROCESSOR_PARAM_A, DATA_PROCESSOR_PARAM_B, outputRate);
    }

    public static int computeDeltaFrameNumber(long prevSnapshotTimestamp, long currentSnapshotTimestamp) {
        /* Assume that the SDI and snapshot  have the same sample rate (60Hz in default
        if 2 timestamps are consecutive, the delta frame is equal to 1*/
        long deltaTime = currentSnapshotTimestamp - prevSnapshotTimestamp;
        // A current timestamp smaller than the previous one is treated as a wrap of the 32-bit
        // microsecond counter. For example, prev 4294967290 and current 10 give 10 + (4294967296 -
        // 2 - 4294967290) = 14.
        if (deltaTime < 0) deltaTime = currentSnapshotTimestamp + ((1L << 32) - 2 - prevSnapshotTimestamp);
        // Adding 0.5 before the int cast rounds non-negative deltas to the nearest frame. At about
        // 16666.67 µs per frame, a delta of 33333 gives 2.0 and a delta of 25000 gives 1.5, and
        // both end as 2.
        return (int) ((deltaTime / FRAME_OUTPUT_RATE) + 0.5);
    }

    public static int computeDeltaFrameNumber(long prevSnapshotTimestamp, long currentSnapshotTimestamp, int outputRate) {
        // A zero rate returns 0 frames before any frame period is computed from it.
        if (outputRate == 0) return 0;
        /* Assume that the SDI and snapshot  have the same sample rate (60Hz in default
        if 2 timestamps are consecutive, the delta frame is equal to 1*/
        long deltaTime = currentSnapshotTimestamp - prevSnapshotTimestamp;
        // This is the same wrap rule as the 60 Hz overload, so both give equal results when
        // outputRate is 60.
        if (deltaTime < 0) deltaTime = currentSnapshotTimestamp + ((1L << 32) - 2 - prevSnapshotTimestamp);

        // Calculate frame_output_rate for this outputRate
        double frameOutputRate = 1000000 / (double) outputRate;
        return (int) ((deltaTime / frameOutputRate) + 0.5);
    }

    /*
      The float value in the character and SDI package is little endian
      while the snapshot data is big endian
       */
    public static XsDataPacket getXsDataPacket(DataProcessor dataProcessor, long frameNumber, byte[] dataFromBle, boolean isChangeDataToBigEndian) {

        if (dataProcessor == null) return null;
        // Only a payload of exactly SERIALIZED_SNAPSHOT_SIZE (31) bytes is accepted, since the
        // fixed copy counts below assume that length.
        if (dataFromBle == null || dataFromBle.length != SERIALIZED_SNAPSHOT_SIZE) return null;

        if (PelbeliaDotDebugger.DEBUG) {
            Log.i(PelbeliaDotDebugger.TAG, "----------------------------------");
            Log.i(PelbeliaDotDebugger.TAG, "Start Data Processor dataFromBle length " + dataFromBle.length);
            Log.i(PelbeliaDotDebugger.TAG, "Start Data Processor frameNumber " + frameNumber);
            StringBuilder sb = new StringBuilder();
            for (byte aDataFromBle : dataFromBle) {
                sb.append(String.format("%02X", aDataFromBle));
            }
            Log.i(PelbeliaDotDebugger.TAG, "Start Data Processor dataFromBle " + sb.toString());
        }

        // The swap is done in place, so the caller's array is changed. Passing the same array
        // twice with the flag set swaps it back.
        if (isChangeDataToBigEndian) {
            changeSnapshotDataToBigEndian(dataFromBle);
        }

        //Setup the data into a struct for feeding to the data processor
        XsMessage xsMessage = new XsMessage(XsXbusMessageId.XMID_MtData2);
        // The message body is written at fixed indices: a short at 0, a byte at 2, a long at 3,
        // the frame number at 7 and the snapshot payload from 11. Every later index depends on
        // this layout, so field sizes and msgIndex must change together.
        xsMessage.setDataShort(XsDataIdentifier.XDI_AwindaSnapshot.swigValue(), 0);
        xsMessage.setDataByte((short) 46, 2);

        xsMessage.setDataLong(305419896, 3);
        xsMessage.setDataLong(frameNumber, 7);

        int dataIndex = 0;
        int msgIndex = 11;

        // Three 3-byte values, each padded with a zero byte
        for (int i = 0; i < 3; i++){
            for (int j = 0; j < 3; j++){
                xsMessage.setDataByte(dataFromBle[dataIndex],msgIndex++);
                dataIndex++;
            }
            xsMessage.setDataByte((short) 0,msgIndex++);
        }

        // Next 18 bytes copied as they are
        for (int i = 0; i < 18; i++){
            xsMessage.setDataByte(dataFromBle[dataIndex],msgIndex++);
            dataIndex++;
        }

        // 4 empty bytes
        xsMessage.setDataLong(0,msgIndex);
        msgIndex += 4;

        // Remaining bytes
        while (dataIndex < dataFromBle.length) {
            xsMessage.setDataByte(dataFromBle[dataIndex],msgIndex++);
            dataIndex++;
        }

        XsDataPacket packet = new XsDataPacket(xsMessage);
        boolean isProcessPacketSuccess = dataProcessor.processPacket(packet);

        // A packet without both increments returns null even when processPacket reported success.
        if (!packet.containsVelocityIncrement() || !packet.containsOrientationIncrement()) {
            return null;
        }

        if (PelbeliaDotDebugger.DEBUG) {
            Log.i(PelbeliaDotDebugger.TAG, "[Status output] Data Processor, isProcessPacketSuccess " + isProcessPacketSuccess);

            Log.i(PelbeliaDotDebugger.TAG, "Get the result: packet containsCalibratedAcceleration " + packet.containsCalibratedAcceleration());
            Log.i(PelbeliaDotDebugger.TAG, "Get the result: packet containsCalibratedGyroscopeData " + packet.containsCalibratedGyroscopeData());
            Log.i(PelbeliaDotDebugger.TAG, "Get the result: packet containsCalibratedMagneticField " + packet.containsCalibratedMagneticField());
            Log.i(PelbeliaDotDebugger.TAG, "Get the result: packet containsVelocityIncrement " + packet.containsVelocityIncrement());
            Log.i(PelbeliaDotDebugger.TAG, "Get the result: packet containsOrientationIncrement " + packet.containsOrientationIncrement());
            Log.i(PelbeliaDotDebugger.TAG, "Get the result: packet containsFrameRange " + packet.containsFrameRange());

            if (packet.containsCalibratedAcceleration()) Log.i(PelbeliaDotDebugger.TAG, "calibratedAcceleration x,y,z " + packet.calibratedAcceleration().value(0) + ", " + packet.calibratedAcceleration().value(1) + ", " + packet.calibratedAcceleration().value(2));
            if (packet.containsCalibratedGyroscopeData()) Log.i(PelbeliaDotDebugger.TAG, "calibratedGyroscopeData x,y,z " + packet.calibratedGyroscopeData().value(0) + ", " + packet.calibratedGyroscopeData().value(1) + ", " + packet.calibratedGyroscopeData().value(2));
            if (packet.containsCalibratedMagneticField()) Log.i(PelbeliaDotDebugger.TAG, "calibratedMagneticField x,y,z " + packet.calibratedMagneticField().value(0) + ", " + packet.calibratedMagneticField().value(1) + ", " + packet.calibratedMagneticField().value(2));
            if (packet.containsVelocityIncrement()) Log.i(PelbeliaDotDebugger.TAG, "velocityIncrement " + packet.velocityIncrement().value(0) + ", " + packet.velocityIncrement().value(1) + ", " + packet.velocityIncrement().value(2));
            if (packet.containsOrientationIncrement()) Log.i(PelbeliaDotDebugger.TAG, "orientationIncrement " + packet.orientationIncrement().w() + ", " + packet.orientationIncrement().x() + ", " + packet.orientationIncrement().y() + ", " + packet.orientationIncrement().z());
        }

        // A failed processPacket also yields null, but only after the debug output has been
        // written.
        return isProcessPacketSuccess ? packet : null;
    }

    // Reverses the byte order of each snapshot field in place
    private static void changeSnapshotDataToBigEndian(byte[] dataFromBle) {

        // The swaps assume this field layout: three 3-byte fields at 0, 3 and 6 (the middle byte
        // stays), three 4-byte fields at 9, 13 and 17, and four 2-byte fields at 21, 23, 25 and
        // 27. Bytes 29 and 30 are left as they are.
        byte temp = dataFromBle[0];
        dataFromBle[0] = dataFromBle[2];
        dataFromBle[2] = temp;

        temp = dataFromBle[3];
        dataFromBle[3] = dataFromBle[5];
        dataFromBle[5] = temp;

        temp = dataFromBle[6];
        dataFromBle[6] = dataFromBle[8];
        dataFromBle[8] = temp;

        temp = dataFromBle[9];
        dataFromBle[9] = dataFromBle[12];
        dataFromBle[12] = temp;

        temp = dataFromBle[10];
        dataFromBle[10] = dataFromBle[11];
        dataFromBle[11] = temp;

        temp = dataFromBle[13];
        dataFromBle[13] = dataFromBle[16];
        dataFromBle[16] = temp;

        temp = dataFromBle[14];
        dataFromBle[14] = dataFromBle[15];
        dataFromBle[15] = temp;

        temp = dataFromBle[17];
        dataFromBle[17] = dataFromBle[20];
        dataFromBle[20] = temp;

        temp = dataFromBle[18];
        dataFromBle[18] = dataFromBle[19];
        dataFromBle[19] = temp;

        temp = dataFromBle[21];
        dataFromBle[21] = dataFromBle[22];
        dataFromBle[22] = temp;

        temp = dataFromBle[23];
        dataFromBle[23] = dataFromBle[24];
        dataFromBle[24] = temp;

        temp = dataFromBle[25];
        dataFromBle[25] = dataFromBle[26];
        dataFromBle[26] = temp;

        temp = dataFromBle[27];
        dataFromBle[27] = dataFromBle[28];
        dataFromBle[28] = temp;
    }

    public static XsDataPacket getXsDataPacket(DataProcessor dataProcessor, double dQ[], double dV[]) {
        // dQ and dV are not null-checked. dQ needs at least four entries (w, x, y, z) and dV needs
        // three.
        if (dataProcessor == null) return null;

        if (PelbeliaDotDebugger.DEBUG) {
            Log.i(PelbeliaDotDebugger.TAG, "----------------------------------");

            Log.i(PelbeliaDotDebugger.TAG, "Start Data Processor dQ " + dQ[0] + ", " + dQ[1] + ", " + dQ[2] + ", " + dQ[3]);
            Log.i(PelbeliaDotDebugger.TAG, "Start Data Processor dV " + dV[0] + ", " + dV[1] + ", " + dV[2]);
        }

        XsDataPacket packet = new XsDataPacket();
        XsQuaternion dataForOrientationIncrement = new XsQuaternion();
        // The order is w, x, y, z, the same order getOrientationIncrement returns.
        dataForOrientationIncrement.assign(dQ[0],dQ[1],dQ[2],dQ[3]);
        packet.setOrientationIncrement(dataForOrientationIncrement);

        XsVector dataForVelocityIncrement = new XsVector(3);
        dataForVelocityIncrement.setValue(0,dV[0]);
        dataForVelocityIncrement.setValue(1,dV[1]);
        dataForVelocityIncrement.setValue(2,dV[2]);
        packet.setVelocityIncrement(dataForVelocityIncrement);

        boolean isProcessPacketSuccess = dataProcessor.processPacket(packet);

        // As in the snapshot overload, missing increments return null before success is
        // considered.
        if (!packet.containsVelocityIncrement() || !packet.containsOrientationIncrement()) return null;

        if (PelbeliaDotDebugger.DEBUG) {
            Log.i(PelbeliaDotDebugger.TAG, "[Status output] Data Processor, isProcessPacketSuccess " + isProcessPacketSuccess);

            Log.i(PelbeliaDotDebugger.TAG, "Get the result: packet containsCalibratedAcceleration " + packet.containsCalibratedAcceleration());
            Log.i(PelbeliaDotDebugger.TAG, "Get the result: packet containsCalibratedGyroscopeData " + packet.containsCalibratedGyroscopeData());
            Log.i(PelbeliaDotDebugger.TAG, "Get the result: packet containsVelocityIncrement " + packet.containsVelocityIncrement());
            Log.i(PelbeliaDotDebugger.TAG, "Get the result: packet containsOrientationIncrement " + packet.containsOrientationIncrement());
            Log.i(PelbeliaDotDebugger.TAG, "Get the result: packet containsFrameRange " + packet.containsFrameRange());

            if (packet.containsCalibratedAcceleration()) Log.i(PelbeliaDotDebugger.TAG, "calibratedAcceleration x,y,z " + packet.calibratedAcceleration().value(0) + ", " + packet.calibratedAcceleration().value(1) + ", " + packet.calibratedAcceleration().value(2));
            if (packet.containsCalibratedGyroscopeData()) Log.i(PelbeliaDotDebugger.TAG, "calibratedGyroscopeData x,y,z " + packet.calibratedGyroscopeData().value(0) + ", " + packet.calibratedGyroscopeData().value(1) + ", " + packet.calibratedGyroscopeData().value(2));
            if (packet.containsVelocityIncrement()) Log.i(PelbeliaDotDebugger.TAG, "velocityIncrement " + packet.velocityIncrement().value(0) + ", " + packet.velocityIncrement().value(1) + ", " + packet.velocityIncrement().value(2));
            if (packet.containsOrientationIncrement()) Log.i(PelbeliaDotDebugger.TAG, "orientationIncrement " + packet.orientationIncrement().w() + ", " + packet.orientationIncrement().x() + ", " + packet.orientationIncrement().y() + ", " + packet.orientationIncrement().z());
        }

        return isProcessPacketSuccess ? packet : null;
    }

    public static double[] getCalibratedAcceleration(XsDataPacket packet) {
        double[] acc = new double[3];
        // Without a packet or this field the result is {0, 0, 0}, never null.
        if (packet != null && packet.containsCalibratedAcceleration()) {
            XsVector data = packet.calibratedAcceleration();
            acc[0] = data.value(0);
            acc[1] = data.value(1);
            acc[2] = data.value(2);
        }
        return acc;
    }

    public static double[] getCalibratedGyroscopeData(XsDataPacket packet) {
        double[] gyr = new double[3];
        if (packet != null && packet.containsCalibratedGyroscopeData()) {
            XsVector data = packet.calibratedGyroscopeData();
            // Only the gyroscope getter converts units, from radians to degrees: 1 rad becomes
            // about 57.2958.
            gyr[0] = data.value(0) * RAD_TO_DEG;
            gyr[1] = data.value(1) * RAD_TO_DEG;
            gyr[2] = data.value(2) * RAD_TO_DEG;
        }
        return gyr;
    }

    public static double[] getCalibratedMagneticField(XsDataPacket packet) {
        double[] mag = new double[3];
        if (packet != null && packet.containsCalibratedMagneticField()) {
            XsVector data = packet.calibratedMagneticField();
            mag[0] = data.value(0);
            mag[1] = data.value(1);
            mag[2] = data.value(2);
        }
        return mag;
    }

    public static double[] getVelocityIncrement(XsDataPacket packet) {
        double[] dV = new double[3];
        if (packet != null && packet.containsVelocityIncrement()) {
            XsVector data = packet.velocityIncrement();
            dV[0] = data.value(0);
            dV[1] = data.value(1);
            dV[2] = data.value(2);
        }
        return dV;
    }

    public static double[] getOrientationIncrement(XsDataPacket packet) {
        double[] dQ = new double[4];
        // Missing data gives {0, 0, 0, 0}, not the identity quaternion.
        if (packet != null && packet.containsOrientationIncrement()) {
            XsQuaternion data = packet.orientationIncrement();
            dQ[0] = data.w();
            dQ[1] = data.x();
            dQ[2] = data.y();
            dQ[3] = data.z();
        }
        return dQ;
    }

    public static double[] quaternion2Euler(float[] quaternion) {
        double[] euler = new double[3];
        // Null or a length other than 4 returns {0, 0, 0}.
        if (quaternion == null || quaternion.length != 4) {
            if (PelbeliaDotDebugger.DEBUG) Log.i(PelbeliaDotDebugger.TAG, "Quaternion2Euler() - The length of quaternion array should be 4");
            return euler;
        }

        double pitch = 0, roll = 0, yaw = 0;
        float w = quaternion[0];
        float x = quaternion[1];
        float y = quaternion[2];
        float z = quaternion[3];

        double sqw = w * w;
        double dphi = 2.0 * (sqw + z * z) - 1.0;
        double dpsi = 2.0 * (sqw + x * x) - 1.0;
        // The angles are returned in degrees in the order roll, pitch, yaw. atan2 keeps roll and
        // yaw within -180 to 180.
        roll = Math.atan2(2.0 * (w * x + y * z), dphi) * RAD_TO_DEG;

        // The clamp stops rounding that pushes the argument just past ±1 from turning pitch into
        // NaN, so pitch stays within -90 to 90.
        pitch = -xsMathAsinClamped(2.0 * (x * z - w * y)) * RAD_TO_DEG;

        yaw = Math.atan2(2.0 * (w * z + x * y), dpsi) * RAD_TO_DEG;

        euler[0] = roll;
        euler[1] = pitch;
        euler[2] = yaw;

        return euler;
    }

    private static double xsMathAsinClamped(double arg) {
        // Arguments at or below -1 map to -π/2 and those at or above 1 map to π/2, where Math.asin
        // would return NaN.
        if (arg <= XS_MATH_MINUS_ONE)
            return XS_MATH_MINUS_HALF_PI;
        if (arg >= XS_MATH_ONE)
            return XS_MATH_HALF_PI;
        return Math.asin(arg);
    }
}
