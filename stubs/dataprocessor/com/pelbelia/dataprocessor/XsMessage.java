/*
 * Stand-in for the maker's native data processor (dataprocessor_java64), which can't be had here.
 * Plain Java with the members that the SDK calls. See README.md, "Stand-ins".
 */
package com.pelbelia.dataprocessor;

import java.util.Arrays;

/**
 * A message body, written big-endian at the given offsets; it grows as it is written.
 */
public class XsMessage {
    private final XsXbusMessageId mId;
    private byte[] mData = new byte[0];

    public XsMessage(XsXbusMessageId id) {
        mId = id;
    }

    XsXbusMessageId getMessageId() {
        return mId;
    }

    public void setDataByte(short value, int offset) {
        put(value, 1, offset);
    }

    public void setDataShort(int value, int offset) {
        put(value, 2, offset);
    }

    /**
     * A "long" here is 4 bytes, as the caller steps 4 after it.
     */
    public void setDataLong(long value, int offset) {
        put(value, 4, offset);
    }

    private void put(long value, int size, int offset) {
        if (mData.length < offset + size) mData = Arrays.copyOf(mData, offset + size);
        for (int i = 0; i < size; i++) {
            mData[offset + i] = (byte) (value >> (8 * (size - 1 - i)));
        }
    }

    byte[] getData() {
        return mData;
    }
}
