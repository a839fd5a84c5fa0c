/*
 * Resolves a short class name within the calling activity's package and runs it. An Activity
 * subclass is started through ActivityHook with an Intent carrying FLAG_ACTIVITY_CLEAR_TOP; any
 * other class is instantiated with its no-argument constructor, and every declared method named
 * runIntent is invoked with the activity.
 */
package com.tornemex.quran;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void launchActivityByName(Activity activity, String shortName, String tag) {
        String fullClassName = activity.getPackageName() + "." + shortName;
        try {
            Class<?> cls = Class.forName(fullClassName);
            if (Activity.class.isAssignableFrom(cls)) {
                Intent intent = new Intent(activity, cls);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityHook.prepare();
                ActivityHook.run(activity, new IntentLauncher(activity, intent));
            } else {
                // newInstance needs an accessible no-argument constructor; a missing class, a
                // failed instantiation or an exception thrown inside runIntent is swallowed, and
                // nothing is launched.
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
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException | IllegalAccessException unused) {
        }
    }
}
