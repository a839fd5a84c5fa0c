package com.tornemex.quran;

import android.content.DialogInterface;

/**
 * Cancelling the wait dialog stops the running lookup and forgets its item, so no result is shown
 * and nothing is resumed after recreation.
 */
final class InfoProgressCancelListener implements DialogInterface.OnCancelListener {
    private final Audio136340 activity;

    InfoProgressCancelListener(Audio136340 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.infoTask != null) {
            activity.infoTask.cancel(true);
            activity.infoTask = null;
        }
        activity.pendingItem = null;
    }
}
