/*
 * Checks the SDK's model helpers on their own: the payload table (byte counts, lookup from a set
 * of options, titles and mode groups), how PelbeliaDotData survives a Parcel round trip and
 * derives free acceleration from its quaternion and acceleration, the firmware-version rule, the
 * recording-state codes and the default FilterProfileInfo text. Each test builds its own objects,
 * so no state passes between them, and Robolectric supplies the Parcel.
 */
package com.pelbelia.dot.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.pelbelia.dot.android.sdk.events.PelbeliaDotData;
import com.pelbelia.dot.android.sdk.models.FilterProfileInfo;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotPayload;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotRecordingState;
import com.pelbelia.dot.android.sdk.utils.PelbeliaDotCompatibleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

/** The payload table, the data event, the compatibility rule and the recording states. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    @Test
    public void payloadBytesAndTypeLookup() {
        // Expected byte count for each payload type; a recording-data payload counts 0 bytes.
        assertEquals(63, PelbeliaDotPayload.getPayloadBytes(PelbeliaDotPayload.PAYLOAD_TYPE_DEFAULT));
        assertEquals(32, PelbeliaDotPayload.getPayloadBytes(PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_QUATERNION));
        assertEquals(36, PelbeliaDotPayload.getPayloadBytes(PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_QUATERNION));
        assertEquals(38, PelbeliaDotPayload.getPayloadBytes(PelbeliaDotPayload.PAYLOAD_TYPE_DELTA_QUANTITIES_WITH_MAG));
        assertEquals(0, PelbeliaDotPayload.getPayloadBytes(PelbeliaDotPayload.PAYLOAD_TYPE_RECORDING_DATA));

        // findPayloadType matches a whole set of options: status, Euler angles and free
        // acceleration together give the extended Euler type, while a set that fits no type, such
        // as quaternion plus status, gives -1.
        assertEquals(PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_EULER, PelbeliaDotPayload.findPayloadType(new HashSet<>(Arrays.asList(
                PelbeliaDotPayload.TD_OPTION_STATUS_AND_CLIP_DATA, PelbeliaDotPayload.TD_OPTION_ORIENTATION_EULER_ANGLES,
                PelbeliaDotPayload.TD_OPTION_FREE_ACC))));
        assertEquals(-1, PelbeliaDotPayload.findPayloadType(new HashSet<>(Arrays.asList(
                PelbeliaDotPayload.TD_OPTION_ORIENTATION_QUATERNION, PelbeliaDotPayload.TD_OPTION_STATUS_AND_CLIP_DATA))));
        assertEquals("Inertial Mode - High Fidelity", PelbeliaDotPayload.getPayloadTitle(PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_NO_MAG));
        // A type with no title, here PAYLOAD_TYPE_MFM, gives null rather than an empty string.
        assertNull(PelbeliaDotPayload.getPayloadTitle(PelbeliaDotPayload.PAYLOAD_TYPE_MFM));
        // The mode checks place free acceleration among the sensor-fusion types and leave the
        // default type outside them.
        assertTrue(PelbeliaDotPayload.isSensorFusionMode(PelbeliaDotPayload.PAYLOAD_TYPE_FREE_ACCELERATION));
        assertFalse(PelbeliaDotPayload.isSensorFusionMode(PelbeliaDotPayload.PAYLOAD_TYPE_DEFAULT));
        assertTrue(PelbeliaDotPayload.isInertialMode(PelbeliaDotPayload.PAYLOAD_TYPE_RATE_QUANTITIES_NO_MAG));
        assertTrue(PelbeliaDotPayload.isCustomMode(PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_4));
    }

    @Test
    public void dataSurvivesAParcelAndDropsBadArrays() {
        PelbeliaDotData data = new PelbeliaDotData();
        // A negative packet counter is expected back as Integer.MAX_VALUE after the round trip,
        // not as -2.
        data.setPacketCounter(-2);
        data.setSampleTimeFine(123456789L);
        data.setQuat(new float[]{1, 0, 0, 0});
        data.setAcc(new double[]{1, 2, 3});
        data.setIq(new int[]{-1, 2, 3});
        data.setDq(new double[]{1, 0, 0});   // wrong length: dropped
        data.setStatus(0x100);

        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // The parcel must be rewound to 0 before reading, or createFromParcel would start after
        // the written data.
        parcel.setDataPosition(0);
        PelbeliaDotData copy = PelbeliaDotData.CREATOR.createFromParcel(parcel);

        assertEquals(Integer.MAX_VALUE, copy.getPacketCounter());
        assertEquals(123456789L, copy.getSampleTimeFine());
        assertArrayEquals(new float[]{1, 0, 0, 0}, copy.getQuat(), 0);
        assertArrayEquals(new double[]{1, 2, 3}, copy.getAcc(), 0);
        assertArrayEquals(new int[]{-1, 2, 3}, copy.getIq());
        // The three-element dq was not kept, so the copy carries a four-element zero array
        // instead.
        assertArrayEquals(new double[4], copy.getDq(), 0);
        assertEquals(0x100, copy.getStatus());
    }

    @Test
    public void calibratedFreeAccelerationRotatesAndRemovesGravity() {
        PelbeliaDotData data = new PelbeliaDotData();
        // With no quaternion or acceleration set there is nothing to rotate, so the result is
        // null.
        assertNull(data.getCalFreeAcc());
        float s = (float) Math.sqrt(0.5);
        data.setQuat(new float[]{s, s, 0, 0});          // 90 degrees about x
        data.setAcc(new double[]{0, 9.8127, 1});         // gravity along y of the sensor
        // Rotating (0, 9.8127, 1) by 90 degrees about x gives (0, -1, 9.8127), and subtracting
        // 9.8127 on z leaves (0, -1, 0), so the no-argument form takes 9.8127 as gravity.
        assertArrayEquals(new float[]{0, -1, 0}, data.getCalFreeAcc(), 1e-5f);
        // With 9.0 as gravity, z keeps 9.8127 - 9.0 = 0.8127.
        assertArrayEquals(new float[]{0, -1, 0.8127f}, data.getCalFreeAcc(9.0), 1e-5f);
        // getFreeAcc is expected to give the same vector as the call with 9.0 just before.
        assertArrayEquals(new float[]{0, -1, 0.8127f}, data.getFreeAcc(), 1e-5f);
    }

    @Test
    public void firmwareCompatibilityRecordingStatesAndProfiles() {
        // A version passes only with three parts and a value above 1.0.0: 1.0.0 and 0.9.9 fail,
        // the two-part "2.0" and the empty string fail, and 1.0.1 and 2.0.0 pass.
        assertFalse(PelbeliaDotCompatibleUtil.isCompatibleFirmwareVersion("1.0.0"));
        assertFalse(PelbeliaDotCompatibleUtil.isCompatibleFirmwareVersion("0.9.9"));
        assertFalse(PelbeliaDotCompatibleUtil.isCompatibleFirmwareVersion("2.0"));
        assertFalse(PelbeliaDotCompatibleUtil.isCompatibleFirmwareVersion(""));
        assertTrue(PelbeliaDotCompatibleUtil.isCompatibleFirmwareVersion("1.0.1"));
        assertTrue(PelbeliaDotCompatibleUtil.isCompatibleFirmwareVersion("2.0.0"));

        // Every state's numeric code must lead back to the same state through valueOf(int).
        for (PelbeliaDotRecordingState state : PelbeliaDotRecordingState.values()) {
            assertEquals(state, PelbeliaDotRecordingState.valueOf(state.getState()));
        }
        // No state has code 3, so valueOf gives null rather than throwing.
        assertNull(PelbeliaDotRecordingState.valueOf(3));

        FilterProfileInfo info = new FilterProfileInfo();
        // A new FilterProfileInfo has index 0, property type PRIVATE, length 0 and a null name.
        assertEquals("Index: 0, PropertyType: PRIVATE, Length: 0, Name: null", info.toString());
    }
}
