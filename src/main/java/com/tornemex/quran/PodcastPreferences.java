/*
 * Static helper that turns the stored player-type string into a PlayerType, falling back to STREAM
 * when the key is absent.
 */
package com.tornemex.quran;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings kept in the app's default shared preferences.
 */
final class PodcastPreferences {
    static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored PlayerType name, or STREAM when none is stored. A stored value must be a
     * PlayerType constant name.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException for a name that matches no constant exactly,
        // case included, so a bad stored value fails here.
        return PlayerType.valueOf(name);
    }
}
