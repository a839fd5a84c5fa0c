package com.tornemex.quran;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    /**
     * Resolves shortName against the app package: with package p, "Settings" becomes p.Settings.
     */
    public static void launchActivityByName(Activity activity, String shortName, String tag) {
        String fullClassName = activity.getPackageName() + "." + shortName;
        try {
            Class<Activity> activityClass = Activity.class;
            Class<?> cls = Class.forName(fullClassName);
            if (activityClass.isAssignableFrom(cls)) {
                Intent intent = new Intent(activity, cls);
                // 67108864 is Intent.FLAG_ACTIVITY_CLEAR_TOP (0x04000000).
                intent.addFlags(67108864);
                ActivityHook.prepare();
                ActivityHook.run(activity, new IntentLauncher(activity, intent));
            } else {
                // Classes that are not activities need a no-arg constructor. Every declared method
                // named runIntent is called with the activity, and exceptions thrown inside it are
                // ignored.
                Object obj = cls.newInstance();
                for (Method method : cls.getDeclaredMethods()) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(obj, activity);
                        } catch (InvocationTargetException unused) {
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e2) {
            // A missing class ends the launch without throwing to the caller.
            String message = "Unknown class '" + fullClassName + "' for '" + tag + "' activity.";
        } catch (InstantiationException | IllegalAccessException unused) {
        }
    }
}
