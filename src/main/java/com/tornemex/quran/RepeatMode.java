/*
 * Plain enum; its three constants are the only repeat choices.
 */
package com.tornemex.quran;

/**
 * What happens at the end of a track: nothing, the same track again, or the whole list again.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
