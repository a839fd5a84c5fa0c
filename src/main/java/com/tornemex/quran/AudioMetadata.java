/*
 * Holds six immutable tag strings; since the constructor is package-private, outside code gets one
 * from AudioMetadataBuilder or empty().
 */
package com.tornemex.quran;

/**
 * The tags read from an audio file or asset: title, artist, album, year, duration (milliseconds
 * as text) and genre. Any of them may be null when the source lacks it.
 */
public final class AudioMetadata {
    /**
     * One shared instance serves every empty() call; its fields are final, so no caller can change
     * what another caller sees.
     */
    private static final AudioMetadata EMPTY = new AudioMetadata(null, null, null, null, null, null);

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    AudioMetadata(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /**
     * The metadata of a source that could not be read: every tag is null.
     */
    public static AudioMetadata empty() {
        return EMPTY;
    }
}
