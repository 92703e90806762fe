/*
 * Drives a sensor's flash-recording service over Bluetooth LE: erasing, starting and stopping
 * recordings, reading flash usage and per-file info, and exporting recorded samples. Each command
 * is a short frame written to the control characteristic: recording message id, a length byte
 * counting the command id plus payload, the command id, the payload, and a trailing checksum.
 * Writes of state, start and stop commands are followed by a read of the ack characteristic, whose
 * reply updates the flags and the device's recording state. All other results arrive as
 * notifications on the info characteristic. Work on several files is stepped one file at a time
 * through TaskHandler messages, with mCurrentFileId shared between the handler and the
 * notification code.
 */
package com.pelbelia.dot.android.sdk.recording;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.pelbelia.dataprocessor.DataProcessor;
import com.pelbelia.dataprocessor.XsDataPacket;
import com.pelbelia.dot.android.sdk.events.PelbeliaDotData;
import com.pelbelia.dot.android.sdk.interfaces.PelbeliaDotRecordingCallback;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotDevice;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotRecordingFileInfo;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotRecordingState;
import com.pelbelia.dot.android.sdk.utils.PelbeliaDotDebugger;
import com.pelbelia.dot.android.sdk.utils.PelbeliaDotParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The manager to control the Pelbelia DOT recording feature.
 */
public class PelbeliaDotRecordingManager extends BluetoothGattCallback {
    /**
     * Log tag; it appears in every debug line together with mAddress so output from several
     * sensors can be told apart.
     */
    private static final String TAG = PelbeliaDotRecordingManager.class.getSimpleName();

    /**
     * The service and its three characteristics: commands are written to the control
     * characteristic, replies to state/start/stop are read from the ack characteristic, and every
     * other reply arrives as a notification on the info characteristic.
     */
    @RestrictTo(LIBRARY)
    public static final UUID XSENSDOT_DATA_RECORDING_SERVICE = UUID.fromString("15177000-4947"
            + "-11e9-8646-d663bd873d93");
    @RestrictTo(LIBRARY)
    public static final UUID XSENSDOT_DATA_RECORDING_CONTROL_CHAR = UUID.fromString("15177001-4947"
            + "-11e9-8646-d663bd873d93");
    @RestrictTo(LIBRARY)
    public static final UUID XSENSDOT_DATA_RECORDING_ACK_CHAR = UUID.fromString("15177002-4947"
            + "-11e9-8646-d663bd873d93");
    @RestrictTo(LIBRARY)
    public static final UUID XSENSDOT_DATA_RECORDING_INFO_CHAR = UUID.fromString("15177003-4947"
            + "-11e9-8646-d663bd873d93");

    // BLE util
    private static final int BLE_MID_DATA_RECORDING = 0x01;
    private static final int BLE_MID_CONFIGURATION = 0x03;

    // Recording Command
    /**
     * Get recording status - Response with current recording status
     */
    public static final int RECORDING_ID_GET_STATE = 0x02;

    /**
     * Clear flash storage - Response with clear result
     */
    private static final int RECORDING_ID_CLEAR_STORAGE = 0x30;

    /**
     * Notified command id that handleCharacteristicChanged treats as the end of an erase; it
     * clears mIsErasing and the used-space count.
     */
    private static final int RECORDING_ID_STORE_FLASH_INFO_DONE = 0x33;

    /**
     * Response when flash is full
     */
    private static final int RECORDING_ID_FLASH_FULL = 0x34;

    /**
     * Start recording - Response with starting recording result
     */
    public static final int RECORDING_ID_START_RECORDING = 0x40;

    /**
     * Stop recording - Response with stopping recording result
     */
    public static final int RECORDING_ID_STOP_RECORDING = 0x41;

    /**
     * Request recording start UTC time and recording time.
     */
    public static final int RECORDING_ID_REQUEST_RECORDING_TIME = 0x42;

    /**
     * Response to RECORDING_ID_REQUEST_RECORDING_TIME.
     */
    public static final int RECORDING_ID_REQUEST_RECORDING_TIME_DONE = 0x43;


    /**
     * Start store the export flash information - Response with exporting the flash information
     */
    private static final int RECORDING_ID_REQUEST_FLASH_INFO = 0x50;

    /**
     * The exporting flash information
     */
    private static final int RECORDING_ID_EXPORT_FLASH_INFO = 0x51;

    /**
     * Finish the exporting flash information
     */
    private static final int RECORDING_ID_EXPORT_FLASH_INFO_DONE = 0x52;

    /**
     * Request the file information from the cursor file
     */
    private static final int RECORDING_ID_REQUEST_FILE_INFO = 0x60;

    /**
     * The exporting file information
     */
    private static final int RECORDING_ID_EXPORT_FILE_INFO = 0x61;

    /**
     * Finish the exporting file information
     */
    private static final int RECORDING_ID_EXPORT_FILE_INFO_DONE = 0x62;

    /**
     * Start the exporting recording data from the cursor of the file
     */
    private static final int RECORDING_ID_REQUEST_FILE_DATA = 0x70;

    /**
     * The exporting data
     */
    private static final int RECORDING_ID_EXPORT_FILE_DATA = 0x71;

    /**
     * Finish file data transfer
     */
    private static final int RECORDING_ID_EXPORT_FILE_DATA_DONE = 0x72;

    /**
     * Stop exporting recording data
     */
    private static final int RECORDING_ID_STOP_EXPORT_DATA = 0x73;

    /**
     * Command id written by selectExportedData, followed by the chosen data ids in export order.
     */
    private static final int RECORDING_ID_SELECT_EXPORT_DATA = 0x74;

    // Recording header/data indicator
    private static final byte RECORDING_FILE_HEADER_INDICATOR = (byte) 0xEE;
    /**
     * Values seen from byte 3 onward in a flash-info usage notification: each header byte adds
     * EACH_RECORDING_HEADER_SIZE and starts a new file entry, and each data byte adds
     * EACH_RECORDING_DATA_SIZE to the latest file.
     */
    private static final byte RECORDING_FILE_DATA_INDICATOR = (byte) 0xCC;

    // Occupy storage space for each recording
    private static final int EACH_RECORDING_HEADER_SIZE = 0x1000;

    // Data size counted for each recording data indicator
    private static final int EACH_RECORDING_DATA_SIZE = 0x37000;

    // Result
    /**
     * Success
     */
    private static final byte RECORDING_RESULT_SUCCESS = 0x00;

