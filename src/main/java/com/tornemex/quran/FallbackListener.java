package com.tornemex.quran;

import android.app.Activity;
import android.view.View;

/**
 * Told by ad networks when an ad fails, so the next fallback network can be tried, and when the
 * search should start again from the first one.
 */
public interface FallbackListener {
    /** Starts the next search from the first fallback slot. */
    void resetFallbackIndex();

    /** Picks the next fallback network and shows its ad inside the given ad view. */
    void getNextFallbackNetwork(Activity act, View ad);
}
