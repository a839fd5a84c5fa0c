/*
 * Holds one lazily created InterstitialManager that every screen shares. prepare creates it and
 * starts a load. run later checks it and either launches at once or shows the ad first, recording
 * the closing activity, the resume flag and any paused audio item in InterstitialHelperBase's
 * static fields. Of the lifecycle methods, only start, resume and pause do anything, forwarding to
 * FallbackAdManager; the rest are empty.
 */
package com.tornemex.quran;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

/**
 * Ad hooks that the app calls at each lifecycle step and around screen launches: launches wait
 * behind a loaded interstitial (pausing the audio while it shows), and start, resume and pause
 * reach the fallback ad networks.
 */
final class ActivityHook {
    /**
     * Static so it outlives single activities; it stays null until prepare is first called, and
     * while it is null run launches without an ad.
     */
    private static InterstitialManager interstitialManager;

    private ActivityHook() {
    }

    /** Gets the interstitial manager and has it load an interstitial. */
    static void prepare() {
        if (interstitialManager == null) {
            interstitialManager = new InterstitialManager();
        }
        interstitialManager.load();
    }

    /**
     * Shows the loaded interstitial and runs launcher when it is dismissed; without one, runs
     * launcher at once. Audio playing in Audio136340 is paused while the ad shows.
     */
    static void run(Activity activity, Runnable launcher) {
        // Read once into a local so the null check and the show call use the same reference.
        InterstitialManager manager = interstitialManager;
        if ((manager == null) || !manager.isLoaded()) {
            launcher.run();
            return;
        }
        InterstitialHelperBase.closingContext = activity;
        InterstitialHelperBase.shouldResume = true;
        if (activity instanceof Audio136340) {
            AudioService audioService = ((Audio136340)activity).audioService;
            if ((audioService != null) && audioService.isPlaying()) {
                // The item is captured before the PAUSE intent is sent, while it is still the
                // playing one.
                InterstitialHelperBase.pendingAudioItem = audioService.getCurrentItem();
                InterstitialHelperBase.audioPaused = true;
                activity.startService(new Intent("com.tornemex.quran.audio.action.PAUSE",
                                                 null, activity, AudioService.class));
            }
        }
        manager.show(launcher);
    }

    static void onCreate(Activity activity, LinearLayout layout) {
    }

    /** Forwards onStart to the fallback ad networks. */
    static void onStart(Activity activity) {
        FallbackAdManager.dispatchStart(activity);
    }

    /** Forwards onResume to the fallback ad networks. */
    static void onResume(Activity activity) {
        FallbackAdManager.dispatchResume(activity);
    }

    /** Forwards onPause to the fallback ad networks. */
    static void onPause(Activity activity) {
        FallbackAdManager.dispatchPause(activity);
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onRestart() {
    }

    static void onBackPressed(Activity activity) {
    }
}
