/*
 * Single-constant enum, so AUTOMATIC is the only available load mode.
 */
package com.tornemex.quran;

/**
 * How a playlist gets its tracks. AUTOMATIC fills it from the app's resource arrays.
 */
public enum PlaylistLoadMode {
    AUTOMATIC
}
