package com.pelbelia.dot.android.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * An interface to return scan callback data of Pelbelia DOT.
 */
public interface PelbeliaDotScannerCallback {
    /**
     * Informs a BLE advertisement has been found.
     *
     * @param device  A BluetoothDevice object that was found.
     * @param rssi   Received Signal Strength Indication in dB.
     */
    void onPelbeliaDotScanned(BluetoothDevice device, int rssi);
}
