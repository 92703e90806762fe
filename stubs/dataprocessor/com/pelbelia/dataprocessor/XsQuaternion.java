/*
 * Stand-in for the maker's native data processor (dataprocessor_java64), which can't be had here.
 * Plain Java with the members that the SDK calls. See README.md, "Stand-ins".
 */
package com.pelbelia.dataprocessor;

/**
 * A quaternion (w, x, y, z).
 */
public class XsQuaternion {
    private double mW, mX, mY, mZ;

    public void assign(double w, double x, double y, double z) {
        mW = w;
        mX = x;
        mY = y;
        mZ = z;
    }

    public double w() {
        return mW;
    }

    public double x() {
        return mX;
    }

    public double y() {
        return mY;
    }

    public double z() {
        return mZ;
    }

    /**
     * The true inverse: the conjugate over the squared norm.
     */
    public XsQuaternion inverse() {
        double norm2 = mW * mW + mX * mX + mY * mY + mZ * mZ;
        XsQuaternion q = new XsQuaternion();
        q.assign(mW / norm2, -mX / norm2, -mY / norm2, -mZ / norm2);
        return q;
    }
}
