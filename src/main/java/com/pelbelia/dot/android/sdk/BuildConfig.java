package com.pelbelia.dot.android.sdk;

/**
 * The BuildConfig class provides constants of Pelbelia DOT SDK.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.pelbelia.dot.android.sdk";
    public static final String BUILD_TYPE = "release";
    // Field from default config.
    public static final String VERSION_NAME = "2021.0";
}
