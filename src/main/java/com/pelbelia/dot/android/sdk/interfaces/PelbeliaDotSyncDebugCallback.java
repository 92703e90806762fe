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
     * @param address    Address of DOT.
     * @param step       The step of synchronization.
     * @param result     The result of the synchronization.
     * @param resultCode The result code of the synchronization.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    void onSyncingResultCode(String address, int step, int result, int resultCode);
}
