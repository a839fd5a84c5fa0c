// Stand-in for the Google Mobile Ads SDK, which no package registry here serves. Only the members
// the app calls; no real ad logic.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a full-screen interstitial. Loading reports loaded at once; showing reports the
 * ad closed on the next turn of the main looper, as when the user closes it.
 */
public final class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    /** Sets the listener that receives the load and close callbacks. */
    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Loads an ad: it is ready at once and the listener hears onAdLoaded. */
    public void loadAd() {
        loaded = true;
        // Calls onAdLoaded at once within loadAd, unlike the SDK, which loads over the network and
        // calls back later.
        adListener.onAdLoaded();
    }

    /** True when an ad is loaded and not yet shown. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad; the listener hears onAdClosed once the main looper runs. */
    public void show() {
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> adListener.onAdClosed());
    }
}
