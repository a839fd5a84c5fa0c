/*
 * Contract for per-URI cache state, implemented by AudioCacheMap. There, setters add a URI on
 * first use, getters fall back to empty values for untracked URIs, and only status changes reach
 * the listener.
 */
package com.tornemex.quran;

/**
 * The audio cache as AudioCacheService offers it: per-URI status, progress, playable flag and the
 * local path of the cached copy inside the cache directory.
 */
public interface AudioCacheStore {

    /**
     * Returns the item tracked for the URI, or CacheItem.empty() when it is not tracked.
     */
    CacheItem getItem(String uri);

    /**
     * Returns the folder that holds the cached files.
     */
    String getCacheDirectory();

    /**
     * Sets the listener told about status changes; null removes it.
     */
    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    /**
     * AudioCacheMap stores the progress before the status, so a listener told of the status change
     * already sees the new progress.
     */
    void setStatusAndProgress(String uri, int progress, CacheStatus status);

    /**
     * Sets the status, tracking the URI if it was not tracked yet.
     */
    void setStatus(String uri, CacheStatus status);

    /**
     * AudioCacheMap stores a null path as "".
     */
    void setLocalPath(String uri, String localPath);

    void setPlayable(String uri, boolean playable);

    /**
     * In AudioCacheMap, true once any setter has been called for the URI.
     */
    boolean isTracked(String uri);

    /**
     * True when the URI has an entry in the cache, even if its local path is empty.
     */
    boolean hasFile(String uri);

    /**
     * Returns the status of the URI, NONE when it is not tracked.
     */
    CacheStatus getStatus(String uri);

    /**
     * Returns the local path stored for the URI, "" when there is none.
     */
    String getLocalPath(String uri);

    /**
     * Returns the file name part of the URI ("001.mp3" for "http://host/a/001.mp3").
     */
    String getFileName(String uri);

    /**
     * Returns a path in the cache directory for the URI's copy. It does not store or create it.
     */
    String createLocalPath(String uri);
}
