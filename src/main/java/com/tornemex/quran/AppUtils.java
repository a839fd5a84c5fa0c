/*
 * Stateless static helpers that screens call while building themselves and handling menus.
 * getThemeId feeds getAppName, as AboutDialog does for its title. handleOptionsItem routes the
 * about item into Activity.showDialog with ABOUT_DIALOG, so the activity's onCreateDialog must map
 * that id to AboutDialog.
 */
package com.tornemex.quran;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Small helpers shared by the app's screens: theme, label, action bar background and the
 * options items every screen has (the about item of default_options_menu).
 */
public final class AppUtils {
    /** Dialog id the activities use for AboutDialog. */
    private static final int ABOUT_DIALOG = 0;

    private AppUtils() {
    }

    /**
     * The theme resource of the activity when context is one, else the application's theme.
     */
    public static int getThemeId(Context context) {
        // This is the fallback when the context is not an activity or the activity lookup fails.
        int themeId = context.getApplicationInfo().theme;
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity)context;
                // getThemeResource returns the activity's own theme, or the application's theme
                // when the activity sets none.
                themeId = context.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e) {
                // keeps the application's theme
            }
        }
        return themeId;
    }

    /**
     * The app's label. The app has one label for every theme, so themeId doesn't change it.
     */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Sets the background of the action bar; a null drawable leaves it as it is.
     */
    public static void setActionBarBackground(ActionBar actionBar, Drawable background) {
        if (background != null) {
            actionBar.setBackgroundDrawable(background);
        }
    }

    /**
     * Handles the items of default_options_menu: the about item shows the about dialog.
     * Returns whether the item was handled.
     */
    @SuppressWarnings("deprecation")
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.about) {
            // showDialog is deprecated, hence the SuppressWarnings on the method; the activity
            // builds the dialog in onCreateDialog for this id.
            activity.showDialog(ABOUT_DIALOG);
            handled = true;
        }
        return handled;
    }
}
