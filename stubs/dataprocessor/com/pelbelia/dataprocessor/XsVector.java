/*
 * Stand-in for the maker's native data processor (dataprocessor_java64), which can't be had here.
 * Plain Java with the members that the SDK calls. See README.md, "Stand-ins".
 */
package com.pelbelia.dataprocessor;

/**
 * A vector of doubles.
 */
public class XsVector {
    private final double[] mValues;

    public XsVector(int size) {
        mValues = new double[size];
    }

    public double value(int index) {
        return mValues[index];
    }

    public void setValue(int index, double value) {
        mValues[index] = value;
    }
}
