/*
 * Subclass that overrides every ad hook with a fixed refusal, whatever activity, view or callback
 * is passed.
 */
package com.tornemex.quran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Placeholder network. It is never ready, never loads or shows an ad, and reports container id 0.
 */
public final class ThirteenthFallbackAdNetwork
        extends FallbackAdNetwork {
    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean showAd(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean loadAd(Activity activity, ViewGroup g, AdContainer cb) {
        // Returns false without touching g or cb, so this method never calls the container back.
        return false;
    }

    @Override
    protected final int getContainerId() {
        return 0;
    }
}
