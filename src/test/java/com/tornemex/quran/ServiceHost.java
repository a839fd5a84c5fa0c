/*
 * Stands in for the Android system's side of the app's services in Robolectric tests. The
 * constructor makes one instance each of AudioService and AudioCacheService and registers their
 * binders for three actions, so the app's matching bindService calls connect. run delivers every
 * intent passed to startService to the one instance of its target class, then idles the main
 * looper. runUntil repeats run until a test's condition holds.
 */
package com.tornemex.quran;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app's services under Robolectric, which only records startService
 * and bindService: the activity's bind intents connect to the one instance of AudioService or
 * AudioCacheService, and every started intent is handed to its service's onStartCommand.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by service class, so bind and start calls reach the same object and state set by
     * onStartCommand is seen by bound clients.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Keeps growing across run calls, so each onStartCommand gets a distinct id starting at 1.
     */
    private int startId;

    ServiceHost() {
        bindOn("com.tornemex.quran.audio.action.START", AudioService.class);
        bindOn("com.tornemex.quran.audio.action.PLAY", AudioService.class);
        bindOn("com.example.quran.AudioCache.action.START", AudioCacheService.class);
    }

    /** The single instance of a service class, created on first use. */
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate before any onBind or onStartCommand reaches the instance.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    private void bindOn(String action, Class<? extends Service> cls) {
        Intent intent = new Intent(action, null, app, cls);
        // The binder is taken from onBind once, here, so every later bind with this intent gets
        // that same binder.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** Hands the started intents to their services and runs what they posted, once over. */
    void run() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                // An intent without an explicit component throws NullPointerException here; an
                // unknown class name fails the test as an AssertionError.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what the services posted to the main looper; a service started by that posted work
        // waits for the next run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs started intents, the main looper and time for background threads until the condition
     * holds; fails after ten seconds.
     */
    void runUntil(BooleanSupplier condition) {
        // Wall-clock deadline; fail throws, which ends the loop, and the 10 ms sleep gives
        // background threads real time between passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