    // Recording data ID
    public static final byte RECORDING_DATA_ID_TIMESTAMP = 0x00;
    public static final byte RECORDING_DATA_ID_ORIENTATION = 0x01;
    /**
     * IQ, IV, STATUS, CLIP_ACC and CLIP_GYR are the ids selectExportedData counts toward
     * mIsContainHighFidelityIds; when any is selected, parsing routes some of them through the
     * data processor.
     */
    public static final byte RECORDING_DATA_ID_IQ = 0x02;
    public static final byte RECORDING_DATA_ID_IV = 0x03;
    public static final byte RECORDING_DATA_ID_EULER_ANGLES = 0x04;
    public static final byte RECORDING_DATA_ID_DQ = 0x05;
    public static final byte RECORDING_DATA_ID_DV = 0x06;
    public static final byte RECORDING_DATA_ID_CALIBRATED_ACC = 0x07;
    public static final byte RECORDING_DATA_ID_CALIBRATED_GYR = 0x08;
    public static final byte RECORDING_DATA_ID_CALIBRATED_MAG = 0x09;
    public static final byte RECORDING_DATA_ID_STATUS = 0x0A;
    public static final byte RECORDING_DATA_ID_CLIP_ACC = 0x0B;
    public static final byte RECORDING_DATA_ID_CLIP_GYR = 0x0C;

    // Recording data length mapper
    private static final SparseIntArray RECORDING_DATA_LEN_MAPPER = new SparseIntArray() {{
        // Byte length of each exported field; parseSelectedRecordingData advances its offset by
        // these values. SparseIntArray.get returns 0 for a key not listed here, which
        // selectExportedData and getExportedDataBytes take as an invalid id.
        put(RECORDING_DATA_ID_TIMESTAMP, 4);
        put(RECORDING_DATA_ID_ORIENTATION, 4 * 4);
        put(RECORDING_DATA_ID_IQ, 9);
        put(RECORDING_DATA_ID_IV, 12);
        put(RECORDING_DATA_ID_EULER_ANGLES, 4 * 3);
        put(RECORDING_DATA_ID_DQ, 4 * 4);
        put(RECORDING_DATA_ID_DV, 4 * 3);
        put(RECORDING_DATA_ID_CALIBRATED_ACC, 4 * 3);
        put(RECORDING_DATA_ID_CALIBRATED_GYR, 4 * 3);
        put(RECORDING_DATA_ID_CALIBRATED_MAG, 6);
        put(RECORDING_DATA_ID_STATUS, 2);
        put(RECORDING_DATA_ID_CLIP_ACC, 1);
        put(RECORDING_DATA_ID_CLIP_GYR, 1);
    }};

    /**
     * Package-private, unlike the other fields; it also keeps the file list, flash sizes and
     * recording state that this manager writes back.
     */
    PelbeliaDotDevice mDevice;
    private String mAddress;

    /**
     * Built by selectExportedData. It is needed only when high-fidelity ids are selected, and
     * while it is null in that case every exported sample is dropped.
     */
    private DataProcessor mDataProcessor = null;

    private PelbeliaDotRecordingCallback mCallback;
    /**
     * Posts the per-file request and export steps; clear removes any that are still queued.
     */
    private TaskHandler mTaskHandler;

    /**
     * The three busy flags are set from whether a command write was issued, not from the sensor's
     * reply. Notifications, acks and GET_STATE replies clear them later.
     */
    private boolean mIsErasing = false;
    private boolean mIsRecording = false;
    private boolean mIsExporting = false;
    /**
     * Every GATT callback and every handler message returns early while this is false, so an
     * inactive manager ignores all sensor traffic.
     */
    private boolean mIsActive = true;

    /**
     * Running totals, reset by requestFlashInfo and rebuilt from flash-info notifications, then
     * mirrored into mDevice.
     */
    private int mTotalFlashSpace = 0;
    private int mUsedFlashSpace = 0;

    /**
     * The ID of the current working file. It is to indicate which file will be exported.
     */
    private byte mCurrentFileId = 0x01;

    /**
     * Selected export ids in the order the sensor sends their fields; parseSelectedRecordingData
     * walks them in this order to find each field's offset.
     */
    private byte[] mExportDataIds;

    private boolean mIsContainHighFidelityIds = false;

    /**
     * List given to startExporting. It is indexed by mCurrentFileId - 1, so during an export
     * mCurrentFileId is a 1-based position in this list rather than a sensor file id.
     */
    private ArrayList<PelbeliaDotRecordingFileInfo> mExportingFileList;

    /**
     * The creator of the recording manager.
     * @param context the context that passes to the manager.
     * @param device the {@link PelbeliaDotDevice} that passes to the manager.
     * @param callback the callback used to pass the events to the user.
     */
    public PelbeliaDotRecordingManager(@NonNull Context context, @NonNull PelbeliaDotDevice device,
                                    PelbeliaDotRecordingCallback callback) {
        mDevice = device;
        mAddress = mDevice.getAddress();
        mCallback = callback;
        // Registering with the device is what routes GATT events for this sensor into the callback
        // overrides below.
        mDevice.addBluetoothGattCallback(this);
        // Handler's no-argument constructor binds to the Looper of the calling thread, so the
        // manager must be built on a thread that has one, usually the main thread.
        mTaskHandler = new TaskHandler(this);
    }

    /**
     * Clear the task message queue when close the sensor.
     */
    public void clear() {
        // Detaches from GATT events, drops queued file steps and forgets the data processor. The
        // busy flags and the file list are left as they are.
        if (mDevice != null) {
            mDevice.removeBluetoothGattCallback(this);
        }
        if (mTaskHandler != null) {
            mTaskHandler.removeAllMessages();
        }
        mDataProcessor = null;
    }

    /**
     * Enable data recording notification.
     * @return True if success.
     */
    public boolean enableDataRecordingNotification() {
        if (mDevice != null) {
            // Completion is reported through onDescriptorWrite, which calls
            // onPelbeliaDotRecordingNotification.
            return mDevice.enableNotification(XSENSDOT_DATA_RECORDING_SERVICE,
                    XSENSDOT_DATA_RECORDING_INFO_CHAR);
        }
        return false;
    }

    /**
     * Erase recording data.
     * @return True if success.
     */
    public boolean eraseRecordingData() {
        // The current Unix time in seconds goes into the erase command as four little-endian
        // bytes, lowest byte first.
        int timeStamp = getCurrentTimeSeconds();
        byte[] data = new byte[]{
                BLE_MID_DATA_RECORDING,
                0x05,
                RECORDING_ID_CLEAR_STORAGE,
                (byte) ((timeStamp & 0x000000ff)),
                (byte) ((timeStamp & 0x0000ff00) >> 8),
                (byte) ((timeStamp & 0x00ff0000) >> 16),
                (byte) ((timeStamp & 0xff000000) >> 24),
                0x00
        };
        // The checksum slot is filled last because checkSum sums every byte except the final one.
        data[7] = checkSum(data);
        if (mDevice != null) {
            // True only means the write was issued; the erase is finished when the
            // STORE_FLASH_INFO_DONE notification arrives or a GET_STATE ack reports a state other
            // than erasing.
            mIsErasing = mDevice
                    .writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE,
                            XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
            return mIsErasing;
        }
        return false;
    }

    /**
     * Get whether the device is erasing the recording data.
     * @return True if is erasing.
     */
    public boolean isErasing() {
        return mIsErasing;
    }

