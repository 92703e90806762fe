package com.pelbelia.dot.android.sdk.interfaces;

import com.pelbelia.dot.android.sdk.events.PelbeliaDotData;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotRecordingFileInfo;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotRecordingState;

import java.util.ArrayList;

/**
 * An interface to return recording callback data of Pelbelia DOT.
 */
public interface PelbeliaDotRecordingCallback {
    /**
     * Informs the recording notification has been updated.
     *
     * @param address  Address of DOT.
     * @param success  Returns true if the notification is set successfully, otherwise returns false.
     */
    void onPelbeliaDotRecordingNotification(String address, boolean success);

    /**
     * Informs the result of erase flash memory has been done.
     *
     * @param address  Address of DOT.
     * @param success  Returns true if the flash memory has been erased successfully, otherwise returns false.
     */
    void onPelbeliaDotEraseDone(String address, boolean success);

    /**
     * Informs the result of flash memory information has been requested.
     *
     * @param address             Address of DOT.
     * @param currentFileSpaceKb  Current space used of recording files.
     * @param totalSpaceKb        Maximum space of recording files.
     */
    void onPelbeliaDotRequestFlashInfoDone(String address, int currentFileSpaceKb, int totalSpaceKb);

    /**
     * Informs the result of recording operation's acknowledgement of Pelbelia DOT.
     *
     * @param address  Address of DOT.
     * @param command  Recording control command.
     * @param success  The result of recording operation.
     * @param state    Current recording state of device.
     */
    void onPelbeliaDotRecordingAck(String address, int command, boolean success, PelbeliaDotRecordingState state);

    /**
     * Informs the recording time of Pelbelia DOT.
     *
     * Recording time values are based on each Recording period, not the total recording time for the sensor.
     *
     * @param address                   Address of DOT.
     * @param startUTCSeconds           The start time of the recording, in UTC seconds.
     * @param totalRecordingSeconds     The total recording time, in seconds.
     * @param remainingRecordingSeconds The remaining recording time, in seconds.
     */
    void onPelbeliaDotGetRecordingTime(String address, int startUTCSeconds, int totalRecordingSeconds, int remainingRecordingSeconds);

    /**
     * Gets pelbelia DOT flash information.
     *
     * @param address          Address of DOT.
     * @param fileInfoList     ArrayList of PelbeliaDotRecordingFileInfo.
     * @param success          Return true if the data has read from flash memory successfully, otherwise return false.
     */
    void onPelbeliaDotRequestFileInfoDone(String address, ArrayList<PelbeliaDotRecordingFileInfo> fileInfoList, boolean success);

    /**
     * Informs the current data of Pelbelia DOT has been exported.
     *
     * @param address       Address of DOT.
     * @param fileInfo      A PelbeliaDotRecordingFileInfo object of data has been exported.
     * @param pelbeliaDotData  A PelbeliaDotData object which stuff with recorded data.
     */
    void onPelbeliaDotDataExported(String address, PelbeliaDotRecordingFileInfo fileInfo, PelbeliaDotData pelbeliaDotData);

    /**
     * Informs the current data of Pelbelia DOT has been exported.
     *
     * @param address  Address of DOT.
     * @param fileInfo A PelbeliaDotRecordingFileInfo object of data has been exported.
     */
    void onPelbeliaDotDataExported(String address, PelbeliaDotRecordingFileInfo fileInfo);

    /**
     * Informs the all data of Pelbelia DOT has been exported.
     *
     * @param address Address of DOT.
     */
    void onPelbeliaDotAllDataExported(String address);

    /**
     * Informs the exporting action has been stopped.
     *
     * @param address Address of DOT.
     */
    void onPelbeliaDotStopExportingData(String address);
}
