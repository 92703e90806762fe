/*
 * Exercises the OTA firmware cache through PelbeliaOtaCache and PelbeliaDotSdk, and the
 * DiskLruCache beneath them directly. PelbeliaOtaCache comes from getInstance over the app's cache
 * directory, so the first test clears it before use to start from an empty state; the second opens
 * its own DiskLruCache in a separate "lru" directory.
 */
package com.pelbelia.dot.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelbelia.dot.android.sdk.utils.DiskLruCache;
import com.pelbelia.dot.android.sdk.utils.PelbeliaOtaCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The OTA cache. */
@RunWith(RobolectricTestRunner.class)
public class OtaCacheTest {
    @Test
    public void keepsFirstDataForAKeyReportsSizeAndClears() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PelbeliaOtaCache cache = PelbeliaOtaCache.getInstance(context);
        // Clearing first removes files left by earlier tests, so the size checks start from 0.
        PelbeliaDotSdk.clearCache(context);

        cache.addFileToCache("fw-2.1.0", new byte[]{1, 2, 3});
        // A second add under an existing key is ignored: the file keeps the first three bytes and
        // the size stays 3.
        cache.addFileToCache("fw-2.1.0", new byte[]{9, 9, 9, 9, 9});
        String path = cache.getFilePathFromDiskCache("fw-2.1.0");

        assertTrue(path.startsWith(new File(context.getCacheDir(), "ota").getPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
        assertEquals(3, PelbeliaDotSdk.getCacheSize(context));
        assertNull(cache.getFilePathFromDiskCache("fw-other"));

        // Clearing removes both the entry and its file on disk.
        PelbeliaDotSdk.clearCache(context);
        assertEquals(0, PelbeliaDotSdk.getCacheSize(context));
        assertNull(cache.getFilePathFromDiskCache("fw-2.1.0"));
        assertTrue(!new File(path).exists());
    }

    @Test
    public void dropsLeastRecentlyUsedPastItsSizeAndRefusesAnUnwritableDir() throws Exception {
        File dir = DiskLruCache.getDiskCacheDir(RuntimeEnvironment.getApplication(), "lru");
        // The cache holds at most 10 bytes; two 4-byte entries fit, making 8.
        DiskLruCache cache = DiskLruCache.openCache(dir, 10);
        cache.put("a", new byte[4]);
        cache.put("b", new byte[4]);
        assertNotNull(cache.get("a")); // a is now the most recently used
        // Adding c would make 12 bytes, above 10, so the least recently used entry, b, is evicted
        // and 8 bytes remain.
        cache.put("c", new byte[4]);

        assertTrue(cache.containsKey("a"));
        assertTrue(!cache.containsKey("b"));
        assertEquals(8, cache.getCacheSize());

        File file = new File(dir, "plain-file");
        Files.write(file.toPath(), new byte[1]);
        // An ordinary file can't serve as a cache directory, so openCache gives null rather than
        // throwing.
        assertNull(DiskLruCache.openCache(file, 10));
    }
}
