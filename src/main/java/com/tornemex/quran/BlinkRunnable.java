package com.tornemex.quran;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio136340 audio;

    BlinkRunnable(Audio136340 mediaPlayer) {
        this.audio = mediaPlayer;
    }

    @Override
    public final void run() {
        // Each run flips visibility once. INVISIBLE keeps the view's space, so layout does not
        // shift. Nothing happens without blinkView.
        if (audio.blinkView != null) {
            if (audio.blinkVisible) audio.blinkView.setVisibility(View.VISIBLE);
            else audio.blinkView.setVisibility(View.INVISIBLE);
            audio.blinkVisible = !audio.blinkVisible;
        }
    }
}
