package com.pelbelia.dot.android.sdk.utils;

import android.content.Context;

import androidx.annotation.RestrictTo;

import java.io.File;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

/**
 * The cache for OTA.
 */
@RestrictTo(LIBRARY)
public class PelbeliaOtaCache {
    /**
     * The limit is 1024 * 1024 * 5 = 5,242,880 bytes and is passed to openCache.
     */
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 5; // 5MB
    private static final String OTA_CACHE_DIR = "ota";

    private static PelbeliaOtaCache sPelbeliaOtaCache;

    private DiskLruCache mDiskCache;

    /**
     * Gets instance.
     *
     * @param context the context
     * @return the instance
     */
    public static PelbeliaOtaCache getInstance(Context context) {
        // The single shared cache is created lazily on first use. init receives the application
        // context rather than the caller's context.
        if (sPelbeliaOtaCache == null) {
            sPelbeliaOtaCache = new PelbeliaOtaCache();
            sPelbeliaOtaCache.init(context.getApplicationContext());
        }

        return sPelbeliaOtaCache;
    }

    /**
     * Init the ota cache in the directory named [OTA_CACHE_DIR].
     *
     * @param context the context
     */
    private void init(Context context) {
        File diskCacheDir;

        diskCacheDir = DiskLruCache.getDiskCacheDir(context, OTA_CACHE_DIR);

        // Only need to init disk cache.
        mDiskCache = DiskLruCache.openCache(diskCacheDir, DEFAULT_DISK_CACHE_SIZE);
    }

    /**
     * Add file to cache only when this file is not exists in the cache.
     *
     * @param key    The key.
     * @param crcMsg The data to cache.
     */
    public void addFileToCache(String key, byte[] crcMsg) {
        if (crcMsg == null) return;

        // An existing key is never overwritten, so a repeated put keeps the first data. When
        // mDiskCache is null, the data is dropped.
        if (mDiskCache != null && !mDiskCache.containsKey(key))
            mDiskCache.put(key, crcMsg);
    }

    /**
     * Gets ota file path.
     *
     * @param key the key
     * @return the ota file path
     */
    public String getFilePathFromDiskCache(String key) {
        // Returns null when there is no disk cache, the same as a missing key.
        return mDiskCache != null ? mDiskCache.get(key) : null;
    }

    public void clearCache() {
        mDiskCache.clearCache();
    }

    public int getCacheSize() {
        return mDiskCache.getCacheSize();
    }
}
