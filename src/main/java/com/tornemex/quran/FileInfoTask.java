/*
 * Runs MediaMetadataRetriever on a worker thread for one source, builds an AudioMetadata from its
 * tags, and delivers it on the UI thread to the MetadataCallback given at construction. Cancelling
 * clears the callback in onCancelled, and onPostExecute checks both cancellation and the callback,
 * so a late result is dropped. The retriever is released on success and on failure.
 */
package com.tornemex.quran;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file or URL track off the UI thread and hands them to a MetadataCallback,
 * unless the task is cancelled first.
 */
public final class FileInfoTask extends AsyncTask<String, Void, AudioMetadata> implements CancellableTask {
    /**
     * Not final because onCancelled sets it to null.
     */
    private MetadataCallback callback;

    public FileInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads uris[0], a URL or a file path. A source the retriever rejects yields
     * AudioMetadata.empty().
     */
    @Override
    protected AudioMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passes an empty header map. Only uris[0] is read, so any further arguments are
            // ignored.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // A track tagged only with an album artist still gets an artist; when both keys are
            // missing, null reaches the builder.
            if (artist == null) {
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            return new AudioMetadataBuilder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist)
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        }
        catch (RuntimeException e) {
            // Covers setDataSource rejecting the source, which Android reports with an unchecked
            // exception such as IllegalArgumentException.
            return AudioMetadata.empty();
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Drops the callback, so nothing is delivered after cancellation.
        callback = null;
    }

    @Override
    protected void onPostExecute(AudioMetadata metadata) {
        // AsyncTask normally sends a cancelled task to onCancelled instead of here; this check is
        // a second guard.
        if (isCancelled() || callback == null) {
            return;
        }
        callback.onMetadataLoaded(metadata);
    }
}
