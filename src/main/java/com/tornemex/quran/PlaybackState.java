/*
 * Lists the four player states. Playlist starts in Stopped and does not save this state to JSON.
 */
package com.tornemex.quran;

/**
 * State of the audio player. The names travel as strings in broadcasts and preferences.
 */
public enum PlaybackState {
    Playing,
    Preparing,
    Paused,
    Stopped
}
