package com.pelbelia.dot.android.sdk.models;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotSyncCallback;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotSyncDebugCallback;
import com.pelbelia.dot.android.sdk.utils.PelbeliaDotDebugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * PelbeliaDotSyncManager is a manager to deal with the Pelbelia DOT synchronizing for all of connected sensors.
 */
public class PelbeliaDotSyncManager
{
    /**
     * The message to debug
     */
    private static final String TAG = PelbeliaDotSyncManager.class.getSimpleName();

    /**
     * To lock thread
     */
    private static final Object LOCKER = new Object();

    /**
     * The syncing timeout in milliseconds.
     * <p>After the timeout, devices without a result are reported as failed.</p>
     */
    private static final int SYNCING_TIMEOUT = 48000;

    /**
     * The extra steps of syncing progress
     */
    private static final int EXTRA_SYNCING_STEPS = 1;

    /**
     * Static variable of manager for singleton
     */
    private static PelbeliaDotSyncManager sSyncManager = new PelbeliaDotSyncManager();

    /**
     * The PelbeliaDotSyncCallback.
     */
    private PelbeliaDotSyncCallback mCallback;

    /**
     * The PelbeliaDotSyncDebugCallback.
     */
    private PelbeliaDotSyncDebugCallback mDebugCallback;

    /**
     * The handler to run work on the main thread.
     */
    private TaskHandler mTaskHandler;

    /**
     * The list of devices syncing.
     */
    private ArrayList<PelbeliaDotDevice> mDeviceList = new ArrayList<>();

    /**
     * The map which saves all of devices result status.
     */
    private HashMap<String, Boolean> mSyncingResultMap = new HashMap<>();

    /**
     * A synchronized flag of syncing.
     */
    private boolean mIsInSyncingProgress = false;

    /**
     * The current progress of syncing.
     */
    private int mCurrentProgress;

    /**
     * The request code of starting syncing.
     */
    private int mRequestCode;

    /**
     * The Pelbelia DOT syncing manager constructor.
     */
    private PelbeliaDotSyncManager()
    {
        // The singleton is built when the class loads, on whichever thread that is. Prepare is
        // only called when that thread has no looper, because preparing twice throws.
        if (Looper.myLooper() == null)
        {
            Looper.prepare();
        }
        // Uses the main looper whatever thread built the manager, so all handler work and its
        // sleeps run on the main thread.
        mTaskHandler = new TaskHandler(Looper.getMainLooper());
    }

    /**
     * Get an instance of {@link PelbeliaDotSyncManager}
     * @return PelbeliaDotSyncManager
     */
    public static PelbeliaDotSyncManager getInstance(PelbeliaDotSyncCallback callback)
    {
        // Each call replaces the shared callback, so only the last caller receives events.
        sSyncManager.setSyncCallback(callback);
        return sSyncManager;
    }

    /**
     * Get an instance of {@link PelbeliaDotSyncManager}
     * @return PelbeliaDotSyncManager
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    static PelbeliaDotSyncManager getInstance()
    {
        return sSyncManager;
    }

    /**
     * Set {@link PelbeliaDotSyncManager} global callback.
     * @param callback The global callback to receive data and deliver events to the manager.
     */
    private void setSyncCallback(PelbeliaDotSyncCallback callback)
    {
        mCallback = callback;
    }

    /**
     * Set {@link PelbeliaDotSyncManager} debug callback, it will be called
     * with the syncing result code of each device.
     * @param callback The global callback to receive data and deliver events to the manager.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setSyncDebugCallback(PelbeliaDotSyncDebugCallback callback)
    {
        mDebugCallback = callback;
    }

    /**
     * Start the process of syncing according to the given list of Pelbelia DOT device.
     * @param deviceList the {@link PelbeliaDotDevice} list to do syncing.
     * @param requestCode the requestCode to get the event.
     */
    public synchronized boolean startSyncing(@NonNull ArrayList<PelbeliaDotDevice> deviceList, int requestCode)
    {
        // Only one run at a time. A second call during a run is refused and changes nothing.
        if (mIsInSyncingProgress)
        {
            return false;
        }

        mIsInSyncingProgress = true;
        mRequestCode = requestCode;
        mTaskHandler.removeAllMessages();
        mCurrentProgress = 0;
        synchronized (LOCKER)
        {
            // The caller's list is copied, so later changes to it do not affect this run.
            mDeviceList.clear();
            mDeviceList.addAll(deviceList);
            mSyncingResultMap.clear();
        }
        // Runs on the calling thread and sleeps 20 ms per connected device before returning.
        stopAllMeasuring();
        // The actual start happens 100 ms later on the main looper, through handleMessage.
        mTaskHandler.sendEmptyMessageDelayed(TaskHandler.MSG_WHAT_START_SYNCING, 100);
        return true;
    }

