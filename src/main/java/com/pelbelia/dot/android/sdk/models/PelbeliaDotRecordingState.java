package com.pelbelia.dot.android.sdk.models;

/**
 * Flash memory states of Pelbelia DOT.
 */
public enum PelbeliaDotRecordingState {
    /** State is unknown . */
    unknown(-1),
    /** Flash operation succeeded. */
    success(0),
    /** Flash operation failed. */
    fail(1),
    /** Invalid flash command. */
    invalidCmd(2),
    /** Flash idle. */
    idle(6),
    /** Flash is erasing. */
    onErasing(0x30),
    /** Flash is recording. */
    onRecording(0x40),
    /** Flash is exporting flash info. */
    onExportFlashInfo(0x50),
    /** Flash is exporting recording info. */
    onExportRecordingFileInfo(0x60),
    /** Flash is exporting recording file data. */
    onExportRecordingFileData(0x70);

    /** State values. */
    private int mState;

    /**
     * Setter of parameter states.
     *
     * @param state State value.
     */
    PelbeliaDotRecordingState(int state) {
        // Values are stored exactly as declared; valueOf must list the same numbers.
        mState = state;
    }

    /**
     * Getter of parameter states.
     *
     * @return Byte value which represents the state.
     */
    public int getState() {
        // Returns an int; negative only for unknown.
        return mState;
    }

    /**
     * Find the recording state using the value.
     *
     * @param value The recording state value.
     * @return The recording state.
     */
    public static PelbeliaDotRecordingState valueOf(int value) {
        // The cases are the decimal forms of the declared hex values: 48 = 0x30, 64 = 0x40, 80 =
        // 0x50, 96 = 0x60, 112 = 0x70. A new state needs a matching case here.
        switch (value) {
            case -1:
                return unknown;

            case 0:
                return success;

            case 1:
                return fail;

            case 2:
                return invalidCmd;

            case 6:
                return idle;

            case 48:
                return onErasing;

            case 64:
                return onRecording;

            case 80:
                return onExportFlashInfo;

            case 96:
                return onExportRecordingFileInfo;

            case 112:
                return onExportRecordingFileData;

            default:
                break;
        }
        // Unmatched values give null rather than unknown, so callers must null-check. Only -1 maps
        // to unknown.
        return null;
    }
}
