package com.tornemex.quran;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads tags from the first asset descriptor off the UI thread and delivers them unless the task
 * is cancelled first.
 */
public final class MetadataLoader extends AsyncTask implements CancellableTask {
    private MetadataCallback semaphore;

    public MetadataLoader(MetadataCallback fromCallback) {
        this.semaphore = fromCallback;
    }

    /**
     * Only files[0] is read. A null first entry, or a source the retriever rejects, yields
     * AudioMetadata.empty().
     */
    private static AudioMetadata extractMetadata(AssetFileDescriptor[] files) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        if (files[0] != null) {
            try {
                AssetFileDescriptor descriptor = files[0];
                metadataRetriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // MediaMetadataRetriever keys: 7 title, 2 artist with 13 album artist as fallback,
                // 1 album, 8 year, 9 duration in ms as text, 6 genre.
                return new AudioMetadataBuilder()
                        .setTitle(metadataRetriever.extractMetadata(7))
                        .setArtist(
                                metadataRetriever.extractMetadata(2) != null ? metadataRetriever.extractMetadata(2) : metadataRetriever
                                        .extractMetadata(13)).setAlbum(metadataRetriever.extractMetadata(1))
                        .setYear(metadataRetriever.extractMetadata(8))
                        .setDuration(metadataRetriever.extractMetadata(9))
                        .setGenre(metadataRetriever.extractMetadata(6)).build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including after the successful return.
                try {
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
        return extractMetadata((AssetFileDescriptor[]) files);
    }

    @Override
    protected final void onCancelled() {
        // Drops the callback, so nothing is delivered after cancellation.
        semaphore = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        AudioMetadata result2 = (AudioMetadata) result;
        if ((isCancelled()) || (semaphore == null)) {
            return;
        }
        semaphore.onMetadataLoaded(result2);
    }
}
