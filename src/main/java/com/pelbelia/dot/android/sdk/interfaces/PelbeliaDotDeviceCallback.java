package com.pelbelia.dot.android.sdk.interfaces;

import com.pelbelia.dot.android.sdk.events.PelbeliaDotData;
import com.pelbelia.dot.android.sdk.models.FilterProfileInfo;

import java.util.ArrayList;

/**
 * An interface to return information and status callback data of Pelbelia DOT.
 */
public interface PelbeliaDotDeviceCallback {
    /**
     * Informs the BLE connection status of the Pelbelia DOT.
     *
     * @param address   Address of DOT.
     * @param newState  New state of the connection.
     */
    void onPelbeliaDotConnectionChanged(String address, int newState);

    /**
     * Informs the Services discovered status of the Pelbelia DOT.
     *
     * @param address  Address of DOT.
     * @param status   Returns success if the discovered status is success, otherwise returns failed.
     */
    void onPelbeliaDotServicesDiscovered(String address, int status);

    /**
     * Informs the characteristic information of the Pelbelia DOT firmware version updated.
     *
     * @param address  Address of DOT.
     * @param version  Current firmware version of DOT.
     */
    void onPelbeliaDotFirmwareVersionRead(String address, String version);

    /**
     * Informs the characteristic information of the Pelbelia DOT tag changed.
     *
     * @param address  Address of DOT.
     * @param tagName  Current tag name of DOT.
     */
    void onPelbeliaDotTagChanged(String address, String tagName);

    /**
     * Informs the characteristic information of the Pelbelia DOT battery updated.
     *
     * Note : If necessary, you may set a low power threshold, if the battery level is below this threshold,
     * you can prompt the user to change or charge the battery.
     *
     * @param address       Address of DOT.
     * @param batteryLevel  Current battery level in percentages of DOT. The range of the value is [0, 100].
     * @param chargingStatus Values are in PelbeliaDotBatteryStatus
     */
    void onPelbeliaDotBatteryChanged(String address, int batteryLevel, int chargingStatus);

    /**
     * Informs the characteristic information of some data streaming features changed.
     *
     * @param address  Address of DOT.
     * @param data     An PelbeliaDotData object which stuff with processed data.
     */
    void onPelbeliaDotDataChanged(String address, PelbeliaDotData data);

    /**
     * Informs the intialzation of Pelbelia DOT is done.
     *
     * @param address Address of DOT.
     */
    void onPelbeliaDotInitDone(String address);

    /**
     * Informs the characteristic information of button clicked.
     *
     * This method just runs when connected to a peripheral.
     *
     * @param address     Address of DOT.
     * @param timestamp   Timestamp when the button is clicked, in milliseconds.
     */
    void onPelbeliaDotButtonClicked(String address, long timestamp);

    /**
     * Informs the Pelbelia DOT power saving is triggered.
     *
     * @param address Address of DOT.
     */
    void onPelbeliaDotPowerSavingTriggered(String address);

    /**
     * Informs the characteristic information of the rssi updated.
     *
     * @param address  Address of DOT.
     * @param rssi     Wireless network strength (db).
     */
    void onReadRemoteRssi(String address, int rssi);

    /**
     * Informs the Pelbelia DOT output rate in Hz is updated.
     *
     * @param address  Address of DOT.
     * @param outputRate Output rate in Hz, and the values are in PelbeliaDotOutputRate.
     */
    void onPelbeliaDotOutputRateUpdate(String address, int outputRate);

    /**
     * Informs the Pelbelia DOT filter profile index is updated.
     *
     * @param address  Address of DOT.
     * @param filterProfileIndex Filter profile index, and range is in [0, 255]
     */
    void onPelbeliaDotFilterProfileUpdate(String address, int filterProfileIndex);

    /**
     * Informs the filter profile information.
     *
     * @param address Address of DOT.
     * @param list Collection of filter profile objects, it may be an null object.
     */
    void onPelbeliaDotGetFilterProfileInfo(String address, ArrayList<FilterProfileInfo> list);

    /**
     * Informs the sync status of Pelbelia DOT is updated.
     *
     * @param address  Address of DOT.
     * @param isSynced The status of whether the Pelbelia DOT is synced or not.
     */
    void onSyncStatusUpdate(String address, boolean isSynced);
}
