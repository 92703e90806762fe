package com.pelbelia.dot.android.sdk.models;

import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.RestrictTo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The supported package types of Pelbelia Dot.
 */
public final class PelbeliaDotPayload {
    private static final String TAG = PelbeliaDotPayload.class.getSimpleName();

    /**
     *The bytes size of the timestamp.
     */
    private static final int TIMESTAMP_BYTE_SIZE = 4;

    /**
     * The supported transmit data options of Pelbelia DOT.
     */
    /**
     *Unknown option.
     */
    public static final int TD_OPTION_UNKNOWN = -1;
    /**
     *Default option.
     */
    private static final int TD_OPTION_DEFAULT = 0;
    /**
     *High fidelity for Acc & Gyr.
     */
    public static final int TD_OPTION_ACC_GYR_HIGH_FIDELITY = 0X0001;
    /**
     *Delta quantities for Acc & Gyr.
     */
    public static final int TD_OPTION_ACC_GYR_DELTA_QUANTITIES = 0X0002;
    /**
     *Rate quantities for Acc & Gyr.
     */
    public static final int TD_OPTION_ACC_GYR_RATE_QUANTITIES = 0X0003;
    /**
     *The magnetic field.
     */
    public static final int TD_OPTION_MAGNETIC_FIELD = 0X0004;
    /**
     *Quaternion format Orientation data.
     */
    public static final int TD_OPTION_ORIENTATION_QUATERNION = 0X0005;
    /**
     *Euler format Orientation data.
     */
    public static final int TD_OPTION_ORIENTATION_EULER_ANGLES = 0X0006;
    /**
     *Free acceleration.
     */
    public static final int TD_OPTION_FREE_ACC = 0X0007;
    /**
     *Status and clip count.
     */
    public static final int TD_OPTION_STATUS_AND_CLIP_DATA = 0X0008;
    /**
     *MFM option.
     */
    private static final int TD_OPTION_MFM = 0x0009;
    /*
      Custom options.
     */
    public static final int TD_OPTION_CUSTOM_1 = 0x000A;
    public static final int TD_OPTION_CUSTOM_2 = 0x000B;
    public static final int TD_OPTION_CUSTOM_3 = 0x000C;
    public static final int TD_OPTION_CUSTOM_4 = 0x000D;

    /**
     * Map specifies every subitem of sensor data transmit option stands for how many bytes should be stored in payload.
     */
    private static final SparseIntArray TRANSMIT_DATA_OPTIONS_PAYLOAD_MAP = new SparseIntArray() {
        {
            // Every option size here includes one 4-byte timestamp; getPayloadBytes removes the
            // duplicates when options are combined. The default option, 63 bytes, equals
            // LONG_PAYLOAD_LENGTH.
            put(TD_OPTION_DEFAULT, 63);
            put(TD_OPTION_ACC_GYR_HIGH_FIDELITY, 29);
            put(TD_OPTION_ACC_GYR_DELTA_QUANTITIES, 32);
            put(TD_OPTION_ACC_GYR_RATE_QUANTITIES, 28);
            put(TD_OPTION_MAGNETIC_FIELD, 10);
            put(TD_OPTION_ORIENTATION_QUATERNION, 20);
            put(TD_OPTION_ORIENTATION_EULER_ANGLES, 16);
            put(TD_OPTION_FREE_ACC, 16);
            put(TD_OPTION_STATUS_AND_CLIP_DATA, 8);
            // Custom option 1, 40 bytes, equals MEDIATE_PAYLOAD_LENGTH.
            put(TD_OPTION_CUSTOM_1, 40);
            put(TD_OPTION_CUSTOM_2, 34);
            put(TD_OPTION_CUSTOM_3, 32);
            // TD_OPTION_MFM has no entry, so SparseIntArray.get returns 0 for it and
            // getPayloadBytes(PAYLOAD_TYPE_MFM) is 0.
            put(TD_OPTION_CUSTOM_4, 51);
        }
    };

