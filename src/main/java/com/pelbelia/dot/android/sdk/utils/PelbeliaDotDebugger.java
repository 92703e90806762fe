package com.pelbelia.dot.android.sdk.utils;

import androidx.annotation.RestrictTo;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

/**
 * The debugger for SDK. Used to allow or disallow printing LOGs in logcat.
 */
public class PelbeliaDotDebugger {

    /**
     * Set debug enabled ? If true, logs will be printed, else not.
     *
     * @param enabled The flag used to determine if the logs should be printed.
     */
    public static void setDebugEnabled(boolean enabled) {
        // Log calls guarded by DEBUG read this static field each time, so the change applies to
        // every later check.
        DEBUG = enabled;
    }

    /**
     * The log TAG of SDK.
     */
    @RestrictTo(LIBRARY)
    public final static String TAG = "PelbeliaDotSdk";
    /**
     * The flag determine if the debug enabled.
     */
    @RestrictTo(LIBRARY)
    public static boolean DEBUG = false;

}
