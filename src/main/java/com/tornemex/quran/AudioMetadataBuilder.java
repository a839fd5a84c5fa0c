/*
 * A mutable collector: a setter overwrites its field, so calling it twice keeps the last value,
 * and passing null clears it again.
 */
package com.tornemex.quran;

/**
 * Collects tags one by one (each setter returns the builder for chaining) and builds an
 * AudioMetadata from them. Tags never set stay null.
 */
public final class AudioMetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    public AudioMetadataBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public AudioMetadataBuilder setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    public AudioMetadataBuilder setAlbum(String album) {
        this.album = album;
        return this;
    }

    public AudioMetadataBuilder setYear(String year) {
        this.year = year;
        return this;
    }

    /**
     * The duration in milliseconds, as text the way MediaMetadataRetriever reports it.
     */
    public AudioMetadataBuilder setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public AudioMetadataBuilder setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    /**
     * Copies the current values into a new AudioMetadata on each call; later setters change the
     * builder but not objects already built, so one builder can produce several variants.
     */
    public AudioMetadata build() {
        return new AudioMetadata(title, artist, album, year, duration, genre);
    }
}
