/*
 * Turns user drags on the seek bar into seeks on the bound AudioService and shows the dragged
 * time; progress changes made by code are ignored.
 */
package com.tornemex.quran;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio136340 audio;

    SeekBarListener(Audio136340 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
        if ((fromUser)
                && (audio.audioService != null)) {
            if (audio.audioService.isPrepared()) {
                audio.audioService.seekTo(progress);
            }
            // The time label follows the thumb even while the player is not prepared to seek.
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar v) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar v) {

    }
}
