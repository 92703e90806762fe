/*
 * Wraps one Bluetooth LE sensor as a BluetoothGattCallback. It opens the GATT link, keeps the
 * device's settings and status in fields, turns commands into characteristic writes, and decodes
 * reads and notifications into those fields and into events on the device callback. After a
 * connection, a chain of GATT completions runs setup one request at a time: CI dump, configuration
 * info, measurement mode, battery, heading, notification subscriptions, filter profiles, sync
 * status and control data, ending in onInitDone. Measurement notifications become data objects
 * whose frame counters come from timestamps. Unhandled events go to extra GATT callbacks
 * registered under LOCKER.
 */
package com.pelbelia.dot.android.sdk.models;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.pelbelia.dataprocessor.DataProcessor;
import com.pelbelia.dataprocessor.XsDataPacket;
import com.pelbelia.dot.android.sdk.PelbeliaDotSdk;
import com.pelbelia.dot.android.sdk.events.PelbeliaDotData;
import com.pelbelia.dot.android.sdk.interfaces.MfmBluetoothGattCallback;
import com.pelbelia.dot.android.sdk.interfaces.OtaBluetoothGattCallback;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotCiCallback;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotDeviceCallback;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotMeasurementCallback;
import com.pelbelia.dot.android.sdk.recording.PelbeliaDotRecordingManager;
import com.pelbelia.dot.android.sdk.utils.PelbeliaDotCompatibleUtil;
import com.pelbelia.dot.android.sdk.utils.PelbeliaDotParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static com.pelbelia.dot.android.sdk.utils.PelbeliaDotDebugger.DEBUG;

/**
 * A class to represent Pelbelia DOT Device.
 * Also provide methods to interact with Pelbelia DOT Device.
 */
public class PelbeliaDotDevice extends BluetoothGattCallback {
    /**
     * Guards mBluetoothGattCallbacks. Every add, remove and forwarding loop over the extra
     * callbacks runs inside synchronized (LOCKER). GATT events arrive on a Bluetooth binder
     * thread, while registration can come from any thread.
     */
    private final Object LOCKER = new Object();
    /**
     * State representing a disconnected device.
     */
    public static final int CONN_STATE_DISCONNECTED = 0;
    /**
     * State representing a connecting connection.
     */
    public static final int CONN_STATE_CONNECTING = 1;
    /**
     * State representing a successful connection.
     */
    public static final int CONN_STATE_CONNECTED = 2;
    /**
     * State representing a reconnecting Device.
     */
    public static final int CONN_STATE_RECONNECTING = 4;
    /**
     * State representing starting reconnecting on the Device.
     */
    public static final int CONN_STATE_START_RECONNECTING = 5;

    /**
     * Battery state indicates the device is not being charged.
     */
    public static final int BATT_STATE_NOT_CHARGING = 0;
    /**
     * Battery state indicates the device is being charged.
     */
    public static final int BATT_STATE_CHARGING = 1;

    /**
     * State representing not plotting data.
     */
    public static final int MEASUREMENT_STATE_OFF = 0;
    /**
     * State representing plotting data.
     */
    public static final int MEASUREMENT_STATE_ON = 1;

    /**
     * The status of the heading value is correct.
     */
    public static final int HEADING_STATUS_XRM_HEADING = 1;

    /**
     * The status of the heading value is uncertain.
     */
    public static final int HEADING_STATUS_XRM_DEFAULT_ALIGNMENT = 7;

    /**
     * No heading value available.
     */
    public static final int HEADING_STATUS_XRM_NONE = 8;

    /**
     * It has performed the heading reset successfully.
     */
    public static final int HEADING_SUCCESS = 1;

    /**
     * It has performed the heading reset failed.
     */
    public static final int HEADING_FAILURE = 0;

    /**
     * State representing not logging data.
     */
    public static final int LOG_STATE_OFF = 0;
    /**
     * State representing logging data.
     */
    public static final int LOG_STATE_ON = 1;

    /**
     * State representing not plotting data.
     */
    public static final int PLOT_STATE_OFF = 0;

    /**
     * State representing plotting data.
     */
    public static final int PLOT_STATE_ON = 1;

    /**
     * Calibration type of 1 step.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final int CALIBRATION_TYPE_1_STEP = 1;

    /**
     * Calibration type of 4 steps.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final int CALIBRATION_TYPE_4_STEPS = 4;

    /**
     * Calibration type of 7 steps.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static final int CALIBRATION_TYPE_7_STEPS = 7;

    /**
     * These three action codes are the only values startCalibration accepts for its action byte,
     * which it sends as the third byte of the calibration control write.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private static final int CALIBRATION_ACTION_STOP = 0x00;
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private static final int CALIBRATION_ACTION_START = 0x01;
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private static final int CALIBRATION_ACTION_CANCEL = 0x02;

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private static final int CALIBRATION_RESULT_SUCCESS = 0x00;
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private static final int CALIBRATION_RESULT_FAIL = 0x01;
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private static final int CALIBRATION_RESULT_CANCELED = 0x02;

    /**
     * Delay in milliseconds before reconnectRunnable retries after the link drops, used when the
     * sync manager is not syncing.
     */
    private static final long RECONNECT_DELAY = 3000;
    /**
     * Longer reconnect delay in milliseconds, used when the sync manager reports syncing at the
     * moment the link drops.
     */
    private static final long SYNCING_RECONNECT_DELAY = 14000;
    /**
     * Size of every write to the configuration control characteristic. Each command starts from a
     * zeroed buffer, sets a leading byte and its own fields, and leaves the rest zero. The offsets
     * match those the read handler parses: byte 2 power-on, bytes 3 to 6 timeouts, byte 7 and up
     * the tag, bytes 24 and 25 the output rate, byte 26 the filter profile.
     */
    private static final int DEVICE_CONTROL_DATA_LENGTH = 32;

    /**
     * Characters a tag may contain. saveDeviceTag checks each character of the trimmed tag against
     * this string, so a tag with a comma or an accented letter is refused before anything is
     * written.
     */
    private static final String TAG_CHAR_SET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 _-.#()";

    /**
     * Main event sink for connection, data, battery, tag and init events. Most handlers below call
     * it without a null check, so it is expected to be set from construction on.
     */
    private PelbeliaDotDeviceCallback mDeviceCb;
    private Context mContext;
    private String mName = "";
    private String mAddress = "";
    /**
     * Changed only through setConnectionState, which ignores values that are not one of the five
     * CONN_STATE constants.
     */
    private int mConnectionState = CONN_STATE_DISCONNECTED;
    private String mFirmwareVersion = "";
    private String mFirmwareBuildTime = "";
    private int mSoftDeviceVersion;
    private String mSerialNumber = "";
    /**
     * Stays -1 until the first battery read or battery notification reaches handleBatteryChange.
     */
    private int mBattState = -1;
    /**
     * Stays -1 until the first battery report. After that it lies from 0 to 100, because
     * handleBatteryChange clamps larger values before storing.
     */
    private int mBattPercentage = -1;
    /**
     * Unknown until the measurement control read during setup. While it is unknown, startMeasuring
     * and stopMeasuring return false without writing.
     */
    private int mMeasurementMode = PelbeliaDotPayload.PAYLOAD_TYPE_UNKNOWN;
    private int mMeasurementState = MEASUREMENT_STATE_OFF;
    /**
     * Defaults to ON. It is changed only by setLogState, never by data from the device.
     */
    private int mLogState = LOG_STATE_ON;
    private int mPlotState = PLOT_STATE_OFF;
    /**
     * Set from byte 2 of the control data read, and true only when that byte equals 2.
     */
    private boolean isPowerOnEnabled = false;
    /**
     * The four timeout fields are copied from bytes 3 to 6 of the control data read.
     * setPowerSaveTimeout writes the same offsets but does not touch these fields, so they change
     * only with the next read.
     */
    private int mTimeoutXMinutes;
    private int mTimeoutXSeconds;
    private int mTimeoutYMinutes;
    private int mTimeoutYSeconds;
    /**
     * Holds a trimmed tag of at most 16 characters, or an empty string when the device reports no
     * tag.
     */
    private String mLocationTag = "";
    private BluetoothDevice mDevice;
    /**
     * Stays -1 until the control data read. It sizes the DataProcessor in startMeasuring and feeds
     * every delta frame computation.
     */
    private int mCurrentOutputRate = -1;

    /**
     * Defaults to 3 until report code 6 replaces it with the device's own count. It bounds
     * setFilterProfile, getFilterProfileInfo and the query loop in FilterProfileHandler.
     */
    private int mTotalNumberOfFilterProfiles = 3;
    /**
     * Stays -1 until byte 26 of the control data is read.
     */
    private int mCurrentFilterProfileIndex = -1;
    /**
     * Filled by report code 7 notifications and by placeholders after a failed retry.
     * FilterProfileHandler clears it when it starts at index 0. The getter adds two defaults when
     * it is empty.
     */
    private final ArrayList<FilterProfileInfo> mFilterProfileInfoList = new ArrayList<>();

    private String mCalibrationDate = "";

    /**
     * These three flags mark a link drop that was asked for. Any of them being true keeps
     * onConnectionStateChange from scheduling a reconnect, unless syncing is in progress. All
     * three are cleared on the next connect and on a final disconnect.
     */
    private boolean mReqDisconnect = false;
    private boolean mReqPowerOff = false;
    private boolean mIsPowerSaving = false;

    /**
     * Created by startMeasuring for the current output rate and set to null by resetFrameNumber.
     * Handlers that need inertial processing drop packets while it is null.
     */
    private DataProcessor mDataProcessor = null;
    /**
     * Zero-based running frame index, advanced by the computed delta of each packet. The packet
     * counter given to listeners is this value plus one.
     */
    private int mFrameNumber = 0;
    /**
     * False only when InitHandler starts the control data read as the last setup step. Then the
     * read reply finishes setup through onInitDone. Any other control data read only refreshes the
     * cached settings.
     */
    private boolean mOnlyReadConfigControlData = false;
    /**
     * Recomputed whenever a firmware version is stored. It chooses between the current payload
     * decoders and the legacy ones in onCharacteristicChanged and handleLongPayload.
     */
    private boolean mIsCompatibleFirmwareVersion;
    /**
     * Set after service discovery from the GATT layout. During setup it decides whether the
     * battery read is followed by a heading configuration read.
     */
    private boolean mIsSupportedHeadingReset;
    /**
     * Starts as true and follows the battery state once a valid state code arrives.
     */
    private boolean mIsTrackerCharging = true;
    private int mRssi;
    /**
     * Reset to false on every connection change and set to true on the main thread by onInitDone.
     * It gates the refresh read after control writes and the forwarding of recording events.
     */
    private boolean mIsInitDone;
    /**
     * True only when the last sync status result byte was 4.
     */
    private boolean mIsSynced;
    /**
     * Stays "unknown" until the configuration info read. From then on it is the device string or
     * V1.
     */
    private String mProductId = "unknown";

    /**
     * Construct an {@code PelbeliaDotDevice} instance with the specified address of
     * Pelbelia DOT Device.
     *
     * @param context {@code Context} is used to create Gatt connection.
     * @param device  The device.
     */
    public PelbeliaDotDevice(Context context, BluetoothDevice device, PelbeliaDotDeviceCallback cb) {
        // A null context or a device without a name ends construction here. Name, address,
        // callback and the three handlers then keep their defaults.
        if (context == null) {
            if (DEBUG) Log.i(TAG, "PelbeliaDotDevice() - Context is null");
            return;
        }

        if (device.getName() == null) {
            if (DEBUG) Log.i(TAG, "PelbeliaDotDevice() - Device name is null");
            return;
        }

        mContext = context;
        mDevice = device;
        mName = device.getName();
        mAddress = device.getAddress();
        mDeviceCb = cb;

        // The handlers use the no-argument Handler constructor, so they bind to the Looper of the
        // constructing thread, and their delayed messages run on that thread.
        mCiHandler = new CiHandler(this);
        mFilterProfileHandler = new FilterProfileHandler(this);
        mInitHandler = new InitHandler(this);
    }

