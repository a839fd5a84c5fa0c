/*
 * Runnable that applies the activity's saved vertical offset to one scroll view when it runs.
 */
package com.tornemex.quran;

import android.widget.ScrollView;

/**
 * Scrolls the track info dialog back to the position saved in the activity, for example after
 * the screen was rotated.
 */
final class ScrollPositionRunnable implements Runnable {
    private final Audio136340 activity;
    private final ScrollView scrollView;

    ScrollPositionRunnable(Audio136340 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // trackInfoScrollY is read when this runs, not when it is built, so a value changed after
        // posting is used; x stays 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
