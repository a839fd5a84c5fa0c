/*
 * Holds the activity and, when run, removes the wait dialog by its id, so the dialog is built
 * fresh next time.
 */
package com.tornemex.quran;

/**
 * Posted when the wait dialog shows with no track to look up: closes it.
 */
final class NoTrackInfoRunnable implements Runnable {
    private final Audio136340 activity;

    NoTrackInfoRunnable(Audio136340 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio136340.WAITING_FOR_INFO_DIALOG);
    }
}
