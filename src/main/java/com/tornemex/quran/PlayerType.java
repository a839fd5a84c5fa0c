/*
 * Has a single constant, so every player type value is STREAM or null.
 */
package com.tornemex.quran;

/**
 * How the audio screen plays its tracks. STREAM plays each track from its asset or URI through
 * AudioService.
 */
enum PlayerType {
    STREAM
}