    /**
     * Stop all devices which is in measuring mode.
     */
    private synchronized void stopAllMeasuring()
    {
        ArrayList<PelbeliaDotDevice> deviceList = mDeviceList;

        if (deviceList.size() == 0)
        {
            Log.e(TAG, "[stopAllMeasuring] device list = 0");
            return;
        }
        for (PelbeliaDotDevice device : deviceList)
        {
            if (device.getConnectionState() == PelbeliaDotDevice.CONN_STATE_CONNECTED)
            {
                boolean isSuccess = device.stopMeasuring();
                SystemClock.sleep(20);
                if (!isSuccess)
                {
                    Log.e(TAG, "[stopAllMeasuring] send CMD failed, address " + device.getAddress());
                }
            }
        }
    }

    /**
     * Start the process of syncing according to the given list of Pelbelia DOT device,
     * and find out the group owner and initialize each {@link PelbeliaDotDevice}.
     */
    private synchronized boolean startSyncing()
    {
        ArrayList<PelbeliaDotDevice> deviceList = mDeviceList;

        if (deviceList.size() == 0)
        {
            Log.e(TAG, "[startSyncing] device list = 0");
            // Every device is marked false so the callback still reports a result for each one.
            onSyncingDone(initSyncingResultMap());
            return false;
        }

        boolean isSuccess = false;
        String rootAddress = "";

        onSyncingProgress();
        // Only the first root device in the list is used. Its own address is passed as the root,
        // and the other devices get the same address in the next loop.
        for (PelbeliaDotDevice device : deviceList)
        {
            if (device.isRootDevice())
            {
                rootAddress = device.getAddress();
                isSuccess = device.startSyncing(rootAddress);
                Log.d(TAG, "[startSyncing] root device " + rootAddress);
                if (mCallback != null)
                {
                    mCallback.onSyncingStarted(rootAddress, isSuccess, mRequestCode);
                }
                if (!isSuccess)
                {
                    Log.e(TAG, "[startSyncing] root send CMD failed, address " + rootAddress);
                    onSyncingResult(rootAddress, false);
                    onSyncingProgress();
                }
                // Gives the root a head start before the other devices get their command. This
                // runs on the handler's looper thread, so the sleep blocks it.
                SystemClock.sleep(100);
                break;
            }
        }

        // An empty address means no device in the list claimed to be root, so nothing was synced
        // against a root.
        if (rootAddress.isEmpty())
        {
            Log.e(TAG, "[startSyncing] no root device");
            onSyncingDone(initSyncingResultMap());
            return false;
        }

        for (PelbeliaDotDevice device : deviceList)
        {
            if (!device.isRootDevice())
            {
                String address = device.getAddress();
                isSuccess = device.startSyncing(rootAddress);
                Log.d(TAG, "[startSyncing] device " + address);
                if (mCallback != null)
                {
                    mCallback.onSyncingStarted(address, isSuccess, mRequestCode);
                }
                if (!isSuccess)
                {
                    Log.e(TAG, "[startSyncing] send CMD failed, address " + address);
                    onSyncingResult(address, false);
                    onSyncingProgress();
                }
            }
        }
        // Waits after the last command before disconnecting, so the commands are sent first.
        SystemClock.sleep(150);
        /* disconnect all connected devices */
        for (PelbeliaDotDevice device : deviceList)
        {
            if (device.getConnectionState() == PelbeliaDotDevice.CONN_STATE_CONNECTED)
            {
                device.disconnect();
            }
        }
        // Devices that never report back are marked failed when this fires, after 48 s.
        mTaskHandler.sendEmptyMessageDelayed(TaskHandler.MSG_WHAT_SYNCING_TIMEOUT, SYNCING_TIMEOUT);
        // Reflects only the last command sent, not every device. Per-device outcomes come through
        // onSyncingResult.
        return isSuccess;
    }

    /**
     * Stop all devices connected from Android app.
     * @return the status of stopping.
     */
    public synchronized boolean stopSyncing()
    {
        return stopSyncing(mDeviceList);
    }

