/*
 * Runnable that carries the failed item; it must run on the main thread because it removes a
 * dialog and shows a Toast.
 */
package com.tornemex.quran;

import android.widget.Toast;

/**
 * Posted when a track's info can't be looked up: closes the wait dialog and tells the user.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Audio136340 activity;
    private final AudioItem item;

    TrackInfoErrorRunnable(Audio136340 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio136340.WAITING_FOR_INFO_DIALOG);
        // The item's title fills the format argument of the error string, so the message names the
        // track.
        Toast.makeText(activity, activity.getString(R.string.error_getting_track_info, item.getTitle()),
                       Toast.LENGTH_LONG).show();
    }
}
