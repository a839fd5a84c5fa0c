/*
 * Holds at most one InterstitialAd. load creates it and attaches an InterstitialAdListener built
 * with this manager, through which the listener calls back. Calls go in the order load, isLoaded,
 * then show with the launcher; onAdDismissed runs that launcher.
 */
package com.tornemex.quran;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads one interstitial at a time and shows it in front of a launch, which runs once the ad
 * is dismissed.
 */
final class InterstitialManager {
    /** The ad loading, loaded or showing; null after it closed or failed to load. */
    InterstitialAd interstitialAd;
    /**
     * The launch that show is holding back; null when nothing is waiting.
     */
    private Runnable pendingLauncher;

    /** Starts loading an interstitial unless one is already loading, loaded or showing. */
    void load() {
        // A call while an ad is loading, loaded or showing does nothing, so repeated calls never
        // stack ads.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd();
            interstitialAd.setAdListener(new InterstitialAdListener(this));
            interstitialAd.loadAd();
        }
    }

    /** True when an interstitial is loaded and not yet shown. */
    boolean isLoaded() {
        return (interstitialAd != null) && interstitialAd.isLoaded();
    }

    /** Shows the loaded interstitial; launcher runs when it is dismissed. */
    void show(Runnable launcher) {
        pendingLauncher = launcher;
        interstitialAd.show();
    }

    /** Runs the launch that waited for the ad, once. */
    void onAdDismissed() {
        // Cleared before running, so a second dismissal, or a launcher that calls show again,
        // never reruns the old launch.
        Runnable launcher = pendingLauncher;
        pendingLauncher = null;
        if (launcher != null) {
            launcher.run();
        }
    }

    /** Called when loading ends, loaded or not; nothing more to do. */
    void onLoadFinished() {
    }

    /** Called after a failed load; interstitialAd is null again, so the next load retries. */
    void onLoadFailed() {
    }
}
