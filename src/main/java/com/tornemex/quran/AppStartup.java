/*
 * Non-instantiable holder of one static hook whose body is empty, so calling it leaves the
 * activity unchanged.
 */
package com.tornemex.quran;

import android.app.Activity;

/**
 * Start-up hook called at the end of Audio136340.onCreate.
 */
public final class AppStartup {
    private AppStartup() {
    }

    /**
     * Called once the screen is built.
     */
    public static void onCreate(Activity activity) {
        // Nothing in the app says what start-up work belongs here, so there is none.
    }
}