    /**
     * Stop the specific devices connected from Android app.
     * @param devices The list of need to stop syncing.
     * @return the status of stopping.
     */
    public synchronized boolean stopSyncing(ArrayList<PelbeliaDotDevice> devices)
    {
        int successSize = 0;

        synchronized (LOCKER)
        {
            for (PelbeliaDotDevice device : devices)
            {
                boolean isSuccess;
                String address = device.getAddress();

                if (device.getConnectionState() == PelbeliaDotDevice.CONN_STATE_CONNECTED)
                {
                    // One retry after 30 ms before the stop counts as failed.
                    isSuccess = device.stopSyncing();
                    if (!isSuccess)
                    {
                        SystemClock.sleep(30);
                        isSuccess = device.stopSyncing();
                    }
                    if (isSuccess)
                    {
                        successSize++;
                    } else {
                        if (mCallback != null)
                        {
                            mCallback.onSyncingStopped(address, false, mRequestCode);
                        }
                    }
                    SystemClock.sleep(30);
                } else {
                    // A device that is not connected is reported as a failed stop and counts
                    // against the overall result.
                    if (mCallback != null)
                    {
                        mCallback.onSyncingStopped(address, false, mRequestCode);
                    }
                }
            }
            // True only if every listed device stopped. An empty list gives true. This does not
            // end the run in progress.
            return successSize == devices.size();
        }
    }

    /**
     * For internal usage.
     * The callback of stopping syncing.
     * @param address address of {@link BluetoothDevice}.
     * @param isSuccess status of stopping syncing.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    void onSyncingStopped(@NonNull String address, boolean isSuccess)
    {
        if (mCallback != null)
        {
            mCallback.onSyncingStopped(address, isSuccess, mRequestCode);
        }
    }

    /**
     * Initialize the whole {@link PelbeliaDotDevice} syncing result
     */
    private HashMap<String, Boolean> initSyncingResultMap()
    {
        synchronized (LOCKER)
        {
            mSyncingResultMap.clear();
            for (PelbeliaDotDevice device : mDeviceList)
            {
                mSyncingResultMap.put(device.getAddress(), false);
            }
        }
        return mSyncingResultMap;
    }

    /**
     * Check if the state is in syncing.
     * @return the status of syncing state.
     */
    public boolean isInSyncing()
    {
        return mIsInSyncingProgress;
    }

    /**
     * For internal usage.
     * The callback of the initialization of Pelbelia DOT is finished.
     * @param address address of {@link BluetoothDevice}.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    void onPelbeliaDotInitDone(@NonNull String address)
    {
        Log.d(TAG, "[onPelbeliaDotInitDone] address " + address);
        // Addresses that are not part of the current run are ignored.
        PelbeliaDotDevice xsDevice = findDevice(address);
        if (xsDevice == null)
        {
            return;
        }
        Message message = Message.obtain();
        message.what = TaskHandler.MSG_WHAT_READ_ACK;
        message.obj = xsDevice;
        // Reading the acknowledgement is deferred by 30 ms and done on the handler thread.
        mTaskHandler.sendMessageDelayed(message, 30);
    }

    /**
     * For internal usage.
     * The callback of the syncing on Pelbelia DOT is finished.
     * @param address address of {@link BluetoothDevice}.
     * @param result result of syncing done, 0 means success.
     * @param sampleCounter the value of sampleCounter after syncing is done.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    void onPelbeliaDotSyncingDone(@NonNull String address, int result, int sampleCounter)
    {
        Log.d(TAG, "[onPelbeliaDotSyncingDone] address " + address + ", result " + result);
        onSyncingResult(address, (result == 0));
        Log.d(TAG, "[onPelbeliaDotSyncingDone] syncing result size "
                + mSyncingResultMap.size() + ", device size " + mDeviceList.size());
        if (mDebugCallback != null)
        {
            mDebugCallback.onSyncingResultCode(address, result, sampleCounter, mRequestCode);
        }
        // The map is keyed by address, so a repeated result from the same device does not count
        // twice. Failures recorded when the start command was sent also count toward this total.
        if (mSyncingResultMap.size() == mDeviceList.size())
        {
            onSyncingDone(mSyncingResultMap);
        }
    }

    /**
     * Find out the Pelbelia DOT device from the list.
     * @param address address of {@link BluetoothDevice}.
     */
    private PelbeliaDotDevice findDevice(@NonNull String address)
    {
        PelbeliaDotDevice xsDevice = null;
        synchronized (LOCKER)
        {
            for (PelbeliaDotDevice device : mDeviceList)
            {
                if (address.equals(device.getAddress()))
                {
                    xsDevice = device;
                    break;
                }
            }
        }
        return xsDevice;
    }

