/*
 * A mutable record whose package-private fields are written by code in this package, while other
 * code reads them through the getters.
 */
package com.tornemex.quran;

/**
 * One tracked track of the audio cache: its URI, the local path of its copy, its status, its
 * download progress and whether the copy can be played. Only AudioCacheMap changes it.
 */
public final class CacheItem {
    String uri;
    /**
     * Starts empty rather than null, so getLocalPath gives "" for an item that has no local copy
     * yet.
     */
    String localPath = "";
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean playable;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * A fresh untracked item with an empty URI and path, status NONE, not playable.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    public String getUri() {
        return uri;
    }

    public String getLocalPath() {
        return localPath;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isPlayable() {
        return playable;
    }
}
