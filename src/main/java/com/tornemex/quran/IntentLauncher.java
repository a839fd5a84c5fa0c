/*
 * Holds an activity and an intent until it is run, then starts the intent from that activity. It
 * fits InterstitialManager.show, which runs its Runnable once the ad is dismissed.
 */
package com.tornemex.quran;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity intent when run, so the launch can wait until an interstitial closes.
 */
final class IntentLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
