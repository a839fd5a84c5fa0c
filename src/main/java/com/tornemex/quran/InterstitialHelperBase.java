/*
 * Static fields shared by ActivityHook.run and InterstitialAdListener across all contexts; the
 * private constructor allows no instances. The values stay set until restore runs or they are
 * written again.
 */
package com.tornemex.quran;

import android.content.Context;

/**
 * State that ActivityHook.run records when it shows an interstitial, and that
 * InterstitialAdListener reads when the ad closes.
 */
final class InterstitialHelperBase {
    /** The context that showed the ad; null when no ad is showing. */
    static Context closingContext;
    /** True when the close should give the paused audio back. */
    static boolean shouldResume;
    /** The item AudioService was playing when the ad paused it; null when nothing was paused. */
    static AudioItem pendingAudioItem;
    /** True while the ad keeps the audio paused. */
    static boolean audioPaused;

    private InterstitialHelperBase() {
    }

    /**
     * Ends what run recorded for this close, so a later close does not resume again. The
     * pending item stays for the caller to send back to AudioService.
     */
    static void restore(Context context) {
        // closingContext and pendingAudioItem keep their values.
        shouldResume = false;
        audioPaused = false;
    }
}
