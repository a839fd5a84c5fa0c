/*
 * Holds a single shared SentinelTokenB, created once when this class initializes.
 */
package com.tornemex.quran;

final class SentinelTokenBHolder {
    public static final SentinelTokenB TOKEN = new SentinelTokenB(
            ((byte) 0));
}
