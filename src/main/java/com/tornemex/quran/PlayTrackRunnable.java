package com.tornemex.quran;

/**
 * showDialog(2) builds the dialog synchronously, so showingTrackInfo is set first for that code to see
 * it true.
 */
final class PlayTrackRunnable implements Runnable {
    final Audio136340 audio;
    final AudioItem item;
    final TrackMetadata metadata;

    PlayTrackRunnable(Audio136340 mediaPlayer, AudioItem audioItem, TrackMetadata result) {
        audio = mediaPlayer;
        item = audioItem;
        metadata = result;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.setTrackInfo(item, metadata);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