    /**
     * The callback of the syncing progress.
     */
    private void onSyncingProgress()
    {
        if (mCallback != null)
        {
            // The countdown is only scheduled while progress is still 0. The first call raises
            // progress to at least 2, so there is one countdown chain per run, and it is only
            // cancelled by removeAllMessages.
            if (mCurrentProgress == 0)
            {
                mTaskHandler.sendEmptyMessageDelayed(TaskHandler.MSG_WHAT_SYNCING_TIME_COUNTDOWN, 1000);
            }
            int total = (mDeviceList.size() + EXTRA_SYNCING_STEPS);
            // Integer percent over the device count plus one extra step, so results alone never
            // reach 100. Example: 3 devices give a total of 4, and each result adds 25, so all
            // three results give 75.
            int progress = mSyncingResultMap.size() * 100 / total;
            if (progress > 100)
            {
                progress = 100;
            } else if(progress < (100 / total)) {
                progress = mCurrentProgress + 2;
            }
            // The reported progress never goes down within one run, even when the creeping value
            // is above what the results give.
            if (progress > mCurrentProgress)
            {
                mCurrentProgress = progress;
            }
            mCallback.onSyncingProgress(mCurrentProgress, mRequestCode);
        }
    }

    /**
     * The callback of the result on the target Pelbelia DOT device.
     * @param address address of {@link BluetoothDevice}.
     * @param isSuccess status of syncing on the {@link PelbeliaDotDevice}.
     */
    private void onSyncingResult(String address, boolean isSuccess)
    {
        synchronized (LOCKER)
        {
            mSyncingResultMap.put(address, isSuccess);
        }
        onSyncingProgress();
        if (mCallback != null)
        {
            mCallback.onSyncingResult(address, isSuccess, mRequestCode);
        }
    }

    /**
     * The callback of syncing done.
     * @param syncingResultMap the map syncing results.
     */
    private void onSyncingDone(HashMap<String, Boolean> syncingResultMap)
    {
        if (mCallback != null)
        {
            boolean isSuccess = false;
            int successCount = 0;

            for (Map.Entry<String, Boolean> entry : syncingResultMap.entrySet())
            {
                Boolean resultStatus = entry.getValue();
                if (resultStatus != null)
                {
                    if (resultStatus)
                    {
                        successCount++;
                    }
                }
            }
            // Overall success needs a true result for every device in a list that is not empty.
            // Missing, false or null entries all make the run fail.
            isSuccess = successCount > 0 && successCount == mDeviceList.size();
            Log.d(TAG, "[onSyncingDone] isSuccess " + isSuccess + ", successCount " + successCount
                    + ", size " + syncingResultMap.size());
            if (!isSuccess)
            {
                /* Stop devices which is synced on root, in order to avoid the issue which
                 * devices are still synced although the status of syncing is fail. */
                for (PelbeliaDotDevice device : mDeviceList)
                {
                    if (device != null &&
                         device.getConnectionState() == PelbeliaDotDevice.CONN_STATE_CONNECTED)
                    {
                        Boolean isSyncingSuccess = syncingResultMap.get(device.getAddress());
                        // On failure, any connected device that reported success or still reports
                        // itself as synced is told to stop, so no device is left synced after a
                        // failed run.
                        if (((isSyncingSuccess != null) && isSyncingSuccess) || (device.isSynced()))
                        {
                            boolean isStopSuccess = device.stopSyncing();
                            if (PelbeliaDotDebugger.DEBUG)
                            {
                                Log.d(TAG, "[onSyncingDone] " + device.getAddress() + ", stop pipeline " + isStopSuccess);
                            }
                        }
                    }
                }
            }
            mCallback.onSyncingDone(new HashMap<>(syncingResultMap), isSuccess, mRequestCode);
        }
        // The state is reset even when no callback is set, so a new run can start and the handler
        // drops its remaining work.
        mIsInSyncingProgress = false;
        mCurrentProgress = 0;
        mTaskHandler.removeAllMessages();
    }

