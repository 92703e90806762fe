package com.pelbelia.dot.android.sdk.interfaces;

/**
 * An interface to return measurement callback data of Pelbelia DOT.
 */
public interface PelbeliaDotMeasurementCallback {
    /**
     * Informs the characteristic information of the Pelbelia DOT heading status updated.
     *
     * @param address    Address of DOT.
     * @param result     The result of heading resetting.
     * @param status     Heading status support (bit 0) or not supported (bit 1).
     */
    void onPelbeliaDotHeadingChanged(String address, int result, int status);

    /**
     * Informs the quaternion data at the moment right before calling the method.
     *
     * @param address    Address of DOT.
     * @param rotLocal   The quaternion data in a float array.
     */
    void onPelbeliaDotRotLocalRead(String address, float[] rotLocal);
}
