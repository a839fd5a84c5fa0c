/*
 * Stateless type that can be built only within the package, through a constructor that ignores its
 * byte argument.
 */
package com.tornemex.quran;

public final class SentinelToken {
    private SentinelToken() {
    }

    SentinelToken(byte marker) {
        this();
    }
}
