package com.tornemex.quran;

/**
 * Placeholder network: it keeps FallbackAdNetwork's defaults, so it never has an ad to give.
 */
public final class EighthFallbackAdNetwork extends FallbackAdNetwork {
}
