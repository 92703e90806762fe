/*
 * Stand-in for the maker's native data processor (dataprocessor_java64), which can't be had here.
 * Plain Java with the members that the SDK calls, doing the real work. See README.md, "Stand-ins".
 */
package com.pelbelia.dataprocessor;

import java.nio.ByteBuffer;

/**
 * Turns sensor packets into calibrated quantities.
 * <p>A snapshot message, as PelbeliaDotParser.getXsDataPacket lays it out (big-endian):
 * identifier (2 bytes), size 46 (1), a 4-byte field, frame number (4), iQ as three 32-bit values,
 * iV as three 32-bit values, mag as three 16-bit values, 4 empty bytes, status (2) and two clip
 * counts (1 each). iV is fixed point with {@code velocityExponent} fractional bits (m/s), iQ a
 * rotation vector with {@code orientationExponent} fractional bits (rad), mag has 12 fractional
 * bits.</p>
 * <p>For any packet with both increments, calibrated acceleration is dv times the output rate and
 * angular velocity (rad/s) the rotation of dq times the output rate.</p>
 */
public class DataProcessor {
    private static final int SNAPSHOT_SIZE = 46;
    private static final int HEADER_SIZE = 3;

    private final double mVelocityScale;
    private final double mOrientationScale;
    private final double mOutputRate;

    public DataProcessor(short velocityExponent, short orientationExponent, double outputRate) {
        mVelocityScale = Math.pow(2, -velocityExponent);
        mOrientationScale = Math.pow(2, -orientationExponent);
        mOutputRate = outputRate;
    }

    /**
     * Decodes the packet's snapshot message, if it has one, then computes the calibrated
     * quantities from its increments.
     *
     * @return false when the message can't be read or the packet has no increments.
     */
    public boolean processPacket(XsDataPacket packet) {
        XsMessage message = packet.getMessage();
        if (message != null && !decodeSnapshot(message, packet)) return false;
        if (!packet.containsOrientationIncrement() || !packet.containsVelocityIncrement()) return false;

        XsVector dv = packet.velocityIncrement();
        XsVector acc = new XsVector(3);
        for (int i = 0; i < 3; i++) acc.setValue(i, dv.value(i) * mOutputRate);
        packet.setCalibratedAcceleration(acc);

        XsQuaternion dq = packet.orientationIncrement();
        double sin = Math.sqrt(dq.x() * dq.x() + dq.y() * dq.y() + dq.z() * dq.z());
        double angle = 2 * Math.atan2(sin, dq.w());
        double factor = sin == 0 ? 0 : angle / sin * mOutputRate;
        XsVector gyr = new XsVector(3);
        gyr.setValue(0, dq.x() * factor);
        gyr.setValue(1, dq.y() * factor);
        gyr.setValue(2, dq.z() * factor);
        packet.setCalibratedGyroscopeData(gyr);
        return true;
    }

    private boolean decodeSnapshot(XsMessage message, XsDataPacket packet) {
        ByteBuffer data = ByteBuffer.wrap(message.getData());
        if (message.getMessageId() != XsXbusMessageId.XMID_MtData2
                || data.capacity() != HEADER_SIZE + SNAPSHOT_SIZE
                || (data.getShort(0) & 0xFFFF) != XsDataIdentifier.XDI_AwindaSnapshot.swigValue()
                || (data.get(2) & 0xFF) != SNAPSHOT_SIZE) {
            return false;
        }
        long frame = data.getInt(7) & 0xFFFFFFFFL;
        packet.setFrameRange(frame, frame);

        double[] rotation = new double[3];
        XsVector dv = new XsVector(3);
        XsVector mag = new XsVector(3);
        for (int i = 0; i < 3; i++) {
            rotation[i] = data.getInt(11 + 4 * i) * mOrientationScale;
            dv.setValue(i, data.getInt(23 + 4 * i) * mVelocityScale);
            mag.setValue(i, data.getShort(35 + 2 * i) / 4096.0);
        }
        double angle = Math.sqrt(rotation[0] * rotation[0] + rotation[1] * rotation[1] + rotation[2] * rotation[2]);
        double factor = angle == 0 ? 0 : Math.sin(angle / 2) / angle;
        XsQuaternion dq = new XsQuaternion();
        dq.assign(Math.cos(angle / 2), rotation[0] * factor, rotation[1] * factor, rotation[2] * factor);

        packet.setOrientationIncrement(dq);
        packet.setVelocityIncrement(dv);
        packet.setCalibratedMagneticField(mag);
        return true;
    }
}
