/*
 * Collects the path, owner, load mode and the two play modes through chained setters that each
 * return this. build then creates the Playlist, applies the modes and, when there is a fill
 * context and the load mode is AUTOMATIC, adds the tracks from the four parallel track arrays.
 * Each build call creates a new Playlist, so one builder can be reused.
 */
package com.tornemex.quran;

import android.content.Context;

/**
 * Builds a Playlist for a source path and owner with its modes. Given a context with
 * setContext, the playlist is filled from the app's track arrays right away; without it the
 * playlist starts empty, for the playlist manager to expand.
 */
public class PlaylistBuilder {
    /**
     * Stays null until setContext is called, and build fills nothing while it is null.
     */
    private Context fillContext;
    private String path;
    private String owner;
    /**
     * The defaults are AUTOMATIC loading, SEQUENTIAL order and repeat OFF.
     */
    private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * The caller's context; only a context given to setContext fills the playlist.
     */
    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * The context whose resources fill the playlist when it is built.
     */
    public PlaylistBuilder setContext(Context context) {
        this.fillContext = context;
        return this;
    }

    public PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
        this.loadMode = loadMode;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public Playlist build() {
        Playlist playlist = new Playlist(path, owner);
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);
        // A missing fill context or any load mode other than AUTOMATIC returns an empty playlist.
        if (fillContext != null && loadMode == PlaylistLoadMode.AUTOMATIC) {
            playlist.addTracks(fillContext.getResources(), R.array.Audio136340_track_files,
                               R.array.Audio136340_track_titles,
                               R.array.Audio136340_track_descriptions,
                               R.array.Audio136340_track_types);
        }
        return playlist;
    }
}
