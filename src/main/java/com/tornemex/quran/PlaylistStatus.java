/*
 * Each step, loading, expanding and saving, has an in-progress, done and error constant, plus
 * NONE.
 */
package com.tornemex.quran;

/**
 * The playlist manager's last step, kept in preferences so it survives the activity.
 */
public enum PlaylistStatus {
    NONE,
    LOADING,
    LOADED,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
