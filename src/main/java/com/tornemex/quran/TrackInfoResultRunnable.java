/*
 * Runnable that carries a looked-up item and its metadata back to Audio136340, replacing the wait
 * dialog with the info dialog.
 */
package com.tornemex.quran;

/**
 * showDialog(TRACK_INFO_DIALOG) builds the dialog synchronously, so showingTrackInfo is set first
 * for that code to see it true.
 */
final class TrackInfoResultRunnable implements Runnable {
    final Audio136340 audio;
    final AudioItem item;
    final TrackMetadata metadata;

    TrackInfoResultRunnable(Audio136340 audio, AudioItem audioItem, TrackMetadata result) {
        this.audio = audio;
        item = audioItem;
        metadata = result;
    }

    @Override
    public final void run() {
        // The wait dialog is removed first, so the two dialogs are never shown together.
        audio.removeDialog(Audio136340.WAITING_FOR_INFO_DIALOG);
        // setTrackInfo runs before showDialog, so the dialog built there sees this item and
        // metadata.
        audio.setTrackInfo(item, metadata);
        audio.showingTrackInfo = true;
        audio.showDialog(Audio136340.TRACK_INFO_DIALOG);
    }
}
