/*
 * Plain enum; its two constants are the only playback orders.
 */
package com.tornemex.quran;

/**
 * Order in which a playlist is played: as listed, or in a shuffled order.
 */
public enum PlaylistMode {
    SEQUENTIAL,
    SHUFFLE
}
