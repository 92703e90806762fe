/*
 * Keeps files in one directory under a byte limit. A LinkedHashMap in access order maps encoded
 * key names to files, and its eldest-first iteration decides what put deletes once the running
 * byte total passes the limit. openCache checks the directory before the constructor loads the
 * files already in it. All public methods are synchronized on the cache.
 */
package com.pelbelia.dot.android.sdk.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.RestrictTo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

/**
 * A size-bounded cache of files on disk. Past its size, the least recently used files are
 * dropped.
 */
@RestrictTo(LIBRARY)
public class DiskLruCache {
    private static final String TAG = DiskLruCache.class.getSimpleName();

    private final File mCacheDir;
    private final long mMaxCacheByteSize;
    /**
     * Access order (the third argument is true) means get and put move an entry to the end;
     * containsKey does not, so only get and put count as use.
     */
    private final Map<String, File> mLinkedHashMap = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * A running total of stored bytes, kept in step with the map by put, eviction and clearCache
     * instead of being re-read from disk.
     */
    private long mCacheByteSize = 0;

    private DiskLruCache(File cacheDir, long maxByteSize) {
        mCacheDir = cacheDir;
        mMaxCacheByteSize = maxByteSize;
        // Files left by an earlier run are kept, the oldest first in the LRU order.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            // Sorting by last-modified time puts the oldest file first, so it is the first file
            // that put evicts.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (File file : files) {
                mLinkedHashMap.put(file.getName(), file);
                mCacheByteSize += file.length();
            }
        }
    }

    /**
     * Get a cache directory in the app's cache dir.
     *
     * @param context    the context
     * @param uniqueName the name of the directory
     * @return the directory
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    /**
     * Open a cache in the given directory.
     *
     * @param cacheDir    the directory, made when missing
     * @param maxByteSize the size limit in bytes
     * @return the cache, or null when the directory can't be made or written
     */
    public static DiskLruCache openCache(File cacheDir, long maxByteSize) {
        // A path that already exists as a plain file passes this check, then fails isDirectory
        // below and yields null.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) return null;
        if (cacheDir.isDirectory() && cacheDir.canWrite()) {
            return new DiskLruCache(cacheDir, maxByteSize);
        }
        return null;
    }

    public synchronized boolean containsKey(String key) {
        return mLinkedHashMap.containsKey(fileName(key));
    }

    /**
     * Write the data to a file for the key, then drop the least recently used files past the
     * size limit.
     */
    public synchronized void put(String key, byte[] data) {
        String name = fileName(key);
        File file = new File(mCacheDir, name);
        // Removing the old entry first takes its bytes out of the total and makes the re-added
        // entry the newest.
        File old = mLinkedHashMap.remove(name);
        if (old != null) mCacheByteSize -= old.length();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "put " + key + " failed: " + e.getMessage());
            // On a write failure the key stays out of the map and nothing is evicted.
            return;
        }
        mLinkedHashMap.put(name, file);
        mCacheByteSize += data.length;
        Iterator<Map.Entry<String, File>> iterator = mLinkedHashMap.entrySet().iterator();
        // Eviction walks from the eldest entry. E.g. with limit 100 and files a(40) and b(40),
        // putting c(30) makes 110, so a is deleted and the total drops to 70. If the new data
        // alone exceeds the limit, the loop reaches the new file and deletes it too.
        while (mCacheByteSize > mMaxCacheByteSize && iterator.hasNext()) {
            File eldest = iterator.next().getValue();
            mCacheByteSize -= eldest.length();
            eldest.delete();
            iterator.remove();
        }
    }

    /**
     * Get the path of the file for the key.
     *
     * @return the path, or null when the key is absent
     */
    public synchronized String get(String key) {
        File file = mLinkedHashMap.get(fileName(key));
        // A mapped file that has vanished from disk reads as absent, although its entry stays in
        // the map.
        return file != null && file.exists() ? file.getAbsolutePath() : null;
    }

    public synchronized void clearCache() {
        for (File file : mLinkedHashMap.values()) {
            file.delete();
        }
        mLinkedHashMap.clear();
        mCacheByteSize = 0;
    }

    public synchronized int getCacheSize() {
        return (int) mCacheByteSize;
    }

    private static String fileName(String key) {
        try {
            // URL-encoding maps any key to one file name in the directory, e.g. a slash becomes
            // %2F.
            return URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
