/*
 * Instance helper with no state; a theme name must match exactly, case included.
 */
package com.tornemex.quran;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Gives the drawables that belong to a named look of the app.
 */
public class ThemeHelper {
    private static final String CLASSIC_THEME = "classic";

    /**
     * The action bar background for the theme name, or null for a theme the app doesn't have.
     */
    public Drawable getActionBarBackground(Context context, String themeName) {
        Drawable background = null;
        // The constant comes first, so a null themeName gives false instead of throwing.
        if (CLASSIC_THEME.equals(themeName)) {
            // A new drawable is made on each call, so no two callers share one instance.
            background = new ColorDrawable(context.getResources().getColor(R.color.actionbar_background_classic));
        }
        return background;
    }
}
