/*
 * Runs PelbeliaDotDevice against a SensorStandIn under Robolectric, with Events as the callback,
 * so each test compares the SDK's callbacks as lines of text. The connect helper starts each
 * scenario and advances the looper until setup ends; tests then act on the device or the sensor
 * and advance time again before asserting. PelbeliaDotSdk flags are set through static calls, so
 * resetFlags puts them back after every test.
 */
package com.pelbelia.dot.android.sdk;

import static com.pelbelia.dot.android.sdk.Events.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbelia.dot.android.sdk.models.PelbeliaDotDevice;
import com.pelbelia.sensor.SensorStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** A device against the sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Also checked in the init done line, which carries the address.
     */
    static final String ADDRESS = "D4:22:CD:00:12:34";
    final SensorStandIn sensor = new SensorStandIn(ADDRESS);
    final Events events = new Events();

    /**
     * One second of looper time is enough for the whole setup sequence, up to init done, to run.
     */
    PelbeliaDotDevice connect() {
        PelbeliaDotDevice device = new PelbeliaDotDevice(RuntimeEnvironment.getApplication(), sensor.getDevice(), events);
        device.connect();
        run(1000);
        return device;
    }

    @After
    public void resetFlags() {
        // These setters are static, so without this reset a test's setting would carry into the
        // next test.
        PelbeliaDotSdk.setReconnectEnabled(false);
        PelbeliaDotSdk.setOtaNotificationEnabled(false);
        PelbeliaDotSdk.setDebugEnabled(false);
    }

    @Test
    public void connectsAndInitialises() {
        sensor.tag = "Left wrist";
        // The test expects bytes 0 and 2 back as the X and Y timeouts in minutes, 10 and 30.
        sensor.powerSaveTimeouts = new byte[]{10, 0, 30, 0};
        PelbeliaDotDevice device = connect();

        // The log fixes the setup order: two link-state changes and service discovery come first,
        // then firmware, battery, filter profiles, sync, tag, rate and profile, with init done
        // last.
        assertEquals(Arrays.asList("connection 1", "connection 2", "services 0", "firmware 2.0.1", "battery 80 0",
                "profiles 0GeneralPUBLIC 1DynamicPUBLIC 2SportsPRIVATE", "synced false", "tag Left wrist", "rate 60",
                "profile 0", "init done " + ADDRESS), events.log);
        assertTrue(device.isInitDone());
        assertEquals("2021-03-09 14:05:00 +0000 UTC", device.getFirmwareBuildTime());
        assertEquals("00D0E1F2A3B4C5D6", device.getSerialNumber());
        assertEquals(7002000, device.getSoftDeviceVersion());
        assertEquals("XS-T02", device.getProductId());
        assertTrue(device.isProductV2());
        assertFalse(device.isProductV1());
        assertEquals(0, device.getMeasurementMode());
        assertEquals("Left wrist", device.getTag());
        assertEquals(10, device.getTimeoutXMinutes());
        assertEquals(30, device.getTimeoutYMinutes());
        assertFalse(device.isUsbPowerOnEnabled());
        assertEquals(3, device.getFilterProfileInfoList().size());
    }

    @Test
    public void sensorWithoutProductIdIsV1() {
        sensor.productId = null;
        PelbeliaDotDevice device = connect();
        assertTrue(device.isProductV1());
        assertFalse(device.isProductV2());
    }

    @Test
    public void customInformationIsDumpedThenClearedBeforeInit() {
        byte[] ci = new byte[25];
        for (int i = 0; i < ci.length; i++) ci[i] = (byte) i;
        sensor.ci = ci;
        // Built here rather than by connect, so the CI callback is set before connect starts.
        PelbeliaDotDevice device = new PelbeliaDotDevice(RuntimeEnvironment.getApplication(), sensor.getDevice(), events);
        device.setPelbeliaDotCiCallback(events);
        device.connect();
        // The test allows 1500 ms instead of the usual 1000, giving the dump and clear time on top
        // of the normal setup.
        run(1500);

        // Entries 3 and 4 follow the two connection lines and service discovery, so the dump runs
        // before firmware is read. The 25 bytes arrive as 20 and then 5, and each line carries the
        // total length 25.
        assertEquals("ci 25 " + Arrays.toString(Arrays.copyOf(ci, 20)), events.log.get(3));
        assertEquals("ci 25 " + Arrays.toString(Arrays.copyOfRange(ci, 20, 25)), events.log.get(4));
        // The sensor's data is empty afterwards, and init still completes.
        assertEquals(0, sensor.ci.length);
        assertTrue(events.has("init done " + ADDRESS));
    }

    @Test
    public void disconnectsAndReconnectsWhenEnabled() {
        PelbeliaDotDevice device = connect();
        device.disconnect();
        run(10);
        assertEquals(PelbeliaDotDevice.CONN_STATE_DISCONNECTED, device.getConnectionState());
        assertEquals("connection 0", events.log.get(events.log.size() - 1));

        // Reconnect off: a dropped link stays down.
        device.connect();
        run(1000);
        events.log.clear();
        sensor.dropLink();
        // Five seconds pass with reconnect off, and the only line logged is the disconnect.
        run(5000);
        assertEquals(Arrays.asList("connection 0"), events.log);

        // Reconnect on: reconnecting, then connected again and measuring resumes.
        PelbeliaDotSdk.setReconnectEnabled(true);
        device.connect();
        run(1000);
        device.setMeasurementMode(3);
        device.startMeasuring();
        run(100);
        events.log.clear();
        sensor.dropLink();
        run(10);
        assertEquals(PelbeliaDotDevice.CONN_STATE_RECONNECTING, device.getConnectionState());
        // Cleared after the drop, so any data arriving later shows that measuring resumed on the
        // new link.
        events.data.clear();
        run(4000);
        // The first three lines after the drop are two reconnecting states and then connected.
        assertEquals(Arrays.asList("connection 4", "connection 5", "connection 2"), events.log.subList(0, 3));
        assertTrue(events.has("init done " + ADDRESS));
        assertEquals(PelbeliaDotDevice.MEASUREMENT_STATE_ON, device.getMeasurementState());
        assertFalse(events.data.isEmpty());

        // Cancelled while a reconnection is under way: it stays down.
        sensor.reachable = false;
        sensor.dropLink();
        // With the sensor unreachable the attempt cannot finish, so after 3.5 s the device is
        // still in START_RECONNECTING.
        run(3500);
        assertEquals(PelbeliaDotDevice.CONN_STATE_START_RECONNECTING, device.getConnectionState());
        device.cancelReconnecting();
        sensor.reachable = true;
        run(5000);
        assertEquals(PelbeliaDotDevice.CONN_STATE_DISCONNECTED, device.getConnectionState());

        // Cancelled during the reconnect delay: down at once, and no reconnection after the delay.
        device.connect();
        run(1000);
        sensor.dropLink();
        run(10);
        assertEquals(PelbeliaDotDevice.CONN_STATE_RECONNECTING, device.getConnectionState());
        device.cancelReconnecting();
        // Checked without running the looper, so the cancel takes effect at once.
        assertEquals(PelbeliaDotDevice.CONN_STATE_DISCONNECTED, device.getConnectionState());
        events.log.clear();
        run(5000);
        assertEquals(PelbeliaDotDevice.CONN_STATE_DISCONNECTED, device.getConnectionState());
        assertFalse(events.log.contains("connection 2"));

        // Cancelled as the reconnection's link comes up: the link's drop starts no new attempt.
        device.connect();
        run(1000);
        sensor.dropLink();
        // After three seconds the reconnection has already brought the link back up.
        run(3000);
        assertEquals(PelbeliaDotDevice.CONN_STATE_CONNECTED, device.getConnectionState());
        device.cancelReconnecting();
        events.log.clear();
        run(5000);
        assertEquals(PelbeliaDotDevice.CONN_STATE_DISCONNECTED, device.getConnectionState());
        // Exactly one disconnect line: the link's drop starts no further attempt.
        assertEquals(Arrays.asList("connection 0"), events.log);
    }

    @Test
    public void settingsReachTheSensorAndAreReadBack() {
        PelbeliaDotDevice device = connect();
        events.log.clear();
        assertTrue(device.identifyDevice());
        assertTrue(device.enableUsbPowerOn(true));
        assertTrue(device.setPowerSaveTimeout(5, 0, 20, 30));
        // Leading and trailing spaces are trimmed, as the sensor's stored tag shows.
        assertTrue(device.saveDeviceTag(" Right ankle #2 "));
        assertTrue(device.setOutputRate(30));
        assertTrue(device.setFilterProfile(1));
        run(100);

        assertEquals(1, sensor.identifyCount);
        assertTrue(device.isUsbPowerOnEnabled());
        // setPowerSaveTimeout's last argument, 30, comes back as the Y timeout in seconds.
        assertEquals(30, device.getTimeoutYSeconds());
        assertEquals("Right ankle #2", sensor.tag);
        assertTrue(events.has("tag Right ankle #2"));
        // The rate and profile updates are the last two lines, in the order they were set.
        assertEquals("rate 30", events.log.get(events.log.size() - 2));
        assertEquals("profile 1", events.log.get(events.log.size() - 1));
        assertEquals(30, device.getCurrentOutputRate());
        assertEquals(1, device.getCurrentFilterProfileIndex());

        // Each refused call returns false and changes nothing: a tag with a slash, a 17-character
        // tag, rate 50, and profile indexes 3 and -1 when three profiles are listed. The tag stays
        // as it was.
        assertFalse(device.saveDeviceTag("bad/tag"));
        assertFalse(device.saveDeviceTag("seventeen chars x"));
        assertFalse(device.setOutputRate(50));
        assertFalse(device.setFilterProfile(3));
        assertFalse(device.setFilterProfile(-1));
        assertEquals("Right ankle #2", sensor.tag);

        PelbeliaDotSdk.setReconnectEnabled(true);
        assertTrue(device.powerOffDevice());
        run(5000);
        assertEquals(PelbeliaDotDevice.CONN_STATE_DISCONNECTED, device.getConnectionState());
        // Power-off leaves the device disconnected even with reconnect on; no connection 4 line is
        // logged.
        assertFalse(events.has("connection 4"));
    }

    @Test
    public void reportsAndStatusReachTheApp() {
        PelbeliaDotDevice device = connect();
        sensor.setBattery(55, true);
        sensor.clickButton(123456);
        assertTrue(device.readRssi());
        run(10);
        assertTrue(events.has("battery 55 1"));
        assertEquals(PelbeliaDotDevice.BATT_STATE_CHARGING, device.getBatteryState());
        assertTrue(events.has("button 123456"));
        assertTrue(events.has("rssi -60"));

        events.log.clear();
        assertTrue(device.readBattery());
        // readBattery delivers its callback before it returns, since its line is first with no
        // looper time run.
        assertEquals("battery 55 1", events.log.get(0));

        PelbeliaDotSdk.setReconnectEnabled(true);
        sensor.triggerPowerSaving();
        run(5000);
        // With reconnect on, power saving still ends in a plain disconnect, with no reconnect line
        // after it.
        assertEquals(Arrays.asList("power saving", "connection 0"), events.log.subList(events.log.size() - 2, events.log.size()));
    }

    @Test
    public void sdkVersionAndDebugLogging() {
        assertEquals(BuildConfig.VERSION_NAME, PelbeliaDotSdk.getSdkVersion());
        connect();
        // ShadowLog keeps entries across both connects, so the second check shows that the debug
        // flag turned logging on.
        assertTrue(ShadowLog.getLogsForTag("PelbeliaDotSdk").isEmpty());
        PelbeliaDotSdk.setDebugEnabled(true);
        connect();
        assertFalse(ShadowLog.getLogsForTag("PelbeliaDotSdk").isEmpty());
    }
}
