/*
 * Runnable that hands one seek-bar refresh back to Audio136340, which posts it again to keep
 * progress moving.
 */
package com.tornemex.quran;

/**
 * Refreshes the audio screen's seek bar. updateSeekBar posts it again one second later while a
 * track plays, so the bar keeps moving.
 */
final class ProgressUpdater implements Runnable {
    final Audio136340 audio;

    ProgressUpdater(Audio136340 audio) {
        this.audio = audio;
    }

    /**
     * Other pending posts of this runnable are dropped first, so repeated updateSeekBar calls
     * leave a single refresh chain.
     */
    @Override
    public void run() {
        // With no seek bar there is nothing to unpost, and only the refresh runs.
        if (audio.seekBar != null) {
            audio.seekBar.removeCallbacks(this);
        }
        audio.updateSeekBar();
    }
}
