/*
 * Holds what is known about one recording file: the id is fixed at construction, while name, size
 * and start time can be changed through setters afterwards.
 */
package com.pelbelia.dot.android.sdk.models;

/**
 * The information of one recording file on the flash of Pelbelia DOT.
 */
public class PelbeliaDotRecordingFileInfo {
    private final int mFileId;
    private String mFileName;
    private int mDataSize;
    /**
     * The constructor does not set this, so it reads 0 until setStartRecordingTimestamp is called.
     */
    private long mStartRecordingTimestamp;

    /**
     * Construct the information of a recording file.
     *
     * @param fileId   The 1-based id of the file on the flash.
     * @param fileName The file name.
     * @param dataSize The data size in bytes.
     */
    public PelbeliaDotRecordingFileInfo(int fileId, String fileName, int dataSize) {
        mFileId = fileId;
        mFileName = fileName;
        mDataSize = dataSize;
    }

    public int getFileId() {
        return mFileId;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public int getDataSize() {
        return mDataSize;
    }

    /**
     * In bytes, the same unit as the constructor's dataSize.
     */
    public void setDataSize(int dataSize) {
        mDataSize = dataSize;
    }

    /**
     * Get the time the recording started.
     *
     * @return The start time in milliseconds since 1970.
     */
    public long getStartRecordingTimestamp() {
        return mStartRecordingTimestamp;
    }

    public void setStartRecordingTimestamp(long startRecordingTimestamp) {
        mStartRecordingTimestamp = startRecordingTimestamp;
    }
}
