/*
 * Stateless type that can be built only within the package; the byte constructor ignores its
 * argument.
 */
package com.tornemex.quran;

public final class SentinelTokenB {
    private SentinelTokenB() {
    }

    SentinelTokenB(byte marker) {
        this();
    }
}
