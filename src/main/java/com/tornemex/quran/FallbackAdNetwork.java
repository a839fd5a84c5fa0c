/*
 * Subclasses override only what their network supports; the three lifecycle hooks are empty, so a
 * network with nothing to start, resume or pause needs none of them. listener and fallback are
 * package-visible fields the manager writes directly, with no setters or checks.
 */
package com.tornemex.quran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the ad networks that FallbackAdManager picks when an ad fails. The manager sets the
 * listener and the fallback flag before it shows an ad, and forwards lifecycle calls to every
 * network it has created. Its defaults are those of a network that has no ad to give: never
 * ready, loads and shows nothing, container id 0.
 */
public abstract class FallbackAdNetwork {
    /** The manager to report to while this network shows a fallback ad. */
    FallbackListener listener;
    /** True when this network was picked as a fallback. */
    boolean fallback;

    /** True when an ad is loaded and can be shown. */
    protected boolean isReady() {
        return false;
    }

    /** Shows an ad inside the given container; false when nothing was shown. */
    protected boolean showAd(Activity activity, View view) {
        // The default leaves the ad view exactly as it was.
        return false;
    }

    /** Loads an ad into the group and reports it to the container; false when nothing loads. */
    public boolean loadAd(Activity activity, ViewGroup g, AdContainer cb) {
        // The default leaves g and cb untouched, so the caller sees only false and gets no report.
        return false;
    }

    /** Id of the view, inside the failed ad view, that holds this network's ad. */
    protected int getContainerId() {
        return 0;
    }

    /** Called when the activity starts. */
    public void onStart(Activity activity) {
    }

    /** Called when the activity resumes. */
    public void onResume(Activity activity) {
    }

    /** Called when the activity pauses. */
    public void onPause(Activity activity) {
    }
}
