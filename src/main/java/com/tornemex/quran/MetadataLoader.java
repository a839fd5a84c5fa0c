/*
 * Reads audio tags off the main thread. doInBackground takes asset file descriptors and extracts
 * metadata from the first one with MediaMetadataRetriever. onPostExecute then hands the result to
 * the callback unless the task was cancelled, and cancelling also drops the callback reference.
 */
package com.tornemex.quran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask implements CancellableTask {
    private MetadataCallback callback;

    public MetadataLoader(MetadataCallback callback) {
        this.callback = callback;
    }

    /**
     * Only the first descriptor is read; a null first entry or an extraction error yields
     * AudioMetadata.empty() instead of null.
     */
    private static AudioMetadata extractMetadata(AssetFileDescriptor[] files) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        if (files[0] != null) {
            try {
                AssetFileDescriptor descriptor = files[0];
                // The offset and length limit reading to the asset's slice of the shared file
                // descriptor.
                metadataRetriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The album artist stands in for a missing artist.
                return new AudioMetadataBuilder()
                        .setTitle(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(
                                metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                        ? metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                        : metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            } catch (IllegalArgumentException e) {
                // Errors are printed and fall through to the empty result below.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs after the successful return value is built as well as after an error,
                    // so the retriever is freed on both paths.
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return AudioMetadata.empty();
    }

    @Override
    protected final Object doInBackground(Object[] files) {
        // The params must arrive as an AssetFileDescriptor array, or this cast throws.
        return extractMetadata((AssetFileDescriptor[]) files);
    }

    @Override
    protected final void onCancelled() {
        // Runs on the main thread in place of onPostExecute; clearing the callback releases the
        // listener.
        callback = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if ((isCancelled()) || (callback == null)) {
            return;
        }
        callback.onMetadataLoaded((AudioMetadata) result);
    }
}
