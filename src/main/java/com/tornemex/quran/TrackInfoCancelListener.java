/*
 * Cancel listener that resets the activity's track-info fields and discards the dialog.
 */
package com.tornemex.quran;

import android.content.DialogInterface;

/**
 * Back on the track info dialog: the dialog closes and is removed, so it is no longer restored and
 * the next one is built afresh for its item, starting at the top.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    private final Audio136340 activity;

    TrackInfoCancelListener(Audio136340 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Takes the same three steps as TrackInfoOkListener, so Back and OK leave the same state.
        activity.showingTrackInfo = false;
        activity.trackInfoScrollY = 0;
        activity.removeDialog(Audio136340.TRACK_INFO_DIALOG);
    }
}