    /**
     * All supported package types of the Pelbelia Dot devices.
     *
     * This type may store in records, do not change the meaning of a type number.
     *
     * @see PelbeliaDotDeviceCallback#onPelbeliaDotDataChanged(String, PelbeliaDotData)
     */
    /**
     *Unknown payload type.
     */
    public static final int PAYLOAD_TYPE_UNKNOWN = -1;
    /**
     *Default payload type.
     */
    public static final int PAYLOAD_TYPE_DEFAULT = 0;
    /**
     *High fidelity with magnetic package.
     */
    public static final int PAYLOAD_TYPE_HIGH_FIDELITY_WITH_MAG = 0x01;
    /**
     *Quaternion including FreeAcc, Status and Clipcount.
     */
    public static final int PAYLOAD_TYPE_EXTENDED_QUATERNION = 0x02;
    /**
     *Quaternion including FreeAcc.
     */
    public static final int PAYLOAD_TYPE_COMPLETE_QUATERNION = 0x03;
    /**
     *Euler without Magnetic, FreeAcc, Status and Clipcount.
     */
    public static final int PAYLOAD_TYPE_ORIENTATION_EULER = 0x04;
    /**
     *Quaternion without Magnetic, FreeAcc, Status and Clipcount.
     */
    public static final int PAYLOAD_TYPE_ORIENTATION_QUATERNION = 0x05;
    /**
     *Free acceleration.
     */
    public static final int PAYLOAD_TYPE_FREE_ACCELERATION = 0x06;
    /**
     *Extended Euler including FreeAcc, Status and Clipcount.
     */
    public static final int PAYLOAD_TYPE_EXTENDED_EULER = 0x07;
    /**
     *MFM data.
     */
    public static final int PAYLOAD_TYPE_MFM = 0x0F;
    /**
     *Euler including FreeAcc.
     */
    public static final int PAYLOAD_TYPE_COMPLETE_EULER = 0x10;
    /**
     *High fidelity without magnetic.
     */
    public static final int PAYLOAD_TYPE_HIGH_FIDELITY_NO_MAG = 0x11;
    /**
     *Delta quantities with magnetic.
     */
    public static final int PAYLOAD_TYPE_DELTA_QUANTITIES_WITH_MAG = 0x12;
    /**
     *Delta quantities without magnetic.
     */
    public static final int PAYLOAD_TYPE_DELTA_QUANTITIES_NO_MAG = 0x13;
    /**
     *Rate quantities with magnetic.
     */
    public static final int PAYLOAD_TYPE_RATE_QUANTITIES_WITH_MAG = 0x14;
    /**
     *Rate quantities without magnetic.
     */
    public static final int PAYLOAD_TYPE_RATE_QUANTITIES_NO_MAG = 0x15;
    /*
      Custom Modes.
     */
    /**
     * Custom mode 1.
     */
    public static final int PAYLOAD_TYPE_CUSTOM_MODE_1 = 0x16;
    /**
     * Custom mode 2.
     */
    public static final int PAYLOAD_TYPE_CUSTOM_MODE_2 = 0x17;
    /**
     * Custom mode 3.
     */
    public static final int PAYLOAD_TYPE_CUSTOM_MODE_3 = 0x18;
    /**
     * Custom mode 4.
     */
    public static final int PAYLOAD_TYPE_CUSTOM_MODE_4 = 0x19;

