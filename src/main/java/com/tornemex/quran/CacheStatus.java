/*
 * Used by CacheItem, CacheListener and DeleteCallback; DeleteCallback sets READY after a cached
 * copy's file is deleted.
 */
package com.tornemex.quran;

/**
 * Where a cached track stands: not tracked, waiting for or running its download, downloaded,
 * cancelled, failed, or found ready in the cache.
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
