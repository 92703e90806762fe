package com.pelbelia.dot.android.sdk.events;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;
import static com.pelbelia.dot.android.sdk.utils.PelbeliaDotDebugger.DEBUG;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.RestrictTo;

import com.pelbelia.dataprocessor.XsQuaternion;
import com.pelbelia.dataprocessor.XsVector;

/**
 * The PelbeliaDotData class defines the data of an Pelbelia motion tracker.
 */
@SuppressWarnings("unused")
public class PelbeliaDotData implements Parcelable {
    private static final String TAG = "PelbeliaDotSdk";

    /**
     * Creates a new PelbeliaDotData instance.
     */
    public PelbeliaDotData() {
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable.
     *
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public int describeContents() {
        // This is 0 because only primitives and primitive arrays are written, with no file
        // descriptors.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel field by field. A null
        // array is written with length -1 and comes back as null.
        dest.writeInt(packetCnt);
        dest.writeLong(sampleTimeFine);
        dest.writeDoubleArray(acc);
        dest.writeDoubleArray(gyr);
        dest.writeDoubleArray(mag);
        dest.writeFloatArray(quat);
        dest.writeDoubleArray(euler);
        dest.writeFloatArray(freeAcc);
        dest.writeIntArray(iQ);
        dest.writeIntArray(iV);
        dest.writeInt(status);
        dest.writeInt(clipCountAcc);
        dest.writeInt(clipCountGyr);
        dest.writeDoubleArray(dV);
        dest.writeDoubleArray(dQ);
    }

    /**
     * The CREATOR field that generates instances of Parcelable from a Parcel.
     */
    @RestrictTo(LIBRARY)
    public static final Parcelable.Creator<PelbeliaDotData> CREATOR = new Parcelable.Creator<PelbeliaDotData>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it from the given Parcel whose data had previously been written by Parcelable#writeToParcel().
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public PelbeliaDotData createFromParcel(Parcel source) {
            PelbeliaDotData event = new PelbeliaDotData();
            // Values go through the setters, so a null or wrong-length array from the parcel is
            // dropped and that field stays unset. A negative counter is remapped here as well.
            event.setPacketCounter(source.readInt());
            event.setSampleTimeFine(source.readLong());
            event.setAcc(source.createDoubleArray());
            event.setGyr(source.createDoubleArray());
            event.setMag(source.createDoubleArray());
            event.setQuat(source.createFloatArray());
            event.setEuler(source.createDoubleArray());
            event.setFreeAcc(source.createFloatArray());
            event.setIq(source.createIntArray());
            event.setIv(source.createIntArray());
            event.setStatus(source.readInt());
            event.setClipCountAcc(source.readInt());
            event.setClipCountGyr(source.readInt());
            event.setDv(source.createDoubleArray());
            event.setDq(source.createDoubleArray());
            return event;
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry initialized to null.
         */
        @Override
        public PelbeliaDotData[] newArray(int size) {
            return new PelbeliaDotData[size];
        }
    };

    /**
     * Returns packet counter of this data.
     *
     * @return the packet counter.
     */
    public int getPacketCounter() {
        return packetCnt;
    }

    @RestrictTo(LIBRARY)
    public void setPacketCounter(int cnt) {
        /* sign int range 2147483647 to -2147483648 */
        if (cnt < 0) {
            // Negative counts are shifted up by MAX_VALUE + 2, summed left to right in int
            // arithmetic, so -2147483648 becomes 1 and -2 becomes 2147483647. Non-negative values
            // are stored unchanged.
            packetCnt = cnt + Integer.MAX_VALUE + 2;
        } else {
            packetCnt = cnt;
        }
    }

    /**
     * Returns the sample time fine of this data.
     *
     * @return the sample time fine.
     */
    public long getSampleTimeFine() {
        return sampleTimeFine;
    }

    @RestrictTo(LIBRARY)
    public void setSampleTimeFine(long time) {
        sampleTimeFine = time;
    }

    /**
     * Returns the acceleration array of each axis, unit m/s<sup>2</sup>.
     * <p>
     * The array length is 3 and corresponds with [X, Y, Z].
     *
     * @return the acceleration array of each axis.
     */
    public double[] getAcc() {
        // This returns the stored array itself, not a copy. When the field is unset, a new
        // zero-filled array is returned on each call, so writes to it are lost.
        return acc == null ? new double[3] : acc;
    }

    @RestrictTo(LIBRARY)
    public void setAcc(double[] acc) {
        // Null or wrong-length input is ignored and the previous value is kept. The caller gets no
        // error, only a debug log. Every array setter in this class follows the same rule.
        if (acc == null) {
            if (DEBUG) Log.i(TAG, "setAcc() - Array is null");
            return;
        }

        if (acc.length != 3) {
            if (DEBUG) Log.i(TAG, "setAcc() - The length of array should be 3");
            return;
        }

        // The array is stored by reference, so later changes made by the caller show through here.
        this.acc = acc;
    }

    /**
     * Returns the rate of turn array of each axis, unit deg/s.
     * <p>
     * The array length is 3 and corresponds with [X, Y, Z].
     *
     * @return the rate of turn array of each axis.
     */
    public double[] getGyr() {
        return gyr == null ? new double[3] : gyr;
    }

    @RestrictTo(LIBRARY)
    public void setGyr(double[] gyr) {
        if (gyr == null) {
            if (DEBUG) Log.i(TAG, "setGyr() - Array is null");
            return;
        }

        if (gyr.length != 3) {
            if (DEBUG) Log.i(TAG, "setGyr() - The length of array should be 3");
            return;
        }

        this.gyr = gyr;
    }

    /**
     * Returns the magnetic field array of each axis, unit a.u.
     * <p>
     * The array length is 3 and corresponds with [X, Y, Z].
     *
     * @return the magnetic field array of each axis.
     */
    public double[] getMag() {
        return mag == null ? new double[3] : mag;
    }

    @RestrictTo(LIBRARY)
    public void setMag(double[] mag) {
        if (mag == null) {
            if (DEBUG) Log.i(TAG, "setMag() - Array is null");
            return;
        }

        if (mag.length != 3) {
            if (DEBUG) Log.i(TAG, "setMag() - The length of array should be 3");
            return;
        }

        this.mag = mag;
    }

    /**
     * Returns the orientation expressed as a quaternion.
     * <p>
     * The array length is 4 and corresponds with [W, X, Y, Z].
     *
     * @return the orientation quaternion.
     */
    public float[] getQuat() {
        return quat == null ? new float[4] : quat;
    }

    @RestrictTo(LIBRARY)
    public void setQuat(float[] quat) {
        if (quat == null) {
            if (DEBUG) Log.i(TAG, "setQuat() - Array is null");
            return;
        }

        if (quat.length != 4) {
            if (DEBUG) Log.i(TAG, "setQuat() - The length of array should be 4");
            return;
        }

        this.quat = quat;
    }

    /**
     * Returns the orientation array expressed as Euler angles, unit deg.
     * <p>
     * The array length is 3 and corresponds with [Roll, Pitch, Yaw].
     *
     * @return the orientation array.
     */
    public double[] getEuler() {
        return euler == null ? new double[3] : euler;
    }

    @RestrictTo(LIBRARY)
    public void setEuler(double[] euler) {
        if (euler == null) {
            if (DEBUG) Log.i(TAG, "setEuler() - Array is null");
            return;
        }

        if (euler.length != 3) {
            if (DEBUG) Log.i(TAG, "setEuler() - The length of array should be 3");
            return;
        }

        this.euler = euler;
    }

    /**
     * Returns the free acceleration array of each axis, unit m/s<sup>2</sup>.
     * <p>
     * The array length is 3 and corresponds with [X, Y, Z].
     *
     * @return the free acceleration array of each axis.
     */
    public float[] getFreeAcc() {
        return freeAcc == null ? new float[3] : freeAcc;
    }

    @RestrictTo(LIBRARY)
    public void setFreeAcc(float[] freeAcc) {
        if (freeAcc == null) {
            if (DEBUG) Log.i(TAG, "setFreeAcc() - Array is null");
            return;
        }

        if (freeAcc.length != 3) {
            if (DEBUG) Log.i(TAG, "setFreeAcc() - The length of array should be 3");
            return;
        }

        this.freeAcc = freeAcc;
    }

    /**
     * Returns the integer quaternion values of this data.
     * <p>
     * The array length is 3.
     *
     * @return the integer quaternion values.
     */
    public int[] getIq() {
        // The default length is 3 here, unlike the 4-element quaternion getters.
        return iQ == null ? new int[3] : iQ;
    }

    @RestrictTo(LIBRARY)
    public void setIq(int[] iQ) {
        if (iQ == null) {
            if (DEBUG) Log.i(TAG, "setIq() - Array is null");
            return;
        }

        if (iQ.length != 3) {
            if (DEBUG) Log.i(TAG, "setIq() - The length of array should be 3");
            return;
        }

        this.iQ = iQ;
    }

    /**
     * Returns the integer values of this data.
     * <p>
     * The array length is 3.
     *
     * @return the integer values.
     */
    public int[] getIv() {
        return iV == null ? new int[3] : iV;
    }

    @RestrictTo(LIBRARY)
    public void setIv(int[] iV) {
        if (iV == null) {
            if (DEBUG) Log.i(TAG, "setIv() - Array is null");
            return;
        }

        if (iV.length != 3) {
            if (DEBUG) Log.i(TAG, "setIv() - The length of array should be 3");
            return;
        }

        this.iV = iV;
    }

    /**
     * Returns the status flag of this data.
     *
     * @return the status flag.
     */
    public int getStatus() {
        return status;
    }

    @RestrictTo(LIBRARY)
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns the clip count of acceleration.
     *
     * @return the clip count of acceleration.
     */
    public int getClipCountAcc() {
        return clipCountAcc;
    }

    @RestrictTo(LIBRARY)
    public void setClipCountAcc(int clipCountAcc) {
        this.clipCountAcc = clipCountAcc;
    }

    /**
     * Returns the clip count of rate of turn.
     *
     * @return the clip count of rate of turn.
     */
    public int getClipCountGyr() {
        return clipCountGyr;
    }

    @RestrictTo(LIBRARY)
    public void setClipCountGyr(int clipCountGyr) {
        this.clipCountGyr = clipCountGyr;
    }

    /**
     * Returns the delta velocity array of each axis.
     * <p>
     * The array length is 3 and corresponds with [X, Y, Z].
     *
     * @return the dv array of each axis.
     */
    public double[] getDv() {
        return dV == null ? new double[3] : dV;
    }

    @RestrictTo(LIBRARY)
    public void setDv(double[] dV) {
        if (dV == null) {
            if (DEBUG) Log.i(TAG, "setDv() - Array is null");
            return;
        }

        if (dV.length != 3) {
            if (DEBUG) Log.i(TAG, "setDv() - The length of array should be 3");
            return;
        }

        this.dV = dV;
    }

    /**
     * Returns the delta orientation quaternion.
     * <p>
     * The array length is 4 and corresponds with [W, X, Y, Z].
     *
     * @return the dq array.
     */
    public double[] getDq() {
        // The default has 4 elements, matching the [W, X, Y, Z] length that setDq enforces.
        return dQ == null ? new double[4] : dQ;
    }

    @RestrictTo(LIBRARY)
    public void setDq(double[] dQ) {
        if (dQ == null) {
            if (DEBUG) Log.i(TAG, "setDq() - Array is null");
            return;
        }

        if (dQ.length != 4) {
            if (DEBUG) Log.i(TAG, "setDq() - The length of array should be 4");
            return;
        }

        this.dQ = dQ;
    }

    /**
     * Returns the calibrated free acceleration array of each axis using the default local gravity,
     * unit m/s<sup>2</sup>.
     * <p>
     * The array length is 3 and corresponds with [X, Y, Z].
     *
     * @return the calibrated free acceleration array of each axis.
     * @see #getCalFreeAcc(double)
     */
    public float[] getCalFreeAcc() {
        // This uses the class default of 9.8127 m/s^2, not a value measured per device.
        return getCalFreeAcc(DEFAULT_LOCAL_GRAVITY);
    }

    /**
     * The getCalFreeAcc() function returns the calibrated free acceleration.
     *
     * @param localGravity Adjust the acceleration based on the localGravity.
     * @return the calibrated free acceleration array of each axis.
     */
    public float[] getCalFreeAcc(double localGravity) {
        if (quat != null && acc != null) {
            XsQuaternion q = new XsQuaternion();
            // quat is laid out as [W, X, Y, Z], which matches the argument order of assign.
            q.assign(quat[0], quat[1], quat[2], quat[3]);

            XsQuaternion qv = new XsQuaternion();
            qv.assign(0, acc[0], acc[1], acc[2]);

            // The scale of q cancels in q * v * q^-1, so the rotation holds even if q is not unit
            // length.
            XsQuaternion qi = q.inverse();

            // The order matters because quaternion products do not commute. Together with the next
            // line this computes q * v * q^-1, which rotates the acceleration vector by q. The
            // vector is held as a pure quaternion with zero W.
            qv = multiply(qv, qi);
            qv = multiply(q, qv);

            XsVector accL = new XsVector(3);
            accL.setValue(0, qv.x());
            accL.setValue(1, qv.y());
            accL.setValue(2, qv.z());

            // This overwrites the stored free acceleration, so a later getFreeAcc() or parcel
            // write sees the calibrated result.
            freeAcc = new float[3];

            freeAcc[0] = (float) accL.value(0);
            freeAcc[1] = (float) accL.value(1);
            // Gravity is removed from the Z axis only. For example, a rotated Z of 9.81 with the
            // default 9.8127 gives about -0.0027.
            freeAcc[2] = (float) (accL.value(2) - localGravity);
        }
        // When quat or acc is unset, this returns whatever freeAcc already holds, and that can be
        // null, unlike getFreeAcc().
        return freeAcc;
    }

    /**
     * Multiply XsQuaternion a to XsQuaternion b.
     *
     * @param a a XsQuaternion.
     * @param b b XsQuaternion.
     * @return multiplied XsQuaternion value.
     */
    private static XsQuaternion multiply(XsQuaternion a, XsQuaternion b) {
        double qa0 = a.w();
        double qa1 = a.x();
        double qa2 = a.y();
        double qa3 = a.z();

        double qb0 = b.w();
        double qb1 = b.x();
        double qb2 = b.y();
        double qb3 = b.z();

        XsQuaternion q = new XsQuaternion();
        // This is the Hamilton product a * b with components in (W, X, Y, Z) order. Swapping a and
        // b flips the sign of the cross terms.
        q.assign(qa0 * qb0 - qa1 * qb1 - qa2 * qb2 - qa3 * qb3,
                qa1 * qb0 + qa0 * qb1 - qa3 * qb2 + qa2 * qb3,
                qa2 * qb0 + qa3 * qb1 + qa0 * qb2 - qa1 * qb3,
                qa3 * qb0 - qa2 * qb1 + qa1 * qb2 + qa0 * qb3);
        return q;
    }

    /**
     * The counter starts at 1, so a default-constructed instance reports 1 rather than 0.
     */
    private int packetCnt = 1;
    private long sampleTimeFine = 0;

    private double[] acc;
    private double[] gyr;
    private double[] mag;
    private float[] quat;
    private float[] freeAcc;
    private double[] euler;

    private int[] iQ;
    private int[] iV;

    private int status;
    private int clipCountAcc;
    private int clipCountGyr;

    private double[] dV;
    private double[] dQ;

    private static final double DEFAULT_LOCAL_GRAVITY = 9.8127; // default local gravity, unit: m/s^2.
}
