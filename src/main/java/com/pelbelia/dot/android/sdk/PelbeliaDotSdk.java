package com.pelbelia.dot.android.sdk;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

import android.content.Context;

import androidx.annotation.RestrictTo;

import com.pelbelia.dot.android.sdk.utils.PelbeliaDotDebugger;
import com.pelbelia.dot.android.sdk.utils.PelbeliaOtaCache;

/**
 * The PelbeliaDotSdk class provides features for getting and setting SDK options.
 */
public class PelbeliaDotSdk {
    /**
     * Returns the SDK version.
     *
     * @return the SDK version
     */
    public static String getSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Enables or disables PelbeliaDotDebugger.DEBUG.
     *
     * @param enabled true or false.
     */
    public static void setDebugEnabled(boolean enabled) {
        PelbeliaDotDebugger.setDebugEnabled(enabled);
    }

    /**
     * Enables or disables reconnection.
     *
     * @param enabled true or false.
     */
    public static void setReconnectEnabled(boolean enabled) {
        // Only the static flag is written here, and no connection is touched. The field is public,
        // so library code can also assign it directly.
        sReconnection = enabled;
    }

    @RestrictTo(LIBRARY)
    public static boolean sReconnection = false;

    /**
     * Enables or disables OTA notifications.
     *
     * @param enabled true or false.
     */
    public static void setOtaNotificationEnabled(boolean enabled) {
        // This is a plain static write with no synchronization. The flag stays false until this is
        // called.
        sOtaNotificationEnabled = enabled;
    }

    @RestrictTo(LIBRARY)
    public static boolean sOtaNotificationEnabled = false;

    /**
     * Clears the OTA cache.
     *
     * @param context the {@link Context}
     */
    public static void clearCache(final Context context) {
        // The cache instance is looked up from the given context on each call; this class does not
        // hold it.
        PelbeliaOtaCache.getInstance(context).clearCache();
    }

    /**
     * Returns the size of the OTA cache.
     *
     * @param context the {@link Context}
     * @return the cache size.
     */
    public static int getCacheSize(final Context context) {
        return PelbeliaOtaCache.getInstance(context).getCacheSize();
    }
}
