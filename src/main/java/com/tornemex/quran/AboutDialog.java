/*
 * Builds an AlertDialog whose title is the application label and whose message formats the
 * installed versionName into about_version. The OK button has a null listener, so pressing it only
 * dismisses the dialog.
 */
package com.tornemex.quran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Builds the about dialog: the app's name as the title and its version as the message.
 */
public final class AboutDialog {
    private AboutDialog() {
    }

    /**
     * A new dialog for the activity, closed by its OK button.
     */
    public static Dialog create(Activity activity) {
        // Starts as an empty string so the message still formats if the package lookup throws.
        String version = "";
        try {
            version = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
        }
        return new AlertDialog.Builder(activity)
            .setTitle(AppUtils.getAppName(activity, AppUtils.getThemeId(activity)))
            .setMessage(activity.getString(R.string.about_version, version))
            .setPositiveButton(android.R.string.ok, null)
            .create();
    }
}
