/*
 * Stand-in for the maker's native data processor (dataprocessor_java64), which can't be had here.
 * Plain Java with the members that the SDK calls. See README.md, "Stand-ins".
 */
package com.pelbelia.dataprocessor;

/**
 * Message ids; the value is this stand-in's own.
 */
public enum XsXbusMessageId {
    XMID_MtData2(0x60);

    private final int mValue;

    XsXbusMessageId(int value) {
        mValue = value;
    }

    public int swigValue() {
        return mValue;
    }
}
