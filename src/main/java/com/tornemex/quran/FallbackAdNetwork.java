package com.tornemex.quran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the ad networks that FallbackAdManager picks when an ad fails. The manager sets the
 * listener and the fallback flag before it shows an ad, and forwards lifecycle calls to every
 * network it has created.
 */
public abstract class FallbackAdNetwork {
    /** The manager to report to while this network shows a fallback ad. */
    FallbackListener listener;
    /** True when this network was picked as a fallback. */
    boolean fallback;

    /** True when an ad is loaded and can be shown. */
    protected abstract boolean isReady();

    /** Shows an ad inside the given container; false when nothing was shown. */
    protected abstract boolean showAd(Activity activity, View view);

    /** Loads an ad into the group and reports it to the container; false when nothing loads. */
    public abstract boolean loadAd(Activity activity, ViewGroup g, AdContainer cb);

    /** Id of the view, inside the failed ad view, that holds this network's ad. */
    protected abstract int getContainerId();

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
