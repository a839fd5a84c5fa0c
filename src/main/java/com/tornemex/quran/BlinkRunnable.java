package com.tornemex.quran;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio136340 audio;

    BlinkRunnable(Audio136340 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Each run flips visibility once. INVISIBLE keeps the view's space, so layout does not
        // shift. Nothing happens without timeCurrentView.
        if (audio.timeCurrentView != null) {
            if (audio.blinkVisible) audio.timeCurrentView.setVisibility(View.VISIBLE);
            else audio.timeCurrentView.setVisibility(View.INVISIBLE);
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
