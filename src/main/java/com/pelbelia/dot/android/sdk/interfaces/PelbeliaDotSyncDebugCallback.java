package com.pelbelia.dot.android.sdk.interfaces;

import androidx.annotation.RestrictTo;

/**
 * An interface to return sync callback data of Pelbelia DOT.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface PelbeliaDotSyncDebugCallback {
    /**
     * Informs the results of some synchronization steps.
     *
     * @param address       Address of DOT.
     * @param result        The result of the synchronization, 0 on success.
     * @param sampleCounter The sample counter that the device reported with its result.
     * @param requestCode   The request code given to startSyncing.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    void onSyncingResultCode(String address, int result, int sampleCounter, int requestCode);
}
