package com.pelbelia.dot.android.sdk.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RestrictTo;

import com.pelbelia.dot.android.sdk.models.PelbeliaDotDevice;

import java.util.UUID;

import static com.pelbelia.dot.android.sdk.utils.PelbeliaDotDebugger.DEBUG;

/**
 * The compatible util provides some static methods invoked by SDK.
 */
public class PelbeliaDotCompatibleUtil {
    private final static String TAG = PelbeliaDotCompatibleUtil.class.getSimpleName();

    /**
     * Check if the firmware version of the device is compatible with SDK.
     *
     * @param device The information of the device.
     * @return True Compatible, false Incompatible.
     */
    public static boolean isCompatibleFirmwareVersion(PelbeliaDotDevice device) {
        if (device == null) return false;

        String firmwareVersion = device.getFirmwareVersion();

        return isCompatibleFirmwareVersion(firmwareVersion);
    }

    /**
     * Check if the firmware version of the device is compatible with SDK.
     *
     * @param firmwareVersion The firmware version of the device.
     * @return True Compatible, false Incompatible.
     */
    public static boolean isCompatibleFirmwareVersion(String firmwareVersion) {
        // A null or empty version string counts as incompatible and is never parsed.
        if (firmwareVersion == null || TextUtils.isEmpty(firmwareVersion)) return false;

        String[] versions = firmwareVersion.split("\\.");

        if (versions.length < 3) {
            return false;
        }

        int majorNum = Integer.parseInt(versions[0]);
        int minorNum = Integer.parseInt(versions[1]);
        int revisionNum = Integer.parseInt(versions[2]);

        if (DEBUG) Log.d(TAG, "isCompatibleFirmwareVersion " + majorNum + "." + minorNum + "." + revisionNum);

        // Only a major version below 1, or exactly 1.0.0, is incompatible. Every other version
        // passes, for example 1.0.1, 1.1.0 and 2.0.0.
        if (majorNum < 1 || (majorNum == 1 && minorNum == 0 && revisionNum == 0)) {
            return false;
        }

        return true;
    }

    /**
     * Check if the firmware version of the device supports heading reset.
     *
     * @param gatt     Bluetooth gatt connection.
     * @param service   The measurement service uuid.
     * @param charReset The heading reset characteristic uuid.
     * @return True Compatible, false Incompatible.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static boolean isSupportedHeadingReset(BluetoothGatt gatt, UUID service, UUID charReset) {
        // Support is judged only by whether the reset characteristic exists under the given
        // service. A null connection, missing service or missing characteristic all give false.
        if (gatt != null) {
            BluetoothGattService measurementService = gatt.getService(service);
            if (measurementService != null) {
                BluetoothGattCharacteristic headingReset = measurementService.getCharacteristic(charReset);

                return headingReset != null;
            }
        }

        return false;
    }
}
