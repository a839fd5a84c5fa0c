/*
 * Keeps one mutable CacheItem per URI in a LinkedHashMap, so the stream format and the parcel both
 * follow insertion order. Every setter goes through track, which creates the entry on first use.
 * Status changes go through changeStatus, the only place that notifies the listener, and only on a
 * real change. write/read and writeToParcel/CREATOR mirror each other field for field, so a change
 * to one must be matched in its partner; the listener is in neither form, so a restored map
 * notifies no one until setListener is called.
 */
package com.tornemex.quran;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache map: CacheItems keyed by URI, with the cache directory their copies go to. It
 * travels as a Parcelable (the listener stays behind) and is written to and read from the cache
 * file by AudioCacheSaver and AudioCacheLoader. The cache directory is the "audio" folder in
 * java.io.tmpdir, which Android sets to the app's own cache directory, so no Context is needed.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * Placeholder for a cache that has not been set up; AudioCacheService replaces it in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Computed per instance from the system property, so every map, EMPTY included, points at the
     * same folder.
     */
    private final String cacheDirectory =
            new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the item for the URI, adding a new untracked one first when there is none.
     */
    private CacheItem track(String uri) {
        // Any setter on an unknown URI creates its item here, so the URI counts as tracked
        // afterwards.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Stores the status and tells the listener when it differs from the old one.
     */
    private void changeStatus(CacheItem item, CacheStatus status) {
        CacheStatus old = item.status;
        item.status = status;
        // Setting the same status again is silent; with no listener the change is stored without
        // notice.
        if (old != status && listener != null) {
            listener.onStatusChange(item.uri, status);
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Untracked URIs get CacheItem.empty(), so callers need no null check and the map is left
        // unchanged.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Progress alone never notifies the listener; only status changes do.
        track(uri).progress = progress;
    }

    @Override
    public void setStatusAndProgress(String uri, int progress, CacheStatus status) {
        CacheItem item = track(uri);
        item.progress = progress;
        changeStatus(item, status);
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        changeStatus(track(uri), status);
    }

    @Override
    public void setLocalPath(String uri, String localPath) {
        // Null is stored as the empty string, so write never passes null to writeUTF, which cannot
        // take it.
        track(uri).localPath = localPath != null ? localPath : "";
    }

    @Override
    public void setPlayable(String uri, boolean playable) {
        track(uri).playable = playable;
    }

    @Override
    public boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean hasFile(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getLocalPath(String uri) {
        return getItem(uri).localPath;
    }

    @Override
    public String getFileName(String uri) {
        // A null URI, or one without a path segment, yields "".
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        return name != null ? name : "";
    }

    /**
     * The file name is prefixed with the URI's hash, so equal names from different folders or
     * hosts do not share a copy.
     */
    @Override
    public String createLocalPath(String uri) {
        String name = getFileName(uri);
        // Example: a URI whose hashCode is 255 with name "001.mp3" becomes "ff_001.mp3" in the
        // cache directory; with no name the path ends in just "ff".
        String prefix = Integer.toHexString(uri.hashCode());
        return new File(cacheDirectory, name.length() > 0 ? prefix + "_" + name : prefix).getPath();
    }

    /**
     * Writes every item to the stream in the form read() expects.
     */
    void write(DataOutputStream out) throws IOException {
        // Layout: the item count, then per item uri, localPath, status name, progress and
        // playable.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.localPath);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.playable);
        }
    }

    /**
     * Reads a map written by write().
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            // Goes through track, so a duplicate URI in the stream updates the earlier item
            // instead of adding a second one.
            CacheItem item = map.track(in.readUTF());
            item.localPath = in.readUTF();
            // valueOf throws IllegalArgumentException for an unknown name, which AudioCacheLoader
            // treats as an unreadable file.
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.playable = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (CacheItem item : items.values()) {
            dest.writeString(item.uri);
            dest.writeString(item.localPath);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            // Booleans travel as 1 or 0, and any nonzero value reads back as true.
            dest.writeInt(item.playable ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.track(source.readString());
                item.localPath = source.readString();
                item.status = CacheStatus.valueOf(source.readString());
                item.progress = source.readInt();
                item.playable = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
