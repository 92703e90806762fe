package com.pelbelia.dot.android.sdk.interfaces;

/**
 * An interface to return custom information content callback data of Responder device.
 */
public interface PelbeliaDotCiCallback {
    /**
     * Informs the custom information characteristic data of the device.
     *
     * @param address Address of DOT, and may be a null value.
     * @param infoId Info id can be fetched from custom content.
     * @param value Value is fetched from custom characteristic.
     */
    void onPelbeliaDotCiResult(String address, int infoId, byte[] value);
}
