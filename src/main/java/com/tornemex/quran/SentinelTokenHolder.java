/*
 * Holds a single shared SentinelToken, created once when this class initializes.
 */
package com.tornemex.quran;

final class SentinelTokenHolder {
    public static final SentinelToken TOKEN = new SentinelToken(
            ((byte) 0));
}
