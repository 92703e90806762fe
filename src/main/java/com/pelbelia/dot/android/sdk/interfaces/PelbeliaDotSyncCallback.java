package com.pelbelia.dot.android.sdk.interfaces;

import java.util.HashMap;

/**
 * An interface to return sync callback data of Pelbelia DOT.
 */
public interface PelbeliaDotSyncCallback {
    /**
     * Informs the synchronization has been started.
     *
     * @param address  Address of DOT.
     * @param ready    Returns true if the synchronization readies to start, otherwise returns false.
     * @param requestCode The request code given to startSyncing.
     */
    void onSyncingStarted(String address, boolean ready, int requestCode);

    /**
     * Informs the overall progress of synchronization has been updated.
     *
     * Note : If you need only the overall progress of synchronization readies to start, just put your implement in here.
     *
     * @param progress    The overall progress of synchronization, in percent.
     * @param requestCode The request code given to startSyncing.
     */
    void onSyncingProgress(int progress, int requestCode);

    /**
     * Informs the result of synchronization has been done.
     *
     * @param address  Address of DOT.
     * @param success  Returns true if the synchronization is successful, otherwise returns false.
     * @param requestCode The request code given to startSyncing.
     */
    void onSyncingResult(String address, boolean success, int requestCode);

    /**
     * Informs the result of synchronization has been done.
     *
     * @param statusMap HashMap<String,Boolean> object, which stores details of synchronization process.
     * @param success   Returns true if the synchronization is successful, otherwise returns false.
     * @param requestCode The request code given to startSyncing.
     */
    void onSyncingDone(HashMap<String, Boolean> statusMap, boolean success, int requestCode);

    /**
     * Informs the synchronization has been stopped.
     *
     * @param address  Address of DOT.
     * @param success  Returns true if the synchronization is successful, otherwise returns false.
     * @param requestCode The request code given to startSyncing.
     */
    void onSyncingStopped(String address, boolean success, int requestCode);
}
