package com.pelbelia.dot.android.sdk.interfaces;

import androidx.annotation.RestrictTo;

/**
 * A callback interface used for importing the blc package.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface PelbeliaDotBlcCallback {

    /**
     * Informs the result of Pelbelia DOT calibration.
     *
     * @param address  Address of DOT.
     * @param result   The result of validating data quality.
     * @param progress The progress of calibration.
     * @param status   The calibration status.
     */
    void onPelbeliaDotCalibrationResult(String address, int result, int progress, int status);
}
