/*
 * Runs PelbeliaDotSyncManager over two sensors, one marked root, and checks the start, per-device
 * result and overall outcome events for a success, a device that reports failure and one that
 * never answers. The manager comes from getInstance, so all tests share it, which is why the test
 * that sets the debug callback removes it at the end. connectAll must run before sync, and sync
 * clears the log so each check sees only sync events.
 */
package com.pelbelia.dot.android.sdk;

import static com.pelbelia.dot.android.sdk.Events.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbelia.dot.android.sdk.models.PelbeliaDotDevice;
import com.pelbelia.dot.android.sdk.models.PelbeliaDotSyncManager;
import com.pelbelia.sensor.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Synchronising a root and another sensor. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final String ROOT = "D4:22:CD:00:00:01", OTHER = "D4:22:CD:00:00:02";
    final SensorStandIn root = new SensorStandIn(ROOT), other = new SensorStandIn(OTHER);
    final Events events = new Events();
    final ArrayList<PelbeliaDotDevice> devices = new ArrayList<>();
    final PelbeliaDotSyncManager manager = PelbeliaDotSyncManager.getInstance(events);

    private void connectAll() {
        for (SensorStandIn sensor : new SensorStandIn[]{root, other}) {
            PelbeliaDotDevice device = new PelbeliaDotDevice(RuntimeEnvironment.getApplication(), sensor.getDevice(), events);
            // Only the first sensor is marked root; the other takes part as a plain member.
            device.setRootDevice(sensor == root);
            device.connect();
            devices.add(device);
        }
        run(1000);
    }

    private void sync(long ms) throws InterruptedException {
        events.log.clear();
        assertTrue(manager.startSyncing(devices, 7));
        run(500);
        Thread.sleep(1000); // the SDK closes each link on a timer thread of its own, 400 ms after it drops
        run(ms);
    }

    @Test
    public void syncsEveryDevice() throws InterruptedException {
        List<String> codes = new ArrayList<>();
        // Records each device's address and result code; on success both codes are expected as 0.
        manager.setSyncDebugCallback((address, result, sampleCounter, requestCode) -> codes.add(address + " " + result));
        connectAll();
        sync(20000);
        assertTrue(events.has("sync started " + ROOT + " true"));
        assertTrue(events.has("sync started " + OTHER + " true"));
        assertTrue(events.has("sync result " + ROOT + " true"));
        assertTrue(events.has("sync result " + OTHER + " true"));
        // The done event carries a map from each address to its result, then the overall outcome.
        assertTrue(events.has("sync done {" + ROOT + "=true, " + OTHER + "=true} true"));
        assertEquals(List.of(ROOT + " 0", OTHER + " 0"), codes);
        assertTrue(root.synced && other.synced && devices.get(1).isSynced());
        // Once done, the manager no longer reports syncing.
        assertFalse(manager.isInSyncing());

        // Stopping goes to each device and clears both synced flags.
        assertTrue(manager.stopSyncing());
        run(100);
        assertTrue(events.has("sync stopped " + ROOT + " true"));
        assertTrue(events.has("sync stopped " + OTHER + " true"));
        assertFalse(root.synced || other.synced);
        // The instance is shared, so the callback is removed to keep later tests from writing into
        // this list.
        manager.setSyncDebugCallback(null);
    }

    @Test
    public void aFailingDeviceFailsTheSync() throws InterruptedException {
        other.syncFails = true;
        connectAll();
        sync(20000);
        assertTrue(events.has("sync result " + OTHER + " false"));
        assertTrue(events.has("sync done {" + ROOT + "=true, " + OTHER + "=false} false"));
        // Some further run time is given before checking the root's flag.
        run(100);
        assertFalse(root.synced); // told to stop, as the sync failed
    }

    @Test
    public void aDeviceThatNeverAnswersFailsAtTheTimeout() throws InterruptedException {
        connectAll();
        // The device stops answering only after it has connected, so its sync start goes
        // unanswered.
        other.reachable = false;
        sync(40000);
        // No outcome is reported within the first 40 s of run time.
        assertFalse(events.log.toString().contains("sync done"));
        run(10000);
        // Another 10 s passes the timeout, and the silent device counts as failed.
        assertTrue(events.has("sync done {" + ROOT + "=true, " + OTHER + "=false} false"));
    }
}
