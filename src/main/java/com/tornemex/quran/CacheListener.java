/*
 * Listeners receive only the URI and the new status; the previous status is not passed.
 */
package com.tornemex.quran;

/**
 * Told by an AudioCacheMap when the status of one of its items changes.
 */
public interface CacheListener {

    void onStatusChange(String uri, CacheStatus status);
}
