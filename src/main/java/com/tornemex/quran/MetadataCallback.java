/*
 * Built for each lookup with the activity and the item, then handed to FileInfoTask. FileInfoTask
 * calls onMetadataLoaded once, whether the lookup succeeded or failed.
 */
package com.tornemex.quran;

/**
 * Receives the tags read for a non-stream track and posts its track info to the activity. The
 * dialog shows the item's own title and description and no stream statistics, so the tags only
 * mark that the lookup has finished.
 */
public final class MetadataCallback {
    private final Audio136340 activity;
    private final AudioItem item;

    public MetadataCallback(Audio136340 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called on the UI thread when the lookup ends, with AudioMetadata.empty() when the source
     * could not be read. Either way the item's info is shown.
     */
    public void onMetadataLoaded(AudioMetadata metadata) {
        // The metadata argument is not read. This matches HtmlCallback's unparsed case, except
        // that lastHtml is left alone.
        activity.postTrackInfo(item, TrackMetadata.none());
    }
}