   /**
    *It is a flag that implies record data.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final int PAYLOAD_TYPE_RECORDING_DATA = 666;

    /**
     * Map specifies the types of marked packages, each type contains a give payload type and which subitems will process.
     */
    private static final SparseArray<HashSet<Integer>> TYPE_PAYLOAD_MAP = new SparseArray<HashSet<Integer>>() {
        {
            // Each option set is distinct from every other, so findPayloadType maps a set back to
            // exactly one payload type. A new entry must not reuse an existing combination.
            put(PelbeliaDotPayload.PAYLOAD_TYPE_DEFAULT, new HashSet<>(Collections.singletonList(TD_OPTION_DEFAULT)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_QUATERNION, new HashSet<>(Arrays.asList(TD_OPTION_ORIENTATION_QUATERNION, TD_OPTION_FREE_ACC)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_EULER, new HashSet<>(Arrays.asList(TD_OPTION_ORIENTATION_EULER_ANGLES, TD_OPTION_FREE_ACC)));
            // This set has three options, so two timestamps are removed: 20 + 16 + 8 - 2 * 4 = 36,
            // equal to TD_EXTENDED_LENGTH.
            put(PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_QUATERNION, new HashSet<>(Arrays.asList(TD_OPTION_ORIENTATION_QUATERNION, TD_OPTION_FREE_ACC, TD_OPTION_STATUS_AND_CLIP_DATA)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_ORIENTATION_EULER, new HashSet<>(Collections.singletonList(TD_OPTION_ORIENTATION_EULER_ANGLES)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_ORIENTATION_QUATERNION, new HashSet<>(Collections.singletonList(TD_OPTION_ORIENTATION_QUATERNION)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_FREE_ACCELERATION, new HashSet<>(Collections.singletonList(TD_OPTION_FREE_ACC)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_EULER, new HashSet<>(Arrays.asList(TD_OPTION_ORIENTATION_EULER_ANGLES, TD_OPTION_FREE_ACC, TD_OPTION_STATUS_AND_CLIP_DATA)));
            // MFM is the only type in this map with no title entry, so
            // getPayloadTitle(PAYLOAD_TYPE_MFM) returns null.
            put(PelbeliaDotPayload.PAYLOAD_TYPE_MFM, new HashSet<>(Collections.singletonList(TD_OPTION_MFM)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_WITH_MAG, new HashSet<>(Arrays.asList(TD_OPTION_ACC_GYR_HIGH_FIDELITY, TD_OPTION_MAGNETIC_FIELD)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_NO_MAG, new HashSet<>(Collections.singletonList(TD_OPTION_ACC_GYR_HIGH_FIDELITY)));
            // 32 + 10 - 4 = 38, equal to TD_DELTA_QUANTITIES_LENGTH.
            put(PelbeliaDotPayload.PAYLOAD_TYPE_DELTA_QUANTITIES_WITH_MAG, new HashSet<>(Arrays.asList(TD_OPTION_ACC_GYR_DELTA_QUANTITIES, TD_OPTION_MAGNETIC_FIELD)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_DELTA_QUANTITIES_NO_MAG, new HashSet<>(Collections.singletonList(TD_OPTION_ACC_GYR_DELTA_QUANTITIES)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_RATE_QUANTITIES_WITH_MAG, new HashSet<>(Arrays.asList(TD_OPTION_ACC_GYR_RATE_QUANTITIES, TD_OPTION_MAGNETIC_FIELD)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_RATE_QUANTITIES_NO_MAG, new HashSet<>(Collections.singletonList(TD_OPTION_ACC_GYR_RATE_QUANTITIES)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_1, new HashSet<>(Collections.singletonList(TD_OPTION_CUSTOM_1)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_2, new HashSet<>(Collections.singletonList(TD_OPTION_CUSTOM_2)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_3, new HashSet<>(Collections.singletonList(TD_OPTION_CUSTOM_3)));
            put(PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_4, new HashSet<>(Collections.singletonList(TD_OPTION_CUSTOM_4)));
        }
    };

    private static final String PAYLOAD_TYPE_TITLE_DEFAULT = "Default";
    private static final String PAYLOAD_TYPE_TITLE_COMPLETE_QUATERNION = "Sensor fusion Mode - Complete (Quaternion)";
    private static final String PAYLOAD_TYPE_TITLE_COMPLETE_EULER = "Sensor fusion Mode - Complete (Euler)";
    private static final String PAYLOAD_TYPE_TITLE_EXTENDED_QUATERNION = "Sensor fusion Mode - Extended (Quaternion)";
    private static final String PAYLOAD_TYPE_TITLE_ORIENTATION_EULER = "Sensor fusion Mode - Orientation (Euler)";
    private static final String PAYLOAD_TYPE_TITLE_ORIENTATION_QUATERNION = "Sensor fusion Mode - Orientation (Quaternion)";
    private static final String PAYLOAD_TYPE_TITLE_FREE_ACCELERATION = "Sensor fusion Mode - Free acceleration";
    private static final String PAYLOAD_TYPE_TITLE_EXTENDED_EULER = "Sensor fusion Mode - Extended (Euler)";
    private static final String PAYLOAD_TYPE_TITLE_HIGH_FIDELITY_WITH_MAG = "Inertial Mode - High Fidelity (with mag)";
    private static final String PAYLOAD_TYPE_TITLE_HIGH_FIDELITY_NO_MAG = "Inertial Mode - High Fidelity";
    private static final String PAYLOAD_TYPE_TITLE_DELTA_QUANTITIES_WITH_MAG = "Inertial Mode - Delta quantities (with mag)";
    private static final String PAYLOAD_TYPE_TITLE_DELTA_QUANTITIES_NO_MAG = "Inertial Mode - Delta quantities";
    private static final String PAYLOAD_TYPE_TITLE_RATE_QUANTITIES_WITH_MAG = "Inertial Mode - Rate quantities (with mag)";
    private static final String PAYLOAD_TYPE_TITLE_RATE_QUANTITIES_NO_MAG = "Inertial Mode - Rate quantities";

    private static final String PAYLOAD_TYPE_TITLE_CUSTOM_MODE_1 = "Custom Modes - Custom Mode 1";
    private static final String PAYLOAD_TYPE_TITLE_CUSTOM_MODE_2 = "Custom Modes - Custom Mode 2";
    private static final String PAYLOAD_TYPE_TITLE_CUSTOM_MODE_3 = "Custom Modes - Custom Mode 3";
    private static final String PAYLOAD_TYPE_TITLE_CUSTOM_MODE_4 = "Custom Modes - Custom Mode 4";

    /**
     * Title map specifies the payload type titles.
     */
    private static final SparseArray<String> TYPE_PAYLOAD_TITLE_MAP = new SparseArray<String>() {
        {
            // Only types listed here have a title. UNKNOWN, MFM and RECORDING_DATA have none.
            put(PelbeliaDotPayload.PAYLOAD_TYPE_DEFAULT, PAYLOAD_TYPE_TITLE_DEFAULT);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_QUATERNION, PAYLOAD_TYPE_TITLE_COMPLETE_QUATERNION);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_EULER, PAYLOAD_TYPE_TITLE_COMPLETE_EULER);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_QUATERNION, PAYLOAD_TYPE_TITLE_EXTENDED_QUATERNION);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_ORIENTATION_EULER, PAYLOAD_TYPE_TITLE_ORIENTATION_EULER);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_ORIENTATION_QUATERNION, PAYLOAD_TYPE_TITLE_ORIENTATION_QUATERNION);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_FREE_ACCELERATION, PAYLOAD_TYPE_TITLE_FREE_ACCELERATION);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_EULER, PAYLOAD_TYPE_TITLE_EXTENDED_EULER);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_WITH_MAG, PAYLOAD_TYPE_TITLE_HIGH_FIDELITY_WITH_MAG);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_NO_MAG, PAYLOAD_TYPE_TITLE_HIGH_FIDELITY_NO_MAG);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_DELTA_QUANTITIES_WITH_MAG, PAYLOAD_TYPE_TITLE_DELTA_QUANTITIES_WITH_MAG);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_DELTA_QUANTITIES_NO_MAG, PAYLOAD_TYPE_TITLE_DELTA_QUANTITIES_NO_MAG);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_RATE_QUANTITIES_WITH_MAG, PAYLOAD_TYPE_TITLE_RATE_QUANTITIES_WITH_MAG);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_RATE_QUANTITIES_NO_MAG, PAYLOAD_TYPE_TITLE_RATE_QUANTITIES_NO_MAG);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_1, PAYLOAD_TYPE_TITLE_CUSTOM_MODE_1);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_2, PAYLOAD_TYPE_TITLE_CUSTOM_MODE_2);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_3, PAYLOAD_TYPE_TITLE_CUSTOM_MODE_3);
            put(PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_4, PAYLOAD_TYPE_TITLE_CUSTOM_MODE_4);
        }
    };

    /**
     * Every type of payload has a fixed length, before allocating memory need to get this length at first.
     */
    static final int MEASUREMENT_DATA_INERTIAL_LENGTH = 35;
    static final int MEASUREMENT_DATA_ORIENTATION_LENGTH = 36;
    static final int LONG_PAYLOAD_LENGTH = 63;
    static final int MEDIATE_PAYLOAD_LENGTH = 40;
    static final int SHORT_PAYLOAD_LENGTH = 20;
    /**
     * 20 (quaternion) + 16 (free acc) - 4 (shared timestamp) = 32.
     */
    private static final int TD_COMPLETE_QUATERNION_LENGTH = 32;
    /**
     * 16 (Euler) + 16 (free acc) - 4 (shared timestamp) = 28.
     */
    private static final int TD_COMPLETE_EULER_LENGTH = 28;
    private static final int TD_EXTENDED_LENGTH = 36;
    private static final int TD_ORIENTATION_EULER_LENGTH = 16;
    private static final int TD_ORIENTATION_QUATERNION_LENGTH = 20;
    private static final int TD_FREE_ACCELERATION_LENGTH = 16;
    private static final int TD_MFM_LENGTH = 26;
    private static final int TD_HIGH_FIDELITY_LENGTH = 31;
    private static final int TD_HIGH_FIDELITY_NO_MAG_LENGTH = 25;
    private static final int TD_DELTA_QUANTITIES_LENGTH = 38;
    private static final int TD_DELTA_QUANTITIES_NO_MAG_LENGTH = 32;
    /**
     * 28 (rate) + 10 (mag) - 4 (shared timestamp) = 34.
     */
    private static final int TD_RATE_QUANTITIES_LENGTH = 34;
    private static final int TD_RATE_QUANTITIES_NO_MAG_LENGTH = 28;

    /**
     * Check if payload type is sensor fusion mode or not.
     *
     * @param type Payload type.
     * @return True if it is sensor fusion mode.
     */
    public static boolean isSensorFusionMode(int type) {
        // DEFAULT, MFM and the custom modes are excluded, so they belong to no fusion group.
        return (type == PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_QUATERNION) ||
                (type == PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_EULER) ||
                (type == PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_QUATERNION) ||
                (type == PelbeliaDotPayload.PAYLOAD_TYPE_ORIENTATION_EULER) ||
                (type == PelbeliaDotPayload.PAYLOAD_TYPE_ORIENTATION_QUATERNION) ||
                (type == PelbeliaDotPayload.PAYLOAD_TYPE_FREE_ACCELERATION) ||
                (type == PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_EULER);
    }

    /**
     * Check if payload type is inertial mode or not.
     *
     * @param type Payload type.
     * @return True if it is inertial mode.
     */
    public static boolean isInertialMode(int type) {
        // The with-mag and no-mag variants both count. DEFAULT and MFM are neither inertial nor
        // fusion.
        return (type == PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_WITH_MAG) ||
                (type == PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_NO_MAG) ||
                (type == PelbeliaDotPayload.PAYLOAD_TYPE_DELTA_QUANTITIES_WITH_MAG) ||
                (type == PelbeliaDotPayload.PAYLOAD_TYPE_DELTA_QUANTITIES_NO_MAG) ||
                (type == PelbeliaDotPayload.PAYLOAD_TYPE_RATE_QUANTITIES_WITH_MAG) ||
                (type == PelbeliaDotPayload.PAYLOAD_TYPE_RATE_QUANTITIES_NO_MAG);
    }

    /**
     * Check if payload type is custom mode or not.
     *
     * @param type Payload type.
     * @return True if it is custom mode.
     */
    public static boolean isCustomMode(int type) {
        // Only the four custom mode types, 0x16 to 0x19, count; the TD_OPTION_CUSTOM values 0x0A
        // to 0x0D do not.
        return (type == PAYLOAD_TYPE_CUSTOM_MODE_1) ||
                (type == PAYLOAD_TYPE_CUSTOM_MODE_2) ||
                (type == PAYLOAD_TYPE_CUSTOM_MODE_3) ||
                (type == PAYLOAD_TYPE_CUSTOM_MODE_4);
    }

    /**
     * Get a payload type title
     *
     * @param payloadType the payload type
     * @return the payload title
     */
    public static String getPayloadTitle(int payloadType) {
        // SparseArray.get returns null when a type has no title, so callers must handle null.
        return TYPE_PAYLOAD_TITLE_MAP.get(payloadType);
    }

    /**
     * Find a proper payload type depend on the option combination set.
     *
     * @param combinationSet The option combination.
     * @return The proper payload type, -1 if no type found.
     */
    public static int findPayloadType(HashSet<Integer> combinationSet) {
        // Linear scan in ascending key order. Because the sets are distinct, the first match is
        // the only possible match.
        for (int i = 0; i < TYPE_PAYLOAD_MAP.size(); i++) {
            int key = TYPE_PAYLOAD_MAP.keyAt(i);
            Set<Integer> set = TYPE_PAYLOAD_MAP.get(key);
            // Only exact set equality matches, and element order does not matter. A subset or
            // superset fails; for example, {quaternion, status} gives -1 even though extended
            // quaternion contains both. A null or empty set also gives -1.
            if (set.equals(combinationSet)) {
                return key;
            }
        }
        return PAYLOAD_TYPE_UNKNOWN;
    }

    /**
     * Get the payload analog bytes.
     *
     * @param type Payload type.
     * @return payload bytes.
     */
    public static int getPayloadBytes(int type) {
        // An unknown type, including PAYLOAD_TYPE_RECORDING_DATA, has no option set and yields 0
        // bytes.
        int retVal = 0;
        int count = 0;
        Set<Integer> combinationSet = TYPE_PAYLOAD_MAP.get(type);
        if (combinationSet != null) {
            for (int option : combinationSet) {
                retVal += TRANSMIT_DATA_OPTIONS_PAYLOAD_MAP.get(option);
                // The first option keeps its timestamp and each later one drops 4 bytes, so the
                // shared timestamp is counted once. HashSet order does not matter because only the
                // count is used. For example, complete quaternion gives 20 + 16 - 4 = 32.
                if (++count > 1) {
                    retVal -= TIMESTAMP_BYTE_SIZE;
                }
            }
        }
        return retVal;
    }
}
