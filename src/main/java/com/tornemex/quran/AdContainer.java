package com.tornemex.quran;

/**
 * Receiver that FallbackAdNetwork.loadAd reports a loaded ad to. The placeholder networks never
 * load one, so it declares nothing.
 */
public interface AdContainer {
}