    /**
     * Request the recording storage information.
     * @return True if success.
     */
    public boolean requestFlashInfo() {
        // Frame with no payload: length byte 0x01 counts only the command id.
        byte[] data = new byte[]{
                BLE_MID_DATA_RECORDING,
                0x01,
                RECORDING_ID_REQUEST_FLASH_INFO,
                0x00
        };
        data[3] = checkSum(data);
        if (mDevice != null) {
            // Counters are zeroed before the request so the EXPORT_FLASH_INFO notifications that
            // follow accumulate from zero.
            mTotalFlashSpace = 0;
            mUsedFlashSpace = 0;
            return mDevice
                    .writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE,
                            XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
        }
        return false;
    }

    /**
     * Get the total storage space in bytes.
     */
    private int getTotalFlashSpace(BluetoothGattCharacteristic characteristic) {
        int size = 0;
        // The total size is a little-endian uint32 starting at byte 17 of the notification;
        // shorter packets yield 0.
        if (characteristic.getValue().length >= 17) {
            size = characteristic.getIntValue(BluetoothGattCharacteristic
                    .FORMAT_UINT32, 17);
            Log.d(TAG, "getTotalFlashSpace " + mAddress + " size " + size);
        }
        return size;
    }

    /**
     * Get the used storage space in bytes.
     */
    private int getUsedFlashSpace(BluetoothGattCharacteristic characteristic) {
        // Scans from byte 3 while bytes are header or data indicators and stops at the first other
        // byte. Example: bytes EE CC CC FF give 4096 + 2 × 225280 = 454656 and add one file entry
        // whose data size becomes 450560.
        byte[] values = characteristic.getValue();
        int size = 0;
        for (int i = 3; i < values.length; i++) {
            if (values[i] == RECORDING_FILE_HEADER_INDICATOR
                    || values[i] == RECORDING_FILE_DATA_INDICATOR) {
                if (values[i] == RECORDING_FILE_HEADER_INDICATOR) {
                    size += EACH_RECORDING_HEADER_SIZE;
                    addRecordingFile();
                } else {
                    // A data indicator seen before any header still counts toward the total, but
                    // updateRecordingFile has no file to grow in that case.
                    size += EACH_RECORDING_DATA_SIZE;
                    updateRecordingFile();
                }
            } else {
                break;
            }
        }
        if (PelbeliaDotDebugger.DEBUG) {
            Log.d(TAG, "getUsedFlashSpace " + mAddress + ", size " + size);
            // The file list belongs to the device, so entries added here persist across calls
            // until the flash-info summary packet clears them.
            ArrayList<PelbeliaDotRecordingFileInfo> fileList = mDevice.getRecordingFileInfoList();
            for (PelbeliaDotRecordingFileInfo info : fileList) {
                Log.d(TAG, "getUsedFlashSpace " + mAddress + ", file info " + info.getFileId() + ", " + info.getFileName() + ", " + info.getDataSize());
            }
        }
        return size;
    }

    /**
     * Files are numbered 1, 2, 3… in the order their header indicators appear. Name and size start
     * empty, and later file-info and usage packets fill them in.
     */
    private void addRecordingFile() {
        PelbeliaDotRecordingFileInfo info = new PelbeliaDotRecordingFileInfo(
                mDevice.getRecordingFileInfoList().size() + 1, "", 0);
        mDevice.addRecordingFileInfo(info);
    }

    /**
     * Adds one data block to the most recently added file; with no files yet it does nothing.
     */
    private void updateRecordingFile() {
        int fileCount = mDevice.getRecordingFileInfoList().size();
        if (fileCount > 0) {
            PelbeliaDotRecordingFileInfo info =
                    mDevice.getRecordingFileInfoList().get(fileCount - 1);
            info.setDataSize(info.getDataSize() + EACH_RECORDING_DATA_SIZE);
        }
    }

    /**
     * Start recording.
     * @return True if success.
     */
    public boolean startRecording() {
        // -1 is sent as the two duration bytes 0xFF 0xFF.
        return startTimedRecording((short) -1);
    }

