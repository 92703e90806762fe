/*
 * Stand-in for the maker's native data processor (dataprocessor_java64), which can't be had here.
 * Plain Java with the members that the SDK calls. See README.md, "Stand-ins".
 */
package com.pelbelia.dataprocessor;

/**
 * A data packet: the message it was made from, and the quantities that are set on it, by the
 * caller or by {@link DataProcessor#processPacket}. A quantity that was never set is absent.
 */
public class XsDataPacket {
    private final XsMessage mMessage;
    private XsQuaternion mOrientationIncrement;
    private XsVector mVelocityIncrement;
    private XsVector mCalibratedAcceleration;
    private XsVector mCalibratedGyroscopeData;
    private XsVector mCalibratedMagneticField;
    private long[] mFrameRange;

    public XsDataPacket() {
        this(null);
    }

    public XsDataPacket(XsMessage message) {
        mMessage = message;
    }

    XsMessage getMessage() {
        return mMessage;
    }

    public boolean containsOrientationIncrement() {
        return mOrientationIncrement != null;
    }

    public XsQuaternion orientationIncrement() {
        return mOrientationIncrement;
    }

    public void setOrientationIncrement(XsQuaternion dq) {
        mOrientationIncrement = dq;
    }

    public boolean containsVelocityIncrement() {
        return mVelocityIncrement != null;
    }

    public XsVector velocityIncrement() {
        return mVelocityIncrement;
    }

    public void setVelocityIncrement(XsVector dv) {
        mVelocityIncrement = dv;
    }

    public boolean containsCalibratedAcceleration() {
        return mCalibratedAcceleration != null;
    }

    public XsVector calibratedAcceleration() {
        return mCalibratedAcceleration;
    }

    void setCalibratedAcceleration(XsVector acc) {
        mCalibratedAcceleration = acc;
    }

    public boolean containsCalibratedGyroscopeData() {
        return mCalibratedGyroscopeData != null;
    }

    public XsVector calibratedGyroscopeData() {
        return mCalibratedGyroscopeData;
    }

    void setCalibratedGyroscopeData(XsVector gyr) {
        mCalibratedGyroscopeData = gyr;
    }

    public boolean containsCalibratedMagneticField() {
        return mCalibratedMagneticField != null;
    }

    public XsVector calibratedMagneticField() {
        return mCalibratedMagneticField;
    }

    void setCalibratedMagneticField(XsVector mag) {
        mCalibratedMagneticField = mag;
    }

    public boolean containsFrameRange() {
        return mFrameRange != null;
    }

    void setFrameRange(long first, long last) {
        mFrameRange = new long[]{first, last};
    }
}
