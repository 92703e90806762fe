/*
 * Stand-in for the maker's native data processor (dataprocessor_java64), which can't be had here.
 * Plain Java with the members that the SDK calls. See README.md, "Stand-ins".
 */
package com.pelbelia.dataprocessor;

/**
 * Data identifiers; the value is this stand-in's own.
 */
public enum XsDataIdentifier {
    XDI_AwindaSnapshot(0x7001);

    private final int mValue;

    XsDataIdentifier(int value) {
        mValue = value;
    }

    public int swigValue() {
        return mValue;
    }
}
