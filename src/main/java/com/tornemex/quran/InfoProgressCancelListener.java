/*
 * Attached to the wait dialog. On cancel it works directly on the activity's infoTask and
 * pendingItem fields.
 */
package com.tornemex.quran;

import android.content.DialogInterface;

/**
 * Cancelling the wait dialog stops the running lookup, forgets its item and removes the dialog,
 * so no result is shown, nothing is resumed after recreation and the next one starts a lookup.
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
            // Set to null after the cancel, so the activity no longer refers to the stopped task.
            activity.infoTask = null;
        }
        activity.pendingItem = null;
        activity.removeDialog(Audio136340.WAITING_FOR_INFO_DIALOG);
    }
}
