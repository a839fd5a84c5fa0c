/*
 * Immutable value holder: every field is final and set once in the constructor, and only getters
 * are exposed. There is no equals override, so none() is told apart with ==. Any other instance
 * counts as real statistics, even one with all zeros.
 */
package com.tornemex.quran;

/**
 * Statistics of a live stream's server, read from its status page: the song now playing, whether
 * the source is up, listener counts and the bitrate in kbps. none() stands for "no statistics"
 * and is recognised by reference.
 */
public final class TrackMetadata {
    /**
     * An empty title and all counts zero; being shared, it means none() never allocates.
     */
    private static final TrackMetadata NONE = new TrackMetadata("", 0, 0, 0, 0, 0, 0);

    private final String streamTitle;
    private final int status;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;

    /**
     * Package-private, so only this package creates instances; arguments are stored as given, with
     * no range or null checks.
     */
    TrackMetadata(String streamTitle, int status, int currentListeners, int uniqueListeners,
                  int peakListeners, int maxListeners, int bitrate) {
        this.streamTitle = streamTitle;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The single shared instance meaning the track has no statistics.
     */
    public static TrackMetadata none() {
        return NONE;
    }

    /**
     * The song now playing; never null, empty when unknown.
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Nonzero when the stream's source is connected.
     */
    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    /**
     * In kbps as read from the status page, and 0 for none().
     */
    public int getBitrate() {
        return bitrate;
    }
}