    /**
     * Mark devices without a result as failed and invoke
     * {@link PelbeliaDotSyncCallback#onSyncingDone} when timeout.
     */
    private void onSyncingTimeout()
    {
        synchronized (LOCKER)
        {
            for (PelbeliaDotDevice device : mDeviceList)
            {
                String address = device.getAddress();
                // Only devices with no result are filled in, so existing results are kept and the
                // map size matches the device count.
                Boolean isSuccess = mSyncingResultMap.get(device.getAddress());
                if (isSuccess == null)
                {
                    mSyncingResultMap.put(address, false);
                }
            }
        }
        onSyncingDone(mSyncingResultMap);
    }

    /**
     * The handler to handle Pelbelia DOT syncing works.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    static class TaskHandler extends Handler
    {
        static final int MSG_WHAT_START_SYNCING = 1;
        static final int MSG_WHAT_READ_ACK = 2;
        static final int MSG_WHAT_SYNCING_TIMEOUT = 3;
        static final int MSG_WHAT_SYNCING_TIME_COUNTDOWN = 4;

        /**
         * A flag to recognize retrying action.
         */
        private static final int RETRY_ID = 1;

        /**
         * The Pelbelia DOT syncing handler constructor.
         * @param looper {@link Looper} to handle works.
         */
        TaskHandler(@NonNull Looper looper)
        {
            super(looper);
        }

        /**
         * Subclasses must implement this to receive messages.
         * @param msg {@link Message} object.
         */
        @Override
        public void handleMessage(@NonNull Message msg)
        {
            // Once no run is active, any message that is still queued is dropped and the others
            // are cleared.
            if (!PelbeliaDotSyncManager.getInstance().isInSyncing())
            {
                removeAllMessages();
                return;
            }

            switch (msg.what)
            {
                case MSG_WHAT_START_SYNCING:
                    PelbeliaDotSyncManager.getInstance().startSyncing();
                    break;

                case MSG_WHAT_READ_ACK:
                    PelbeliaDotDevice device = (PelbeliaDotDevice) msg.obj;
                    if (device != null)
                    {
                        String address = device.getAddress();
                        boolean isSuccess = device.readAck();
                        Log.d(TAG, "[MSG_WHAT_READ_ACK] address " + device.getAddress() + ", isSuccess " + isSuccess);
                        // A successful read only advances progress. The device's result still
                        // comes later through onPelbeliaDotSyncingDone.
                        if (isSuccess)
                        {
                            PelbeliaDotSyncManager.getInstance().onSyncingProgress();
                        } else {
                            // The first failure is retried once after 30 ms. A second failure
                            // records the device as failed, and ends the run if it was the last.
                            boolean isRetry = msg.arg1 == RETRY_ID;
                            if (isRetry)
                            {
                                Log.d(TAG, "[MSG_WHAT_READ_ACK] retry address " + device.getAddress() + ", isSuccess " + isSuccess);
                                PelbeliaDotSyncManager.getInstance().onSyncingResult(address, false);
                                PelbeliaDotSyncManager manager = PelbeliaDotSyncManager.getInstance();
                                if (manager.mSyncingResultMap.size() == manager.mDeviceList.size())
                                {
                                    manager.onSyncingDone(manager.mSyncingResultMap);
                                }
                            } else {
                                Message message = Message.obtain();
                                message.what = MSG_WHAT_READ_ACK;
                                message.obj = device;
                                message.arg1 = RETRY_ID;
                                sendMessageDelayed(message, 30);
                            }
                        }
                    }
                    break;

                case MSG_WHAT_SYNCING_TIMEOUT:
                    Log.d(TAG, "Syncing timeout");
                    PelbeliaDotSyncManager.getInstance().onSyncingTimeout();
                    break;

                case MSG_WHAT_SYNCING_TIME_COUNTDOWN:
                    PelbeliaDotSyncManager.getInstance().onSyncingProgress();
                    sendEmptyMessageDelayed(MSG_WHAT_SYNCING_TIME_COUNTDOWN, 1000);
                    break;

                default:
                    break;
            }
        }

        /**
         * Remove all types of message
         */
        private void removeAllMessages()
        {
            // Start requests are not in this set, but a pending one is still dropped by the
            // isInSyncing check once the run has ended.
            removeMessages(MSG_WHAT_READ_ACK);
            removeMessages(MSG_WHAT_SYNCING_TIMEOUT);
            removeMessages(MSG_WHAT_SYNCING_TIME_COUNTDOWN);
        }
    }
}
