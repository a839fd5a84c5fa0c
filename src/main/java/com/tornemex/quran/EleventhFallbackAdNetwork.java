/*
 * Overrides the four ad methods with final versions that give FallbackAdNetwork's default answers:
 * never ready, shows and loads nothing, container id 0. The lifecycle hooks are inherited
 * unchanged.
 */
package com.tornemex.quran;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class EleventhFallbackAdNetwork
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
        return false;
    }

    @Override
    protected final int getContainerId() {
        return 0;
    }
}
