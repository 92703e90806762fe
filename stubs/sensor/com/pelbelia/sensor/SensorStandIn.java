/*
 * Stand-in for the Pelbelia DOT sensor, a device that can't be had here. It runs under Robolectric
 * only, for the tests and the example: it attaches to a BluetoothDevice named "Pelbelia DOT"
 * through Robolectric's GATT connection interceptor, serves the sensor's services, answers reads
 * from its state, applies the control writes and sends the notifications that the SDK waits for.
 * Every reply is built from its state (firmware, battery, tag, rate, motion, files, CI bytes),
 * which the caller sets. See README.md, "Stand-ins".
 */
package com.pelbelia.sensor;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One simulated sensor. Several can run at once, each with its own address. Motion: a constant
 * angular velocity {@link #gyr} (rad/s) and specific force {@link #acc} (m/s^2) in the sensor
 * frame, so that the orientation after t seconds is the rotation by gyr * t.
 */
public class SensorStandIn extends BluetoothGattCallback {
    public static final String NAME = "Pelbelia DOT";
    private static final String TAIL = "-4947-11e9-8646-d663bd873d93";
    static final UUID CONFIG = uuid("1517a000"), CONFIG_INFO = uuid("1517a001"), CONFIG_CONTROL = uuid("1517a002"),
            CONFIG_REPORT = uuid("1517a003"), MEASUREMENT = uuid("1517b000"), MEASUREMENT_CONTROL = uuid("1517b001"),
            LONG_PAYLOAD = uuid("1517b002"), MEDIATE_PAYLOAD = uuid("1517b003"), SHORT_PAYLOAD = uuid("1517b004"),
            HEADING_CONTROL = uuid("1517b006"), HEADING_STATUS = uuid("1517b007"), HEADING_DATA = uuid("1517b008"),
            BATTERY = uuid("1517c000"), BATTERY_INFO = uuid("1517c001"), DFU = uuid("1517d000"), DFU_RESULT = uuid("1517d001"),
            BLC = uuid("1517e000"), BLC_CONTROL = uuid("1517e001"), CI = uuid("1517f000"), CI_CONTROL = uuid("1517f001"),
            CI_RESULT = uuid("1517f002"), RECORDING = uuid("15177000"), RECORDING_CONTROL = uuid("15177001"),
            RECORDING_ACK = uuid("15177002"), RECORDING_INFO = uuid("15177003"),
            CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final double GRAVITY = 9.81;
    // Field ids: the SDK's recording data ids, and one of this stand-in's own for free acceleration.
    private static final byte TIMESTAMP = 0, QUAT = 1, IQ = 2, IV = 3, EULER = 4, DQ = 5, DV = 6, ACC = 7, GYR = 8, MAG = 9,
            STATUS = 10, CLIP_ACC = 11, CLIP_GYR = 12, FREE_ACC = 13;
    /** The fields after the timestamp in each payload mode of firmware after 1.0.0. */
    private static final Map<Integer, byte[]> PAYLOADS = new HashMap<>();

    static {
        byte[][] modes = {
                {0, QUAT, FREE_ACC, IQ, IV, MAG, STATUS, CLIP_ACC, CLIP_GYR}, {15, QUAT, FREE_ACC, IQ, IV, MAG, STATUS, CLIP_ACC, CLIP_GYR},
                {25, QUAT, IQ, IV, MAG, STATUS, CLIP_ACC, CLIP_GYR},
                {1, IQ, IV, MAG, STATUS, CLIP_ACC, CLIP_GYR}, {17, IQ, IV, STATUS, CLIP_ACC, CLIP_GYR}, {3, QUAT, FREE_ACC},
                {2, QUAT, FREE_ACC, STATUS, CLIP_ACC, CLIP_GYR}, {7, EULER, FREE_ACC, STATUS, CLIP_ACC, CLIP_GYR}, {16, EULER, FREE_ACC},
                {21, ACC, GYR}, {20, ACC, GYR, MAG}, {22, EULER, FREE_ACC, GYR}, {23, EULER, FREE_ACC, MAG}, {24, QUAT, GYR},
                {19, DQ, DV}, {18, DQ, DV, MAG}, {4, EULER}, {5, QUAT}, {6, FREE_ACC}};
        for (byte[] mode : modes) PAYLOADS.put((int) mode[0], Arrays.copyOfRange(mode, 1, mode.length));
    }
    private static final Object EXPORT = new Object();

    // The sensor's state, set by the caller.
    public String firmware = "2.0.1";
    public int[] buildTime = {2021, 3, 9, 14, 5, 0};
    public int softDeviceVersion = 7002000;
    public long serialNumber = 0x00D0E1F2A3B4C5D6L;
    /** Null: an old sensor whose info has no product id field. */
    public String productId = "XS-T02";
    public int battery = 80;
    public boolean charging;
    public String tag = "";
    public int outputRate = 60;
    public double[] gyr = {0.3, -0.2, 0.5};
    public double[] acc = {0.5, -0.4, 9.81};
    public double[] mag = {0.25, -0.5, 0.75};
    public short status = 0x0103;
    public byte clipAcc = 1, clipGyr = 2;
    public byte[] ci = new byte[0];
    public String[] filterProfiles = {"General", "Dynamic", "Sports"};
    public int filterProfile;
    public boolean usbPowerOn;
    public byte[] powerSaveTimeouts = new byte[4];
    public int rssi = -60;
    /** False: the sensor no longer answers a connection. */
    public boolean reachable = true;
    public boolean syncFails;
    /** The recorded files: {start UTC seconds, samples, output rate}. */
    public final List<int[]> files = new ArrayList<>();
    public int identifyCount;
    public byte[] calibrationCommand;
    public boolean synced;

    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> mChars = new HashMap<>();
    private final Set<UUID> mNotifying = new HashSet<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mSdk;
    private int mMode;
    private int mSample;
    private long mStartTs;
    private int mHeadingStatus = 8;
    private float[] mRotLocal = {1, 0, 0, 0};
    private long mRecordingStartMs = -1;
    private int mRecordingStart, mRecordingSeconds;
    private byte[] mExportIds = new byte[0];
    private String mSyncRoot;
    private byte[] mSyncAck;
    private final Runnable mStream = new Runnable() {
        @Override
        public void run() {
            sendSample(mSample++);
            mHandler.postDelayed(this, 1000 / outputRate);
        }
    };

    public SensorStandIn(String address) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        mDevice = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName(NAME);
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
            if (reachable) attach(gatt);
        });
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** Sends an advertisement with manufacturer data under the company id to every running scan. */
    public void advertise(int companyId) {
        byte[] name = NAME.getBytes();
        ByteBuffer b = ByteBuffer.allocate(name.length + 8).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) (name.length + 1)).put((byte) 0x09).put(name).put((byte) 5).put((byte) 0xFF)
                .putShort((short) companyId).put((byte) battery).put((byte) (charging ? 1 : 0));
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(b.array()), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        for (ScanCallback callback : shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public void setBattery(int level, boolean isCharging) {
        battery = level;
        charging = isCharging;
        mChars.get(BATTERY_INFO).setValue(new byte[]{(byte) battery, (byte) (charging ? 1 : 0)});
        notify(BATTERY_INFO, mChars.get(BATTERY_INFO).getValue(), 0, null);
    }

    public void clickButton(int timestamp) {
        notify(CONFIG_REPORT, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 5).put((byte) 4)
                .putInt(timestamp).array(), 0, null);
    }

    public void triggerPowerSaving() {
        notify(CONFIG_REPORT, new byte[]{4}, 0, null);
    }

    /** The link drops without either side asking. */
    public void dropLink() {
        shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
    }

    private void attach(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        mGatt = gatt;
        mSdk = shadow.getGattCallback();
        shadow.setGattCallback(this);
        shadow.setRssi(rssi);
        mChars.clear();
        mNotifying.clear();
        ByteBuffer info = ByteBuffer.allocate(productId == null ? 28 : 34).order(ByteOrder.LITTLE_ENDIAN);
        String[] version = firmware.split("\\.");
        for (int i = 0; i < 3; i++) info.put(6 + i, Byte.parseByte(version[i]));
        info.putShort(9, (short) buildTime[0]);
        for (int i = 1; i < 6; i++) info.put(10 + i, (byte) buildTime[i]);
        info.putInt(16, softDeviceVersion).putLong(20, serialNumber);
        if (productId != null) info.position(28).put(productId.getBytes());
        add(shadow, CONFIG, CONFIG_INFO, PROPERTY_READ, info.array(), CONFIG_CONTROL, PROPERTY_READ | PROPERTY_WRITE, control(),
                CONFIG_REPORT, PROPERTY_NOTIFY, null);
        add(shadow, MEASUREMENT, MEASUREMENT_CONTROL, PROPERTY_READ | PROPERTY_WRITE, new byte[]{1, 0, (byte) mMode},
                LONG_PAYLOAD, PROPERTY_NOTIFY, null, MEDIATE_PAYLOAD, PROPERTY_NOTIFY, null, SHORT_PAYLOAD, PROPERTY_NOTIFY, null,
                HEADING_CONTROL, PROPERTY_READ | PROPERTY_WRITE, new byte[]{(byte) mHeadingStatus},
                HEADING_STATUS, PROPERTY_READ, new byte[1], HEADING_DATA, PROPERTY_READ, floats(mRotLocal));
        add(shadow, BATTERY, BATTERY_INFO, PROPERTY_READ | PROPERTY_NOTIFY, new byte[]{(byte) battery, (byte) (charging ? 1 : 0)});
        add(shadow, DFU, DFU_RESULT, PROPERTY_NOTIFY, null);
        add(shadow, BLC, BLC_CONTROL, PROPERTY_WRITE, null);
        add(shadow, CI, CI_CONTROL, PROPERTY_READ | PROPERTY_WRITE, new byte[]{(byte) (ci.length > 0 ? 1 : 0), (byte) ci.length,
                (byte) (ci.length >> 8)}, CI_RESULT, PROPERTY_NOTIFY, null);
        add(shadow, RECORDING, RECORDING_CONTROL, PROPERTY_WRITE, null, RECORDING_ACK, PROPERTY_READ,
                mSyncAck != null ? mSyncAck : new byte[5], RECORDING_INFO, PROPERTY_NOTIFY, null);
        mSyncAck = null;
        mHandler.post(() -> shadow.notifyConnection(mDevice.getAddress()));
    }

    /** Adds a service with characteristics given as (uuid, properties, value) triples. */
    private void add(ShadowBluetoothGatt shadow, UUID serviceUuid, Object... chars) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < chars.length; i += 3) {
            int properties = (Integer) chars[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) chars[i], properties, 0);
            c.setValue((byte[]) chars[i + 2]);
            if ((properties & PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                shadow.allowCharacteristicNotification(c);
            }
            service.addCharacteristic(c);
            mChars.put(c.getUuid(), c);
        }
        shadow.addDiscoverableService(service);
    }

    private byte[] control() {
        ByteBuffer b = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        b.put(2, (byte) (usbPowerOn ? 2 : 0)).position(3);
        b.put(powerSaveTimeouts).put((byte) tag.length()).put(tag.getBytes());
        return b.putShort(24, (short) outputRate).put(26, (byte) filterProfile).array();
    }

    /** Posts a notification, sent only while this link is up and the SDK has switched it on. */
    private void notify(UUID uuid, byte[] value, long delayMs, Object token) {
        BluetoothGatt gatt = mGatt;
        mHandler.postAtTime(() -> {
            if (gatt == mGatt && shadowOf(gatt).isConnected() && mNotifying.contains(uuid)) {
                mChars.get(uuid).setValue(value);
                mSdk.onCharacteristicChanged(gatt, mChars.get(uuid));
            }
        }, token, SystemClock.uptimeMillis() + delayMs);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == 0) {
            mHandler.removeCallbacksAndMessages(null);
            if (mSyncRoot != null) {
                // Out of the link, the sensor synchronises with the root and keeps the result.
                synced = !syncFails;
                mSyncAck = frame(2, 3, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) (synced ? 0 : 1))
                        .putInt(mSample).array());
                mSyncRoot = null;
            }
        }
        // Delivered later, as a phone does, not from inside the call that changed the link.
        mHandler.post(() -> mSdk.onConnectionStateChange(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mSdk.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        mSdk.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        mSdk.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        UUID uuid = descriptor.getCharacteristic().getUuid();
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            mNotifying.add(uuid);
        } else {
            mNotifying.remove(uuid);
        }
        mSdk.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] v = characteristic.getValue();
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(CONFIG_CONTROL)) {
            configure(v);
        } else if (uuid.equals(MEASUREMENT_CONTROL)) {
            measure(v[1] == 1, v[2]);
        } else if (uuid.equals(HEADING_CONTROL)) {
            boolean success = mHandler.hasCallbacks(mStream);
            if (success) {
                mHeadingStatus = v[0];
                mRotLocal = v[0] == 1 ? toFloats(rotation(scale(gyr, mSample / (double) outputRate))) : new float[]{1, 0, 0, 0};
            }
            mChars.get(HEADING_STATUS).setValue(new byte[]{(byte) (success ? 1 : 0)});
            mChars.get(HEADING_DATA).setValue(floats(mRotLocal));
        } else if (uuid.equals(CI_CONTROL)) {
            if (v[0] == 4) {
                for (int i = 0; i < ci.length; i += 20) notify(CI_RESULT, Arrays.copyOfRange(ci, i, Math.min(ci.length, i + 20)), 1, null);
            } else if (v[0] == 2) {
                ci = new byte[0];
            }
        } else if (uuid.equals(BLC_CONTROL)) {
            calibrationCommand = v.clone();
        } else if (uuid.equals(RECORDING_CONTROL)) {
            if (v[0] == 1) record(v);
            else sync(v);
        }
        mSdk.onCharacteristicWrite(gatt, characteristic, status);
    }

    private void configure(byte[] v) {
        switch (v[0]) {
            case 0x01:
                identifyCount++;
                break;
            case 0x02:
                if (v[1] == 0) notify(CONFIG_REPORT, new byte[]{1}, 1, null); // powering off
                else usbPowerOn = v[2] == 2;
                break;
            case 0x05:
                powerSaveTimeouts = Arrays.copyOfRange(v, 3, 7);
                break;
            case 0x09:
                tag = new String(v, 8, v[7]);
                break;
            case 0x10:
                outputRate = (v[24] & 0xFF) | (v[25] & 0xFF) << 8;
                break;
            case 0x20:
                filterProfile = v[26];
                break;
            case 0x40:
                notify(CONFIG_REPORT, new byte[]{6, 1, (byte) filterProfiles.length}, 1, null);
                break;
            case (byte) 0x80:
                byte[] name = filterProfiles[v[26]].getBytes();
                notify(CONFIG_REPORT, ByteBuffer.allocate(4 + name.length).put((byte) 7).put((byte) (name.length + 2))
                        .put((byte) (v[26] < 2 ? 1 : 0)).put((byte) name.length).put(name).array(), 1, null);
                break;
        }
        mChars.get(CONFIG_CONTROL).setValue(control());
    }

    private void measure(boolean start, int mode) {
        mMode = mode;
        mHandler.removeCallbacks(mStream);
        if (start) {
            mSample = 0;
            mStartTs = SystemClock.uptimeMillis() * 1000;
            mHandler.postDelayed(mStream, 1000 / outputRate);
        }
    }

    private void sendSample(int k) {
        boolean old = firmware.equals("1.0.0");
        boolean inertial = mMode == 1 || (mMode >= 17 && mMode <= 21);
        ByteBuffer b = ByteBuffer.allocate(63).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) (mStartTs + Math.round(k * 1e6 / outputRate)));
        UUID uuid = mMode == 0 || mMode == 15 || mMode == 25 ? LONG_PAYLOAD : mMode >= 4 && mMode <= 6 ? SHORT_PAYLOAD : MEDIATE_PAYLOAD;
        int length = uuid == LONG_PAYLOAD ? 63 : uuid == SHORT_PAYLOAD ? 20 : 40;
        if (old && inertial) {
            fields(b.order(ByteOrder.BIG_ENDIAN), k, outputRate, IQ, IV, MAG,
                    STATUS, CLIP_ACC, CLIP_GYR);
            uuid = MEDIATE_PAYLOAD;
            length = 35;
        } else if (old) {
            fields(b, k, outputRate, QUAT, FREE_ACC);
            fields(b.order(ByteOrder.BIG_ENDIAN), k, outputRate, STATUS, CLIP_ACC, CLIP_GYR);
            uuid = SHORT_PAYLOAD;
            length = 36;
        } else {
            fields(b, k, outputRate, PAYLOADS.get(mMode));
        }
        notify(uuid, Arrays.copyOf(b.array(), length), 0, null);
    }

    /** Puts the fields of sample k, each in the byte order of the buffer. */
    private void fields(ByteBuffer b, int k, int rate, byte... ids) {
        double[] q = rotation(scale(gyr, k / (double) rate));
        for (byte id : ids) {
            switch (id) {
                case TIMESTAMP: b.putInt((int) Math.round(k * 1e6 / rate)); break;
                case QUAT: b.put(floats(toFloats(q))); break;
                case IQ:
                    for (double w : gyr) {
                        int raw = (int) Math.round(w / rate * 65536);
                        if (b.order() == ByteOrder.LITTLE_ENDIAN) b.put((byte) raw).put((byte) (raw >> 8)).put((byte) (raw >> 16));
                        else b.put((byte) (raw >> 16)).put((byte) (raw >> 8)).put((byte) raw);
                    }
                    break;
                case IV: for (double a : acc) b.putInt((int) Math.round(a / rate * 65536)); break;
                case EULER: for (double e : euler(q)) b.putFloat((float) e); break;
                case DQ: for (double d : rotation(scale(gyr, 1.0 / rate))) b.putFloat((float) d); break;
                case DV: for (double a : acc) b.putFloat((float) (a / rate)); break;
                case ACC: for (double a : acc) b.putFloat((float) a); break;
                case GYR: for (double w : gyr) b.putFloat((float) Math.toDegrees(w)); break;
                case MAG: for (double m : mag) b.putShort((short) Math.round(m * 4096)); break;
                case STATUS: b.putShort(status); break;
                case CLIP_ACC: b.put(clipAcc); break;
                case CLIP_GYR: b.put(clipGyr); break;
                case FREE_ACC:
                    double[] world = rotate(q, acc);
                    b.putFloat((float) world[0]).putFloat((float) world[1]).putFloat((float) (world[2] - GRAVITY));
                    break;
            }
        }
    }

    private void record(byte[] v) {
        ByteBuffer in = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        switch (v[2]) {
            case 0x30: // erase
                files.clear();
                notify(RECORDING_INFO, frame(1, 0x33), 1, null);
                break;
            case 0x50: // flash info: the total, the sectors in use, done
                notify(RECORDING_INFO, frame(1, 0x51, ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).putInt(14, 0x400000).array()), 1, null);
                ByteBuffer usage = ByteBuffer.allocate(64);
                for (int[] file : files) {
                    usage.put((byte) 0xEE);
                    for (int i = 0; i <= file[1] / 3000; i++) usage.put((byte) 0xCC);
                }
                notify(RECORDING_INFO, frame(1, 0x51, Arrays.copyOf(usage.put((byte) 0xFF).array(), usage.position())), 1, null);
                notify(RECORDING_INFO, frame(1, 0x52), 1, null);
                break;
            case 0x40: // start, timed unless the length is 0xFFFF
                mRecordingStart = in.getInt(3);
                mRecordingSeconds = in.getShort(7) & 0xFFFF;
                mRecordingStartMs = SystemClock.uptimeMillis();
                ack(0x40, 0);
                if (mRecordingSeconds != 0xFFFF) {
                    mHandler.postDelayed(() -> {
                        stopRecording();
                        notify(RECORDING_INFO, frame(1, 0x41), 0, null);
                    }, mRecordingSeconds * 1000L);
                }
                break;
            case 0x41:
                ack(0x41, stopRecording() ? 0 : 1);
                break;
            case 0x02:
                ack(0x02, mRecordingStartMs >= 0 ? 0x40 : 6);
                break;
            case 0x42: // recording time
                int elapsed = mRecordingStartMs < 0 ? 0 : (int) ((SystemClock.uptimeMillis() - mRecordingStartMs) / 1000);
                notify(RECORDING_INFO, frame(1, 0x43, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(mRecordingStart)
                        .putShort((short) elapsed).putShort((short) (mRecordingSeconds == 0xFFFF ? 0 : mRecordingSeconds - elapsed))
                        .array()), 1, null);
                break;
            case 0x60: // file info
                int[] file = files.get(v[3] - 1);
                notify(RECORDING_INFO, frame(1, 0x61, ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).put(v[3])
                        .putInt(file[1]).putInt(10, file[0]).array()), 1, null);
                notify(RECORDING_INFO, frame(1, 0x62), 1, null);
                break;
            case 0x74: // select the exported fields
                mExportIds = Arrays.copyOfRange(v, 3, v.length - 1);
                break;
            case 0x70: // export one file, a sample a millisecond
                int[] exported = files.get(v[3] - 1);
                for (int k = 0; k < exported[1]; k++) {
                    ByteBuffer b = ByteBuffer.allocate(244).order(ByteOrder.LITTLE_ENDIAN).putInt(k + 1);
                    fields(b, k, exported[2], mExportIds);
                    notify(RECORDING_INFO, frame(1, 0x71, Arrays.copyOf(b.array(), b.position())), k + 1, EXPORT);
                }
                notify(RECORDING_INFO, frame(1, 0x72), exported[1] + 1, EXPORT);
                break;
            case 0x73:
                mHandler.removeCallbacksAndMessages(EXPORT);
                notify(RECORDING_INFO, frame(1, 0x73), 1, null);
                break;
        }
    }

    private boolean stopRecording() {
        if (mRecordingStartMs < 0) return false;
        int samples = (int) ((SystemClock.uptimeMillis() - mRecordingStartMs) * outputRate / 1000);
        files.add(new int[]{mRecordingStart, samples, outputRate});
        mRecordingStartMs = -1;
        return true;
    }

    private void ack(int command, int result) {
        mChars.get(RECORDING_ACK).setValue(new byte[]{1, 3, 1, (byte) result, (byte) command});
    }

    private void sync(byte[] v) {
        switch (v[2]) {
            case 0x01: // start, with the root's address from byte 3, last byte first
                mSyncRoot = String.format("%02X:%02X:%02X:%02X:%02X:%02X", v[8], v[7], v[6], v[5], v[4], v[3]);
                break;
            case 0x02:
                synced = false;
                notify(RECORDING_INFO, frame(2, 0x50, (byte) 0), 1, null);
                break;
            case 0x08:
                notify(RECORDING_INFO, frame(2, 0x51, (byte) (synced ? 4 : 0)), 1, null);
                break;
        }
    }

    /** A frame of the recording and syncing protocol: id, length, command, payload, checksum. */
    private static byte[] frame(int id, int command, byte... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) id;
        frame[1] = (byte) (payload.length + 1);
        frame[2] = (byte) command;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i];
        frame[frame.length - 1] = (byte) -sum;
        return frame;
    }

    private static UUID uuid(String head) {
        return UUID.fromString(head + TAIL);
    }

    private static double[] scale(double[] v, double factor) {
        return new double[]{v[0] * factor, v[1] * factor, v[2] * factor};
    }

    /** The quaternion (w, x, y, z) of a rotation vector. */
    private static double[] rotation(double[] r) {
        double angle = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
        double f = angle == 0 ? 0 : Math.sin(angle / 2) / angle;
        return new double[]{Math.cos(angle / 2), r[0] * f, r[1] * f, r[2] * f};
    }

    /** v rotated by the unit quaternion q: v + 2w (u x v) + 2 u x (u x v). */
    private static double[] rotate(double[] q, double[] v) {
        double[] t = {2 * (q[2] * v[2] - q[3] * v[1]), 2 * (q[3] * v[0] - q[1] * v[2]), 2 * (q[1] * v[1] - q[2] * v[0])};
        return new double[]{v[0] + q[0] * t[0] + q[2] * t[2] - q[3] * t[1],
                v[1] + q[0] * t[1] + q[3] * t[0] - q[1] * t[2],
                v[2] + q[0] * t[2] + q[1] * t[1] - q[2] * t[0]};
    }

    /** Roll, pitch and yaw in degrees. */
    private static double[] euler(double[] q) {
        return new double[]{Math.toDegrees(Math.atan2(2 * (q[0] * q[1] + q[2] * q[3]), 1 - 2 * (q[1] * q[1] + q[2] * q[2]))),
                Math.toDegrees(Math.asin(2 * (q[0] * q[2] - q[3] * q[1]))),
                Math.toDegrees(Math.atan2(2 * (q[0] * q[3] + q[1] * q[2]), 1 - 2 * (q[2] * q[2] + q[3] * q[3])))};
    }

    private static float[] toFloats(double[] v) {
        float[] f = new float[v.length];
        for (int i = 0; i < v.length; i++) f[i] = (float) v[i];
        return f;
    }

    private static byte[] floats(float[] v) {
        ByteBuffer b = ByteBuffer.allocate(4 * v.length).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : v) b.putFloat(f);
        return b.array();
    }
}