    /**
     * Start a timed recording.
     * @param recordingTimeSeconds is the number of seconds to set this recording length.
     * @return True if success.
     */
    public boolean startTimedRecording(short recordingTimeSeconds) {
        // Refused while an erase or a recording is believed to be in progress; both flags come
        // from the last issued command and later replies.
        if (!mIsErasing) {
            if (!mIsRecording) {
                int timeStamp = getCurrentTimeSeconds();
                // Payload: four little-endian bytes of current Unix seconds, then the duration as
                // two little-endian bytes, so the length byte is 1 + 4 + 2 = 7.
                byte[] data = new byte[]{
                        BLE_MID_DATA_RECORDING,
                        0x07,
                        RECORDING_ID_START_RECORDING,
                        (byte) ((timeStamp & 0x000000ff)),
                        (byte) ((timeStamp & 0x0000ff00) >> 8),
                        (byte) ((timeStamp & 0x00ff0000) >> 16),
                        (byte) ((timeStamp & 0xff000000) >> 24),
                        (byte) ((recordingTimeSeconds & 0x00ff)),
                        (byte) ((recordingTimeSeconds & 0xff00) >> 8),
                        0x00
                };
                Log.d(TAG, "recordingTimeSeconds " + String
                        .format("%02X", data[7]) + ", " + String.format("%02X", data[8]));
                data[9] = checkSum(data);
                if (mDevice != null) {
                    // The ack read triggered in onCharacteristicWrite reports whether the sensor
                    // actually started.
                    mIsRecording = mDevice.writeCharacteristic(
                            XSENSDOT_DATA_RECORDING_SERVICE,
                            XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
                    return mIsRecording;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Stop recording.
     * @return True if success.
     */
    public boolean stopRecording() {
        // Completion is confirmed either by the ack read triggered from onCharacteristicWrite or
        // by a STOP_RECORDING notification; both clear mIsRecording and stop measuring.
        byte[] data = new byte[]{
                BLE_MID_DATA_RECORDING,
                0x01,
                RECORDING_ID_STOP_RECORDING,
                0x00
        };
        data[3] = checkSum(data);
        if (mDevice != null) {
            return mDevice.writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE,
                    XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
        }
        return false;
    }

    /**
     * Read ACK.
     * @return True if success.
     */
    private boolean readAck() {
        // Its reply is delivered to onCharacteristicRead, which decodes start, stop and state
        // results.
        if (mDevice != null) {
            return mDevice
                    .readCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE,
                            XSENSDOT_DATA_RECORDING_ACK_CHAR);
        }
        return false;
    }

    /**
     * Null when there is no device; the callers below check for that.
     */
    private ArrayList<PelbeliaDotRecordingFileInfo> getRecordingFileInfoList() {
        if (mDevice != null) {
            return mDevice.getRecordingFileInfoList();
        }
        return null;
    }

    /**
     * Request the file information from all files.
     */
    public void requestFileInfo() {
        // Posts the first step with arg1 = 1. The handler then requests one file at a time, and
        // each EXPORT_FILE_INFO_DONE notification posts the next id until the list is done.
        if (mDevice != null) {
            ArrayList<PelbeliaDotRecordingFileInfo> fileList = mDevice.getRecordingFileInfoList();
            if (fileList != null && fileList.size() > 0) {
                Log.d(TAG, "requestFileInfo " + mAddress + " fileList " + fileList.size());
                Message message = Message.obtain();
                message.what = TaskHandler.MSG_WHAT_REQUEST_FILE_INFO;
                message.arg1 = 1;
                mTaskHandler.sendMessage(message);
            } else {
                // An empty device list is reported as finished and successful without contacting
                // the sensor.
                mCallback.onPelbeliaDotRequestFileInfoDone(mAddress, fileList, true);
            }
        } else {
            mCallback.onPelbeliaDotRequestFileInfoDone(mAddress, null, false);
        }
    }

    /**
     * Request the information of specific file.
     * @param fileId is the file to be working on.
     * @return True if success.
     */
    private boolean requestFileInfo(byte fileId) {
        // Payload is the single file id, so the length byte is 2.
        byte[] data = new byte[]{
                BLE_MID_DATA_RECORDING,
                0x02,
                RECORDING_ID_REQUEST_FILE_INFO,
                fileId,
                0x00,
        };
        data[4] = checkSum(data);
        if (mDevice != null) {
            return mDevice.writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE,
                    XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
        }
        return false;
    }

    /**
     * Select exported recording data.
     * @param ids are desired to be exported from the sensor.
     * @return True if success.
     */
    public boolean selectExportedData(@NonNull byte[] ids) {
        // An empty selection is rejected before anything is stored or sent.
        if (ids.length == 0) {
            return false;
        }
        mExportDataIds = ids;

        byte[] idsLen = new byte[ids.length];
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            byte id = ids[i];
            // The byte cast is safe because every length in the table is at most 16; a 0 here
            // means the id is not in the table.
            idsLen[i] = (byte) RECORDING_DATA_LEN_MAPPER.get(id);
            if (idsLen[i] != 0) {
                if (id == RECORDING_DATA_ID_IQ
                        || id == RECORDING_DATA_ID_IV
                        || id == RECORDING_DATA_ID_STATUS
                        || id == RECORDING_DATA_ID_CLIP_ACC
                        || id == RECORDING_DATA_ID_CLIP_GYR) {
                    count++;
                }
            } else {
                Log.e(TAG, "[selectExportedData] invalid id " + id);
                return false;
            }
        }
        // Recomputed on each selection, so parsing follows the latest call.
        mIsContainHighFidelityIds = count > 0;
        // The processor uses the output rate the device reports at selection time.
        mDataProcessor = PelbeliaDotParser.getDefaultDataProcessor(mDevice.getCurrentOutputRate());

        Log.d(TAG, "[selectExportedData] IsContainHighFidelityIds " + mIsContainHighFidelityIds + ", count " + count);

        // The data length depends on the data content.
        byte[] data = new byte[4 + idsLen.length];
        // Frame is three header bytes, the ids, then the checksum. Example ids {0x01, 0x04} give
        // 01 03 74 01 04 83, because 1 + 3 + 116 + 1 + 4 = 125 and 256 − 125 = 131 = 0x83.
        data[0] = BLE_MID_DATA_RECORDING;
        data[1] = (byte) (idsLen.length + 1);
        data[2] = RECORDING_ID_SELECT_EXPORT_DATA;
        System.arraycopy(ids, 0, data, 3, ids.length);
        data[data.length - 1] = checkSum(data);

        if (PelbeliaDotDebugger.DEBUG) {
            StringBuilder sb = getDataHexString(data);
            Log.d(TAG, "[selectExportedData] " + sb.toString());
        }

        if (mDevice != null) {
            return mDevice.writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE,
                    XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
        }
        return false;
    }

    /**
     * Calculate the bytes will be exported.
     * @param ids are desired to be exported from the sensor.
     * @return the amount of the bytes will be exported.
     */
    public static int getExportedDataBytes(@NonNull byte[] ids) {
        // Total payload bytes per sample for the given ids, not counting the notification's
        // header, counter or timestamp bytes. Example {0x00, 0x01, 0x04} gives 4 + 16 + 12 = 32.
        // Any unknown id makes the result 0.
        if (ids.length == 0) {
            return 0;
        }

        byte[] idsLen = new byte[ids.length];
        int total = 0;
        for (int i = 0; i < ids.length; i++) {
            idsLen[i] = (byte) RECORDING_DATA_LEN_MAPPER.get(ids[i]);
            if (idsLen[i] != 0) {
                total += idsLen[i];
            } else {
                Log.e(TAG, "[getExportedDataBytes] invalid id " + ids[i]);
                return 0;
            }
        }
        return total;
    }

    /**
     * Start exporting the recording data.
     * @param exportingFileList is the list to handle the exported files.
     * @return True if success.
     */
    public boolean startExporting(@NonNull ArrayList<PelbeliaDotRecordingFileInfo> exportingFileList) {
        // The list is stored even when empty, and the handler and notification code read it later.
        mExportingFileList = exportingFileList;
        if (mExportingFileList.size() == 0) {
            return false;
        }
        Message message = Message.obtain();
        message.what = TaskHandler.MSG_WHAT_EXPORTING_DATA;
        // arg1 is a 1-based position in the list; the handler maps it to that entry's file id
        // before sending the request.
        message.arg1 = 0x01;
        mTaskHandler.sendMessageDelayed(message, 150);
        // Set once the first step is queued, before any write has happened.
        mIsExporting = true;
        return true;
    }

    /**
     * Start exporting the recording data.
     * @param fileId is the file to be working on.
     * @return True if success.
     */
    private boolean startExporting(int fileId) {
        // The file id is narrowed to one byte and sent as the payload.
        byte[] data = new byte[]{
                BLE_MID_DATA_RECORDING,
                0x02,
                RECORDING_ID_REQUEST_FILE_DATA,
                (byte) fileId,
                0x00
        };
        data[4] = checkSum(data);
        if (mDevice != null) {
            return mDevice.writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE,
                    XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
        }
        return false;
    }

    /**
     * Stop exporting the recording data.
     * @return True if success.
     */
    public boolean stopExporting() {
        byte[] data = new byte[]{
                BLE_MID_DATA_RECORDING,
                0x01,
                RECORDING_ID_STOP_EXPORT_DATA,
                0x00
        };
        data[3] = checkSum(data);
        if (mDevice != null) {
            // The flag drops only when the stop command was issued; the STOP_EXPORT_DATA
            // notification clears it as well.
            mIsExporting = !mDevice.writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE,
                    XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
            return !mIsExporting;
        }
        return false;
    }

    /**
     * Request sensor the recording state.
     * The sensor will return the recording state by the callback onPelbeliaDotRecordingAck.
     */
    public synchronized boolean requestRecordingState() {
        // The answer does not come back from this call. onCharacteristicWrite reads the ack, and
        // onCharacteristicRead reports the decoded state.
        byte[] data = new byte[]{
                BLE_MID_DATA_RECORDING,
                0x01,
                RECORDING_ID_GET_STATE,
                0x00
        };
        data[3] = checkSum(data);
        return mDevice.writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE,
                XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
    }

    /**
     * Request the recording time.
     * @return True if success.
     */
    public synchronized boolean requestRecordingTime() {
        // The reply arrives as a REQUEST_RECORDING_TIME_DONE notification and is passed to
        // onPelbeliaDotGetRecordingTime.
        byte[] data = new byte[]{
                BLE_MID_DATA_RECORDING,
                0x01,
                RECORDING_ID_REQUEST_RECORDING_TIME,
                0x00
        };
        data[3] = checkSum(data);
        return mDevice.writeCharacteristic(XSENSDOT_DATA_RECORDING_SERVICE,
                XSENSDOT_DATA_RECORDING_CONTROL_CHAR, data);
    }

    /**
     * Get the recording state.
     * @return {@link PelbeliaDotRecordingState}
     */
    public PelbeliaDotRecordingState getRecordingState() {
        // Returns the state last stored on the device by the ack and notification handlers, with
        // no request to the sensor.
        if (mDevice != null) {
            return mDevice.getRecordingState();
        }
        return PelbeliaDotRecordingState.unknown;
    }

    private void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Only info-characteristic notifications are handled. Byte 0 must be the recording message
        // id, and byte 2 selects the reply type.
        if (characteristic.getUuid().equals(XSENSDOT_DATA_RECORDING_INFO_CHAR)) {
            if (PelbeliaDotDebugger.DEBUG) {
                StringBuilder sb = getDataHexString(characteristic.getValue());
                Log.d(TAG, "XSENSDOT_DATA_RECORDING_INFO_CHAR " + mAddress + " dataFromBle " + sb
                        .toString());
            }
            byte[] values = characteristic.getValue();
            if (values.length >= 4 && values[0] == BLE_MID_DATA_RECORDING) {
                switch (values[2]) {
                    case RECORDING_ID_STORE_FLASH_INFO_DONE:
                        mIsErasing = false;
                        // Reset the used flash space.
                        mUsedFlashSpace = 0;
                        // Erase completion zeroes used space on both the manager and the device.
                        mDevice.setUsedFlashSpace(mUsedFlashSpace);
                        mCallback.onPelbeliaDotEraseDone(mAddress, true);
                        break;
                    case RECORDING_ID_EXPORT_FLASH_INFO:
                        // Flash info comes in several notifications. Usage packets start with an
                        // indicator byte or 0xFF at index 3, and a 0xFF there adds nothing because
                        // getUsedFlashSpace stops at it.
                        if (values[3] == RECORDING_FILE_HEADER_INDICATOR
                                || values[3] == RECORDING_FILE_DATA_INDICATOR
                                || values[3] == (byte) 0xFF) {
                            mUsedFlashSpace += getUsedFlashSpace(characteristic);
                            mDevice.setUsedFlashSpace(mUsedFlashSpace);
                        } else {
                            // Reset flash sector usage and file info.
                            mTotalFlashSpace = getTotalFlashSpace(characteristic);
                            mDevice.setTotalFlashSpace(mTotalFlashSpace);
                            mUsedFlashSpace = 0;
                            mDevice.setUsedFlashSpace(mUsedFlashSpace);
                            mDevice.clearRecordingFileInfoList();
                        }
                        break;
                    case RECORDING_ID_EXPORT_FLASH_INFO_DONE:
                        // Sent once the sensor ends the flash-info stream; it reports the totals
                        // accumulated from the packets before it.
                        mCallback.onPelbeliaDotRequestFlashInfoDone(mAddress, mUsedFlashSpace, mTotalFlashSpace);
                        break;
                    case RECORDING_ID_FLASH_FULL:
                        // A full flash is reported to the callback as a successful stop ack, the
                        // same as a stop command.
                        mIsRecording = false;
                        // Update the recording state.
                        mDevice.setRecordingState(PelbeliaDotRecordingState.success);
                        mCallback.onPelbeliaDotRecordingAck(mAddress, RECORDING_ID_STOP_RECORDING, true, PelbeliaDotRecordingState.success);
                        break;
                    case RECORDING_ID_EXPORT_FILE_INFO:
                        // Bytes 13 to 16 hold the creation time as little-endian Unix seconds.
                        // Example: 10 00 00 00 gives 16 seconds, stored as 16000 ms.
                        long createTimeStamp = (values[13] & 0xff)
                                | ((values[14] & 0xff) << 8)
                                | ((values[15] & 0xff) << 16)
                                | ((values[16] & 0xff) << 24);
                        // SimpleDateFormat uses the default time zone here, so the same file gets
                        // different names on devices set to different zones.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                        String fileName = sdf.format(new Date(createTimeStamp * 1000));
                        ArrayList<PelbeliaDotRecordingFileInfo> fileList = getRecordingFileInfoList();
                        if (fileList != null) {
                            for (PelbeliaDotRecordingFileInfo info : fileList) {
                                // Matched by file id against mCurrentFileId, which the handler
                                // sets when it sends the request for that id.
                                if (info.getFileId() == mCurrentFileId) {
                                    info.setFileName(fileName);
                                    info.setStartRecordingTimestamp(createTimeStamp * 1000);

                                    if (PelbeliaDotDebugger.DEBUG) {
                                        Log.d(TAG, "getFileInfo " + mAddress + ", file info " + info.getFileId() + ", " + info.getFileName() + ", " + info.getDataSize() + ", " + info.getStartRecordingTimestamp());
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    case RECORDING_ID_EXPORT_FILE_INFO_DONE:
                        ArrayList<PelbeliaDotRecordingFileInfo> fileInfoList = getRecordingFileInfoList();
                        // Advances while the current id is below the list size. With three files,
                        // the done reply for file 3 fails 3 < 3 and reports the finished list.
                        if (fileInfoList != null && fileInfoList.size() > 0 && mCurrentFileId < fileInfoList.size()) {
                            mCurrentFileId++;
                            Message message = Message.obtain();
                            message.what = TaskHandler.MSG_WHAT_REQUEST_FILE_INFO;
                            message.arg1 = mCurrentFileId;
                            mTaskHandler.sendMessage(message);
                        } else {
                            mCallback.onPelbeliaDotRequestFileInfoDone(mAddress, getRecordingFileInfoList(), true);
                        }
                        break;
                    // One notification carries one exported sample.
                    case RECORDING_ID_EXPORT_FILE_DATA:
                        parseSelectedRecordingData(characteristic);
                        break;
                    case RECORDING_ID_EXPORT_FILE_DATA_DONE:
                        // A local copy is used so both checks below read the same list reference.
                        ArrayList<PelbeliaDotRecordingFileInfo> exportingFileList = mExportingFileList;

                        // Reports the file that just finished, at position mCurrentFileId in the
                        // export list (1-based).
                        if (exportingFileList != null && mCurrentFileId - 1 < exportingFileList.size()) {
                            PelbeliaDotRecordingFileInfo info = exportingFileList.get(mCurrentFileId - 1);
                            Log.d(TAG, "[parseSelectedRecordingData] done, index " + mCurrentFileId + ", " + info.getFileId() + ", " + info.getFileName() + ", " + info.getDataSize() + ", " + info.getStartRecordingTimestamp());
                            mCallback.onPelbeliaDotDataExported(mAddress, info);
                        }

                        // The next file is requested 100 ms later. After the last position, the
                        // all-exported callback fires instead.
                        if (exportingFileList != null && exportingFileList.size() > 0 && mCurrentFileId < exportingFileList.size()) {
                            mCurrentFileId++;
                            Message message = Message.obtain();
                            message.what = TaskHandler.MSG_WHAT_EXPORTING_DATA;
                            message.arg1 = mCurrentFileId;
                            mTaskHandler.sendMessageDelayed(message, 100);
                        } else {
                            mCallback.onPelbeliaDotAllDataExported(mAddress);
                        }
                        break;
                    case RECORDING_ID_STOP_EXPORT_DATA:
                        // The sensor's confirmation of stopExporting; it clears the flag even when
                        // the stop write result was already used.
                        mIsExporting = false;
                        mCallback.onPelbeliaDotStopExportingData(mAddress);
                        break;
                    // Notified stop has the same effect as a successful stop ack, including
                    // stopping the device's measurement.
                    case RECORDING_ID_STOP_RECORDING:
                        mIsRecording = false;
                        // Update the recording state.
                        mDevice.setRecordingState(PelbeliaDotRecordingState.success);
                        mCallback.onPelbeliaDotRecordingAck(mAddress, RECORDING_ID_STOP_RECORDING, true, PelbeliaDotRecordingState.success);

                        boolean isSuccess = mDevice.stopMeasuring();
                        Log.d(TAG, "XSENSDOT_DATA_RECORDING_INFO_CHAR " + mAddress + " , stop pipeline " + isSuccess);
                        break;
                    case RECORDING_ID_REQUEST_RECORDING_TIME_DONE:
                        // getIntValue reads little-endian: start time is a uint32 at byte 3, total
                        // and remaining seconds are uint16 values at bytes 7 and 9.
                        int startUTCSeconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);
                        int totalRecordingSeconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7);
                        int remainingRecordingSeconds = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 9);
                        if (PelbeliaDotDebugger.DEBUG) {
                            Log.d(TAG, "startUTCSeconds " + startUTCSeconds + ", totalRecordingSeconds " + totalRecordingSeconds + ", remainingRecordingSeconds " + remainingRecordingSeconds);
                        }
                        mCallback.onPelbeliaDotGetRecordingTime(mAddress, startUTCSeconds, totalRecordingSeconds, remainingRecordingSeconds);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void parseSelectedRecordingData(BluetoothGattCharacteristic characteristic) {
        // Without a selection the field layout is unknown, so the sample is ignored.
        if (mExportDataIds == null || mExportDataIds.length == 0) {
            return;
        }
        byte[] values = characteristic.getValue();

        int offset = 3;
        if (offset > values.length) {
            return;
        }
        // Bytes 3 onward start with the packet counter, and the timestamp is read four bytes later
        // at index 7.
        int dataCount = PelbeliaDotParser.getDataCount(characteristic, offset);

        long timeStamp = PelbeliaDotParser.parseTimestamp(values, offset + 4);

        // From here offset points at the first selected field; the timestamp id, which has no case
        // below, is stepped over by its table length.
        offset += 4;
        if (offset > values.length) {
            return;
        }

        PelbeliaDotData pelbeliaDotData = new PelbeliaDotData();
        pelbeliaDotData.setPacketCounter(dataCount);
        pelbeliaDotData.setSampleTimeFine(timeStamp);

        byte[] highFidelity = null;
        if (mIsContainHighFidelityIds) {
            // High-fidelity data cannot be converted without the processor, so the sample is
            // dropped before any callback.
            if (mDataProcessor == null) {
                return;
            }
            // A 31-byte buffer for the processor: IQ at 0–8, IV at 9–20, clip-acc at 29 and
            // clip-gyr at 30; this method never writes bytes 21–28, which stay zero.
            highFidelity = new byte[31];
        }

        for (int i = 0; i < mExportDataIds.length; i++) {
            byte id = mExportDataIds[i];
            switch (id) {
                case RECORDING_DATA_ID_IQ:
                    if (highFidelity != null) {
                        System.arraycopy(values, offset, highFidelity, 0, 9);
                    }
                    break;
                case RECORDING_DATA_ID_IV:
                    if (highFidelity != null) {
                        System.arraycopy(values, offset, highFidelity, 9, 12);
                    }
                    break;
                case RECORDING_DATA_ID_ORIENTATION:
                    pelbeliaDotData.setQuat(PelbeliaDotParser.parseOrienQuat(values, offset));
                    break;
                case RECORDING_DATA_ID_STATUS:
                    // Keeps the low 9 bits and moves them up one byte. Example: 0x0203 masks to
                    // 0x0003 and becomes 0x0300.
                    pelbeliaDotData.setStatus((PelbeliaDotParser.parseSnapshotStatus(characteristic, offset) & 0x01ff) << 8);
                    break;
                case RECORDING_DATA_ID_EULER_ANGLES:
                    pelbeliaDotData.setEuler(PelbeliaDotParser.parseEuler(values, offset));
                    break;
                case RECORDING_DATA_ID_CALIBRATED_ACC:
                    pelbeliaDotData.setAcc(PelbeliaDotParser.parseAcceleration(values, offset));
                    break;
                case RECORDING_DATA_ID_CALIBRATED_GYR:
                    pelbeliaDotData.setGyr(PelbeliaDotParser.parseAngularVelocity(values, offset));
                    break;
                case RECORDING_DATA_ID_CALIBRATED_MAG:
                    pelbeliaDotData.setMag(PelbeliaDotParser.parseCalibratedMag(values, offset));
                    break;
                case RECORDING_DATA_ID_CLIP_ACC:
                    if (highFidelity != null) {
                        highFidelity[29] = values[offset];
                    }
                    break;
                case RECORDING_DATA_ID_CLIP_GYR:
                    if (highFidelity != null) {
                        highFidelity[30] = values[offset];
                    }
                    break;
                case RECORDING_DATA_ID_DQ:
                    // When high-fidelity ids are selected, dq and dv come from the processor
                    // packet below instead of the raw fields.
                    if (!mIsContainHighFidelityIds) {
                        pelbeliaDotData.setDq(PelbeliaDotParser.parseDq(values, offset));
                    }
                    break;
                case RECORDING_DATA_ID_DV:
                    if (!mIsContainHighFidelityIds) {
                        pelbeliaDotData.setDv(PelbeliaDotParser.parseDv(values, offset));
                    }
                    break;
                default:
                    break;
            }

            // Every selected id advances the offset, parsed or not. Once the offset passes the end
            // of the notification, the sample is dropped without a callback.
            offset += RECORDING_DATA_LEN_MAPPER.get(id);
            if (offset > values.length) {
                return;
            }
        }

        // Runs after all fields are copied so the processor sees the complete buffer. A null
        // packet leaves dq and dv unset.
        if (highFidelity != null) {
            XsDataPacket packet = PelbeliaDotParser.getXsDataPacket(mDataProcessor,
                    pelbeliaDotData.getPacketCounter(), highFidelity, mDevice.isCompatibleFirmwareVersion());
            if (packet != null) {
                double[] dV = PelbeliaDotParser.getVelocityIncrement(packet);
                double[] dQ = PelbeliaDotParser.getOrientationIncrement(packet);
                pelbeliaDotData.setDv(dV);
                pelbeliaDotData.setDq(dQ);
            }
        }

        if (PelbeliaDotDebugger.DEBUG) {
            Log.d(TAG, "[parseSelectedRecordingData] dataCount " + pelbeliaDotData.getPacketCounter()
                    + ", timeStamp " + pelbeliaDotData.getSampleTimeFine()
                    + ", quat w " + pelbeliaDotData.getQuat()[0] + ", x " + pelbeliaDotData.getQuat()[1] + ", y " + pelbeliaDotData.getQuat()[2] + ", z " + pelbeliaDotData.getQuat()[3]
                    + ", euler x " + pelbeliaDotData.getEuler()[0] + ", y " + pelbeliaDotData.getEuler()[1] + ", z " + pelbeliaDotData.getEuler()[2]);
            if (mIsContainHighFidelityIds) {
                Log.d(TAG, "[parseSelectedRecordingData] dq w " + pelbeliaDotData.getDq()[0]
                        + ", x " + pelbeliaDotData.getDq()[1] + ", y " + pelbeliaDotData.getDq()[2] + ", z " + pelbeliaDotData.getDq()[3]
                        + ", dv x " + pelbeliaDotData.getDv()[0] + ", y " + pelbeliaDotData.getDv()[1] + ", z " + pelbeliaDotData.getDv()[2]);
            }
        }

        // Delivered with the export-list entry at position mCurrentFileId, which the handler set
        // before requesting this file's data.
        mCallback.onPelbeliaDotDataExported(mAddress, mExportingFileList.get(mCurrentFileId - 1), pelbeliaDotData);
    }

    /**
     * Turning this off makes the GATT callbacks and queued handler messages return early, and no
     * state is touched while inactive.
     */
    public void setActive(boolean isActive) {
        mIsActive = isActive;
    }

    public boolean isActive() {
        return mIsActive;
    }

    @RestrictTo(LIBRARY)
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The ack reply is read here after onCharacteristicWrite asked for it.
        if (!mIsActive) {
            return;
        }
        if (characteristic.getUuid().equals(XSENSDOT_DATA_RECORDING_ACK_CHAR)) {
            if (PelbeliaDotDebugger.DEBUG) {
                StringBuilder sb = getDataHexString(characteristic.getValue());
                Log.d(TAG, "XSENSDOT_DATA_RECORDING_ACK_CHAR " + mAddress + " dataFromBle " + sb
                        .toString());
            }
            byte[] values = characteristic.getValue();
            // Ack layout: byte 0 and byte 2 both hold the recording message id, byte 3 the result
            // or state, and byte 4 the command being answered.
            if (values.length > 4 && values[0] == BLE_MID_DATA_RECORDING
                    && values[2] == BLE_MID_DATA_RECORDING) {
                if (values[4] == RECORDING_ID_START_RECORDING
                        || values[4] == RECORDING_ID_STOP_RECORDING) {
                    // A result byte of 0 means success for start and stop.
                    boolean isSuccess = values[3] == RECORDING_RESULT_SUCCESS;
                    if (values[4] == RECORDING_ID_STOP_RECORDING) {
                        // Only a successful stop clears the recording flag; a start ack leaves
                        // mIsRecording as startTimedRecording set it.
                        mIsRecording = !isSuccess;

                        if (isSuccess) {
                            boolean result = mDevice.stopMeasuring();
                            Log.d(TAG, "XSENSDOT_DATA_RECORDING_ACK_CHAR " + mAddress + " , stop pipeline " + result);
                        }
                    }
                    // The device state reflects the last start or stop result, not a state read
                    // from the sensor.
                    PelbeliaDotRecordingState state = isSuccess ? PelbeliaDotRecordingState.success : PelbeliaDotRecordingState.fail;
                    mDevice.setRecordingState(state);
                    mCallback.onPelbeliaDotRecordingAck(mAddress, values[4], isSuccess, state);
                } else if (values[4] == RECORDING_ID_GET_STATE) {
                    // The byte is sign-extended, so values of 0x80 and above reach valueOf as
                    // negative numbers.
                    int fromByte = values[3];
                    PelbeliaDotRecordingState state = PelbeliaDotRecordingState.valueOf(fromByte);
                    if (state != null) {
                        // A state reply only clears flags whose activity is not the reported one.
                        // It never sets a flag, so a recording started elsewhere does not mark
                        // this manager busy.
                        if (PelbeliaDotRecordingState.onErasing != state) {
                            mIsErasing = false;
                        }
                        if (PelbeliaDotRecordingState.onRecording != state) {
                            mIsRecording = false;
                        }
                        if (PelbeliaDotRecordingState.onExportRecordingFileData != state) {
                            mIsExporting = false;
                        }
                        Log.d(TAG, "RECORDING_ID_GET_STATE " + mIsErasing + ", " + mIsRecording + ", " + mIsExporting);
                        mDevice.setRecordingState(state);
                        mCallback.onPelbeliaDotRecordingAck(mAddress, RECORDING_ID_GET_STATE, true, state);
                    } else {
                        // An unrecognised state byte is reported as a failed GET_STATE with state
                        // fail.
                        mDevice.setRecordingState(PelbeliaDotRecordingState.fail);
                        mCallback.onPelbeliaDotRecordingAck(mAddress, RECORDING_ID_GET_STATE, false, PelbeliaDotRecordingState.fail);
                    }
                }
            }
        }
    }

    @RestrictTo(LIBRARY)
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (!mIsActive) {
            return;
        }
        // Only control writes of state, start or stop commands lead to an ack read; other commands
        // answer through notifications.
        if (characteristic.getUuid().equals(XSENSDOT_DATA_RECORDING_CONTROL_CHAR)) {
            byte[] values = characteristic.getValue();
            if (PelbeliaDotDebugger.DEBUG) {
                StringBuilder sb = getDataHexString(characteristic.getValue());
                Log.d(TAG, "[Recording] onCharacteristicWrite " + mAddress + " dataFromBle " + sb
                        .toString());
            }
            if (values.length >= 2 && values[0] == BLE_MID_DATA_RECORDING) {
                if (values[2] == RECORDING_ID_GET_STATE
                        || values[2] == RECORDING_ID_START_RECORDING
                        || values[2] == RECORDING_ID_STOP_RECORDING) {
                    // The read is issued whatever write status was reported, and its answer goes
                    // to onCharacteristicRead.
                    readAck();
                }
            }
        }
    }

    /**
     * Uppercase two-digit hex with no separators. Example: {0x01, (byte) 0xEE} gives "01EE".
     */
    private static StringBuilder getDataHexString(byte[] values) {
        StringBuilder sb = new StringBuilder();
        for (byte v : values) {
            sb.append(String.format("%02X", v));
        }
        return sb;
    }

    @RestrictTo(LIBRARY)
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (!mIsActive) {
            return;
        }
        handleCharacteristicChanged(gatt, characteristic);
    }

    @RestrictTo(LIBRARY)
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (!mIsActive) {
            return;
        }
        // Reports notifications as enabled for any descriptor write on the info characteristic,
        // without looking at status.
        if (descriptor.getCharacteristic().getUuid().equals(XSENSDOT_DATA_RECORDING_INFO_CHAR)) {
            mCallback.onPelbeliaDotRecordingNotification(mAddress, true);
        }
    }

    /**
     * Returns the current time in seconds since 1970.
     */
    private static int getCurrentTimeSeconds() {
        long currentTimeMillis = System.currentTimeMillis();
        // Milliseconds are divided down to whole seconds and then narrowed to int for the
        // four-byte timestamp fields.
        return (int) (currentTimeMillis / 1000L);
    }

    /**
     * Sums every byte except the last one, which is the checksum slot, as signed values. It
     * returns the negated low byte so that all frame bytes add up to 0 mod 256.
     */
    private static byte checkSum(byte[] buff) {
        int sum = 0;
        int len = buff.length;
        int i;
        for (i = 0; i < len - 1; i++) {
            sum += buff[i];
        }
        // Example: for 01 01 02 the sum is 4, and ~4 + 1 = −4 masks to 0xFC; then 1 + 1 + 2 + 0xFC
        // = 0x100.
        byte result = (byte) ((~(sum) + 1) & 0xFF);
        if (PelbeliaDotDebugger.DEBUG) {
            Log.d(TAG, "sum " + sum + ", checkSum " + result + ", 0x" + String.format("%02X", result));
        }
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString() + ", isActive " + isActive();
    }

    /**
     * Runs file-by-file steps on the creating thread's Looper. arg1 carries the 1-based file
     * number, and arg2 marks a message that is already a retry.
     */
    @RestrictTo(LIBRARY)
    static class TaskHandler extends Handler {
        static final int MSG_WHAT_REQUEST_FILE_INFO = 0x01;
        static final int MSG_WHAT_EXPORTING_DATA = 0x02;

        /**
         * With this in arg2, a second failed write skips to the next file instead of retrying
         * again.
         */
        private static final int RETRY_ID = 0x01;
        private PelbeliaDotRecordingManager mManager;

        TaskHandler(PelbeliaDotRecordingManager manager) {
            mManager = manager;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Messages still queued while the manager is inactive are consumed and do nothing.
            if (!mManager.isActive()) {
                return;
            }

            switch (msg.what) {
                case MSG_WHAT_REQUEST_FILE_INFO:
                    // First file is 0x01.
                    byte fileId = (byte) msg.arg1;
                    ArrayList<PelbeliaDotRecordingFileInfo> fileList = mManager.getRecordingFileInfoList();
                    // A file number past the end of the list ends the walk and reports success; a
                    // null list skips this check.
                    if (fileList != null && fileId > fileList.size()) {
                        mManager.mCallback.onPelbeliaDotRequestFileInfoDone(mManager.mAddress, fileList, true);
                        return;
                    }
                    boolean isSuccess = mManager.requestFileInfo(fileId);
                    mManager.mCurrentFileId = fileId;
                    Log.d(TAG, "[requestFileInfo] file id " + fileId + ", isSuccess " + isSuccess);
                    if (!isSuccess) {
                        // Retry sequence: file 2 fails, then file 2 is resent after 30 ms marked
                        // as a retry; if it fails again, file 3 is sent unmarked, so it gets its
                        // own retry.
                        boolean isRetry = (msg.arg2 == RETRY_ID);
                        if (fileList != null && fileList.size() > 0) {
                            Message message = Message.obtain();
                            message.what = MSG_WHAT_REQUEST_FILE_INFO;
                            message.arg1 = isRetry ? fileId + 1 : fileId;
                            if (!isRetry) {
                                message.arg2 = RETRY_ID;
                            }
                            this.sendMessageDelayed(message, 30);
                        } else {
                            // Empty file.
                            mManager.mCallback.onPelbeliaDotRequestFileInfoDone(mManager.mAddress, fileList, true);
                        }
                    }
                    break;
                case MSG_WHAT_EXPORTING_DATA:
                    // First file is 0x01.
                    fileId = (byte) msg.arg1;
                    ArrayList<PelbeliaDotRecordingFileInfo> exportingFileList = mManager.mExportingFileList;

                    // Empty file.
                    if (exportingFileList == null || exportingFileList.size() == 0) {
                        // An empty export list ends the export as a stop, not as all-exported.
                        mManager.mIsExporting = false;
                        mManager.mCallback.onPelbeliaDotStopExportingData(mManager.mAddress);
                        return;
                    }

                    // Reached after the last file, either through normal advance or through
                    // retries skipping past the end.
                    if (fileId > exportingFileList.size()) {
                        mManager.mCallback.onPelbeliaDotAllDataExported(mManager.mAddress);
                        return;
                    }

                    // Converts the 1-based position into that entry's sensor file id, which may
                    // differ from the position.
                    int fileDataId = exportingFileList.get(fileId - 1).getFileId();
                    isSuccess = mManager.startExporting(fileDataId);
                    // mCurrentFileId is set after the write is issued; the data and done
                    // notifications use it to find the matching list entry.
                    mManager.mCurrentFileId = fileId;
                    Log.d(TAG, "[startExporting] file id " + fileId + ", fileDataId " + fileDataId + ", isSuccess " + isSuccess);
                    if (!isSuccess) {
                        boolean isRetry = (msg.arg2 == RETRY_ID);
                        if (exportingFileList.size() > 0) {
                            Message message = Message.obtain();
                            message.what = MSG_WHAT_EXPORTING_DATA;
                            message.arg1 = isRetry ? fileId + 1 : fileId;
                            if (!isRetry) {
                                message.arg2 = RETRY_ID;
                            }
                            this.sendMessageDelayed(message, 30);
                        } else {
                            mManager.mCallback.onPelbeliaDotAllDataExported(mManager.mAddress);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Drops only the two step types this handler posts, so no further file requests or exports
         * start after clear.
         */
        private void removeAllMessages() {
            this.removeMessages(MSG_WHAT_REQUEST_FILE_INFO);
            this.removeMessages(MSG_WHAT_EXPORTING_DATA);
        }
    }
}