    /**
     * Set the {@code PelbeliaDotDeviceCallback}.
     *
     * @param callback the {@code PelbeliaDotDeviceCallback}
     * @see PelbeliaDotDeviceCallback
     */
    public void setPelbeliaDotDeviceCallback(PelbeliaDotDeviceCallback callback) {
        mDeviceCb = callback;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void addBluetoothGattCallback(BluetoothGattCallback callback) {
        // Before adding, every registered OtaBluetoothGattCallback is removed. After any add, at
        // most one OTA callback remains: the new one if it is an OTA callback, otherwise none.
        synchronized (LOCKER) {
            if (DEBUG)
                Log.d(TAG, "[CALLBACK] addBluetoothGattCallback before size " + mBluetoothGattCallbacks.size());
            if (DEBUG) Log.d(TAG, "[CALLBACK] addBluetoothGattCallback add " + callback);
            // An explicit iterator is used because Iterator.remove is the way to drop entries
            // while walking an ArrayList without a ConcurrentModificationException.
            Iterator<BluetoothGattCallback> iterator = mBluetoothGattCallbacks.iterator();
            while (iterator.hasNext()) {
                if (iterator.next() instanceof OtaBluetoothGattCallback) {
                    iterator.remove();
                }
            }
            mBluetoothGattCallbacks.add(callback);
        }
        if (DEBUG) Log.d(TAG, "[CALLBACK] addBluetoothGattCallback after size " + mBluetoothGattCallbacks.size());
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void removeBluetoothGattCallback(BluetoothGattCallback callback) {
        synchronized (LOCKER) {
            if (DEBUG)
                Log.d(TAG, "[CALLBACK] removeBluetoothGattCallback before size " + mBluetoothGattCallbacks.size());
            if (DEBUG) Log.d(TAG, "[CALLBACK] addBluetoothGattCallback remove " + callback);
            // Matching is by reference, not by equals. The loop breaks right after the removal, so
            // the for-each iterator never steps over the changed list. If the same instance was
            // added twice, only the first copy is removed.
            for (BluetoothGattCallback cb : mBluetoothGattCallbacks) {
                if (cb == callback) {
                    mBluetoothGattCallbacks.remove(cb);
                    break;
                }
            }
            if (DEBUG)
                Log.d(TAG, "[CALLBACK] removeBluetoothGattCallback before size " + mBluetoothGattCallbacks.size());
        }
    }

    /**
     * Return the {@link PelbeliaDotDeviceCallback} of this {@link PelbeliaDotDevice}.
     *
     * @return {@link PelbeliaDotDeviceCallback}
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public PelbeliaDotDeviceCallback getDeviceCallback() {
        return mDeviceCb;
    }

    /**
     * Set the {@code PelbeliaDotCiCallback}.
     *
     * @param callback the {@code PelbeliaDotCiCallback}
     * @see PelbeliaDotCiCallback
     */
    public void setPelbeliaDotCiCallback(PelbeliaDotCiCallback callback) {
        mCiCb = callback;
    }

    /**
     * Set the {@code PelbeliaDotMeasurementCallback}.
     *
     * @param callback the {@code PelbeliaDotMeasurementCallback}
     * @see PelbeliaDotMeasurementCallback
     */
    public void setPelbeliaDotMeasurementCallback(PelbeliaDotMeasurementCallback callback) {
        mMeasurementCb = callback;
    }

    /**
     * Return the {@link BluetoothGatt} of this {@link PelbeliaDotDevice}.
     *
     * @return {@link BluetoothGatt}
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public BluetoothGatt getGatt() {
        return mGatt;
    }

    /**
     * Return the name of Pelbelia DOT Device.
     *
     * @return The name of Pelbelia DOT Device.
     */
    public String getName() {
        return mName;
    }

    /**
     * Set the name of Pelbelia DOT Device. This is only called from within this. If the name is
     * null or empty, the setting operation will not be performed.
     *
     * @param name The name of Pelbelia DOT Device.
     */
    private void setName(String name) {
        // A null or empty name is ignored, so the name taken from the BluetoothDevice in the
        // constructor survives.
        if (name == null || name.length() == 0) {
            if (DEBUG) Log.i(TAG, "setName() - Device name is empty");
            return;
        }

        mName = name;
    }

    /**
     * Return the address of Pelbelia DOT Device.
     *
     * @return The address of Pelbelia DOT Device.
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * Set the address of Pelbelia DOT Device. This is only called from within this.
     *
     * @param address The address of Pelbelia DOT Device.
     */
    private void setAddress(String address) {
        // A null or empty address is ignored, so the address from the constructor stays.
        if (address == null || address.length() == 0) {
            if (DEBUG) Log.i(TAG, "setAddress() - Address is empty");
            return;
        }

        mAddress = address;
    }

    /**
     * Return the connection state of connected Pelbelia DOT Device.
     *
     * @return The connection state of connected Pelbelia DOT Device.
     * @see #CONN_STATE_CONNECTING
     * @see #CONN_STATE_CONNECTED
     * @see #CONN_STATE_DISCONNECTED
     * @see #CONN_STATE_RECONNECTING
     * @see #CONN_STATE_START_RECONNECTING
     */
    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Set the connection state of connected Pelbelia DOT Device. This is only called from within this.
     *
     * @param state The connection of connected Pelbelia DOT Device.
     * @see #CONN_STATE_CONNECTING
     * @see #CONN_STATE_CONNECTED
     * @see #CONN_STATE_DISCONNECTED
     * @see #CONN_STATE_RECONNECTING
     * @see #CONN_STATE_START_RECONNECTING
     */
    private void setConnectionState(int state) {
        // Only the five CONN_STATE constants pass, so the value 3 and any other number is logged
        // and dropped, and the previous state remains.
        if (state != CONN_STATE_CONNECTING &&
                state != CONN_STATE_CONNECTED &&
                state != CONN_STATE_DISCONNECTED &&
                state != CONN_STATE_RECONNECTING &&
                state != CONN_STATE_START_RECONNECTING) {
            if (DEBUG) Log.i(TAG, "setConnectionState() - Invalid value");
            return;
        }

        mConnectionState = state;
    }

    /**
     * Get the firmware version of connected Pelbelia DOT Device.
     *
     * @return The firmware version of connected Pelbelia DOT Device.
     */
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    /**
     * Set the firmware version of connected Pelbelia DOT Device. This is only called from within this.
     *
     * @param version The firmware version of connected Pelbelia DOT Device.
     */
    private void setFirmwareVersion(String version) {
        // An empty version is ignored. Otherwise the version is stored, the compatibility flag
        // that picks the payload decoders is recomputed from it, and the version is reported to
        // the device callback.
        if (version == null || version.length() == 0) {
            if (DEBUG) Log.i(TAG, "setFirmwareVersion() - Version is empty");
            return;
        }

        mFirmwareVersion = version;
        mIsCompatibleFirmwareVersion = PelbeliaDotCompatibleUtil.isCompatibleFirmwareVersion(mFirmwareVersion);
        mDeviceCb.onPelbeliaDotFirmwareVersionRead(getAddress(), mFirmwareVersion);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public boolean isTrackerCharging() {
        return mIsTrackerCharging;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setTrackerCharging(boolean isTrackerCharging) {
        mIsTrackerCharging = isTrackerCharging;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public boolean isCompatibleFirmwareVersion() {
        return mIsCompatibleFirmwareVersion;
    }

    /**
     * Return the firmware build time of connected Pelbelia DOT Device.
     *
     * @return The firmware build time of connected Pelbelia DOT Device.
     */
    public String getFirmwareBuildTime() {
        return mFirmwareBuildTime;
    }

    /**
     * Set the firmware build time of connected Pelbelia DOT Device. This is only called from within this.
     *
     * @param buildTime The firmware build time of connected Pelbelia DOT Device.
     */
    private void setFirmwareBuildTime(String buildTime) {
        // A null or empty build time is ignored, so a reply shorter than 16 bytes leaves the
        // previous value.
        if (buildTime == null || buildTime.length() == 0) {
            if (DEBUG) Log.i(TAG, "setFirmwareBuildTime() - Build time is empty");
            return;
        }

        mFirmwareBuildTime = buildTime;
    }

    /**
     * Get the Soft Device version of connected Pelbelia DOT Device.
     *
     * @return The Soft Device version of connected Pelbelia DOT Device.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public int getSoftDeviceVersion() {
        return mSoftDeviceVersion;
    }

    /**
     * Set the Soft Device version of connected Pelbelia DOT Device. This is only called from within this.
     *
     * @param softDeviceVersion The Soft Device version of connected Pelbelia DOT Device.
     */
    private void setSoftDeviceVersion(int softDeviceVersion) {
        mSoftDeviceVersion = softDeviceVersion;
    }

    /**
     * Get the serial number of connected Pelbelia DOT Device.
     *
     * @return The serial number of connected Pelbelia DOT Device.
     */
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * Set the serial number of connected Pelbelia DOT Device. This is only called from within this.
     *
     * @param serialNumber The serial number of connected Pelbelia DOT Device.
     */
    private void setSerialNumber(String serialNumber) {
        // A null or empty serial number is ignored, so the previous serial remains.
        if (serialNumber == null || serialNumber.length() == 0) {
            if (DEBUG) Log.i(TAG, "setSerialNumber() - Serial number is empty");
            return;
        }

        mSerialNumber = serialNumber;
    }

    /**
     * Return the battery charge state. Please see the battery state in {@link
     * #BATT_STATE_NOT_CHARGING} or {@link #BATT_STATE_CHARGING}
     *
     * @return The battery charge state.
     * @see #BATT_STATE_NOT_CHARGING
     * @see #BATT_STATE_CHARGING
     */
    public int getBatteryState() {
        return mBattState;
    }

    /**
     * Set the battery state. This is only called from within this.
     *
     * @param state The battery charge state.
     */
    private void setBatteryState(int state) {
        // Only the two BATT_STATE codes are accepted. An unknown code leaves both the state and
        // the charging flag unchanged, although handleBatteryChange still passes the raw code to
        // the callback.
        if (state != BATT_STATE_NOT_CHARGING &&
                state != BATT_STATE_CHARGING) {
            if (DEBUG) Log.i(TAG, "setBatteryState() - Invalid value");
            return;
        }
        // Keeps the charging flag in step with the state: BATT_STATE_CHARGING sets it true, and
        // NOT_CHARGING sets it false.
        setTrackerCharging(state == BATT_STATE_CHARGING);
        mBattState = state;
    }

    /**
     * Return the battery level percentage.
     *
     * @return The battery percentage. Range from 0 to 100.
     */
    public int getBatteryPercentage() {
        return mBattPercentage;
    }

    /**
     * Set the battery percentage. This is only called from within this.
     *
     * @param percentage The battery percentage. Range from 0 to 100.
     */
    private void setBatteryPercentage(int percentage) {
        // Values outside 0 to 100 are dropped. handleBatteryChange caps large values first, so
        // only a negative value could be dropped from that path.
        if (percentage < 0 || percentage > 100) {
            if (DEBUG) Log.i(TAG, "setBatteryPercentage() - Invalid value");
            return;
        }

        mBattPercentage = percentage;
    }

    /**
     * Return the measurement mode of connected Pelbelia DOT Device.
     *
     * @return The measurement mode of connected Pelbelia DOT Device.
     */
    public int getMeasurementMode() {
        return mMeasurementMode;
    }

    /**
     * Set the measurement mode. This is only called from within this.
     *
     * @see #getMeasurementMode()
     */
    public void setMeasurementMode(int mode) {
        if (DEBUG) Log.d(TAG, "setMeasurementMode() " + mode);
        // Only the listed payload types, UNKNOWN included, are stored. Any other byte read from
        // the device is logged and dropped, so start and stop keep using the previous mode.
        if ((mode == PelbeliaDotPayload.PAYLOAD_TYPE_UNKNOWN) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_DEFAULT) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_QUATERNION) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_EULER) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_QUATERNION) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_ORIENTATION_EULER) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_ORIENTATION_QUATERNION) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_FREE_ACCELERATION) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_EULER) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_MFM) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_WITH_MAG) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_NO_MAG) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_DELTA_QUANTITIES_WITH_MAG) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_DELTA_QUANTITIES_NO_MAG) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_RATE_QUANTITIES_WITH_MAG) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_RATE_QUANTITIES_NO_MAG) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_1) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_2) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_3) ||
                (mode == PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_4)
        ) {
            mMeasurementMode = mode;
        } else {
            if (DEBUG) Log.i(TAG, "setMeasurementMode() - Invalid value");
        }
    }

    /**
     * Return the measurement state of connected Pelbelia DOT Device. Please see the measurement state
     * in {@link #MEASUREMENT_STATE_ON} or {@link #MEASUREMENT_STATE_OFF}
     *
     * @return The measurement state of connected Pelbelia DOT Device.
     * @see #MEASUREMENT_STATE_ON
     * @see #MEASUREMENT_STATE_OFF
     */
    public int getMeasurementState() {
        return mMeasurementState;
    }

    /**
     * Set the measurement state. This is only called from within this.
     *
     * @param state The measurement state.
     * @see #MEASUREMENT_STATE_ON
     * @see #MEASUREMENT_STATE_OFF
     */
    private void setMeasurementState(int state) {
        if (state != MEASUREMENT_STATE_ON &&
                state != MEASUREMENT_STATE_OFF) {
            if (DEBUG) Log.i(TAG, "setMeasurementState() - Invalid value");
            return;
        }

        // Turning measurement off also drops the DataProcessor and resets the frame counters, so
        // the next session counts from packet 1 again.
        if (state == MEASUREMENT_STATE_OFF) {
            resetFrameNumber();
        }
        mMeasurementState = state;
    }

    /**
     * Return the log state of connected Pelbelia DOT Device. Please see the log state in {@link
     * #LOG_STATE_ON}
     *
     * @return The log state of connected Pelbelia DOT Device.
     * @see #LOG_STATE_ON
     */
    public int getLogState() {
        return mLogState;
    }

    /**
     * Set the log state.
     *
     * @param state the log state
     * @see #LOG_STATE_ON
     * @see #LOG_STATE_OFF
     */
    public void setLogState(int state) {
        // Only LOG_STATE_ON and LOG_STATE_OFF are accepted. Any other value leaves the state
        // unchanged.
        if (state != LOG_STATE_ON && state != LOG_STATE_OFF) {
            if (DEBUG) Log.i(TAG, "setLogState() - Invalid value");
            return;
        }

        mLogState = state;
    }

    public int getPlotState() {
        return mPlotState;
    }

    public void setPlotState(int state) {
        // Only PLOT_STATE_ON and PLOT_STATE_OFF are accepted. Any other value is logged and
        // ignored.
        if (state != PLOT_STATE_ON && state != PLOT_STATE_OFF) {
            if (DEBUG) Log.i(TAG, "setPlotState() - Invalid value");
            return;
        }

        mPlotState = state;
    }

    public int getTimeoutXMinutes() {
        return mTimeoutXMinutes;
    }

    private void setTimeoutXMinutes(int timeoutXMinutes) {
        mTimeoutXMinutes = timeoutXMinutes;
    }

    public int getTimeoutXSeconds() {
        return mTimeoutXSeconds;
    }

    private void setTimeoutXSeconds(int timeoutXSeconds) {
        mTimeoutXSeconds = timeoutXSeconds;
    }

    public int getTimeoutYMinutes() {
        return mTimeoutYMinutes;
    }

    private void setTimeoutYMinutes(int timeoutYMinutes) {
        mTimeoutYMinutes = timeoutYMinutes;
    }

    public int getTimeoutYSeconds() {
        return mTimeoutYSeconds;
    }

    private void setTimeoutYSeconds(int timeoutYSeconds) {
        mTimeoutYSeconds = timeoutYSeconds;
    }

    /**
     * Return the tag string of connected Pelbelia DOT Device.
     *
     * @return The tag string of connected Pelbelia DOT Device. Max. length is 16.
     */
    public String getTag() {
        return mLocationTag;
    }

    /**
     * Set the tag string of connected Pelbelia DOT Device.
     *
     * @param tag The tag string of connected Pelbelia DOT Device. Max. length is 16.
     */
    public void setTag(String tag) {
        if (tag == null) {
            if (DEBUG) Log.i(TAG, "setTag() - tag is empty");
            return;
        }

        // The tag is trimmed before the length check, so " Foot " is stored as "Foot". More than
        // 16 characters after trimming keeps the old tag. An empty string is accepted and clears
        // it.
        String locationTag = tag.trim();
        if (locationTag.length() > 16) {
            if (DEBUG) Log.i(TAG, "setTag() - Invalid value");
            return;
        }

        mLocationTag = locationTag;
    }

    /**
     * Return the output rate of connected Pelbelia DOT Device.
     *
     * @return The output rate of connected Pelbelia DOT Device.
     */
    public int getCurrentOutputRate() {
        return mCurrentOutputRate;
    }

    private int getTotalNumberOfFilterProfiles() {
        return mTotalNumberOfFilterProfiles;
    }

    /**
     * Return the current filter profile index of connected Pelbelia DOT Device.
     *
     * @return The current filter profile index of connected Pelbelia DOT Device.
     */
    public int getCurrentFilterProfileIndex() {
        return mCurrentFilterProfileIndex;
    }

    /**
     * Return the filter profile information of the Pelbelia DOT Device.
     *
     * @return The Array containing Filter Profile Information
     */
    public ArrayList<FilterProfileInfo> getFilterProfileInfoList() {
        // When no profile information has arrived, the shared list gets two public entries: index
        // 0 "General" and index 1 "Dynamic", each with name length 7. They stay until
        // FilterProfileHandler clears the list at index 0. The live list is returned, so callers
        // see later changes.
        if (mFilterProfileInfoList.size() == 0) {
            FilterProfileInfo property = new FilterProfileInfo();
            property.setIndex(0);
            property.setProperty(FilterProfileInfo.PropertyType.PUBLIC);
            property.setLength(7);
            property.setName("General");
            mFilterProfileInfoList.add(property);

            property = new FilterProfileInfo();
            property.setIndex(1);
            property.setProperty(FilterProfileInfo.PropertyType.PUBLIC);
            property.setLength(7);
            property.setName("Dynamic");
            mFilterProfileInfoList.add(property);
        }

        return mFilterProfileInfoList;
    }

    public boolean isInitDone() {
        return mIsInitDone;
    }

    public boolean isSynced() {
        return mIsSynced;
    }

    /**
     * Reads the RSSI for a connected remote device.
     *
     * @return true if the RSSI value has been requested successfully, false if an error occurred.
     * RSSI result will be received in {@link PelbeliaDotDeviceCallback#onReadRemoteRssi(String, int)}
     * only if this returns true.
     */
    public boolean readRssi() {
        // Without a GATT this returns false. Otherwise the value arrives later in
        // onReadRemoteRssi, which stores it for getRssi and reports it to the device callback.
        if (mGatt != null) {
            return mGatt.readRemoteRssi();
        }
        return false;
    }

    public int getRssi() {
        return mRssi;
    }

    private void setRssi(int rssi) {
        mRssi = rssi;
    }

    public String getProductId() {
        return mProductId;
    }

    private void setProductId(String productId) {
        mProductId = productId;
    }

    /**
     * To check whether the product is Pelbelia DOT v1
     * @return true - Product is v1; false - Product is not v1
     */
    public boolean isProductV1() {
        // Compares with the V1 constant. This is true after a configuration read whose product
        // bytes were blank or missing, because that reply is mapped to V1.
        return PelbeliaDotProductId.V1.equals(mProductId);
    }

    /**
     * To check whether the product is Pelbelia DOT v2
     * @return true - Product is v2; false - Product is not v2
     */
    public boolean isProductV2() {
        return PelbeliaDotProductId.V2.equals(mProductId);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public String getCalibrationDate() {
        return mCalibrationDate;
    }

    /**
     * Set the calibration date. This is only called from within this.
     *
     * @see #getCalibrationDate()
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    private void setCalibrationDate(long time) {
        if (time == 0) {
            if (DEBUG) Log.i(TAG, "setTag() - Invalid value");
            return;
        }

        mCalibrationDate = "";
    }

    /**
     * Connect to Pelbelia DOT Device.
     */
    public void connect() {
        // Clearing the reconnecting flag makes the private connect report CONNECTING rather than
        // START_RECONNECTING, even if a reconnect was under way.
        setReconnectingState(false);
        connect(mContext, mDevice);
    }

    /**
     * Disconnect to Pelbelia DOT Device.
     */
    public void disconnect() {
        // Marking the disconnect as requested makes onConnectionStateChange take the final branch
        // instead of scheduling a reconnect. OTA callbacks are told first, while the link still
        // exists.
        mReqDisconnect = true;
        // Notify the OTA callbacks we are disconnecting.
        synchronized (LOCKER) {
            for (BluetoothGattCallback callback : mBluetoothGattCallbacks) {
                if (callback instanceof OtaBluetoothGattCallback) {
                    ((OtaBluetoothGattCallback) callback).onDisconnect();
                }
            }
        }
        // Pending CI, filter profile and init messages are removed so that none of them sends a
        // GATT request after the link has been asked to close.
        mCiHandler.removeAllMessages();
        mFilterProfileHandler.removeAllMessages();
        mInitHandler.removeAllMessages();
        if (mGatt != null) {
            mGatt.disconnect();
        }
        // A reconnect already posted after an earlier drop is cancelled as well, so an explicit
        // disconnect is not undone a few seconds later.
        reconnectHandler.removeCallbacks(reconnectRunnable);
    }

    /**
     * Enable related DFU characteristics notification.
     *
     * @return True if success. False if failure.
     */
    public boolean setDfuNotification() {
        // Enabling a notification takes two steps: the local setCharacteristicNotification switch,
        // then writing the enable value to the notification descriptor. Only the descriptor write
        // reports a result. Its completion in onDescriptorWrite starts the next setup step.
        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(XSENSDOT_DFU_SERVICE);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(XSENSDOT_DFU_RESULT_CHAR);
        if (characteristic == null) return false;
        mGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor desc = characteristic.getDescriptor(XSENSDOT_NOTIFICATION_DESCRIPTOR);
        if (desc == null) return false;

        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        return mGatt.writeDescriptor(desc);
    }

    /**
     * Read the related characteristic.
     *
     * @return True if success. False if failure.
     */
    public boolean readConfiguration() {
        // The reply is handled in onCharacteristicRead. That handler parses firmware version,
        // build time, serial and product id, then continues setup with the measurement control
        // read.
        return readCharacteristic(XSENSDOT_CONFIGURATION_SERVICE, XSENSDOT_CONFIGURATION_INFO_CHAR);
    }

    /**
     * Read the related characteristic.
     */
    public boolean readBattery() {
        // The reply updates the battery state. It also moves the setup chain on, so calling this
        // later runs the heading and notification steps that follow it again.
        return readCharacteristic(XSENSDOT_BATTERY_SERVICE, XSENSDOT_BATTERY_INFO_CHAR);
    }

    /**
     * Cancel attempting auto-reconnect.
     */
    public void cancelReconnecting() {
        // Return if the auto-reconnect feature is disabled.
        if (!PelbeliaDotSdk.sReconnection) {
            // Returns without any change when the SDK-wide reconnection flag is off.
            return;
        }

        // The state becomes DISCONNECTED at once. With a GATT present, the request flag makes the
        // resulting callback end as a final disconnect rather than another reconnect.
        BluetoothGatt gatt = getGatt();
        setConnectionState(CONN_STATE_DISCONNECTED);
        if (gatt != null) {
            mReqDisconnect = true;
            gatt.disconnect();
        }

        // Clearing auto-plot keeps measuring from restarting, and removing the runnable cancels a
        // reconnect that was already posted.
        setAutoPlot(false);
        reconnectHandler.removeCallbacks(reconnectRunnable);
    }

    /**
     * Perform a heading reset for the device.
     *
     * @return True if the heading reset operation could be performed, false otherwise.
     */
    public boolean resetHeading() {
        // Allowed only while measuring in a sensor-fusion or custom mode. The byte written is
        // HEADING_STATUS_XRM_HEADING. Its write completion stores it as pending and reads the
        // reset status, and that result decides whether mHeadingStatus takes the pending value.
        if (getMeasurementState() == MEASUREMENT_STATE_OFF) {
            if (DEBUG) Log.i(TAG, "resetHeading() - This setting is only available when device is in plotting");
            return false;
        }

        int mode = getMeasurementMode();
        if (!PelbeliaDotPayload.isSensorFusionMode(mode) && !PelbeliaDotPayload.isCustomMode(mode)) {
            if (DEBUG) Log.i(TAG, "resetHeading() - This setting is only available in sensor fusion mode");
            return false;
        }

        return writeCharacteristic(XSENSDOT_MEASUREMENT_SERVICE, XSENSDOT_ORIENTATION_RESET_CONTROL_CHAR, new byte[]{HEADING_STATUS_XRM_HEADING});
    }

    /**
     * Revert the heading reset of the device.
     *
     * @return If the heading revert operation could be performed or not.
     */
    public boolean revertHeading() {
        // Same checks and the same verify-by-read flow as resetHeading, but writes
        // HEADING_STATUS_XRM_DEFAULT_ALIGNMENT (7). On success, mHeadingStatus becomes 7 after the
        // status read.
        if (getMeasurementState() == MEASUREMENT_STATE_OFF) {
            if (DEBUG) Log.i(TAG, "resetHeading() - This setting is only available when device is in plotting");
            return false;
        }

        int mode = getMeasurementMode();
        if (!PelbeliaDotPayload.isSensorFusionMode(mode) && !PelbeliaDotPayload.isCustomMode(mode)) {
            if (DEBUG) Log.i(TAG, "resetHeading() - This setting is only available in sensor fusion mode");
            return false;
        }

        return writeCharacteristic(XSENSDOT_MEASUREMENT_SERVICE, XSENSDOT_ORIENTATION_RESET_CONTROL_CHAR, new byte[]{HEADING_STATUS_XRM_DEFAULT_ALIGNMENT});
    }

    /**
     * Return the last performed heading reset result.
     *
     * @return The last performed heading reset result.
     * @see #HEADING_STATUS_XRM_HEADING XRM_Heading by Pelbelia.
     * @see #HEADING_STATUS_XRM_DEFAULT_ALIGNMENT XRM_DefaultAlignment by Pelbelia.
     * @see #HEADING_STATUS_XRM_NONE XRM_None by Pelbelia.
     */
    public int getHeadingStatus() {
        return mHeadingStatus;
    }

    /**
     * Read the related characteristic.
     *
     * @return True if success. False if failure.
     */
    public boolean readRotLocal() {
        // The reply reaches the measurement callback as a quaternion parsed from offset 0 only
        // when it is exactly 16 bytes long. Any other length is reported as four zeros.
        return readCharacteristic(XSENSDOT_MEASUREMENT_SERVICE, XSENSDOT_ORIENTATION_RESET_DATA_CHAR);
    }

    /**
     * It starts the calibration with the requested setup.
     *
     * @param type   The mode of assistance given to the user.
     * @param step   The current step of the calibration.
     * @param action The action to be taken by the calibrating sensor.
     * @return true if the setting can be written to calibrating sensor, otherwise false.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public boolean startCalibration(int type, int step, int action) {
        // Valid types are 1, 4 and 7 steps. The step must lie from 1 up to the type, so type 4
        // accepts steps 1 to 4 and rejects 5 or 0. The action must be stop, start or cancel. The
        // three values go out as one three-byte write.
        if (type != CALIBRATION_TYPE_1_STEP && type != CALIBRATION_TYPE_4_STEPS && type != CALIBRATION_TYPE_7_STEPS) {
            if (DEBUG) Log.i(TAG, "startCalibration() - Invalid value");
            return false;
        }

        if (step > type || step < 1) {
            if (DEBUG) Log.i(TAG, "startCalibration() - Invalid value");
            return false;
        }

        if (action != CALIBRATION_ACTION_STOP && action != CALIBRATION_ACTION_START && action != CALIBRATION_ACTION_CANCEL) {
            if (DEBUG) Log.i(TAG, "startCalibration() - Invalid value");
            return false;
        }

        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(XSENSDOT_BLC_SERVICE);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(XSENSDOT_BLC_CONTROL_CHAR);
        if (characteristic == null) return false;

        characteristic.setValue(new byte[]{(byte) type, (byte) step, (byte) action});

        return mGatt.writeCharacteristic(characteristic);
    }

    /**
     * Identify the device. The purpose is to find the device easily.
     */
    public boolean identifyDevice() {
        // Sets only bytes 0 and 1 of the control buffer. As with every control write, its
        // successful completion after setup triggers a refresh read of the control data.
        byte[] data = new byte[DEVICE_CONTROL_DATA_LENGTH];
        data[0] = 0x01;
        data[1] = 0x01;

        return writeCharacteristic(XSENSDOT_CONFIGURATION_SERVICE, XSENSDOT_CONFIGURATION_CONTROL_CHAR, data);
    }

    /**
     * Power off the device.
     */
    public boolean powerOffDevice() {
        // Sets bytes 0 to 2 and leaves every other control field zero.
        byte[] data = new byte[DEVICE_CONTROL_DATA_LENGTH];
        data[0] = 0x02;
        data[1] = 0x00;
        data[2] = 0x01;

        return writeCharacteristic(XSENSDOT_CONFIGURATION_SERVICE, XSENSDOT_CONFIGURATION_CONTROL_CHAR, data);
    }

    /**
     * Enable or disable the automatic wakeup feature of connected Pelbelia DOT Device.
     *
     * @param isEnabled True to enable, False to disable.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean enableUsbPowerOn(boolean isEnabled) {
        // Byte 2 carries 2 to enable and 0 to disable, the same byte and value the control data
        // read maps to isPowerOnEnabled. The refresh read after the write therefore updates the
        // flag.
        byte[] data = new byte[DEVICE_CONTROL_DATA_LENGTH];
        data[0] = 0x02;
        data[1] = 0x01;
        data[2] = (byte) (isEnabled ? 0x02 : 0x00);

        return writeCharacteristic(XSENSDOT_CONFIGURATION_SERVICE, XSENSDOT_CONFIGURATION_CONTROL_CHAR, data);
    }

    /**
     * Get if the automatic wakeup feature of connected Pelbelia DOT Device is enabled.
     *
     * @return If the automatic wakeup feature is enabled.
     */
    public boolean isUsbPowerOnEnabled() {
        return isPowerOnEnabled;
    }


    /**
     * Set the timeout time in a non-active state before going to power saving mode.
     *
     * @return true if setting was successfully written to sensor
     */
    public boolean setPowerSaveTimeout(int timeoutXMinutes, int timeoutXSeconds, int timeoutYMinutes, int timeoutYSeconds) {
        // The four values are cast to single bytes at offsets 3 to 6, where the read handler also
        // finds them. A value above 255 wraps: 300 is sent as 44.
        byte[] data = new byte[DEVICE_CONTROL_DATA_LENGTH];
        data[0] = 0x05;
        data[1] = 0x01;
        data[3] = (byte) timeoutXMinutes;
        data[4] = (byte) timeoutXSeconds;
        data[5] = (byte) timeoutYMinutes;
        data[6] = (byte) timeoutYSeconds;

        return writeCharacteristic(XSENSDOT_CONFIGURATION_SERVICE, XSENSDOT_CONFIGURATION_CONTROL_CHAR, data);
    }

    /**
     * Save tag string of connected Pelbelia DOT Device.
     *
     * @param deviceTag The tag string of connected Pelbelia DOT Device. Max. length is 16.
     * @return True if success. False if failure.
     */
    public boolean saveDeviceTag(String deviceTag) {
        // Null is refused. The trimmed tag must fit in 16 bytes of the platform default charset,
        // and each character must be in TAG_CHAR_SET. That set is ASCII only, so an accepted tag
        // has as many bytes as characters.
        if (deviceTag == null) return false;
        String tag = deviceTag.trim();
        byte[] tagBytes = tag.getBytes();
        int tagLength = tagBytes.length;
        if (tagLength > 16) {
            return false;
        }

        for (int i = 0; i < tag.length(); i++) {
            String c = String.valueOf(tag.charAt(i));
            if (DEBUG) Log.d(TAG, "Tag name [" + i + "] " + c);

            if (!TAG_CHAR_SET.contains(c)) {
                Log.e(TAG, "Tag name is not correct at " + c);
                return false;
            }
        }

        // The length goes in byte 7 and the tag bytes from offset 8, so a 16-byte tag ends at byte
        // 23, just before the output rate field at 24. An empty tag writes length 0.
        byte[] data = new byte[DEVICE_CONTROL_DATA_LENGTH];
        data[0] = 0x09;
        data[1] = 0x01;
        data[7] = (byte) tagLength;
        if (tagLength > 0) {
            System.arraycopy(tagBytes, 0, data, 8, tagLength);
        }

        return writeCharacteristic(XSENSDOT_CONFIGURATION_SERVICE, XSENSDOT_CONFIGURATION_CONTROL_CHAR, data);
    }

    /**
     * Set the measurement output rate.
     *
     * @param outputRate The output rate. Available output rates are 1 Hz, 4 Hz, 10 Hz, 12 Hz, 15
     *                   Hz, 20 Hz, 30 Hz, 60 Hz, and 120 Hz.
     * @return true if setting was successfully written to sensor
     */
    public boolean setOutputRate(int outputRate) {
        // Only the nine listed rates pass. Any other value is logged as an error, and nothing is
        // written.
        if ((outputRate != 1) && (outputRate != 4) && (outputRate != 10) && (outputRate != 12) &&
                (outputRate != 15) && (outputRate != 20) && (outputRate != 30) && (outputRate != 60) &&
                (outputRate != 120)) {
            Log.e(TAG, "Invalid output rate " + outputRate);
            return false;
        }


        byte[] data = new byte[DEVICE_CONTROL_DATA_LENGTH];
        data[0] = 0x10;
        // The rate is written little-endian into bytes 24 and 25: 120 gives 0x78 and 0x00. The
        // read handler decodes the same two bytes as an unsigned 16-bit value.
        data[24] = (byte) (outputRate & 0xff);
        data[25] = (byte) ((outputRate >> 8) & 0xff);
        if (DEBUG)
            Log.d(TAG, "Set output rate " + String.format("%02X", data[24]) + " " + String.format("%02X", data[25]));

        return writeCharacteristic(XSENSDOT_CONFIGURATION_SERVICE, XSENSDOT_CONFIGURATION_CONTROL_CHAR, data);
    }

    /**
     * Set the filter profile.
     *
     * @param profileIndex The index of the filter profile.
     * @return True if success, otherwise false
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean setFilterProfile(int profileIndex) {
        // The index must be at least 0 and below the device-reported total, which is 3 by default.
        // It goes in byte 26, the offset the read handler uses for the current profile.
        if (profileIndex < 0 || profileIndex >= mTotalNumberOfFilterProfiles) {
            Log.e(TAG, "Invalid profile index " + profileIndex);
            return false;
        }

        byte[] data = new byte[DEVICE_CONTROL_DATA_LENGTH];
        data[0] = 0x20;
        data[26] = (byte) (profileIndex & 0xff);

        return writeCharacteristic(XSENSDOT_CONFIGURATION_SERVICE, XSENSDOT_CONFIGURATION_CONTROL_CHAR, data);
    }

    /**
     * Get the total number of filter profiles.
     *
     * @return True if success, otherwise false
     */
    private boolean getFilterProfileTotalNumber() {
        // Asks for the profile count. The answer arrives as report code 6 on the report
        // notification, which starts the per-profile queries in FilterProfileHandler.
        byte[] data = new byte[DEVICE_CONTROL_DATA_LENGTH];
        data[0] = 0x40;

        return writeCharacteristic(XSENSDOT_CONFIGURATION_SERVICE, XSENSDOT_CONFIGURATION_CONTROL_CHAR, data);
    }

    /**
     * Get the filter profile information.
     *
     * @return True if success, otherwise false
     */
    private boolean getFilterProfileInfo(byte profileIndex) {
        // Indices at or beyond the total count are refused. The answer comes back as report code
        // 7. The command byte needs a cast because 0x80 (128) lies above the signed byte range.
        if (profileIndex >= mTotalNumberOfFilterProfiles) return false;

        byte[] data = new byte[DEVICE_CONTROL_DATA_LENGTH];
        data[0] = (byte) 0x80;
        data[26] = profileIndex;

        return writeCharacteristic(XSENSDOT_CONFIGURATION_SERVICE, XSENSDOT_CONFIGURATION_CONTROL_CHAR, data);
    }

    private static final String TAG = "PelbeliaDotSdk";

    /**
     * Bound to the Looper of the constructing thread. The runnable calls the private connect
     * directly, so the reconnecting flag stays set and the state becomes START_RECONNECTING.
     */
    private final Handler reconnectHandler = new Handler();
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            connect(mContext, mDevice);
        }
    };

    /**
     * Service and characteristic UUIDs. Every helper looks a characteristic up through
     * mGatt.getService and then getCharacteristic, and returns false when either one is absent.
     */
    private static final UUID XSENSDOT_CONFIGURATION_SERVICE = UUID.fromString("1517a000-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_CONFIGURATION_INFO_CHAR = UUID.fromString("1517a001-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_CONFIGURATION_CONTROL_CHAR = UUID.fromString("1517a002-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_CONFIGURATION_REPORT_CHAR = UUID.fromString("1517a003-4947-11e9-8646-d663bd873d93");

    private static final UUID XSENSDOT_MEASUREMENT_SERVICE = UUID.fromString("1517b000-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_MEASUREMENT_CONTROL_CHAR = UUID.fromString("1517b001-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_MEASUREMENT_LONG_PAYLOAD_CHAR = UUID.fromString("1517b002-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_MEASUREMENT_MEDIATE_PAYLOAD_CHAR = UUID.fromString("1517b003-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_MEASUREMENT_SHORT_PAYLOAD_CHAR = UUID.fromString("1517b004-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_MAGNETIC_FIELD_MAPPER_CHAR = UUID.fromString("1517b005-4947-11e9-8646-d663bd873d93");

    private static final UUID XSENSDOT_ORIENTATION_RESET_CONTROL_CHAR = UUID.fromString("1517b006-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_ORIENTATION_RESET_STATUS_CHAR = UUID.fromString("1517b007-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_ORIENTATION_RESET_DATA_CHAR = UUID.fromString("1517b008-4947-11e9-8646-d663bd873d93");

    private static final UUID XSENSDOT_BATTERY_SERVICE = UUID.fromString("1517c000-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_BATTERY_INFO_CHAR = UUID.fromString("1517c001-4947-11e9-8646-d663bd873d93");

    private static final UUID XSENSDOT_DFU_SERVICE = UUID.fromString("1517d000-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_DFU_RESULT_CHAR = UUID.fromString("1517d001-4947-11e9-8646-d663bd873d93");

    private static final UUID XSENSDOT_BLC_SERVICE = UUID.fromString("1517e000-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_BLC_CONTROL_CHAR = UUID.fromString("1517e001-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_BLC_RESULT_CHAR = UUID.fromString("1517e002-4947-11e9-8646-d663bd873d93");

    private static final UUID XSENSDOT_CI_SERVICE = UUID.fromString("1517f000-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_CI_CONTROL_CHAR = UUID.fromString("1517f001-4947-11e9-8646-d663bd873d93");
    private static final UUID XSENSDOT_CI_RESULT_CHAR = UUID.fromString("1517f002-4947-11e9-8646-d663bd873d93");

    /**
     * The descriptor that receives the enable or disable value when a characteristic's
     * notifications are switched.
     */
    private static final UUID XSENSDOT_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set by connectGatt in connect and cleared by closeGatt. Every request helper returns false
     * while it is null.
     */
    private BluetoothGatt mGatt;
    /**
     * True between an unrequested drop and the next successful connection. It makes the private
     * connect report START_RECONNECTING instead of CONNECTING.
     */
    private boolean mReconnecting = false;

    /**
     * -1 means unknown. It is set from bytes 1 and 2 of the CI control read, passed along with
     * each CI result notification, and reset when the CI sequence ends or times out.
     */
    private int mCiLength = -1;
    /**
     * Zero means no earlier packet, so the first packet after a start or reset adds no frames and
     * gets packet counter 1.
     */
    private long mPrevSnapshotTimestamp = 0;

    /**
     * The last confirmed heading status. It changes only when a heading configuration read returns
     * a known value or a reset status read reports success.
     */
    private int mHeadingStatus = HEADING_STATUS_XRM_NONE;
    /**
     * The value of the last heading write. It waits here until the reset status read decides
     * whether it is applied.
     */
    private int mTempHeadingStatus = HEADING_STATUS_XRM_NONE;

    /**
     * Set when a drop interrupts measuring. On the next setup pass the control data reply restarts
     * measuring and clears this flag.
     */
    private boolean mAutoPlot = false;
    private PelbeliaDotCiCallback mCiCb;

    private PelbeliaDotMeasurementCallback mMeasurementCb;

    /**
     * Extra GATT callbacks that receive the events this class does not consume. It is read and
     * changed only under LOCKER.
     */
    private ArrayList<BluetoothGattCallback> mBluetoothGattCallbacks = new ArrayList<>();

    /**
     * Reports CONNECTING or START_RECONNECTING before the GATT request. autoConnect false asks for
     * a direct connection, and TRANSPORT_LE forces LE on dual-mode phones. This object is passed
     * as the callback, so every GATT event comes back to the overrides below.
     */
    private void connect(Context context, BluetoothDevice device) {
        if (!mReconnecting) {
            setConnectionState(CONN_STATE_CONNECTING);
        } else {
            setConnectionState(CONN_STATE_START_RECONNECTING);
        }
        mDeviceCb.onPelbeliaDotConnectionChanged(getAddress(), getConnectionState());
        mGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        // Do nothing.
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        // Runs after the readPhy call in onInitDone. When the transmit PHY is not 2M, it asks for
        // 2M in both directions with no coding preference. The receive PHY is not checked.
        super.onPhyRead(gatt, txPhy, rxPhy, status);
        // Request to set PHY if not 2Mbps
        if (txPhy != BluetoothDevice.PHY_LE_2M && mGatt != null) {
            mGatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M,
                    BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
        }
    }

    private void closeGatt() {
        // close releases the GATT client. Setting mGatt to null makes later request helpers return
        // false until the next connect.
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Starts a 500 ms watchdog before the read. If no CI read reply cancels it, CiHandler resets
     * mCiLength and continues with readConfiguration, so setup still goes on.
     */
    private boolean readCi() {
        mCiHandler.removeAllMessages();
        mCiHandler.sendEmptyMessageDelayed(CiHandler.MSG_WHAT_READ_CI_TIMEOUT, 500);
        return readCharacteristic(XSENSDOT_CI_SERVICE, XSENSDOT_CI_CONTROL_CHAR);
    }

    /**
     * Called with true to begin a dump and with false after clearing. The value written into the
     * descriptor tells onDescriptorWrite which of the two has finished.
     */
    private boolean setCiNotification(boolean enabled) {
        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(XSENSDOT_CI_SERVICE);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(XSENSDOT_CI_RESULT_CHAR);
        if (characteristic == null) return false;
        mGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor desc = characteristic.getDescriptor(XSENSDOT_NOTIFICATION_DESCRIPTOR);
        if (desc == null) return false;
        desc.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        return mGatt.writeDescriptor(desc);
    }

    /**
     * Writing 0x04 starts the dump. Result notifications follow, and each one restarts the 150 ms
     * quiet timer in onCharacteristicChanged.
     */
    private boolean dumpCi() {
        return writeCharacteristic(XSENSDOT_CI_SERVICE, XSENSDOT_CI_CONTROL_CHAR, new byte[]{0x04});
    }

    /**
     * The single byte 0x02 is exactly what onCharacteristicWrite recognizes to end the CI
     * sequence: it resets the length and switches CI notifications off.
     */
    private boolean clearCi() {
        return writeCharacteristic(XSENSDOT_CI_SERVICE, XSENSDOT_CI_CONTROL_CHAR, new byte[]{0x02});
    }

    /**
     * Same lookup as readCharacteristic. The reply's byte 2 becomes the measurement mode, and the
     * battery read follows.
     */
    private boolean readMeasurementControl() {
        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(XSENSDOT_MEASUREMENT_SERVICE);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(XSENSDOT_MEASUREMENT_CONTROL_CHAR);
        if (characteristic == null) return false;

        return mGatt.readCharacteristic(characteristic);
    }

    /**
     * Its descriptor completion starts the measurement notification steps in onDescriptorWrite.
     */
    private boolean setBatteryNotification() {
        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(XSENSDOT_BATTERY_SERVICE);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(XSENSDOT_BATTERY_INFO_CHAR);
        if (characteristic == null) return false;
        mGatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor desc = characteristic.getDescriptor(XSENSDOT_NOTIFICATION_DESCRIPTOR);
        if (desc == null) return false;
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        return mGatt.writeDescriptor(desc);
    }

    /**
     * Start measuring.
     *
     * @return True if success. False if failure.
     */
    public boolean startMeasuring() {
        // Refused while the mode is unknown. The DataProcessor and counters are reset before the
        // GATT checks, so they start fresh even when the write cannot be sent. The write is [1, 1,
        // mode], and the state turns ON only when its write completion arrives.
        if (mMeasurementMode == PelbeliaDotPayload.PAYLOAD_TYPE_UNKNOWN) return false;
        // Initialize the DataProcessor and set related parameters
        mDataProcessor = PelbeliaDotParser.getDefaultDataProcessor(mCurrentOutputRate);
        mFrameNumber = 0;
        mPrevSnapshotTimestamp = 0;

        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(XSENSDOT_MEASUREMENT_SERVICE);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(XSENSDOT_MEASUREMENT_CONTROL_CHAR);
        if (characteristic == null) return false;

        characteristic.setValue(new byte[]{1, 1, (byte) mMeasurementMode});
        return mGatt.writeCharacteristic(characteristic);
    }

    /**
     * Stop measuring.
     *
     * @return True if success. False if failure.
     */
    public boolean stopMeasuring() {
        // Clearing auto-plot first means a later reconnect will not restart measuring.
        if (mMeasurementMode == PelbeliaDotPayload.PAYLOAD_TYPE_UNKNOWN) return false;

        setAutoPlot(false);

        // When the write cannot be sent, the counters are reset here. Otherwise the completion of
        // the [1, 0, mode] write sets the state to OFF, which resets them.
        if (mGatt == null) {
            resetFrameNumber();
            return false;
        }

        BluetoothGattService service = mGatt.getService(XSENSDOT_MEASUREMENT_SERVICE);
        if (service == null) {
            resetFrameNumber();
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(XSENSDOT_MEASUREMENT_CONTROL_CHAR);
        if (characteristic == null) {
            resetFrameNumber();
            return false;
        }

        characteristic.setValue(new byte[]{1, 0, (byte) mMeasurementMode});
        return mGatt.writeCharacteristic(characteristic);
    }

    /**
     * After this, inertial payload handlers drop packets until startMeasuring creates a new
     * DataProcessor, and the next packet counts as frame 1.
     */
    private void resetFrameNumber() {
        mDataProcessor = null;
        mFrameNumber = 0;
        mPrevSnapshotTimestamp = 0;
    }

    /**
     * Return if supports heading reset operation.
     *
     * @return If support heading reset operation.
     */
    public boolean isSupportedHeadingReset() {
        return mIsSupportedHeadingReset;
    }

    /**
     * Read during setup when heading reset is supported. A reply with a known type is stored, and
     * the battery notification step follows.
     */
    private boolean readHeadingConfiguration() {
        return readCharacteristic(XSENSDOT_MEASUREMENT_SERVICE, XSENSDOT_ORIENTATION_RESET_CONTROL_CHAR);
    }

    /**
     * The reply's first byte decides whether the pending heading value is applied and which result
     * the measurement callback receives.
     */
    private boolean readHeadingResult() {
        return readCharacteristic(XSENSDOT_MEASUREMENT_SERVICE, XSENSDOT_ORIENTATION_RESET_STATUS_CHAR);
    }

    /**
     * First notification step after the battery notification. Its completion checks whether the
     * short payload characteristic exists, to choose between the next measurement step and the DFU
     * step.
     */
    private boolean setDefaultMeasurementNotification() {
        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(XSENSDOT_MEASUREMENT_SERVICE);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(XSENSDOT_MEASUREMENT_LONG_PAYLOAD_CHAR);
        if (characteristic == null) return false;
        mGatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor desc = characteristic.getDescriptor(XSENSDOT_NOTIFICATION_DESCRIPTOR);
        if (desc == null) return false;
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        return mGatt.writeDescriptor(desc);
    }

    /**
     * Its descriptor completion moves on to the short payload notification.
     */
    private boolean setInertialMeasurementNotification() {
        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(XSENSDOT_MEASUREMENT_SERVICE);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(XSENSDOT_MEASUREMENT_MEDIATE_PAYLOAD_CHAR);
        if (characteristic == null) return false;
        mGatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor desc = characteristic.getDescriptor(XSENSDOT_NOTIFICATION_DESCRIPTOR);
        if (desc == null) return false;
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        return mGatt.writeDescriptor(desc);
    }

    /**
     * Its descriptor completion moves on to the configuration report notification.
     */
    private boolean setOrientationMeasurementNotification() {
        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(XSENSDOT_MEASUREMENT_SERVICE);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(XSENSDOT_MEASUREMENT_SHORT_PAYLOAD_CHAR);
        if (characteristic == null) return false;
        mGatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor desc = characteristic.getDescriptor(XSENSDOT_NOTIFICATION_DESCRIPTOR);
        if (desc == null) return false;
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        return mGatt.writeDescriptor(desc);
    }

    /**
     * Report notifications carry power-off, power-saving, button and filter profile events. Its
     * descriptor completion moves on to the DFU notification.
     */
    private boolean setReportNotification() {
        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(XSENSDOT_CONFIGURATION_SERVICE);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(XSENSDOT_CONFIGURATION_REPORT_CHAR);
        if (characteristic == null) return false;
        mGatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor desc = characteristic.getDescriptor(XSENSDOT_NOTIFICATION_DESCRIPTOR);
        if (desc == null) return false;
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        return mGatt.writeDescriptor(desc);
    }

    /**
     * This no-argument form is a refresh: its reply updates settings but does not run auto-plot or
     * onInitDone. Only InitHandler passes false.
     */
    private boolean readConfigurationControlData() {
        return readConfigurationControlData(true);
    }

    private boolean readConfigurationControlData(boolean onlyReadConfigControlData) {
        mOnlyReadConfigControlData = onlyReadConfigControlData;
        return readCharacteristic(XSENSDOT_CONFIGURATION_SERVICE, XSENSDOT_CONFIGURATION_CONTROL_CHAR);
    }

    /**
     * Send a read request to Pelbelia DOT Device.
     *
     * @return If the request was initiated.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public boolean readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        // Returns false when the GATT, service or characteristic is missing. A true result only
        // means the request was queued, and the outcome arrives in onCharacteristicRead.
        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(serviceUuid);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) return false;

        return mGatt.readCharacteristic(characteristic);
    }

    /**
     * Send a write request to Pelbelia DOT Device.
     *
     * @return If the request was initiated.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public boolean writeCharacteristic(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // The value is set on the characteristic object held by the GATT layer, and then the write
        // is queued with that characteristic's current write type. The result arrives in
        // onCharacteristicWrite.
        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(serviceUuid);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) return false;

        characteristic.setValue(data);
        return mGatt.writeCharacteristic(characteristic);
    }

    /**
     * Send a notification request to Pelbelia DOT Device.
     *
     * @return If the request was initiated.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public boolean enableNotification(UUID serviceUuid, UUID characteristicUuid) {
        // Same two-step enable as the private notification helpers. The completion reaches
        // onDescriptorWrite, which handles the recording info characteristic and forwards the
        // others.
        if (mGatt == null) return false;

        BluetoothGattService service = mGatt.getService(serviceUuid);
        if (service == null) return false;

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) return false;
        mGatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor desc = characteristic.getDescriptor(XSENSDOT_NOTIFICATION_DESCRIPTOR);
        if (desc == null) return false;
        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        return mGatt.writeDescriptor(desc);
    }

    @SuppressLint("DefaultLocale")
    private String twoDigitDecimalInteger(int value) {
        // Pads to at least two digits: 7 becomes "07" and 12 stays "12".
        return String.format("%02d", value);
    }

    /**
     * Method related to local variables. Please do not call this method.
     * <p> If {@code auto} is true, the Pelbelia DOT Device will start measuring automatically once
     * the device is initialized again.</p>
     */
    public void setAutoPlot(boolean auto) {
        mAutoPlot = auto;
    }

    /**
     * Read by the private connect to choose the state reported before each connection attempt.
     */
    private void setReconnectingState(boolean reconnecting) {
        mReconnecting = reconnecting;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
        if (DEBUG)
            Log.i(TAG, "onConnectionStateChange() - address = " + gatt.getDevice().getAddress() + ", status = " + status + ", newState = " + newState);
        // Setup counts as unfinished on every state change. Control writes therefore stop
        // triggering refresh reads until the new setup pass reaches onInitDone.
        mIsInitDone = false;
        // Only a successful move to connected takes this branch. Any other status or state,
        // including a failed connection attempt, is handled as a drop.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // A fresh connection starts with measuring off, CI length unknown and all request
            // flags cleared, before listeners hear CONNECTED.
            setMeasurementState(MEASUREMENT_STATE_OFF);
            mCiLength = -1;
            mReqDisconnect = false;
            mReqPowerOff = false;
            mIsPowerSaving = false;
            setReconnectingState(false);
            setConnectionState(PelbeliaDotDevice.CONN_STATE_CONNECTED);
            mDeviceCb.onPelbeliaDotConnectionChanged(getAddress(), PelbeliaDotDevice.CONN_STATE_CONNECTED);
            // Service discovery continues setup in onServicesDiscovered.
            gatt.discoverServices();
        } else {
            // While syncing, the Gatt is closed with a delay.
            final String address = gatt.getDevice().getAddress();
            // While syncing, closing is delayed by 400 ms on a one-thread scheduler, which shuts
            // itself down after closing. Otherwise the GATT is closed at once.
            if (PelbeliaDotSyncManager.getInstance().isInSyncing()) {
                final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onConnectionStateChange closeGatt " + address);
                        closeGatt();
                        scheduler.shutdown();
                    }
                }, 400, TimeUnit.MILLISECONDS);
            } else {
                closeGatt();
            }

            // Java operator precedence groups this as (reconnection enabled, with no requested
            // disconnect, power-off or power saving) or syncing. During syncing, a reconnect is
            // therefore scheduled even after a requested disconnect.
            if (PelbeliaDotSdk.sReconnection && !mReqDisconnect && !mReqPowerOff && !mIsPowerSaving || PelbeliaDotSyncManager.getInstance().isInSyncing()) {
                // A device that was measuring is marked so that the next setup pass restarts
                // measuring before it reports init done.
                if (getMeasurementState() == MEASUREMENT_STATE_ON) {
                    setMeasurementState(MEASUREMENT_STATE_OFF);
                    setAutoPlot(true);
                }

                setReconnectingState(true);
                setConnectionState(CONN_STATE_RECONNECTING);
                mDeviceCb.onPelbeliaDotConnectionChanged(getAddress(), CONN_STATE_RECONNECTING);
                // Removing an earlier post keeps only one reconnect pending. The delay is 14 s
                // while syncing and 3 s otherwise.
                reconnectHandler.removeCallbacks(reconnectRunnable);
                reconnectHandler.postDelayed(reconnectRunnable, PelbeliaDotSyncManager.getInstance().isInSyncing() ? SYNCING_RECONNECT_DELAY : RECONNECT_DELAY);
            } else {
                // Final disconnect: flags are cleared so the next connect starts clean, and
                // listeners get DISCONNECTED.
                setMeasurementState(MEASUREMENT_STATE_OFF);
                mReqDisconnect = false;
                mReqPowerOff = false;
                mIsPowerSaving = false;
                setReconnectingState(false);
                setConnectionState(PelbeliaDotDevice.CONN_STATE_DISCONNECTED);
                mDeviceCb.onPelbeliaDotConnectionChanged(getAddress(), PelbeliaDotDevice.CONN_STATE_DISCONNECTED);
            }
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (DEBUG)
            Log.i(TAG, "onServicesDiscovered() - address = " + gatt.getDevice().getAddress() + ", status = " + status);

        // The device callback receives the status even on failure. On success, heading support is
        // probed, and setup starts with the CI read if the CI service exists, or with the
        // configuration read if not.
        mDeviceCb.onPelbeliaDotServicesDiscovered(getAddress(), status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mIsSupportedHeadingReset = PelbeliaDotCompatibleUtil.isSupportedHeadingReset(gatt, XSENSDOT_MEASUREMENT_SERVICE, XSENSDOT_ORIENTATION_RESET_CONTROL_CHAR);
            if (gatt.getService(XSENSDOT_CI_SERVICE) != null) {
                readCi();
            } else {
                readConfiguration();
            }
        }
    }

    @SuppressWarnings({"IfCanBeSwitch", "PointlessBooleanExpression"})
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (DEBUG)
            Log.i(TAG, "onCharacteristicRead() - address = " + gatt.getDevice().getAddress() + ", characteristic = " + characteristic.getUuid().toString() + ", status = " + status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            UUID uuid = characteristic.getUuid();
            byte[] values = characteristic.getValue();
            if (uuid.equals(XSENSDOT_CI_CONTROL_CHAR)) {
                // A CI read reply cancels the 500 ms watchdog set by readCi.
                mCiHandler.removeAllMessages();
                int state = 0;
                // A reply shorter than 3 bytes keeps the previous length. For example, bytes 0x01
                // 0x10 0x00 give state 1 and length 16 (little-endian).
                if (values.length >= 1) {
                    state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                }
                if (values.length >= 3) {
                    mCiLength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                }
                // Shifting an 8-bit value left and then right by 7 returns it unchanged, so
                // notifications are enabled only when the state byte equals 1. A state of 3, for
                // instance, goes straight on to readConfiguration.
                if (state << 7 >> 7 == 1) {
                    setCiNotification(true);
                } else {
                    readConfiguration();
                }
            } else if (uuid.equals(XSENSDOT_CONFIGURATION_INFO_CHAR)) {
                // read firmware version.
                int majorNum = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                int minorNum = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
                int revisionNum = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
                // Bytes 6, 7 and 8 are read as unsigned and joined with dots, so 2, 0 and 3 give
                // "2.0.3". Storing the version also refreshes the compatibility flag.
                setFirmwareVersion(majorNum + "." + minorNum + "." + revisionNum);
                // read firmware build time
                if (values.length >= 16) {
                    // Bytes 9 and 10 form a little-endian number that is summed before the first
                    // string join, so 0x10 and 0x02 print as 528. Bytes 11 to 15 print as
                    // two-digit fields followed by fixed text.
                    String buildTime = (values[9] & 0xff) + ((values[10] & 0xff) << 8) + "-" +
                            twoDigitDecimalInteger(values[11]) + "-" +
                            twoDigitDecimalInteger(values[12]) + " " +
                            twoDigitDecimalInteger(values[13]) + ":" +
                            twoDigitDecimalInteger(values[14]) + ":" +
                            twoDigitDecimalInteger(values[15]) + " +0000 UTC";
                    setFirmwareBuildTime(buildTime);
                }
                // read soft device version
                if (values.length >= 20) {
                    // The 32-bit unsigned value starting at byte 16 is read in little-endian
                    // order.
                    int softDeviceVersion = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 16);
                    setSoftDeviceVersion(softDeviceVersion);
                }
                // read serial number
                if (values.length >= 28) {
                    String serialNumber = "";
                    // Bytes 20 to 27 are printed as hex from the last byte to the first, so bytes
                    // 01 02 03 04 05 06 07 08 give "0807060504030201".
                    byte[] bSerialNumber = Arrays.copyOfRange(values, 20, 28);
                    for (int i = bSerialNumber.length - 1; i >= 0; i--) {
                        serialNumber = serialNumber.concat(String.format("%02X", bSerialNumber[i]));
                    }
                    setSerialNumber(serialNumber);
                }
                // read productId
                if (values.length >= 33) {
                    // Up to six bytes are copied from offset 28. A 33-byte reply copies only five,
                    // and the sixth stays zero. A result that trims to empty, such as only spaces
                    // or zero bytes, counts as V1, and so does a reply shorter than 33 bytes.
                    byte[] productId = new byte[6];
                    System.arraycopy(values, 28, productId, 0, Math.min(productId.length, values.length - 28));
                    String productIdString = new String(productId);
                    if (DEBUG) Log.d(TAG, "Read ProductId " + productIdString);

                    if (productIdString.trim().isEmpty()) {
                        setProductId(PelbeliaDotProductId.V1);
                    } else {
                        setProductId(productIdString);
                    }
                } else {
                    setProductId(PelbeliaDotProductId.V1);
                }
                if (DEBUG) Log.d(TAG, "Final ProductId " + getProductId());

                // Setup continues with the measurement control read, whose reply gives the mode
                // and leads to the battery read.
                readMeasurementControl();

                // Once a version is known, OTA callbacks are asked to check for updates, but only
                // when the SDK-wide OTA flag is on and a context was given.
                if (PelbeliaDotSdk.sOtaNotificationEnabled && mContext != null && !TextUtils.isEmpty(getFirmwareVersion())) {
                    synchronized (LOCKER) {
                        for (BluetoothGattCallback callback : mBluetoothGattCallbacks) {
                            if (callback instanceof OtaBluetoothGattCallback) {
                                ((OtaBluetoothGattCallback) callback).onCheckOtaUpdates();
                            }
                        }
                    }
                }
            } else if (uuid.equals(XSENSDOT_CONFIGURATION_CONTROL_CHAR)) {
                // Only the value 2 in byte 2 means enabled. Zero or any other value reads as
                // disabled.
                int powerOnEnabledValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                isPowerOnEnabled = powerOnEnabledValue == 2;
                if (DEBUG) Log.d(TAG, "isPowerOnEnabled " + powerOnEnabledValue + ", " + isPowerOnEnabled);
                //power save timeout
                int timeoutXMinutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                int timeoutXSeconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                int timeoutYMinutes = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                int timeoutYSeconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                setTimeoutXMinutes(timeoutXMinutes);
                setTimeoutXSeconds(timeoutXSeconds);
                setTimeoutYMinutes(timeoutYMinutes);
                setTimeoutYSeconds(timeoutYSeconds);
                // tag name
                int deviceTagLength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
                // The reported length is capped by the bytes present after offset 8: length 10 in
                // a 15-byte reply copies 7 bytes. A reply shorter than 9 bytes gives zero or less,
                // which reports an empty tag.
                deviceTagLength = Math.min(deviceTagLength, values.length - 8);
                if (deviceTagLength > 0) {
                    byte[] deviceTag = new byte[deviceTagLength];
                    System.arraycopy(values, 8, deviceTag, 0, deviceTagLength);
                    String tag = new String(deviceTag);
                    setTag(tag);
                    // The callback receives the decoded string as it is, while setTag stores the
                    // trimmed copy.
                    mDeviceCb.onPelbeliaDotTagChanged(getAddress(), tag);
                } else {
                    setTag("");
                    mDeviceCb.onPelbeliaDotTagChanged(getAddress(), "");
                }
                // output rate
                if (values.length > 24) {
                    // Read only when the reply reaches past byte 24. The field is unsigned
                    // little-endian, so 0x3C 0x00 gives 60.
                    mCurrentOutputRate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 24);
                    mDeviceCb.onPelbeliaDotOutputRateUpdate(getAddress(), mCurrentOutputRate);
                }
                // current filter profile index
                if (values.length > 26) {
                    // Byte 26 is a signed Java byte, so a value above 127 would arrive as a
                    // negative index.
                    mCurrentFilterProfileIndex = values[26];
                    mDeviceCb.onPelbeliaDotFilterProfileUpdate(getAddress(), mCurrentFilterProfileIndex);
                }
                if (DEBUG)
                    Log.d(TAG, "Current output rate " + mCurrentOutputRate + ", Current filter profile index " + mCurrentFilterProfileIndex);

                // When only refreshing the configuration control data, the init flow is skipped.
                if (!mOnlyReadConfigControlData) {
                    // On the setup pass, a session interrupted by a drop is restarted before init
                    // is reported. The 60 ms sleep blocks this callback thread in between.
                    if (mAutoPlot) {
                        // In auto reconnect, start measuring again if the device was measuring before disconnection.
                        startMeasuring();
                        setAutoPlot(false);
                        SystemClock.sleep(60);
                    }
                    // Ends setup. The flag flips on the main thread, so this thread may still read
                    // mIsInitDone as false for a moment.
                    onInitDone();
                }

            } else if (uuid.equals(XSENSDOT_MEASUREMENT_CONTROL_CHAR)) {
                // Byte 2 of the measurement control reply holds the mode. The battery read that
                // follows continues setup.
                int mode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                setMeasurementMode(mode);
                readBattery();
            } else if (uuid.equals(XSENSDOT_ORIENTATION_RESET_CONTROL_CHAR)) {
                if (values.length >= 1) {
                    int type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    // Only the three known heading types are stored. In every case the battery
                    // notification step follows, as long as the reply was not empty.
                    if (type == HEADING_STATUS_XRM_HEADING ||
                            type == HEADING_STATUS_XRM_DEFAULT_ALIGNMENT ||
                            type == HEADING_STATUS_XRM_NONE) {
                        mHeadingStatus = type;
                    }
                    setBatteryNotification();
                }
            } else if (uuid.equals(XSENSDOT_ORIENTATION_RESET_STATUS_CHAR)) {
                if (values.length >= 1) {
                    int result = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    // Success applies the pending heading value and reports it. Failure reports
                    // the pending value with HEADING_FAILURE and leaves mHeadingStatus as it was.
                    if (result == HEADING_SUCCESS) {
                        mHeadingStatus = mTempHeadingStatus;
                        if (mMeasurementCb != null) {
                            mMeasurementCb.onPelbeliaDotHeadingChanged(getAddress(), mHeadingStatus, HEADING_SUCCESS);
                        }
                    } else if (result == HEADING_FAILURE) {
                        if (mMeasurementCb != null) {
                            mMeasurementCb.onPelbeliaDotHeadingChanged(getAddress(), mTempHeadingStatus, HEADING_FAILURE);
                        }
                    }
                }
            } else if (uuid.equals(XSENSDOT_ORIENTATION_RESET_DATA_CHAR)) {
                // Only a 16-byte reply is parsed as a quaternion. Other lengths report four zeros,
                // so listeners always get a value.
                if (values.length == 16) {
                    if (mMeasurementCb != null) {
                        mMeasurementCb.onPelbeliaDotRotLocalRead(getAddress(), PelbeliaDotParser.parseOrienQuat(values, 0));
                    }
                } else {
                    if (mMeasurementCb != null) {
                        mMeasurementCb.onPelbeliaDotRotLocalRead(getAddress(), new float[4]);
                    }
                }
            } else if (uuid.equals(XSENSDOT_BATTERY_INFO_CHAR)) {
                // After storing the battery state, setup continues with the heading configuration
                // read when heading reset is supported, and with the battery notification
                // otherwise.
                handleBatteryChange(characteristic);
                if (isSupportedHeadingReset()) {
                    readHeadingConfiguration();
                } else {
                    setBatteryNotification();
                }
            } else if (uuid.equals(XSENSDOT_DATA_RECORDING_ACK_CHAR)) {
                // A sync result needs the syncing message id, length byte 6, the result id, and an
                // active sync. The result byte and the 32-bit sample counter at offset 4 then go
                // to the sync manager. Other ack reads are forwarded.
                if (values.length >= 5 && values[0] == BLE_MID_SYNCING && values[1] == 0x06 && values[2] == SYNCING_ID_SYNCING_RESULT && PelbeliaDotSyncManager.getInstance().isInSyncing()) {
                    byte result = values[3];
                    int sampleCounter = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4);
                    Log.d(TAG, "[Syncing] result 0x" + Integer.toHexString(result) + ", sampleCounter " + sampleCounter);
                    PelbeliaDotSyncManager.getInstance().onPelbeliaDotSyncingDone(getAddress(), result, sampleCounter);
                } else {
                    passThroughOnCharacteristicRead(gatt, characteristic, status);
                }
            } else {
                passThroughOnCharacteristicRead(gatt, characteristic, status);
            }
        }
    }

    /**
     * Forwards to every registered extra callback in registration order, holding LOCKER for the
     * whole loop.
     */
    private void passThroughOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (LOCKER) {
            if (DEBUG)
                Log.d(TAG, "[CALLBACK] passThroughOnCharacteristicRead size " + mBluetoothGattCallbacks.size());
            for (BluetoothGattCallback callback : mBluetoothGattCallbacks) {
                if (DEBUG)
                    Log.d(TAG, "[CALLBACK] passThroughOnCharacteristicRead " + callback + ", " + callback.toString());
                callback.onCharacteristicRead(gatt, characteristic, status);
            }
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        if (DEBUG) {
            Log.i(TAG, "onCharacteristicWrite() - address = " + gatt.getDevice().getAddress() + ", characteristic = " + uuid.toString() + ", status = " + status);
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (uuid.equals(XSENSDOT_CI_CONTROL_CHAR)) {
                byte[] values = characteristic.getValue();
                // Only the one-byte clear command written by clearCi ends the CI sequence. The
                // notification switch-off that follows then leads to readConfiguration.
                if (values.length == 1 && values[0] == 0x02) {
                    mCiLength = -1;
                    setCiNotification(false);
                }
            } else if (uuid.equals(XSENSDOT_CONFIGURATION_CONTROL_CHAR)) {
                // After setup, every successful control write is followed by a control data read,
                // so cached settings such as the tag, rate and profile match the device.
                if (mIsInitDone) {
                    readConfigurationControlData();
                }
            } else if (uuid.equals(XSENSDOT_MEASUREMENT_CONTROL_CHAR)) {
                // The first byte 1 marks a start/stop command. The second byte, 0 or 1, sets the
                // state, so the [1, 0, mode] write from stopMeasuring turns it OFF and resets the
                // counters.
                byte[] b = characteristic.getValue();
                if (b[0] == 0x01) {
                    if (b[1] == 0x00) {
                        setMeasurementState(MEASUREMENT_STATE_OFF);
                    } else if (b[1] == 0x01) {
                        setMeasurementState(MEASUREMENT_STATE_ON);
                    }
                }
            } else if (uuid.equals(XSENSDOT_ORIENTATION_RESET_CONTROL_CHAR)) {
                byte[] values = characteristic.getValue();
                if (values.length >= 1) {
                    // Only a heading or default-alignment write starts the verification read of
                    // the reset status. Other values end here.
                    int type = values[0];
                    if (type == HEADING_STATUS_XRM_HEADING || type == HEADING_STATUS_XRM_DEFAULT_ALIGNMENT) {
                        mTempHeadingStatus = type;
                        readHeadingResult();
                    }
                }
            } else if (uuid.equals(XSENSDOT_DATA_RECORDING_CONTROL_CHAR)) {
                // Recording control writes made during setup, such as the sync status request, are
                // not forwarded. Only writes after init reach the extra callbacks.
                if (mIsInitDone) {
                    passThroughOnCharacteristicWrite(gatt, characteristic, status);
                }
            } else {
                passThroughOnCharacteristicWrite(gatt, characteristic, status);
            }
        } else if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
            // A rejected write to the configuration control characteristic ends setup as if the
            // control data had been read.
            if (uuid.equals(XSENSDOT_CONFIGURATION_CONTROL_CHAR)) {
                // A rejected write to the configuration control characteristic is treated as init done.
                onInitDone();
            }
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
        // Only a successful read updates the stored value and reaches the device callback.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            setRssi(rssi);
            if (mDeviceCb != null) {
                mDeviceCb.onReadRemoteRssi(mAddress, rssi);
            }
        }
    }

    private void passThroughOnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (LOCKER) {
            if (DEBUG)
                Log.d(TAG, "[CALLBACK] passThroughOnCharacteristicWrite size " + mBluetoothGattCallbacks.size());
            for (BluetoothGattCallback callback : mBluetoothGattCallbacks) {
                if (DEBUG)
                    Log.d(TAG, "[CALLBACK] passThroughOnCharacteristicWrite " + callback + ", " + callback.toString());
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (DEBUG)
            Log.i(TAG, "onCharacteristicChanged() - address = " + gatt.getDevice().getAddress() + ", characteristic = " + characteristic.getUuid().toString());

        UUID uuid = characteristic.getUuid();
        // Each CI result goes to the CI callback with the length read earlier. The 150 ms timer is
        // restarted each time, so the dump is cleared once 150 ms pass without a new result.
        if (uuid.equals(XSENSDOT_CI_RESULT_CHAR)) {
            byte[] values = characteristic.getValue();
            if (mCiCb != null && getAddress() != null && values != null) {
                mCiCb.onPelbeliaDotCiResult(getAddress(), mCiLength, values);
            }
            mCiHandler.removeAllMessages();
            mCiHandler.sendEmptyMessageDelayed(CiHandler.MSG_WHAT_DUMP_CI_TIMEOUT, 150);
        } else if (uuid.equals(XSENSDOT_BATTERY_INFO_CHAR)) {
            // Battery notifications only update the state and notify listeners. Unlike the battery
            // read, they do not move the setup chain on.
            handleBatteryChange(characteristic);
        } else if (uuid.equals(XSENSDOT_MEASUREMENT_LONG_PAYLOAD_CHAR)) {
            handleLongPayload(characteristic);
        } else if (uuid.equals(XSENSDOT_MEASUREMENT_MEDIATE_PAYLOAD_CHAR)) {
            // Compatible firmware uses the payload decoder chosen by measurement mode. Older
            // firmware uses the fixed legacy inertial layout.
            if (mIsCompatibleFirmwareVersion) {
                handleMediatePayload(gatt, characteristic);
            } else {
                handleMeasurementDataInertialMode(characteristic);
            }
        } else if (uuid.equals(XSENSDOT_MEASUREMENT_SHORT_PAYLOAD_CHAR)) {
            // Compatible firmware decodes by mode. Older firmware uses the fixed legacy
            // orientation layout.
            if (mIsCompatibleFirmwareVersion) {
                handleShortPayload(characteristic);
            } else {
                handleMeasurementDataOrientationMode(characteristic);
            }
        } else if (uuid.equals(XSENSDOT_BLC_RESULT_CHAR)) {
            // Calibration results are not handled here.
        } else if (uuid.equals(XSENSDOT_CONFIGURATION_REPORT_CHAR)) {
            // The first report byte chooses the event. An empty report is ignored.
            byte[] values = characteristic.getValue();
            if (values.length > 0) {
                if (DEBUG) {
                    StringBuilder sb = new StringBuilder();
                    for (byte value : values) {
                        sb.append(String.format("%02X", value));
                    }
                    Log.d(TAG, "Configuration report " + sb.toString());
                }
                int report = characteristic.getValue()[0];
                switch (report) {
                    case 1:
                        // Report code 1 records a power-off request before disconnecting, so the
                        // drop that follows ends as a final disconnect.
                        mReqPowerOff = true;
                        disconnect();
                        break;
                    case 4:
                        // we triggered power saving function
                        if (mDeviceCb != null) {
                            mDeviceCb.onPelbeliaDotPowerSavingTriggered(getAddress());
                        }
                        mIsPowerSaving = true;
                        disconnect();
                        break;
                    case 5:
                        // Report code 5 needs at least 6 bytes and a length byte of 4. The
                        // unsigned 32-bit timestamp at offset 2 then goes to the button callback.
                        if (characteristic.getValue().length >= 6) {
                            int length = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                            if (length == 4) {
                                long timestamp = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 2);
                                mDeviceCb.onPelbeliaDotButtonClicked(getAddress(), timestamp);
                            }
                        }
                        break;

                    case 6:
                        // Report code 6 stores the profile count from byte 2, restarts the handler
                        // at index 0, which clears the list, and schedules the first query 30 ms
                        // later.
                        if (values.length < 3) break;
                        mTotalNumberOfFilterProfiles = values[2];
                        if (DEBUG) Log.d(TAG, "Total number of filter profiles " + mTotalNumberOfFilterProfiles);
                        mFilterProfileHandler.mCurrentFilterProfileIndex = 0;
                        mFilterProfileHandler.removeAllMessages();
                        mFilterProfileHandler.sendEmptyMessageDelayed(FilterProfileHandler.MSG_WHAT_REQUEST_FILTER_PROFILE_PROPERTY, 30);
                        break;

                    case 7:
                        // Report code 7 caps the name length at the bytes after offset 4. The
                        // entry's index is the current list size, so entries are numbered in
                        // arrival order. Byte 2 equal to the PUBLIC ordinal marks it public, and
                        // anything else marks it private.
                        int nameLength = values.length > 3 ? Math.min(values[3], values.length - 4) : 0;
                        FilterProfileInfo property = new FilterProfileInfo();
                        property.setIndex(mFilterProfileInfoList.size());
                        property.setProperty(values.length > 2 && values[2] == FilterProfileInfo.PropertyType.PUBLIC.ordinal()
                                ? FilterProfileInfo.PropertyType.PUBLIC : FilterProfileInfo.PropertyType.PRIVATE);
                        property.setLength(nameLength);
                        if (nameLength > 0) {
                            byte[] name = new byte[nameLength];
                            System.arraycopy(values, 4, name, 0, nameLength);
                            property.setName(new String(name));
                        }
                        if (DEBUG) Log.d(TAG, property.toString());
                        mFilterProfileInfoList.add(property);
                        // Each profile answer schedules the next query 30 ms later, and replaces
                        // any retry still pending.
                        mFilterProfileHandler.removeAllMessages();
                        mFilterProfileHandler.sendEmptyMessageDelayed(FilterProfileHandler.MSG_WHAT_REQUEST_FILTER_PROFILE_PROPERTY, 30);
                        break;
                }
            }
        } else if (uuid.equals(XSENSDOT_DATA_RECORDING_INFO_CHAR)) {
            byte[] values = characteristic.getValue();
            if (DEBUG) {
                StringBuilder sb = new StringBuilder();
                for (byte value : values) {
                    sb.append(String.format("%02X", value));
                }
                Log.d(TAG, "syncing " + sb.toString());
            }
            // Only messages that start with the syncing id and have more than 4 bytes are handled
            // here. Byte 2 is the result id and byte 3 the result.
            if (values.length > 4 && values[0] == BLE_MID_SYNCING) {
                int syncId = values[2];
                int result = values[3];
                switch (syncId) {
                    case SYNCING_ID_STOP_SYNC_RESULT:
                        // A stop-sync result of 0 is passed on as true. A sync status request
                        // follows 30 ms later to refresh mIsSynced.
                        boolean isOn = result == 0;
                        PelbeliaDotSyncManager.getInstance().onSyncingStopped(getAddress(), isOn);
                        mInitHandler.removeAllMessages();
                        mInitHandler.sendEmptyMessageDelayed(InitHandler.MSG_WHAT_REQUEST_READ_SYNC_STATUS, 30);
                        break;
                    case SYNCING_ID_SYNC_STATUS_RESULT:
                        // Only result 4 counts as synced. During setup, the control data read that
                        // finishes init is scheduled 30 ms after this answer.
                        mIsSynced = result == 4;
                        mDeviceCb.onSyncStatusUpdate(getAddress(), mIsSynced);
                        if (!mIsInitDone) {
                            mInitHandler.removeAllMessages();
                            mInitHandler.sendEmptyMessageDelayed(InitHandler.MSG_WHAT_REQUEST_READ_CONFIG_CONTROL_DATA, 30);
                        }
                        break;
                    default:
                        passThroughOnCharacteristicChanged(gatt, characteristic);
                        break;
                }
            } else {
                passThroughOnCharacteristicChanged(gatt, characteristic);
            }
        } else {
            passThroughOnCharacteristicChanged(gatt, characteristic);
        }
    }

    private void passThroughOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (LOCKER) {
            if (DEBUG)
                Log.d(TAG, "[CALLBACK] passThroughOnCharacteristicChanged size " + mBluetoothGattCallbacks.size());
            for (BluetoothGattCallback callback : mBluetoothGattCallbacks) {
                if (DEBUG)
                    Log.d(TAG, "[CALLBACK] passThroughOnCharacteristicChanged " + callback + ", " + callback.toString());
                callback.onCharacteristicChanged(gatt, characteristic);
            }
        }
    }

    /**
     * Byte 0 is the percentage and byte 1 the state. A percentage above 100 is capped first, so
     * 120 becomes 100. The callback receives the raw state even when setBatteryState refuses it.
     */
    private void handleBatteryChange(BluetoothGattCharacteristic characteristic) {
        int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
        int percentage = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        percentage = percentage > 100 ? 100 : percentage;
        setBatteryState(state);
        setBatteryPercentage(percentage);
        mDeviceCb.onPelbeliaDotBatteryChanged(getAddress(), percentage, state);
    }

    /**
     * Legacy layout: the length must match exactly and a DataProcessor must exist. Bytes 4 to 34
     * go to the processor, and orientation and velocity increments, status and clip counts are
     * also parsed directly from fixed offsets.
     */
    private void handleMeasurementDataInertialMode(BluetoothGattCharacteristic characteristic) {
        byte[] values = characteristic.getValue();
        if (values.length != PelbeliaDotPayload.MEASUREMENT_DATA_INERTIAL_LENGTH) {
            if (DEBUG)
                Log.d(TAG, "The data length (" + values.length + ") from characteristic is not correct");
            return;
        }

        if (mDataProcessor == null) return;

        PelbeliaDotData xsData = handleTimestamp(values);
        if (xsData == null) return;

        XsDataPacket packet = PelbeliaDotParser.getXsDataPacket(mDataProcessor, mFrameNumber, Arrays.copyOfRange(values, 4, 35), false);
        if (packet != null) {
            xsData.setIq(PelbeliaDotParser.parseIq(Arrays.copyOfRange(values, 4, 13)));
            xsData.setIv(PelbeliaDotParser.parseIv(Arrays.copyOfRange(values, 13, 25)));

            int status = PelbeliaDotParser.parseSnapshotStatus(Arrays.copyOfRange(values, 31, 33));
            // Keeps the low 9 status bits and shifts them up by 8: status 0x003 becomes 0x300.
            // Every decoder below uses the same mapping.
            xsData.setStatus((status & 0x1FF) << 8);
            xsData.setClipCountAcc(PelbeliaDotParser.parseClipCountAcc(values, 33));
            xsData.setClipCountGyr(PelbeliaDotParser.parseClipCountGyr(values, 34));

            double[] acc = PelbeliaDotParser.getCalibratedAcceleration(packet);
            double[] gyr = PelbeliaDotParser.getCalibratedGyroscopeData(packet);
            double[] mag = PelbeliaDotParser.getCalibratedMagneticField(packet);
            double[] dV = PelbeliaDotParser.getVelocityIncrement(packet);
            double[] dQ = PelbeliaDotParser.getOrientationIncrement(packet);
            xsData.setAcc(acc);
            xsData.setGyr(gyr);
            xsData.setMag(mag);
            xsData.setDv(dV);
            xsData.setDq(dQ);

            mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
        }
    }

    /**
     * Legacy orientation layout: quaternion at 4, free acceleration at 20, status at 32, and clip
     * counts at 34 and 35. No DataProcessor is needed.
     */
    private void handleMeasurementDataOrientationMode(BluetoothGattCharacteristic characteristic) {
        byte[] values = characteristic.getValue();
        if (values.length != PelbeliaDotPayload.MEASUREMENT_DATA_ORIENTATION_LENGTH) {
            if (DEBUG)
                Log.d(TAG, "The data length (" + values.length + ") from characteristic is not correct");
            return;
        }

        PelbeliaDotData xsData = handleTimestamp(values);
        if (xsData == null) return;
        xsData.setQuat(PelbeliaDotParser.parseOrienQuat(values, 4));

        xsData.setFreeAcc(PelbeliaDotParser.parseFreeAcc(values, 20));

        int status = PelbeliaDotParser.parseSnapshotStatus(Arrays.copyOfRange(values, 32, 34));
        xsData.setStatus((status & 0x1FF) << 8);
        xsData.setClipCountAcc(PelbeliaDotParser.parseClipCountAcc(values, 34));
        xsData.setClipCountGyr(PelbeliaDotParser.parseClipCountGyr(values, 35));

        mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private void handleLongPayload(BluetoothGattCharacteristic characteristic) {
        // Without an active DataProcessor, long payloads are dropped before their length is
        // checked.
        if (mDataProcessor == null) return;

        byte[] values = characteristic.getValue();
        if (values.length != PelbeliaDotPayload.LONG_PAYLOAD_LENGTH) {
            if (DEBUG)
                Log.d(TAG, "The data length (" + values.length + ") from characteristic is not correct ");
            return;
        }

        // Custom mode 4 puts the processor input at bytes 20 to 50, right after the quaternion.
        // Every other mode uses the layout with free acceleration at 20 and the processor input at
        // bytes 32 to 62.
        switch (mMeasurementMode) {
            case PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_4: {
                long timestamp = PelbeliaDotParser.parseTimestamp(values);
                if (mPrevSnapshotTimestamp > 0) {
                    int deltaFrameNumber = PelbeliaDotParser.computeDeltaFrameNumber(mPrevSnapshotTimestamp, timestamp, mCurrentOutputRate);
                    // A negative delta drops the packet without updating the previous timestamp,
                    // so the next packet is measured against the last accepted one.
                    if (deltaFrameNumber < 0) return;
                    mFrameNumber += deltaFrameNumber;
                }

                XsDataPacket packet = PelbeliaDotParser.getXsDataPacket(mDataProcessor, mFrameNumber, Arrays.copyOfRange(values, 20, 51), isCompatibleFirmwareVersion());
                if (packet != null) {
                    PelbeliaDotData xsData = new PelbeliaDotData();

                    // The frame number already includes this packet's delta: with frame 4 and a
                    // delta of 1, the processor gets frame 5 and listeners see packet counter 6.
                    xsData.setPacketCounter(mFrameNumber + 1);
                    xsData.setSampleTimeFine(timestamp);

                    xsData.setQuat(PelbeliaDotParser.parseOrienQuat(values, 4));
                    // Compatible firmware parses from offsets in the full array or the
                    // characteristic. Older firmware parses copied slices of the same byte ranges.
                    xsData.setIq(mIsCompatibleFirmwareVersion ? PelbeliaDotParser.parseIq(values, 20) : PelbeliaDotParser.parseIq(Arrays.copyOfRange(values, 20, 29)));
                    xsData.setIv(mIsCompatibleFirmwareVersion ? PelbeliaDotParser.parseIv(characteristic, 29) : PelbeliaDotParser.parseIv(Arrays.copyOfRange(values, 29, 41)));

                    int status = mIsCompatibleFirmwareVersion ? PelbeliaDotParser.parseSnapshotStatus(characteristic, 47) : PelbeliaDotParser.parseSnapshotStatus(Arrays.copyOfRange(values, 47, 49));
                    xsData.setStatus((status & 0x1FF) << 8);

                    xsData.setClipCountAcc(PelbeliaDotParser.parseClipCountAcc(values, 49));
                    xsData.setClipCountGyr(PelbeliaDotParser.parseClipCountGyr(values, 50));

                    double[] acc = PelbeliaDotParser.getCalibratedAcceleration(packet);
                    double[] gyr = PelbeliaDotParser.getCalibratedGyroscopeData(packet);
                    double[] mag = PelbeliaDotParser.getCalibratedMagneticField(packet);
                    double[] dV = PelbeliaDotParser.getVelocityIncrement(packet);
                    double[] dQ = PelbeliaDotParser.getOrientationIncrement(packet);

                    xsData.setAcc(acc);
                    xsData.setGyr(gyr);
                    xsData.setMag(mag);
                    xsData.setDv(dV);
                    xsData.setDq(dQ);

                    mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                }
                // The timestamp is stored even when the processor returned no packet, so the next
                // delta is counted from this packet.
                mPrevSnapshotTimestamp = timestamp;
                break;
            }
            default: {
                long timestamp = PelbeliaDotParser.parseTimestamp(values);
                if (mPrevSnapshotTimestamp > 0) {
                    int deltaFrameNumber = PelbeliaDotParser.computeDeltaFrameNumber(mPrevSnapshotTimestamp, timestamp, mCurrentOutputRate);
                    if (deltaFrameNumber < 0) return;
                    mFrameNumber += deltaFrameNumber;
                }

                XsDataPacket packet = PelbeliaDotParser.getXsDataPacket(mDataProcessor, mFrameNumber, Arrays.copyOfRange(values, 32, 63), isCompatibleFirmwareVersion());
                if (packet != null) {
                    PelbeliaDotData xsData = new PelbeliaDotData();

                    xsData.setPacketCounter(mFrameNumber + 1);
                    xsData.setSampleTimeFine(timestamp);

                    xsData.setQuat(PelbeliaDotParser.parseOrienQuat(values, 4));
                    xsData.setFreeAcc(PelbeliaDotParser.parseFreeAcc(values, 20));
                    xsData.setIq(mIsCompatibleFirmwareVersion ? PelbeliaDotParser.parseIq(values, 32) : PelbeliaDotParser.parseIq(Arrays.copyOfRange(values, 32, 41)));
                    xsData.setIv(mIsCompatibleFirmwareVersion ? PelbeliaDotParser.parseIv(characteristic, 41) : PelbeliaDotParser.parseIv(Arrays.copyOfRange(values, 41, 53)));

                    int status = mIsCompatibleFirmwareVersion ? PelbeliaDotParser.parseSnapshotStatus(characteristic, 59) : PelbeliaDotParser.parseSnapshotStatus(Arrays.copyOfRange(values, 59, 61));
                    xsData.setStatus((status & 0x1FF) << 8);

                    xsData.setClipCountAcc(PelbeliaDotParser.parseClipCountAcc(values, 61));
                    xsData.setClipCountGyr(PelbeliaDotParser.parseClipCountGyr(values, 62));

                    double[] acc = PelbeliaDotParser.getCalibratedAcceleration(packet);
                    double[] gyr = PelbeliaDotParser.getCalibratedGyroscopeData(packet);
                    double[] mag = PelbeliaDotParser.getCalibratedMagneticField(packet);
                    double[] dV = PelbeliaDotParser.getVelocityIncrement(packet);
                    double[] dQ = PelbeliaDotParser.getOrientationIncrement(packet);

                    xsData.setAcc(acc);
                    xsData.setGyr(gyr);
                    xsData.setMag(mag);
                    xsData.setDv(dV);
                    xsData.setDq(dQ);

                    // Only this branch hands the processed packet to MFM callbacks, before the
                    // device callback, while holding LOCKER.
                    synchronized (LOCKER) {
                        for (BluetoothGattCallback callback : mBluetoothGattCallbacks) {
                            if (callback instanceof MfmBluetoothGattCallback) {
                                ((MfmBluetoothGattCallback) callback).onProcessMfm(packet, xsData);
                            }
                        }
                    }
                    mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                }
                mPrevSnapshotTimestamp = timestamp;
                break;
            }
        }
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private void handleMediatePayload(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] values = characteristic.getValue();
        int length = values.length;
        // Every mode in this decoder requires exactly the mediate payload length. Other lengths
        // are logged and dropped.
        if (length != PelbeliaDotPayload.MEDIATE_PAYLOAD_LENGTH) {
            if (DEBUG)
                Log.i(TAG, "The data length (" + length + ") from characteristic is not correct");
            return;
        }

        switch (mMeasurementMode) {
            case PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_WITH_MAG: {
                if (mDataProcessor == null) return;

                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;
                // Bytes 4 to 34 fill the 31-byte processor input directly. Status is read at
                // offset 31.
                byte[] dataFromBle = new byte[31];
                System.arraycopy(Arrays.copyOfRange(values, 4, 35), 0, dataFromBle, 0, 31);
                XsDataPacket packet = PelbeliaDotParser.getXsDataPacket(mDataProcessor, mFrameNumber, dataFromBle, true);
                if (packet != null) {
                    xsData.setIq(PelbeliaDotParser.parseIq(values, 4));
                    xsData.setIv(PelbeliaDotParser.parseIv(characteristic, 13));

                    int status = PelbeliaDotParser.parseSnapshotStatus(characteristic, 31);
                    xsData.setStatus((status & 0x1FF) << 8);

                    double[] acc = PelbeliaDotParser.getCalibratedAcceleration(packet);
                    double[] gyr = PelbeliaDotParser.getCalibratedGyroscopeData(packet);
                    double[] mag = PelbeliaDotParser.getCalibratedMagneticField(packet);
                    double[] dV = PelbeliaDotParser.getVelocityIncrement(packet);
                    double[] dQ = PelbeliaDotParser.getOrientationIncrement(packet);

                    xsData.setAcc(acc);
                    xsData.setGyr(gyr);
                    xsData.setMag(mag);
                    xsData.setDv(dV);
                    xsData.setDq(dQ);

                    mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                }
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_HIGH_FIDELITY_NO_MAG: {
                if (mDataProcessor == null) return;

                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;
                // Bytes 4 to 24 fill buffer slots 0 to 20, and bytes 25 to 28 fill slots 27 to 30,
                // leaving slots 21 to 26 zero. The four trailing bytes, status included, therefore
                // sit at the same buffer offsets as in the with-mag layout.
                byte[] dataFromBle = new byte[31];
                System.arraycopy(Arrays.copyOfRange(values, 4, 25), 0, dataFromBle, 0, 21);
                dataFromBle[27] = values[25];
                dataFromBle[28] = values[26];
                dataFromBle[29] = values[27];
                dataFromBle[30] = values[28];
                XsDataPacket packet = PelbeliaDotParser.getXsDataPacket(mDataProcessor, mFrameNumber, dataFromBle, true);
                if (packet != null) {
                    xsData.setIq(PelbeliaDotParser.parseIq(values, 4));
                    xsData.setIv(PelbeliaDotParser.parseIv(characteristic, 13));

                    int status = PelbeliaDotParser.parseSnapshotStatus(characteristic, 25);
                    xsData.setStatus((status & 0x1FF) << 8);

                    double[] acc = PelbeliaDotParser.getCalibratedAcceleration(packet);
                    double[] gyr = PelbeliaDotParser.getCalibratedGyroscopeData(packet);
                    double[] dV = PelbeliaDotParser.getVelocityIncrement(packet);
                    double[] dQ = PelbeliaDotParser.getOrientationIncrement(packet);

                    xsData.setAcc(acc);
                    xsData.setGyr(gyr);
                    xsData.setDv(dV);
                    xsData.setDq(dQ);

                    mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                }
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_QUATERNION: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                xsData.setQuat(PelbeliaDotParser.parseOrienQuat(values, 4));

                xsData.setFreeAcc(PelbeliaDotParser.parseFreeAcc(values, 20));
                // Euler angles are derived from the parsed quaternion rather than read from the
                // payload.
                xsData.setEuler(PelbeliaDotParser.quaternion2Euler(xsData.getQuat()));

                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_QUATERNION: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                xsData.setQuat(PelbeliaDotParser.parseOrienQuat(values, 4));

                xsData.setFreeAcc(PelbeliaDotParser.parseFreeAcc(values, 20));

                // Extended quaternion adds status at 32 and clip counts at 34 and 35 to the
                // complete quaternion fields.
                int status = PelbeliaDotParser.parseSnapshotStatus(characteristic, 32);
                xsData.setStatus((status & 0x1FF) << 8);
                xsData.setClipCountAcc(PelbeliaDotParser.parseClipCountAcc(values, 34));
                xsData.setClipCountGyr(PelbeliaDotParser.parseClipCountGyr(values, 35));
                xsData.setEuler(PelbeliaDotParser.quaternion2Euler(xsData.getQuat()));

                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_EXTENDED_EULER: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                // Euler modes store three angles from offset 4, so free acceleration starts at 16
                // instead of 20.
                xsData.setEuler(PelbeliaDotParser.parseEuler(values, 4));
                xsData.setFreeAcc(PelbeliaDotParser.parseFreeAcc(values, 16));

                int status = PelbeliaDotParser.parseSnapshotStatus(characteristic, 28);
                xsData.setStatus((status & 0x1FF) << 8);
                xsData.setClipCountAcc(PelbeliaDotParser.parseClipCountAcc(values, 30));
                xsData.setClipCountGyr(PelbeliaDotParser.parseClipCountGyr(values, 31));

                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_COMPLETE_EULER: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                xsData.setEuler(PelbeliaDotParser.parseEuler(values, 4));
                xsData.setFreeAcc(PelbeliaDotParser.parseFreeAcc(values, 16));

                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_RATE_QUANTITIES_NO_MAG: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                // Rate quantities are parsed directly: acceleration at 4 and angular velocity at
                // 16. No DataProcessor is needed.
                xsData.setAcc(PelbeliaDotParser.parseAcceleration(values, 4));
                xsData.setGyr(PelbeliaDotParser.parseAngularVelocity(values, 16));

                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_1: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                // Custom mode 1 is Euler, free acceleration and angular velocity at 4, 16 and 28.
                xsData.setEuler(PelbeliaDotParser.parseEuler(values, 4));
                xsData.setFreeAcc(PelbeliaDotParser.parseFreeAcc(values, 16));
                xsData.setGyr(PelbeliaDotParser.parseAngularVelocity(values, 28));

                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_2: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                // Custom mode 2 replaces the angular velocity of mode 1 with calibrated magnetic
                // data parsed from offset 28.
                xsData.setEuler(PelbeliaDotParser.parseEuler(values, 4));
                xsData.setFreeAcc(PelbeliaDotParser.parseFreeAcc(values, 16));
                xsData.setMag(PelbeliaDotParser.parseCalibratedMag(characteristic, 28));

                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_CUSTOM_MODE_3: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                // Custom mode 3 is a quaternion at 4 followed by angular velocity at 20.
                xsData.setQuat(PelbeliaDotParser.parseOrienQuat(values, 4));
                xsData.setGyr(PelbeliaDotParser.parseAngularVelocity(values, 20));

                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_DELTA_QUANTITIES_NO_MAG: {
                if (mDataProcessor == null) return;

                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                // Delta quantities are parsed first. The processor then turns them into calibrated
                // acceleration and angular rate, and nothing is sent when it returns no packet.
                xsData.setDq(PelbeliaDotParser.parseDq(values, 4));
                xsData.setDv(PelbeliaDotParser.parseDv(values, 20));

                XsDataPacket packet = PelbeliaDotParser.getXsDataPacket(mDataProcessor, xsData.getDq(), xsData.getDv());
                if (packet != null) {
                    double[] acc = PelbeliaDotParser.getCalibratedAcceleration(packet);
                    double[] gyr = PelbeliaDotParser.getCalibratedGyroscopeData(packet);

                    xsData.setAcc(acc);
                    xsData.setGyr(gyr);

                    mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                }
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_DELTA_QUANTITIES_WITH_MAG: {
                if (mDataProcessor == null) return;

                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                xsData.setDq(PelbeliaDotParser.parseDq(values, 4));
                xsData.setDv(PelbeliaDotParser.parseDv(values, 20));

                XsDataPacket packet = PelbeliaDotParser.getXsDataPacket(mDataProcessor, xsData.getDq(), xsData.getDv());
                if (packet != null) {
                    double[] acc = PelbeliaDotParser.getCalibratedAcceleration(packet);
                    double[] gyr = PelbeliaDotParser.getCalibratedGyroscopeData(packet);
                    // The with-mag variant adds calibrated magnetic data parsed from offset 32.
                    double[] mag = PelbeliaDotParser.parseCalibratedMag(characteristic, 32);

                    xsData.setAcc(acc);
                    xsData.setGyr(gyr);
                    xsData.setMag(mag);

                    mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                }
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_RATE_QUANTITIES_WITH_MAG: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                xsData.setAcc(PelbeliaDotParser.parseAcceleration(values, 4));
                xsData.setGyr(PelbeliaDotParser.parseAngularVelocity(values, 16));

                double[] mag = PelbeliaDotParser.parseCalibratedMag(characteristic, 28);
                xsData.setMag(mag);

                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }
            default:
                // Modes this decoder does not know are forwarded to the extra callbacks instead of
                // being dropped.
                passThroughOnCharacteristicChanged(gatt, characteristic);
                break;
        }
    }

    private void handleShortPayload(BluetoothGattCharacteristic characteristic) {
        byte[] values = characteristic.getValue();
        int length = values.length;
        // Short payloads must have exactly the short length. Modes other than the three below are
        // ignored without notice.
        if (length != PelbeliaDotPayload.SHORT_PAYLOAD_LENGTH) {
            if (DEBUG)
                Log.i(TAG, "(Short Payload) The data length (" + length + ") from characteristic is not correct");
            return;
        }

        switch (mMeasurementMode) {
            case PelbeliaDotPayload.PAYLOAD_TYPE_ORIENTATION_EULER: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                xsData.setEuler(PelbeliaDotParser.parseEuler(values, 4));
                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }

            case PelbeliaDotPayload.PAYLOAD_TYPE_ORIENTATION_QUATERNION: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                xsData.setQuat(PelbeliaDotParser.parseOrienQuat(values, 4));
                xsData.setEuler(PelbeliaDotParser.quaternion2Euler(xsData.getQuat()));
                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }
            case PelbeliaDotPayload.PAYLOAD_TYPE_FREE_ACCELERATION: {
                PelbeliaDotData xsData = handleTimestamp(values);
                if (xsData == null) return;

                xsData.setFreeAcc(PelbeliaDotParser.parseFreeAcc(values, 4));
                mDeviceCb.onPelbeliaDotDataChanged(getAddress(), xsData);
                break;
            }
        }
    }

    /**
     * It converts the packet counter and sample time fine. Also calculates the lost frame number.
     *
     * @return {@link PelbeliaDotData}
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public PelbeliaDotData handleTimestamp(byte[] values) {
        // The first packet after a reset only records its timestamp. Later ones add the computed
        // frame delta: with frame 2 and a delta of 3, the frame becomes 5 and the packet counter
        // 6. A negative delta returns null, and callers then drop the packet.
        long timestamp = PelbeliaDotParser.parseTimestamp(values);
        if (mPrevSnapshotTimestamp > 0) {
            int deltaFrameNumber = PelbeliaDotParser.computeDeltaFrameNumber(mPrevSnapshotTimestamp, timestamp, mCurrentOutputRate);
            if (deltaFrameNumber < 0) return null;
            mFrameNumber += deltaFrameNumber;
        }

        PelbeliaDotData xsData = new PelbeliaDotData();

        xsData.setPacketCounter(mFrameNumber + 1);
        xsData.setSampleTimeFine(timestamp);

        mPrevSnapshotTimestamp = timestamp;
        return xsData;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (DEBUG)
            Log.i(TAG, "onDescriptorWrite() - address = " + gatt.getDevice().getAddress() + ", characteristic = " + descriptor.getCharacteristic().getUuid().toString() + ", status = " + status);

        // Each successful descriptor write decides the next setup step. Only one GATT operation
        // runs at a time on Android, so the chain moves forward from completions.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (descriptor.getCharacteristic().getUuid().equals(XSENSDOT_CI_RESULT_CHAR)) {
                byte[] values = descriptor.getValue();
                mCiHandler.removeAllMessages();
                // Dump the CI data once its notification is enabled, otherwise continue with the configuration.
                if (Arrays.equals(values, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    mCiHandler.sendEmptyMessageDelayed(CiHandler.MSG_WHAT_DUMP_CI_TIMEOUT, 150);
                    dumpCi();
                } else {
                    readConfiguration();
                }
            } else if (descriptor.getCharacteristic().getUuid().equals(XSENSDOT_BATTERY_INFO_CHAR)) {
                // After battery notifications, the long payload notification is enabled.
                setDefaultMeasurementNotification();
            } else if (descriptor.getCharacteristic().getUuid().equals(XSENSDOT_MEASUREMENT_LONG_PAYLOAD_CHAR)) {
                // When the short payload characteristic exists, the mediate and short
                // notifications follow. Otherwise setup jumps straight to the DFU notification.
                BluetoothGattService service = gatt.getService(XSENSDOT_MEASUREMENT_SERVICE);
                BluetoothGattCharacteristic characteristic = null;
                if (service != null) {
                    characteristic = service.getCharacteristic(XSENSDOT_MEASUREMENT_SHORT_PAYLOAD_CHAR);
                }

                if (characteristic != null) {
                    setInertialMeasurementNotification();
                } else {
                    setDfuNotification();
                }
            } else if (descriptor.getCharacteristic().getUuid().equals(XSENSDOT_MEASUREMENT_MEDIATE_PAYLOAD_CHAR)) {
                setOrientationMeasurementNotification();
            } else if (descriptor.getCharacteristic().getUuid().equals(XSENSDOT_MEASUREMENT_SHORT_PAYLOAD_CHAR)) {
                setReportNotification();
            } else if (descriptor.getCharacteristic().getUuid().equals(XSENSDOT_CONFIGURATION_REPORT_CHAR)) {
                setDfuNotification();
            } else if (descriptor.getCharacteristic().getUuid().equals(XSENSDOT_DFU_RESULT_CHAR)) {
                // After the DFU notification, sync notifications are enabled, and the control data
                // read that finishes setup is scheduled 200 ms later. The sync status answer can
                // replace that message.
                enableSynchronizationNotification();
                mInitHandler.sendEmptyMessageDelayed(InitHandler.MSG_WHAT_REQUEST_READ_CONFIG_CONTROL_DATA, 200);
            } else if (descriptor.getCharacteristic().getUuid().equals(XSENSDOT_DATA_RECORDING_INFO_CHAR)) {
                // After setup, this event belongs to the extra callbacks. During setup it starts
                // the profile count request. If that request cannot be sent, the default profile
                // list is reported and sync status is read directly.
                if (mIsInitDone) {
                    passThroughOnDescriptorWrite(gatt, descriptor, status);
                } else if (!getFilterProfileTotalNumber()) {
                    mDeviceCb.onPelbeliaDotGetFilterProfileInfo(mDevice.getAddress(), getFilterProfileInfoList());
                    boolean isSuccess = readSyncStatus();
                    if (DEBUG) Log.d(TAG, "readSyncStatus isSuccess " + isSuccess);
                }
            } else {
                passThroughOnDescriptorWrite(gatt, descriptor, status);
            }
        }
    }

    private void passThroughOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        synchronized (LOCKER) {
            if (DEBUG)
                Log.d(TAG, "[CALLBACK] passThroughOnDescriptorWrite size " + mBluetoothGattCallbacks.size());
            for (BluetoothGattCallback callback : mBluetoothGattCallbacks) {
                if (DEBUG)
                    Log.d(TAG, "[CALLBACK] passThroughOnDescriptorWrite " + callback + ", " + callback.toString());
                callback.onDescriptorWrite(gatt, descriptor, status);
            }
        }
    }

    /**
     * Posted to the main looper, so the flag, the init-done event, the sync manager notice and the
     * PHY read all run on the main thread, after this GATT callback returns.
     */
    private void onInitDone() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mIsInitDone = true;
                mDeviceCb.onPelbeliaDotInitDone(getAddress());
                if (PelbeliaDotSyncManager.getInstance().isInSyncing())
                    PelbeliaDotSyncManager.getInstance().onPelbeliaDotInitDone(getAddress());

                if (mGatt != null) {
                    mGatt.readPhy();
                }
            }
        });
    }

    // region Data Recording Manager
    private static final UUID XSENSDOT_DATA_RECORDING_SERVICE = PelbeliaDotRecordingManager.XSENSDOT_DATA_RECORDING_SERVICE;
    /**
     * Recording UUIDs are shared with the recording manager, so both match the same
     * characteristics.
     */
    private static final UUID XSENSDOT_DATA_RECORDING_CONTROL_CHAR = PelbeliaDotRecordingManager.XSENSDOT_DATA_RECORDING_CONTROL_CHAR;
    private static final UUID XSENSDOT_DATA_RECORDING_ACK_CHAR = PelbeliaDotRecordingManager.XSENSDOT_DATA_RECORDING_ACK_CHAR;
    private static final UUID XSENSDOT_DATA_RECORDING_INFO_CHAR = PelbeliaDotRecordingManager.XSENSDOT_DATA_RECORDING_INFO_CHAR;

    /**
     * Message id for syncing commands and results. It is the first byte of every sync write and is
     * checked on every sync answer.
     */
    private static final int BLE_MID_SYNCING = 0x02;
    private static final int SYNCING_ID_START_SYNCING = 0x01;
    private static final int SYNCING_ID_STOP_SYNCING = 0x02;
    private static final int SYNCING_ID_SYNCING_RESULT = 0x03;
    private static final int SYNCING_ID_SYNC_STATUS = 0x08;
    private static final int SYNCING_ID_STOP_SYNC_RESULT = 0x50;
    private static final int SYNCING_ID_SYNC_STATUS_RESULT = 0x51;

    /**
     * Set from outside through setRootDevice. This class only stores it.
     */
    private boolean mIsRootDevice;
    /**
     * The getter returns this live list, so the clear and add calls from the library change what
     * callers already hold.
     */
    private ArrayList<PelbeliaDotRecordingFileInfo> mRecordingFileInfoList = new ArrayList<>();
    private int mTotalFlashSpace;
    private int mUsedFlashSpace;
    private PelbeliaDotRecordingState mRecordingState = PelbeliaDotRecordingState.unknown;
    private CiHandler mCiHandler;
    private FilterProfileHandler mFilterProfileHandler;
    private InitHandler mInitHandler;

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setTotalFlashSpace(int totalFlashSpace) {
        mTotalFlashSpace = totalFlashSpace;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setUsedFlashSpace(int usedFlashSpace) {
        mUsedFlashSpace = usedFlashSpace;
    }

    /**
     * Get the total space of the recording flash.
     *
     * @return The total space of the recording flash.
     */
    public int getTotalFlashSpace() {
        return mTotalFlashSpace;
    }

    /**
     * Get the used space of the recording flash.
     *
     * @return The used space of the recording flash.
     */
    public int getUsedFlashSpace() {
        return mUsedFlashSpace;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void clearRecordingFileInfoList() {
        mRecordingFileInfoList.clear();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void addRecordingFileInfo(PelbeliaDotRecordingFileInfo info) {
        mRecordingFileInfoList.add(info);
    }

    /**
     * Get the list of recording file information stored in the recording flash.
     *
     * @return The list of recording file information stored in the recording flash.
     */
    public ArrayList<PelbeliaDotRecordingFileInfo> getRecordingFileInfoList() {
        return mRecordingFileInfoList;
    }

    /**
     * Get recording state.
     *
     * @return recording state
     */
    public PelbeliaDotRecordingState getRecordingState() {
        return mRecordingState;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setRecordingState(PelbeliaDotRecordingState state) {
        mRecordingState = state;
    }

    public void setRootDevice(boolean isRootDevice) {
        mIsRootDevice = isRootDevice;
    }

    public boolean isRootDevice() {
        return mIsRootDevice;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    boolean startSyncing(@NonNull String rootAddress) {
        // The root address must split into exactly six colon-separated parts. Any part that is not
        // hex refuses the request.
        String[] addressSlice = rootAddress.split(":");
        if (addressSlice.length != 6) {
            Log.e(TAG, "[startSyncing] invalid MAC address " + rootAddress);
            return false;
        }

        byte[] data = new byte[10];
        data[0] = BLE_MID_SYNCING;
        data[1] = 0x07;
        data[2] = SYNCING_ID_START_SYNCING;

        try {
            for (int i = 0; i < addressSlice.length; i++) {
                // The octets are written in reverse: the last part of the address lands in byte 3
                // and the first in byte 8.
                data[i + 3] = (byte) Integer.parseInt(addressSlice[addressSlice.length - i - 1], 16);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "[startSyncing] invalid MAC address " + rootAddress + ", " + e.getMessage());
            return false;
        }
        // The last byte is the checksum over bytes 0 to 8.
        data[9] = checkSum(data);

        return writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE, XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    boolean readAck() {
        return readCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE, XSENSDOT_DATA_RECORDING_ACK_CHAR);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    boolean stopSyncing() {
        // A four-byte frame: syncing id, length 1, stop id and checksum. With bytes 2, 1 and 2 the
        // sum is 5, and the checksum is 0xFB.
        byte[] data = new byte[4];
        data[0] = BLE_MID_SYNCING;
        data[1] = 0x01;
        data[2] = SYNCING_ID_STOP_SYNCING;
        data[3] = checkSum(data);
        if (DEBUG) Log.d(TAG, "stopSyncing checkSum " + data[3]);
        return writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE, XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
    }

    private boolean enableSynchronizationNotification() {
        return enableNotification(XSENSDOT_DATA_RECORDING_SERVICE, XSENSDOT_DATA_RECORDING_INFO_CHAR);
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean readSyncStatus() {
        byte[] data = new byte[4];
        data[0] = BLE_MID_SYNCING;
        data[1] = 0x01;
        data[2] = SYNCING_ID_SYNC_STATUS;
        data[3] = checkSum(data);
        if (DEBUG) Log.d(TAG, "readSyncStatus checkSum " + data[3]);
        return writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE, XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
    }

    /**
     * Adds every byte except the last as signed values and returns the low byte of the negated
     * sum. All bytes including the checksum therefore sum to 0 modulo 256: 5 + 0xFB = 0x100.
     */
    private static byte checkSum(byte[] bytes) {
        int len = bytes.length;
        int sum = 0;
        for (int i = 0; i < len - 1; i++) {
            sum += bytes[i];
        }
        byte checkSum = (byte) (0xFF & -sum);
        if (DEBUG) {
            Log.d(TAG, "sum " + sum + ", checkSum " + checkSum + ", 0x" + String.format("%02X", checkSum));
        }
        return checkSum;
    }

    /**
     * Handles the timeouts of reading and dumping the CI values.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    static class CiHandler extends Handler {
        /**
         * A read timeout means no CI read reply came within 500 ms. A dump timeout means no CI
         * result came within 150 ms, which ends the dump.
         */
        static final int MSG_WHAT_READ_CI_TIMEOUT = 1;
        static final int MSG_WHAT_DUMP_CI_TIMEOUT = 2;

        private PelbeliaDotDevice mDevice;

        CiHandler(PelbeliaDotDevice device) {
            mDevice = device;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Without a CI reply, the length is marked unknown and setup moves on to the
                // configuration read.
                case MSG_WHAT_READ_CI_TIMEOUT:
                    mDevice.mCiLength = -1;
                    mDevice.readConfiguration();
                    break;
                // A quiet dump is cleared on the device. The clear write's completion then turns
                // CI notifications off.
                case MSG_WHAT_DUMP_CI_TIMEOUT:
                    mDevice.mCiLength = -1;
                    mDevice.clearCi();
                    break;
            }
        }

        /**
         * Every CI reply or result calls this before posting a new timer, so at most one CI
         * timeout is pending.
         */
        private void removeAllMessages() {
            this.removeMessages(MSG_WHAT_READ_CI_TIMEOUT);
            this.removeMessages(MSG_WHAT_DUMP_CI_TIMEOUT);
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    static class FilterProfileHandler extends Handler {
        /**
         * Walks the profile indices one query at a time. Each answer posts the next message, and
         * each failed send is retried once before a placeholder is added.
         */
        private final static int RETRY_ID = 1;
        static final int MSG_WHAT_REQUEST_FILTER_PROFILE_PROPERTY = 1;

        private final PelbeliaDotDevice mDevice;

        /**
         * The next profile index to query. Report code 6 resets it to 0, and each successful send
         * or placeholder advances it.
         */
        private byte mCurrentFilterProfileIndex = 0;

        FilterProfileHandler(PelbeliaDotDevice device) {
            this.mDevice = device;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_WHAT_REQUEST_FILTER_PROFILE_PROPERTY) {
                // Starting at index 0 clears the list, including the two defaults the getter may
                // have added.
                if (mCurrentFilterProfileIndex == 0) {
                    mDevice.mFilterProfileInfoList.clear();
                }

                if (DEBUG) Log.d(TAG, "CurrentFilterProfileIndex " + mCurrentFilterProfileIndex + ", size " + mDevice.getTotalNumberOfFilterProfiles());
                // While indices remain, one query is sent. A successful send waits for its report
                // code 7 answer, which posts the next message.
                if (mCurrentFilterProfileIndex < mDevice.getTotalNumberOfFilterProfiles()) {
                    boolean isSuccess = mDevice.getFilterProfileInfo(mCurrentFilterProfileIndex);
                    if (DEBUG) Log.d(TAG, "GetFilterProfileProperty isSuccess " + isSuccess);
                    if (isSuccess) {
                        mCurrentFilterProfileIndex++;
                    } else {
                        // The first failed send is retried after 30 ms with arg2 set to RETRY_ID.
                        // A second failure adds an empty placeholder for that index and moves on
                        // after 60 ms, so the loop always reaches the end.
                        boolean isRetry = msg.arg2 == RETRY_ID;
                        if (isRetry) {
                            FilterProfileInfo property = new FilterProfileInfo();
                            property.setIndex(mDevice.mFilterProfileInfoList.size());
                            mDevice.mFilterProfileInfoList.add(property);
                            mCurrentFilterProfileIndex++;
                            this.sendEmptyMessageDelayed(MSG_WHAT_REQUEST_FILTER_PROFILE_PROPERTY, 60);
                        } else {
                            Message message = Message.obtain();
                            message.what = MSG_WHAT_REQUEST_FILTER_PROFILE_PROPERTY;
                            message.arg2 = RETRY_ID;
                            this.sendMessageDelayed(message, 30);
                        }
                    }
                } else {
                    // After the last index, the collected list goes to the device callback, and
                    // the sync status read continues setup.
                    mDevice.mDeviceCb.onPelbeliaDotGetFilterProfileInfo(mDevice.getAddress(), mDevice.mFilterProfileInfoList);
                    boolean isSuccess = mDevice.readSyncStatus();
                    if (DEBUG) Log.d(TAG, "readSyncStatus isSuccess " + isSuccess);
                }
            }
        }

        private void removeAllMessages() {
            removeMessages(MSG_WHAT_REQUEST_FILTER_PROFILE_PROPERTY);
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    static class InitHandler extends Handler {
        /**
         * Runs the two delayed setup requests. Posting through a handler lets each one wait for
         * the current GATT operation to finish.
         */
        private final static int RETRY_ID = 1;
        static final int MSG_WHAT_REQUEST_READ_SYNC_STATUS = 201;
        static final int MSG_WHAT_REQUEST_READ_CONFIG_CONTROL_DATA = 202;

        private final PelbeliaDotDevice mDevice;

        InitHandler(PelbeliaDotDevice device) {
            this.mDevice = device;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_WHAT_REQUEST_READ_SYNC_STATUS:
                    if (mDevice != null) mDevice.readSyncStatus();
                    break;
                case MSG_WHAT_REQUEST_READ_CONFIG_CONTROL_DATA:
                    // Passes false so that the control data reply finishes setup through
                    // onInitDone.
                    if (mDevice != null) mDevice.readConfigurationControlData(false);
                    break;
            }
        }

        private void removeAllMessages() {
            removeMessages(MSG_WHAT_REQUEST_READ_SYNC_STATUS);
            removeMessages(MSG_WHAT_REQUEST_READ_CONFIG_CONTROL_DATA);
        }

    }
    // endregion

}
