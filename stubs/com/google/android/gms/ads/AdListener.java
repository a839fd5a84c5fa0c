// Stand-in for the Google Mobile Ads SDK, which no package registry here serves. Only the members
// the app calls; no real ad logic.
package com.google.android.gms.ads;

/**
 * Stand-in for the SDK's ad callbacks. Every callback does nothing unless overridden.
 */
public abstract class AdListener {
    /** Called when a shown ad is closed. */
    public void onAdClosed() {
    }

    /** Called when an ad could not be loaded. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** Called when an ad has been loaded and can be shown. */
    public void onAdLoaded() {
    }
}
