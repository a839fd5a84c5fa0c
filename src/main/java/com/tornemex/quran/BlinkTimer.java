/*
 * Keeps a self-reposting runnable on the main looper: each tick runs the step and schedules the
 * next one only while running is true.
 */
package com.tornemex.quran;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every delayMillis while running is set. The owner starts
 * it by posting runnable through handler and setting running, and stops it by removing runnable
 * and clearing running.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long delayMillis = 500;
    boolean running;

    /**
     * runnable runs the step, then posts itself again while running is still set.
     */
    BlinkTimer(final Runnable step) {
        runnable = new Runnable() {
            @Override
            public void run() {
                step.run();
                // Checked after the step, so a step that clears running ends the chain;
                // delayMillis is read again on every tick.
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
