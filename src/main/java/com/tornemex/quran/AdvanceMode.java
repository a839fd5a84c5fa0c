/*
 * Plain two-value enum passed along when the playlist changes track.
 */
package com.tornemex.quran;

/**
 * Why the playlist moves on: MANUAL when next or previous is pressed, AUTOMATIC when a track
 * has ended.
 */
public enum AdvanceMode {
    MANUAL,
    AUTOMATIC
}
